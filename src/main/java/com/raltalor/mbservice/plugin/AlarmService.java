/*
 * Stores deadline timestamps in the "Notification" preferences and schedules AlarmManager
 * broadcasts to AlarmReceiver from them. Three alarm families keep separate PendingIntent
 * identities: parking meter (request code 192837, one "timestamp" key), GI (258346 plus a
 * per-vehicle data URI, one "gitimestamp"+id key per vehicle) and tyre (192834 with a fixed data
 * URI). Set actions only write preferences, start actions read them and schedule, and reset
 * actions cancel or zero them, so setTimestamp must precede startAlarm and setGITimestamp must
 * precede startGIAlarm. execute returns true even for an unknown action, which is answered with
 * INVALID_ACTION.
 */
package com.raltalor.mbservice.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.ixtatia.servicebmbs.android.R;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class AlarmService extends CordovaPlugin {

	public static final String START_ALARM = "startAlarm";

	public static final String RESET_PARKINGMETER_ALARM = "resetParkingmeterAlarm";

	public static final String START_GI_ALARM = "startGIAlarm";

	public static final String SET_GI_TIMESTAMP = "setGITimestamp";

	public static final String RESET_GI_ALARM = "resetGIAlarm";

	public static final String SET_TIMESTAMP = "setTimestamp";

	public static final String RESET_PARKINGMETER_TIMESTAMP = "resetParkingmeterTimestamp";

	public static final String START_TYRE_ALARM = "startTyreAlarm";

	public static final String RESET_TYRE_ALARM = "resetTyreAlarm";

	public static final String NOTIFICATION = "Notification";

	public static final String ALARM = "alarm";

	public static final String TIMESTAMP = "timestamp";

	public static final String GI_TIMESTAMP = "gitimestamp";

	public static final String ALARM_NOTIFICATION = "notification";

	public static final String GI_EXTRA = "gi_extra";

	public static final String TYRE_ALARM = "tyreAlarm";

	/**
	 * 600,000 ms, the lead time for the parking-meter reminder.
	 */
	private static final int TEN_MINUTES = 10 * 60 * 1000;

	private AlarmManager mgr;

	private Context context;

	public static final String GI_EXTRA_VEHICLE_ID = "gi_extra_vehicle_id";

	@Override
	public boolean execute(final String action, final JSONArray data,
			CallbackContext callbackContext) throws JSONException {

		// Both fields are refreshed on every call and shared by the branches below.
		this.mgr = (AlarmManager) this.cordova.getActivity()
				.getSystemService(Context.ALARM_SERVICE);
		this.context = this.cordova.getActivity()
				.getApplicationContext();
		final SharedPreferences sharedPrefs = this.context
				.getSharedPreferences(NOTIFICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Base intent for the branches that don't build their own; with no data URI it matches
		// only other data-less AlarmReceiver intents.
		Intent intent = new Intent(this.context, AlarmReceiver.class);
		if (START_ALARM.equals(action)) {
			long timeStamp = sharedPrefs.getLong(TIMESTAMP, 0);
			// Example: deadline 30 min away gives 1,800,000 > 600,000, so a reminder is set for 20
			// min from now; 5 min away, or timestamp 0 when nothing was set, gives at most
			// 600,000, so the full alarm is set at the timestamp itself.
			if ((timeStamp - System.currentTimeMillis()) <= TEN_MINUTES) {
				intent.putExtra(ALARM, true);
			} else {
				// Remind ten minutes before the parking meter runs out
				intent.putExtra(ALARM_NOTIFICATION, true);
				timeStamp -= TEN_MINUTES;
			}
			final PendingIntent pi = PendingIntent.getBroadcast(this.context,
					192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Cancels any earlier parking-meter alarm, whichever extra it carried, before setting
			// the new one.
			this.mgr.cancel(pi);
			this.mgr.set(AlarmManager.RTC_WAKEUP, timeStamp, pi);

			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if (START_GI_ALARM.equals(action)) {
			final Map<String, ?> globalPrefs = sharedPrefs.getAll();
			final Set<String> keys = globalPrefs.keySet();
			for (final String key : keys) {
				if (key.startsWith(GI_TIMESTAMP)) {
					// Example: key "gitimestamp42" has the prefix at index 0, plus its 11
					// characters, giving vehicle id "42".
					final String vehicleId = key.substring(key
							.indexOf(GI_TIMESTAMP) + GI_TIMESTAMP.length());
					intent = new Intent(this.context, AlarmReceiver.class);
					intent.putExtra(GI_EXTRA, true);
					// Per-vehicle data makes each pending intent distinct
					intent.setData(Uri.parse("hu:\\" + vehicleId));
					final PendingIntent pi = PendingIntent.getBroadcast(
							this.context, 258346, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// Missing, zero or past timestamps only cancel the vehicle's alarm and
					// schedule nothing.
					final long timeStamp = sharedPrefs.getLong(key, 0);
					final long currentTime = Calendar.getInstance()
							.getTimeInMillis();
					this.mgr.cancel(pi);
					if (timeStamp > currentTime) {
						this.mgr.set(AlarmManager.RTC_WAKEUP,
								(timeStamp),
								pi);
					}
				}
			}
			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if (RESET_PARKINGMETER_ALARM.equals(action)) {
			// PendingIntent matching ignores extras, so this extra-less intent with request code
			// 192837 cancels the alarm set by startAlarm in either branch.
			final PendingIntent pi = PendingIntent.getBroadcast(this.context,
					192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.mgr.cancel(pi);
			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if (RESET_GI_ALARM.equals(action)) {
			final Map<String, ?> globalPrefs = sharedPrefs.getAll();
			final Set<String> keys = globalPrefs.keySet();
			for (final String key : keys) {
				if (key.startsWith(GI_TIMESTAMP)) {
					final String vehicleId = key.substring(key
							.indexOf(GI_TIMESTAMP) + GI_TIMESTAMP.length());
					intent = new Intent(this.context, AlarmReceiver.class);
					intent.putExtra(GI_EXTRA, true);
					intent.setData(Uri.parse("hu:\\" + vehicleId));
					final PendingIntent pi = PendingIntent.getBroadcast(
							this.context, 258346, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					this.mgr.cancel(pi);
					// Keys are kept with value 0, so a later startGIAlarm still finds them but
					// schedules nothing.
					editor.putLong(key, 0);
					editor.commit();
				}
			}
			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if (RESET_PARKINGMETER_TIMESTAMP.equals(action)) {
			// Only clears the stored deadline; a scheduled alarm stays until
			// resetParkingmeterAlarm cancels it.
			editor.putLong(TIMESTAMP, 0);
			editor.commit();
			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if (SET_TIMESTAMP.equals(action)) {
			try {
				// Arguments are [hours, minutes], a duration counted from now.
				final int hrs = data.getInt(0);
				final int mins = data.getInt(1);
				// Long arithmetic, so long durations don't overflow. Example: 1 h 30 min gives
				// 5,400,000 ms.
				final long mill = (mins * 60 * 1000L) + (hrs * 60 * 60 * 1000L);
				editor.putLong(TIMESTAMP, (System.currentTimeMillis() + mill));
				editor.commit();
				final PluginResult pluginResult = new PluginResult(Status.OK);
				callbackContext.sendPluginResult(pluginResult);
			} catch (final JSONException e) {
				// Bad arguments show a short toast instead of sending a plugin result.
				final String message = this.context
						.getString(R.string.alarm_reset_timestamp);
				Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
			}
		} else if (SET_GI_TIMESTAMP.equals(action)) {
			// One key per vehicle, as startGIAlarm and resetGIAlarm read them.
			editor.putLong(GI_TIMESTAMP + data.getString(0), data.getLong(1));
			// The value at data[1] is stored as given, an absolute time in epoch milliseconds.
			editor.commit();
			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if (START_TYRE_ALARM.equals(action) || RESET_TYRE_ALARM.equals(action)) {
			intent.putExtra(TYRE_ALARM, true);
			// Data and request code 192834 are the same for both actions, so the reset cancels the
			// scheduled tyre alarm.
			intent.setData(Uri.parse("tyre:\\" + TYRE_ALARM));
			final PendingIntent pi = PendingIntent.getBroadcast(this.context,
					192834, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.mgr.cancel(pi);
			// Start sets the alarm at data[0], absolute epoch milliseconds; reset stops after the
			// cancel.
			if (START_TYRE_ALARM.equals(action)) {
				this.mgr.set(AlarmManager.RTC_WAKEUP, data.getLong(0), pi);
			}
			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else {
			final PluginResult pluginResult = new PluginResult(
					Status.INVALID_ACTION);
			callbackContext.sendPluginResult(pluginResult);
		}
		// Returning true tells Cordova the action was handled; outcomes go through
		// callbackContext.
		return true;
	}

}

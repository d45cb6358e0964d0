/*
 * Tests the alarm, connectivity and selection-dialog plugins through JsBridge, called the way page
 * script calls them. Alarms are read from Robolectric's AlarmManager shadow and fired by sending
 * their pending intents. That goes through AlarmReceiver and ends in a started App, whose extra
 * keys show which alarm fired. The Notification preferences hold the timestamps that the plugins
 * store.
 */
package com.raltalor.mbservice.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.raltalor.mbservice.App;

import java.util.TreeSet;

import org.apache.cordova.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	/**
	 * One minute in milliseconds, the unit of trigger times and stored timestamps.
	 */
	private static final long MINUTE = 60 * 1000;

	private App app;
	private JsBridge bridge;
	private ShadowAlarmManager alarms;
	private SharedPreferences prefs;

	@Before
	public void startApp() {
		app = Robolectric.buildActivity(App.class).setup().get();
		bridge = new JsBridge(app);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		prefs = app.getSharedPreferences("Notification", Context.MODE_PRIVATE);
	}

	/**
	 * Checks the time of the next scheduled alarm, fires it as Android would and returns the flags
	 * that AlarmReceiver launched App with.
	 */
	private String fireNext(long triggerAtTime) throws Exception {
		// peekNextScheduledAlarm leaves the alarm in the shadow's list, so a fired alarm still
		// counts until it is replaced or cancelled.
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(triggerAtTime, alarm.triggerAtTime);
		alarm.operation.send();
		// send only queues the broadcast; idling the main looper delivers it before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = shadowOf(app.getApplication()).getNextStartedActivity();
		assertEquals(App.class.getName(), launch.getComponent().getClassName());
		return extras(launch);
	}

	private static String extras(Intent launch) {
		// Only the extra keys are compared, sorted by the TreeSet, so neither their order nor
		// their values matter; for example, [alarm] or [gi_extra].
		return new TreeSet<>(launch.getExtras().keySet()).toString();
	}

	@Test
	public void parkingMeterRemindsTenMinutesEarlyOrFiresAtExpiryAndResets() throws Exception {
		assertEquals("S01 cb sOK", bridge.exec("AlarmService", "setTimestamp", "[700,30]"));
		long expiry = prefs.getLong("timestamp", 0);
		// [700,30] is read as hours and minutes: now plus 700*60+30 = 42030 minutes. The plugin
		// reads the clock a moment before the test does, so a one-minute tolerance is allowed.
		assertEquals(System.currentTimeMillis() + (700 * 60 + 30) * MINUTE, expiry, MINUTE);
		assertEquals("S01 cb sOK", bridge.exec("AlarmService", "startAlarm", "[]"));
		// With that much time left, the reminder is due ten minutes before expiry and launches App
		// with the notification extra.
		assertEquals("[notification]", fireNext(expiry - 10 * MINUTE));

		// Five minutes is shorter than the ten-minute lead, so the alarm is expected at expiry
		// itself, with the alarm extra.
		bridge.exec("AlarmService", "setTimestamp", "[0,5]");
		bridge.exec("AlarmService", "startAlarm", "[]");
		// The earlier alarm was never removed by peeking, so a count of one shows that the new
		// start replaced it.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("[alarm]", fireNext(prefs.getLong("timestamp", 0)));

		bridge.exec("AlarmService", "resetParkingmeterAlarm", "[]");
		bridge.exec("AlarmService", "resetParkingmeterTimestamp", "[]");
		// The resets are expected to cancel the alarm and store 0 as the timestamp.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, prefs.getLong("timestamp", -1));
	}

	@Test
	public void giAlarmsAreScheduledForFutureVehiclesOnlyAndReset() throws Exception {
		long future = System.currentTimeMillis() + 60 * MINUTE;
		assertEquals("S01 cb sOK", bridge.exec("AlarmService", "setGITimestamp", "[\"V1\"," + future + "]"));
		// A timestamp of 1000 ms lies long in the past, so only V1 is expected to get an alarm.
		bridge.exec("AlarmService", "setGITimestamp", "[\"V2\",1000]");
		bridge.exec("AlarmService", "startGIAlarm", "[]");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("[gi_extra]", fireNext(future));

		assertEquals("S01 cb sOK", bridge.exec("AlarmService", "resetGIAlarm", "[]"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// GI timestamps are stored per vehicle, under gitimestamp followed by the vehicle id.
		assertEquals(0, prefs.getLong("gitimestampV1", -1));
	}

	@Test
	public void tyreAlarmIsScheduledAndReset() throws Exception {
		long future = System.currentTimeMillis() + 60 * MINUTE;
		// The tyre alarm takes its trigger time directly, in milliseconds.
		assertEquals("S01 cb sOK", bridge.exec("AlarmService", "startTyreAlarm", "[" + future + "]"));
		assertEquals("[tyreAlarm]", fireNext(future));

		bridge.exec("AlarmService", "resetTyreAlarm", "[]");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void badInputAndUnknownActionsAreRefused() throws Exception {
		// A non-numeric time is not answered with an error status; a toast is expected, and the
		// timestamp stays unset.
		bridge.exec("AlarmService", "setTimestamp", "[\"soon\"]");
		assertEquals(app.getString(com.ixtatia.servicebmbs.android.R.string.alarm_reset_timestamp),
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs.getLong("timestamp", 0));
		// An empty argument array gives F08, Cordova's JSON error status; an unknown action gives
		// F07.
		assertEquals("F08 cb sJSON error", bridge.exec("AlarmService", "setGITimestamp", "[]"));
		assertEquals("F07 cb sInvalid action", bridge.exec("AlarmService", "stopAll", "[]"));
		assertEquals("F07 cb sInvalid action", bridge.exec("ConnectivityService", "isOnline", "[]"));
	}

	@Test
	public void alarmReceiverLaunchesAppWithTheFlagThatWinsOrShowsAToast() {
		// With three flags set at once, the launch is expected to carry only notification.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("tyreAlarm", true)
				.putExtra("gi_extra", true).putExtra("notification", true));
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = shadowOf(app.getApplication()).getNextStartedActivity();
		assertEquals("[notification]", extras(launch));
		// Starting an activity from a receiver's non-activity context needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A broadcast with no flags must start nothing and show a toast instead.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app.getApplication()).getNextStartedActivity());
		assertEquals(app.getString(com.ixtatia.servicebmbs.android.R.string.alarm_reciever),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void isConnectedAnswersTheActiveNetworksState() throws Exception {
		assertEquals("S01 cb t", bridge.exec("ConnectivityService", "isConnected", "[]"));
		// With no active network at all, isConnected is expected to answer false.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("S01 cb f", bridge.exec("ConnectivityService", "isConnected", "[]"));
	}

	@Test
	public void selectDialogAnswersTheCallersArrayWithTheChosenIndex() throws Exception {
		// selectDialog answers nothing at once. The items are split at semicolons. The click later
		// answers with the caller's third argument plus the chosen index, here ["d",1].
		assertEquals("", bridge.exec("SelectionDialog", "selectDialog", "[\"Dealer\",\"North;South\",[\"d\"]]"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dealer", shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[] {"North", "South"}, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("S01 cb [\"d\",1]", bridge.awaitAnswer());
	}
}

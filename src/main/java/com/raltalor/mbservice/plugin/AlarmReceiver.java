/*
 * Receives the broadcasts AlarmService schedules and brings App up in a new task, telling it which
 * kind of alarm fired. It reads four boolean extras and forwards only the first one set, in the
 * order alarm, notification, GI, tyre; when none is set, nothing starts. Any exception, such as a
 * broadcast without extras leaving the bundle null, is caught and shown as a short toast.
 */
package com.raltalor.mbservice.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixtatia.servicebmbs.android.R;
import com.raltalor.mbservice.App;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			final Bundle bundle = intent.getExtras();
			final boolean alarm = bundle.getBoolean(AlarmService.ALARM,
					false);
			final boolean notification = bundle.getBoolean(
					AlarmService.ALARM_NOTIFICATION, false);
			final boolean gi_extra = bundle.getBoolean(AlarmService.GI_EXTRA,
					false);
			final boolean tyre_alarm = bundle.getBoolean(
					AlarmService.TYRE_ALARM, false);
			// The checks are exclusive: an intent carrying several flags forwards just the first,
			// so App always receives a single extra.
			if (alarm) {
				final Intent intentToStart = new Intent(context, App.class);
				intentToStart.putExtra(AlarmService.ALARM, alarm);
				// A receiver's Context is not an activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToStart);
			} else if (notification) {
				final Intent intentToStart = new Intent(context, App.class);
				intentToStart.putExtra(AlarmService.ALARM_NOTIFICATION,
						notification);
				intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToStart);
			} else if (gi_extra) {
				final Intent intentToStart = new Intent(context, App.class);
				intentToStart.putExtra(AlarmService.GI_EXTRA, gi_extra);
				intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToStart);
			} else if (tyre_alarm) {
				final Intent intentToStart = new Intent(context, App.class);
				intentToStart.putExtra(AlarmService.TYRE_ALARM, tyre_alarm);
				intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToStart);
			}
		} catch (final Exception e) {
			// The failure is only shown to the user; the broadcast is otherwise dropped.
			final String message = context.getString(R.string.alarm_reciever);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

}

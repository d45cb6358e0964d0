/*
 * Holds three flags given at construction and reads or clears entries in the private
 * "Notification" shared-preferences file through the web view's context. Each reset writes false
 * to its boolean key and commits at once; getAlarmTimestamp reads the "timestamp" long that
 * AlarmService writes under the same file and key names.
 */
package com.raltalor.mbservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

public class Notification {

	private boolean isAlarm;
	private boolean isNotification;
	private boolean isGINotification;
	/**
	 * Used only for its Context, to reach the preferences file; the flags above are never read
	 * from or written to preferences.
	 */
	private WebView webView;

	public Notification(WebView webView, boolean isAlarm,
			boolean isNotification, boolean isGINotification) {
		this.webView = webView;
		this.isAlarm = isAlarm;
		this.isNotification = isNotification;
		this.isGINotification = isGINotification;
	}

	public boolean isAlarm() {
		return isAlarm;
	}

	public boolean isNotification() {
		return isNotification;
	}

	public boolean isGINotification() {
		return isGINotification;
	}

	public void resetAlarm() {
		SharedPreferences sharedPrefs = webView.getContext()
				.getSharedPreferences("Notification", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("alarm", false);
		// commit() writes synchronously, so a read right after this call sees false.
		editor.commit();
	}

	public void resetNotification() {
		SharedPreferences sharedPrefs = webView.getContext()
				.getSharedPreferences("Notification", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("notification", false);
		editor.commit();
	}

	public long getAlarmTimestamp() {
		SharedPreferences sharedPrefs = webView.getContext()
				.getSharedPreferences("Notification", Context.MODE_PRIVATE);
		// 0 when no timestamp was ever stored or it was reset.
		return sharedPrefs.getLong("timestamp", 0);
	}

}

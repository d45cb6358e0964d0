/*
 * Checks how App starts under Robolectric. It covers the splash screen's hand-over, the page App
 * loads, the settings it applies, the JavaScript interfaces it adds to the web view, and what
 * JNotification reports from the launch intent and its preferences. Each test builds its own
 * activity. The default locale is saved and restored because App can set it from the stored push
 * language.
 */
package com.raltalor.mbservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.Locale;

import org.apache.cordova.JsBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** Launches the app from its launcher activity, as Android does, and prints what is on screen. */
	@Test
	public void splashScreenHandsOverToApp() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = null;
		// Polls up to 250 times at 20 ms, about five seconds. If nothing starts, next stays null
		// and the line after the loop throws a NullPointerException instead of failing an
		// assertion.
		for (int i = 0; i < 250 && next == null; i++) {
			Thread.sleep(20);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(App.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// App is built from the very intent that the splash started, so any extras in it reach
		// App.
		App app = Robolectric.buildActivity(App.class, next).setup().get();
		ShadowWebView webView = shadowOf((WebView) new JsBridge(app).webView);
		// This only prints; nothing in it is asserted.
		System.out.println("Running: " + app.getLocalClassName() + ", web view loaded "
				+ webView.getLastLoadedUrl() + ", JavaScript interfaces JNotification: "
				+ webView.getJavascriptInterface("JNotification") + ", KeyBoard: "
				+ webView.getJavascriptInterface("KeyBoard"));
	}

	@Test
	public void startLoadsThePageAndTakesTheSplashOffOnceLoaded() throws Exception {
		// The push language must be stored before App is built. The test expects App to apply it
		// both to the default locale and to its resources' configuration.
		RuntimeEnvironment.getApplication().getSharedPreferences("PushPreferences", Context.MODE_PRIVATE)
				.edit().putString("pushLanguage", "de").commit();
		App app = Robolectric.buildActivity(App.class).setup().get();
		WebView webView = new JsBridge(app).webView;
		ShadowWebView shadow = shadowOf(webView);
		String url = "file:///android_asset/www/index.html";
		assertEquals(url, shadow.getLastLoadedUrl());
		// App is expected to put a load timeout of 120000 ms, two minutes, into its own intent.
		assertEquals(120000, app.getIntent().getIntExtra("loadurltimeoutvalue", 0));
		assertTrue(shadow.getJavascriptInterface("JNotification") instanceof Notification);
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());

		ViewGroup content = app.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		// The page callbacks are called by hand in the order a real load gives them. Content is
		// expected to lose one of its two views only after onPageFinished.
		shadow.getWebViewClient().onPageStarted(webView, url, null);
		shadow.getWebViewClient().onPageFinished(webView, url);
		assertEquals(1, content.getChildCount());

		KeyBoard keyBoard = (KeyBoard) shadow.getJavascriptInterface("KeyBoard");
		ShadowInputMethodManager inputMethod = shadowOf(app.getSystemService(InputMethodManager.class));
		// Called from the test's main thread, runOnUiThread runs the work at once, so the keyboard
		// state can be checked without idling.
		keyBoard.showKeyBoard();
		assertTrue(inputMethod.isSoftInputVisible());
		keyBoard.hideKeyBoard();
		assertFalse(inputMethod.isSoftInputVisible());
	}

	@Test
	public void jNotificationGivesLaunchFlagsAndStoredStateAndResetsThem() throws Exception {
		android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("Notification", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("alarm", true).putBoolean("notification", true).putLong("timestamp", 1234).commit();
		App app = Robolectric.buildActivity(App.class, new Intent().putExtra("gi_extra", true)).setup().get();
		Notification notification = (Notification) shadowOf((WebView) new JsBridge(app).webView)
				.getJavascriptInterface("JNotification");
		// Only gi_extra is in the launch intent, so alarm and notification are expected to read
		// false although true is stored. The timestamp is expected to come from the preferences.
		assertFalse(notification.isAlarm());
		assertFalse(notification.isNotification());
		assertTrue(notification.isGINotification());
		assertEquals(1234, notification.getAlarmTimestamp());

		notification.resetAlarm();
		notification.resetNotification();
		assertFalse(prefs.getBoolean("alarm", true));
		assertFalse(prefs.getBoolean("notification", true));
	}
}

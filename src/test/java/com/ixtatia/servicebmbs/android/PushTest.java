/*
 * Drives the push feature end to end under Robolectric. Plugin calls go through JsBridge as page
 * script would make them. The test runs the GCM intents that the stub queues through
 * GCMIntentService by hand. A local PushServer, listening on the port of push_server_url, records
 * which devices are registered. Each test gets a fresh App and server, and the default locale is
 * put back afterwards.
 */
package com.ixtatia.servicebmbs.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.raltalor.mbservice.App;

import java.util.Locale;

import org.apache.cordova.JsBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Taken when the test object is made, before any App starts, so stopServer can undo a locale
	 * that the app set.
	 */
	private final Locale locale = Locale.getDefault();
	private PushServer server;
	private ActivityController<App> controller;
	private App app;
	private JsBridge bridge;
	private SharedPreferences prefs;

	@Before
	public void startServerAndApp() throws Exception {
		controller = Robolectric.buildActivity(App.class).setup();
		app = controller.get();
		bridge = new JsBridge(app);
		prefs = app.getSharedPreferences("PushPreferences", Context.MODE_PRIVATE);
		// The back end takes its port from the same push_server_url resource that ServerUtilities
		// posts to.
		server = new PushServer(Uri.parse(app.getString(R.string.push_server_url)).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
		Locale.setDefault(locale);
	}

	/** Runs the intents handed to GCMIntentService, as Android starts it. */
	private void runGcmService() {
		Intent intent;
		// Takes queued starts one at a time until none is left, so any start queued while one is
		// being handled is run as well.
		while ((intent = shadowOf(app.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		}
	}

	private void registerPush(String language, String dealer) throws Exception {
		bridge.exec("PushService", "registerPush", "[\"" + language + "\",\"" + dealer + "\"]");
		// Running the queued GCM intents right after the plugin call lets the caller check the
		// server at once.
		runGcmService();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, such as a web view load, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerPushReachesTheBackEndAndUnregisterPushDropsTheDevice() throws Exception {
		registerPush("de", "D1");
		String regId = GCMRegistrar.getRegistrationId(app);
		// PushServer keeps each device as its language and dealer joined by one space.
		assertEquals("de D1", server.devices.get(regId));
		assertEquals("de", prefs.getString("pushLanguage", null));
		assertEquals("D1", prefs.getString("pushDealer", null));

		registerPush("de", "D2");
		// The GCM stub makes a new random id on every register call. An unchanged id therefore
		// shows that the second request updated the back end without registering with GCM again.
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
		assertEquals("de D2", server.devices.get(regId));

		bridge.exec("PushService", "unregisterPush", "[]");
		runGcmService();
		assertTrue(server.devices.isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void aFailingBackEndRollsTheGcmRegistrationBack() throws Exception {
		registerPush("de", "D1");
		// With the server stopped, the second POST fails, so pushDealer keeps D1. The emptied id
		// shows that an unregistration followed, since in the stub only that branch stores an
		// empty id.
		server.stop();
		registerPush("de", "D2");
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertEquals("D1", prefs.getString("pushDealer", null));
	}

	@Test
	public void activationRoundTripsAndBadInputTurnsPushOff() throws Exception {
		// In Cordova's message encoding, S or F marks success or failure, the next digit tells
		// whether the callback is kept, and the rest is the status: 1 for OK, 7 for an invalid
		// action. In the payload, s starts a string, and t and f are the booleans.
		assertEquals("S01 cb sOK", bridge.exec("PushService", "setActivated", "[true]"));
		assertEquals("S01 cb t", bridge.exec("PushService", "getActivated", "[]"));
		// A string where a boolean belongs does not fail the call; the test expects it to leave
		// push off.
		bridge.exec("PushService", "setActivated", "[\"on\"]");
		assertEquals("S01 cb f", bridge.exec("PushService", "getActivated", "[]"));
		assertEquals("F07 cb sInvalid action", bridge.exec("PushService", "push", "[]"));
	}

	@Test
	public void messageIsNotifiedWhenPushIsOnAndItsTapShowsTheDialog() throws Exception {
		String news = "{\"headline\":\"Spring check\",\"text\":\"Book now\",\"ll\":\"sr\",\"rl\":\"ur\",\"ru\":\"example.com\"}";
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("news", news);
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		// The same message is first sent with push off and must give no notification, then sent
		// again with push on.
		prefs.edit().putBoolean("pushActivated", false).commit();
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		assertEquals(0, notifications.size());

		prefs.edit().putBoolean("pushActivated", true).commit();
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		android.app.Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Spring check", notification.tickerText);
		// The tap is read from the notification's pending intent and replayed with newIntent, as
		// Android would deliver it to the running App.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(App.class.getName(), tap.getComponent().getClassName());

		controller.newIntent(tap);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Spring check", shadowOf(dialog).getTitle());
		assertEquals("Book now", shadowOf(dialog).getMessage());
		assertEquals("Service request", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The positive button hands control back to the page by loading a javascript: URL into the
		// web view.
		assertEquals("javascript:MBService.push.showServiceRequest()", shadowOf((WebView) bridge.webView).getLastLoadedUrl());

		controller.newIntent(tap);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com", browser.getDataString());

		// A push extra given directly, with the sr value turned to null, must hide the positive
		// button and label the neutral one with the host.
		controller.newIntent(new Intent().putExtra("push", news.replace("\"sr\"", "null")));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals("example.com", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void listMessageShowsHeadlineLinesAndANewsButton() {
		// A bracketed push extra that is not JSON is read as a headline followed by lines. In the
		// message, every line ends with CRLF, the last one included.
		controller.newIntent(new Intent().putExtra("push", "[Recall,Line one,Line two]"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recall", shadowOf(dialog).getTitle());
		assertEquals("Line one\r\nLine two\r\n", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("javascript:MBService.app.redirectTo('newsNewsPanel')", shadowOf((WebView) bridge.webView).getLastLoadedUrl());
	}

	@Test
	public void gcmErrorTurnsPushOffAndShowsTheErrorDialog() {
		prefs.edit().putBoolean("pushActivated", true).commit();
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING");
		// A registration intent with an error extra takes the stub's onError branch. Idling then
		// lets posted UI work run before the checks.
		Robolectric.buildIntentService(GCMIntentService.class, error).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("pushActivated", true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gcm_error), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.gcm_account_missing), shadowOf(dialog).getMessage());
		// Only the prefix of the feedback call is checked, since its arguments are not fixed here.
		assertTrue(shadowOf((WebView) bridge.webView).getLastLoadedUrl().startsWith("javascript:MBService.messages.feedbackDialog"));
	}
}

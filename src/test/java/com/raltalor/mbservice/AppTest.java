package com.raltalor.mbservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startLoadsThePage() throws Exception {
		App app = Robolectric.buildActivity(App.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		JsBridge bridge = new JsBridge(app);
		System.out.println(shadowOf(bridge.webView).getLastLoadedUrl());
		System.out.println(shadowOf(bridge.webView).getJavascriptInterface("KeyBoard"));
		System.out.println(bridge.exec("ConnectivityService", "isConnected", "[]"));
		System.out.println(bridge.exec("AlarmService", "resetGIAlarm", "[]"));
		System.out.println(bridge.exec("AlarmService", "foo", "[]"));
	}
}

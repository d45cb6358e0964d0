package org.apache.cordova;

import android.os.Looper;

import org.robolectric.Shadows;

/**
 * Calls plugins as the page's cordova.js does, through the web view's bridge in polling mode, and
 * reads the answers that it would receive.
 */
public class JsBridge {

	public final CordovaWebView webView;
	private final CordovaBridge bridge;
	private final int secret;

	public JsBridge(CordovaActivity activity) {
		webView = activity.appView;
		bridge = webView.bridge;
		// The init prompt returns the secret that every later call must pass.
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	/** Runs the action and returns the answers sent at once, as "status callbackId payload". */
	public String exec(String service, String action, String args) throws Exception {
		return decode(bridge.jsExec(secret, service, action, "cb", args));
	}

	/** Waits up to ten seconds for answers sent later, running the main looper meanwhile. */
	public String awaitAnswer() throws Exception {
		// 500 tries with 20 ms sleeps give the ten seconds.
		for (int i = 0; i < 500; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			String answer = decode(bridge.jsRetrieveJsMessages(secret, false));
			if (!answer.isEmpty()) {
				return answer;
			}
			Thread.sleep(20);
		}
		return "";
	}

	private static String decode(String encoded) {
		// Drops each message's leading length, for example "8 S01 cb t" becomes "S01 cb t".
		return encoded == null ? "" : encoded.replaceAll("(^|\\n)\\d+ ", "$1");
	}
}

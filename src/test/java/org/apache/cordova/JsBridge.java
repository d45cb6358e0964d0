package org.apache.cordova;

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
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	/** Runs the action and returns the answers sent at once, as "status callbackId payload". */
	public String exec(String service, String action, String args) throws Exception {
		return decode(bridge.jsExec(secret, service, action, "cb", args));
	}

	/** Returns the answers sent since. */
	public String poll() throws Exception {
		return decode(bridge.jsRetrieveJsMessages(secret, false));
	}

	private static String decode(String encoded) {
		return encoded == null ? "" : encoded.replaceAll("(^|\\n)\\d+ ", "$1");
	}
}

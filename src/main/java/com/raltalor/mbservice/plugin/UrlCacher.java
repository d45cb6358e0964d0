/*
 * Exposes a single action, cacheUrl, which hands a URL to the app's Cache and reports the outcome
 * asynchronously. execute returns NO_RESULT with keep-callback right away; when the cache calls
 * back, the outcome is posted to the UI thread and sent to JavaScript through the web view under
 * the saved callback id, as OK with the local URL or ERROR with the exception text.
 */
package com.raltalor.mbservice.plugin;

import com.raltalor.mbservice.App;
import com.raltalor.mbservice.Cache;
import com.raltalor.mbservice.CacheException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class UrlCacher extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		callbackContext.sendPluginResult(execute(action, args, callbackContext.getCallbackId()));
		return true;
	}

	public PluginResult execute(final String action, final JSONArray args,
			final String callbackId) {
		// Every returning path replaces this default before it is returned.
		PluginResult resultObject = new PluginResult(PluginResult.Status.ERROR);
		if ("cacheUrl".equals(action)) {
			try {
				// A missing first argument goes to the JSONException branch, returning ERROR with
				// its message and caching nothing.
				final String url = args.getString(0);
				App.getCache(this.cordova.getActivity()).cacheUrl(url,
					new Cache.MBServiceCacheCallback() {
						public void onUrlCached(final String localUrl) {
							// Both callbacks hop to the UI thread before answering, whichever
							// thread the cache calls them on.
							UrlCacher.this.cordova.getActivity().runOnUiThread(
								new Runnable() {
									public void run() {
										success(localUrl, callbackId);
									}
								});
						}

						public void onUrlCacheFailure(final CacheException error) {
							UrlCacher.this.cordova.getActivity().runOnUiThread(
								new Runnable() {
									public void run() {
										// toString gives the exception's class name followed by
										// its message, if any.
										UrlCacher.this.error(error.toString(),
												callbackId);
									}
								});
						}
					});
				// Keeping the callback open lets the later success or error reach the same
				// JavaScript callback.
				resultObject = new PluginResult(PluginResult.Status.NO_RESULT);
				resultObject.setKeepCallback(true);
			} catch (final JSONException e) {
				resultObject = new PluginResult(PluginResult.Status.ERROR,
						e.getMessage());
			}
		} else {
			resultObject = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		return resultObject;

	}

	protected void error(final String string, final String callbackId) {
		webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, string), callbackId);
	}

	protected void success(final String localUrl, final String callbackId) {
		// The local URL returned by the cache is sent as a plain string result.
		webView.sendPluginResult(new PluginResult(PluginResult.Status.OK, localUrl), callbackId);
	}
}

/*
 * Answers a single action, isConnected, with a boolean taken from the active network's connection
 * state. No active network reports false instead of an error; any other action gets
 * INVALID_ACTION, and execute returns true in both cases.
 */
package com.raltalor.mbservice.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;

/**
 * This class is used to fetch connectivity information.
 */
public class ConnectivityService extends CordovaPlugin {

	public static final String IS_CONNECTED = "isConnected";

	private ConnectivityManager connectivityManager;

	@Override
	public boolean execute(final String action, final JSONArray data,
			CallbackContext callbackContext) {

		// Looked up fresh on every call, so the field never holds a stale manager.
		this.connectivityManager = (ConnectivityManager) this.cordova
				.getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (IS_CONNECTED.equals(action)) {
			final NetworkInfo ni = this.connectivityManager
					.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no default network.
			if (ni != null) {
				final PluginResult pluginResult = new PluginResult(Status.OK,
						ni.isConnected());
				callbackContext.sendPluginResult(pluginResult);
			} else {
				final PluginResult pluginResult = new PluginResult(Status.OK,
						false);
				callbackContext.sendPluginResult(pluginResult);
			}
		} else {
			final PluginResult pluginResult = new PluginResult(
					Status.INVALID_ACTION);
			callbackContext.sendPluginResult(pluginResult);
		}
		return true;
	}

}

/*
 * Shows a list-choice dialog and returns the tapped index asynchronously. The selectDialog action
 * takes [title, semicolon-separated options, array]; execute answers at once with NO_RESULT and
 * keep-callback, and the dialog, built on the UI thread, later sends OK with the array plus the
 * chosen index appended, through the web view under the saved callback id.
 */
package com.raltalor.mbservice.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SelectionDialog extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Delegates to the overload below, which works from the callback id so the later answer
		// can be sent outside this call.
		callbackContext.sendPluginResult(execute(action, args, callbackContext.getCallbackId()));
		return true;
	}

	public PluginResult execute(String action, final JSONArray args,
			String callbackId) {
		PluginResult resultObject = null;
		try {
			if (action.equals("selectDialog")) {
				selectDialog(args.getString(0), args.getString(1), callbackId,
						args.getJSONArray(2));
				resultObject = new PluginResult(PluginResult.Status.NO_RESULT);
				// Keeping the callback open lets the later OK reach the same JavaScript callback.
				resultObject.setKeepCallback(true);
			} else {
				resultObject = new PluginResult(PluginResult.Status.INVALID_ACTION);
			}
		} catch (final JSONException e) {
			// A missing or mistyped argument yields JSON_EXCEPTION and no dialog.
			resultObject = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		return resultObject;
	}

	public synchronized void selectDialog(final String title,
			final String optionslist, final String callbackId,
			final JSONArray data) {
		// Example: "Red;Green;Blue" gives three items; tapping Green appends 1, so [] becomes [1]
		// and ["x"] becomes ["x",1].
		final CharSequence[] items = optionslist.split(";");
		final Activity ctx = this.cordova.getActivity();
		final Runnable runnable = new Runnable() {
			public void run() {
				final AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
				dlg.setTitle(title);
				dlg.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int item) {
						// The caller's array is changed in place, so each tap appends another
						// index.
						data.put(item);
						dialog.dismiss();
						success(new PluginResult(
								PluginResult.Status.OK, data),
								callbackId);
					}
				});
				dlg.create();
				dlg.show();
			}
		};

		// AlertDialog must be created and shown on the UI thread.
		ctx.runOnUiThread(runnable);
	}

	protected void success(final PluginResult pluginResult, final String callbackId) {
		// Sends the result straight through the web view under the saved id, after execute has
		// already returned.
		webView.sendPluginResult(pluginResult, callbackId);
	}


}

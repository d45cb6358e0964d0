/*
 * Manages GCM push registration and a stored opt-in flag, keeping its state in the private
 * "PushPreferences" file. registerPush compares the requested language and dealer with the last
 * registered values, stores the new ones under separate keys and switches the app locale when the
 * language changed. It then either starts GCM registration when the device has no registration id,
 * or registers with the app server through ServerUtilities when not yet registered there or when
 * language or dealer changed, unregistering from GCM if that fails. setActivated and getActivated
 * store and read the pushActivated flag; registerPush and unregisterPush send no plugin result.
 */
package com.raltalor.mbservice.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is used to register push notifications.
 */
public class PushService extends CordovaPlugin {

	public static final String PUSH_PREFERENCES = "PushPreferences";

	public static final String REGISTER_PUSH = "registerPush";

	public static final String UNREGISTER_PUSH = "unregisterPush";

	public static final String PUSH_NEW_LANGUAGE = "pushNewLanguage";

	public static final String PUSH_NEW_DEALER = "pushNewDealer";

	public static final String PUSH_LANGUAGE = "pushLanguage";

	public static final String PUSH_DEALER = "pushDealer";

	public static final String SET_ACTIVATED = "setActivated";

	public static final String GET_ACTIVATED = "getActivated";

	public static final String PUSH_ACTIVATED = "pushActivated";

	public static final String PUSH = "push";

	public static final String GCM_ERROR = "com.ixtatia.mbservice.dk.android.mbGCMError";

	public static final String GCM_ERROR_MESSAGE = "mbGCMErrorMessage";

	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	public boolean execute(final String action, final JSONArray data,
			final CallbackContext callbackContext) {

		if (REGISTER_PUSH.equals(action)) {
			// Checks that the device and manifest support GCM before any registration is
			// attempted.
			GCMRegistrar.checkDevice(this.cordova.getActivity());
			GCMRegistrar.checkManifest(this.cordova.getActivity());
			// With nothing stored the device language is the baseline, so a first call asking for
			// that language counts as unchanged.
			String currentLang = this.cordova.getActivity().getSharedPreferences(PUSH_PREFERENCES,
							Context.MODE_PRIVATE).getString(PUSH_LANGUAGE,
							Locale.getDefault().getLanguage());
			String newLang = currentLang;
			try {
				// A missing first argument keeps the current language, so no change is detected.
				newLang = data.getString(0);
			} catch (final JSONException e) {
				newLang = currentLang;
			}
			// Case-insensitive, so "EN" against "en" is not a change and leaves the locale alone.
			final boolean languageChanged = !currentLang
					.equalsIgnoreCase(newLang);
			SharedPreferences.Editor editor = this.cordova.getActivity()
					.getSharedPreferences(PUSH_PREFERENCES,
							Context.MODE_PRIVATE).edit();
			// Only the new values are stored here; ServerUtilities.register writes PUSH_LANGUAGE and
			// PUSH_DEALER once the server has them, so until then later calls compare against the
			// values last registered.
			editor.putString(PUSH_NEW_LANGUAGE, newLang);
			editor.commit();
			if (languageChanged) {
				final Configuration config = this.cordova.getActivity()
						.getResources().getConfiguration();
				// Keeps the device's country and swaps only the language; Locale.setDefault
				// affects the whole process.
				final Locale locale = new Locale(newLang, Locale.getDefault()
						.getCountry());
				Locale.setDefault(locale);
				config.locale = locale;
				this.cordova
						.getActivity()
						.getResources()
						.updateConfiguration(config,
								this.cordova.getActivity().getResources()
										.getDisplayMetrics());
			}
			// The dealer baseline is "", so any non-empty dealer on a first call counts as a
			// change.
			String currentDealer = this.cordova.getActivity()
					.getSharedPreferences(PUSH_PREFERENCES,
							Context.MODE_PRIVATE).getString(PUSH_DEALER, "");
			String newDealer = currentDealer;
			try {
				newDealer = data.getString(1);
			} catch (final JSONException e) {
				newDealer = currentDealer;
			}
			final boolean dealerChanged = !currentDealer
					.equalsIgnoreCase(newDealer);
			editor.putString(PUSH_NEW_DEALER, newDealer);
			editor.commit();
			final String regId = GCMRegistrar.getRegistrationId(this.cordova
					.getActivity());
			// An empty id means the device has no GCM registration yet; here only the GCM request
			// is started, with no server call.
			if (regId.equals("")) {
				GCMRegistrar.register(this.cordova.getActivity(),
						"YOUR_GCM_SENDER_ID");
			} else {
				// Re-register on the server when not yet registered or when language or dealer changed
				if (!(GCMRegistrar.isRegisteredOnServer(this.cordova
						.getActivity())) || languageChanged || dealerChanged) {
					final Context context = this.cordova.getActivity();
					final boolean registered = ServerUtilities.register(
							context, regId);
					if (!registered) {
						GCMRegistrar.unregister(context);
					}
				}
			}
		} else if (UNREGISTER_PUSH.equals(action)) {
			GCMRegistrar.unregister(this.cordova.getActivity());
		} else if (SET_ACTIVATED.equals(action)) {
			final SharedPreferences.Editor editor = this.cordova.getActivity()
					.getSharedPreferences(PUSH_PREFERENCES,
							Context.MODE_PRIVATE).edit();
			try {
				// A missing or non-boolean argument stores false.
				editor.putBoolean(PUSH_ACTIVATED, data.getBoolean(0));
			} catch (final JSONException e) {
				editor.putBoolean(PUSH_ACTIVATED, false);
			}
			editor.commit();
			final PluginResult pluginResult = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(pluginResult);
		} else if (GET_ACTIVATED.equals(action)) {
			// Reports false when the flag was never set.
			final PluginResult pluginResult = new PluginResult(Status.OK,
					this.cordova.getActivity()
							.getSharedPreferences(PUSH_PREFERENCES,
									Context.MODE_PRIVATE).getBoolean(
									PUSH_ACTIVATED, false));
			callbackContext.sendPluginResult(pluginResult);
		} else {
			final PluginResult pluginResult = new PluginResult(
					Status.INVALID_ACTION);
			callbackContext.sendPluginResult(pluginResult);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Releases GCMRegistrar's hold on the activity before the plugin is torn down.
		GCMRegistrar.onDestroy(this.cordova.getActivity());
		super.onDestroy();
	}

}

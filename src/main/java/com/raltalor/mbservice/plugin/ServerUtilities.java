/*
 * Sends the device's registration id to the push back end as a URL-encoded form POST to a path
 * under the push_server_url string resource. register reads the pending language and dealer from
 * the push preferences. Only after the server answers 200 does it mark the device registered on
 * the server and copy those values to the stored language and dealer. On any IOException it
 * changes neither and returns false. unregister clears the registered flag whether its POST worked
 * or not.
 */
package com.raltalor.mbservice.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;
import com.ixtatia.servicebmbs.android.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.LOG;

/**
 * Registers the device's GCM id with the push back end, with the language and dealer that
 * PushService stored, and drops it there again.
 */
public final class ServerUtilities {

	private ServerUtilities() {
	}

	public static boolean register(Context context, String regId) {
		SharedPreferences prefs = context.getSharedPreferences(PushService.PUSH_PREFERENCES,
				Context.MODE_PRIVATE);
		// Missing values are sent as empty strings rather than left out of the form.
		String language = prefs.getString(PushService.PUSH_NEW_LANGUAGE, "");
		String dealer = prefs.getString(PushService.PUSH_NEW_DEALER, "");
		try {
			post(context, "/register", new Uri.Builder().appendQueryParameter("regId", regId)
					.appendQueryParameter("language", language)
					.appendQueryParameter("dealer", dealer));
		} catch (IOException e) {
			LOG.i("MB Service", "The push server registration failed: " + e);
			return false;
		}
		GCMRegistrar.setRegisteredOnServer(context, true);
		prefs.edit().putString(PushService.PUSH_LANGUAGE, language)
				.putString(PushService.PUSH_DEALER, dealer).commit();
		return true;
	}

	public static void unregister(Context context, String regId) {
		try {
			post(context, "/unregister", new Uri.Builder().appendQueryParameter("regId", regId));
		} catch (IOException e) {
			LOG.i("MB Service", "The push server unregistration failed: " + e);
		}
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static void post(Context context, String path, Uri.Builder form) throws IOException {
		URL url = new URL(context.getString(R.string.push_server_url) + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// A builder that holds only query parameters gives the form body, for example
			// regId=abc&language=de&dealer=D1.
			out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Any status other than 200 counts as failure, 201 or 204 included.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Push server answered " + status);
			}
		} finally {
			connection.disconnect();
		}
	}
}

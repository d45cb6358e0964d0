/*
 * Receives GCM callbacks and turns them into app effects. Registration and unregistration ids go
 * to ServerUtilities, incoming messages become a status-bar notification that opens App with the
 * raw payload, and known registration errors turn push off and broadcast a readable message that
 * App shows in a dialog. The "pushActivated" flag in the "PushPreferences" store is the state
 * shared here: onError writes false to it and generateNotification reads it. After such an error,
 * no further notifications are shown until something sets the flag back to true.
 */
package com.ixtatia.servicebmbs.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.raltalor.mbservice.App;
import com.raltalor.mbservice.plugin.ServerUtilities;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client specific methods for GCMBaseIntentService.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The GCM SenderId
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The id GCM assigned to this device is handed to ServerUtilities so the backend can
		// address pushes to it.
		ServerUtilities.register(context, registrationId);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The server is only told about the unregistration when GCMRegistrar still records this
		// device as registered there.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// The payload arrives as the "news" extra; it is passed on unchanged and parsed in
		// generateNotification.
		String news = (String) intent.getExtras().get("news");
		generateNotification(context, news);		
	}
	
	@Override
	public void onError(Context context, String errorId) {

		// Stays empty for any error id other than the four below, which suppresses the broadcast
		// at the end.
		String msgText = "";
		// Each handled error both picks a message and sets "pushActivated" to false, turning
		// notifications off.
		if(errorId.equalsIgnoreCase("AUTHENTICATION_FAILED")) {
			msgText = context.getString(R.string.gcm_authentication_failed);
			SharedPreferences prefs = context.getSharedPreferences("PushPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("pushActivated", false);
			edit.commit();
		} else if (errorId.equalsIgnoreCase("ACCOUNT_MISSING")) {
			msgText = context.getString(R.string.gcm_account_missing);	
			SharedPreferences prefs = context.getSharedPreferences("PushPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("pushActivated", false);
			edit.commit();
		} else if (errorId.equalsIgnoreCase("PHONE_REGISTRATION_ERROR")) {
			msgText = context.getString(R.string.gcm_not_supported);
			SharedPreferences prefs = context.getSharedPreferences("PushPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("pushActivated", false);
			edit.commit();
		} else if (errorId.equalsIgnoreCase("INVALID_PARAMETERS")) {
			msgText = context.getString(R.string.gcm_not_supported);
			SharedPreferences prefs = context.getSharedPreferences("PushPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("pushActivated", false);
			edit.commit();
		}
		// The action string must match the IntentFilter App registers in onCreate, or the dialog
		// never appears.
		if(msgText!= null && msgText.length() > 0) {
			//The broadcast is received by App while its receiver is registered
			Intent broadcastIntent = new Intent("com.ixtatia.mbservice.dk.android.mbGCMError");
			broadcastIntent.putExtra("mbGCMErrorMessage", msgText);
			context.sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Generate Notification
	 * @param context
	 * @param news
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String news) {
		// A missing flag counts as activated, so notifications show until onError turns them off.
		SharedPreferences prefs = context.getSharedPreferences("PushPreferences", Context.MODE_PRIVATE);
		boolean pushIsActivated = prefs.getBoolean("pushActivated", true);
		
		try {
			if(pushIsActivated) {
				String messageText = "";
		
				// Two payload shapes are accepted. A bracketed comma list uses its first entry as
				// the headline: "[Sale,Details]" splits to "[Sale", and substring(1) gives "Sale".
				// Anything else must be JSON with a "headline" key, and a parse failure lands in
				// the JSONException catch, so no notification is shown.
				if (news.startsWith("[")) {
					String message = news.split(",")[0];
					messageText = message.substring(1);
				} else {
					JSONObject json = new JSONObject(news);
		
					messageText = (String) json.get("headline");
				}
		
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
				Notification notification = new Notification(R.drawable.icon, messageText, System.currentTimeMillis());
		
				CharSequence contentTitle = context.getString(R.string.app_name);
				Intent notificationIntent = new Intent(context, App.class);
		
				// The data URI built from the payload hash makes intents for different payloads
				// differ under Intent.filterEquals. Because of that, PendingIntent.getActivity
				// does not hand back an earlier pending intent that still carries old extras.
				notificationIntent.setData(Uri.parse(String.format("mbservice://push/%s",news.hashCode())));
				notificationIntent.putExtra("push", news);
				// With CLEAR_TOP and SINGLE_TOP, a running App receives the payload through
				// onNewIntent instead of a new instance.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
				notification.setLatestEventInfo(context, contentTitle, messageText, contentIntent);
		
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
		
				// Using the fixed id 0 means each new notification replaces the previous one.
				mNotificationManager.notify(0, notification);
			}
			
		} catch (JSONException e) {
			LOG.i("MB Service", "An error encountered generating the notification. Please check the notification payload.");
		}
	}
}

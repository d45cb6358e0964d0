/*
 * Hosts the Cordova web app and bridges native events into it. onCreate loads the local index page
 * under a splash view and exposes the JNotification and KeyBoard objects to JavaScript. It also
 * applies the stored push language and registers a receiver for GCM error broadcasts, which
 * onDestroy unregisters. When a push notification reopens the activity, onNewIntent parses the
 * payload into an AlertDialog whose buttons either redirect the web app to a panel through
 * JavaScript or open a URL in the browser. getCache lazily builds the shared Cache, which onResume
 * prunes on a background thread.
 */
package com.raltalor.mbservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.ixtatia.servicebmbs.android.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity of the application. Will be resumed onresume from notifications.
 *
 *
 */
public class App extends CordovaActivity {
    
	/**
	 * Guards the lazy creation of sMBServiceCache so that concurrent getCache calls build only one
	 * Cache.
	 */
	private static final Object sLock = new Object();
	private View splashView;
	private ViewGroup rootLayout;
	/**
	 * Shared across the process; created on the first getCache call and reused afterwards.
	 */
	public static Cache sMBServiceCache;
	
	/**
	 * On Create event.
	 */
    @SuppressLint("JavascriptInterface") @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //Set standard load timeout
        super.setIntegerProperty("loadUrlTimeoutValue", 120000);
		// Load the local page for cordova.
        super.loadUrl("file:///android_asset/www/index.html");

        // The splash layout is stacked over the content view and stays there until onMessage sees
        // "onPageFinished".
        rootLayout = (ViewGroup)findViewById(android.R.id.content);
        splashView = getLayoutInflater().inflate(R.layout.splash, rootLayout, false);
        rootLayout.addView(splashView);

		//Hide scrollbars
		appView.setHorizontalScrollBarEnabled(false);
		appView.setHorizontalScrollbarOverlay(false);
		appView.setVerticalScrollBarEnabled(false);
		appView.setVerticalScrollbarOverlay(false);
		
		appView.getSettings().setBuiltInZoomControls(false);
		
		appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		appView.getSettings().setJavaScriptEnabled(true);
		
		//Only available from API 16 (Android 4.1)
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			appView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		
    	Configuration config = getResources().getConfiguration();
		// These launch flags are read once here and handed to the JNotification bridge, so a later
		// intent delivered through onNewIntent does not update them.
		boolean isFromAlarm = getIntent().getBooleanExtra("alarm", false);
		boolean isFromNotification = getIntent().getBooleanExtra("notification", false);
    	boolean isRedirectFromGI = getIntent().getBooleanExtra("gi_extra", false);
    	
    	Notification javaScriptNotification = new Notification(appView, isFromAlarm, isFromNotification, isRedirectFromGI);
	    appView.addJavascriptInterface(javaScriptNotification, "JNotification");
		KeyBoard keyboard = new KeyBoard(this, appView);
		appView.addJavascriptInterface(keyboard, "KeyBoard");
	    
	    // The push language defaults to the device language. When the current configuration
	    // differs, the default locale and the resources are switched to it while the device
	    // country is kept.
	    SharedPreferences prefs = getSharedPreferences("PushPreferences", Context.MODE_PRIVATE);
		String pushLang = prefs.getString("pushLanguage", Locale.getDefault().getLanguage());
	    if(!config.locale.getLanguage().equalsIgnoreCase(pushLang)){
	    	Locale locale = new Locale(pushLang,Locale.getDefault().getCountry());
	    	Locale.setDefault(locale);
	    	config.locale = locale;
	    	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());    		
	    }
        
	    //Set GCM Broadcastreceiver error
	    broadcastReceiver = new BroadcastReceiver() {
	    	// Only intents carrying "mbGCMErrorMessage" show the error dialog. The injected script
	    	// then reports push as inactive and switches the web app's push toggle off, matching
	    	// the flag GCMIntentService cleared.
	    	public void onReceive(Context localContext, Intent intent) {
	    		String msg = intent.getStringExtra("mbGCMErrorMessage");
	    		if(msg != null) {
	                AlertDialog.Builder dialog = new AlertDialog.Builder(App.this);
	                dialog.setTitle(getString(R.string.gcm_error));
	                dialog.setMessage(msg);
	                dialog.setNeutralButton(getString(R.string.ok), null);
	                dialog.show();
                    appView.loadUrl("javascript:MBService.messages.feedbackDialog(MBService.language.getLangString('PushStatus') + MBService.language.getLangString('InAktive'));"
							+"if(Ext.ComponentQuery.query('toggle[itemId = imprintPushToggle]')[0]){Ext.ComponentQuery.query('toggle[itemId = imprintPushToggle]')[0].setValue(false)};");
	    		}
	    	}
	    };
	    // Registered for the same action GCMIntentService broadcasts; onDestroy unregisters it.
	    registerReceiver(broadcastReceiver, new IntentFilter("com.ixtatia.mbservice.dk.android.mbGCMError"));
    }
    

    /**
     * Takes the splash off once the page has loaded.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // Checking splashView for null makes the removal happen once, on the first finished page
        // load.
        if ("onPageFinished".equals(id) && splashView != null) {
            rootLayout.removeView(splashView);
            splashView = null;
        }
        return super.onMessage(id, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Delete outdated cache files
        ExecutorService cleaner = Executors.newSingleThreadExecutor();
        // Deleting expired files touches storage, so it runs off the UI thread. Calling shutdown
        // after execute lets the queued task finish and then stops the thread.
        cleaner.execute(new Runnable() {
			@Override
			public void run() {
				getCache(getApplicationContext()).deleteOldFiles();
			}
        });
        cleaner.shutdown();
    }
    
    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getIntent below read the extras of this notification
        // instead of those of the launch intent.
        this.setIntent(intent);
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        String news = this.getIntent().getStringExtra("push");
        
        if(news != null) {
	        if(news.startsWith("[")) {
	        	// For a bracketed payload, the brackets are stripped, the first entry becomes the
	        	// title and the rest become lines. For example, "[Sale,One,Two]" gives the title
	        	// "Sale" and the message "One\r\nTwo\r\n", with a button to the news panel.
	        	String[] message = news.substring(1, news.length() -1).split(",");	
	        	dialog.setTitle(message[0]);//headline
	        	StringBuilder builder = new StringBuilder();
	        	
	        	for(int i = 1; i<message.length; i++){
	        		builder.append(message[i]).append("\r\n");
	        	}
	        	dialog.setMessage(builder.toString());
          	    dialog.setNeutralButton(Link.NEWS.getLabel(), new RedirectListener(Link.NEWS.getPanel()));
	        }  
	        else {
				try {
					JSONObject jObject = new JSONObject(news);
					
					// Android's getString returns a JSON null as the text "null", which is why
					// that string is checked. A missing key throws and ends parsing at the outer
					// catch.
					String text = jObject.getString("text");
					if (text != null && !text.equals("null")){
			    		dialog.setMessage(text);
					} else {
						dialog.setMessage(" ");
					}
					String headline = jObject.getString("headline");
					if (headline != null && !headline.equals("null")){
			    		dialog.setTitle(headline);
					} else {
						dialog.setTitle(" ");
					}
					// The left link has its own try, so a payload without "ll" still gets its
					// right button. An unknown shortcut gives null from Link.get, and then no
					// positive button is added.
					try {
						String ll = jObject.getString("ll");
						Link llLink = Link.get(ll);
						if(llLink != null) {
						   if(llLink.equals(Link.URL)) {
						      //URL link: the address is shown as button label and opened on click
						      String leftUrl = jObject.getString("lu");
						      dialog.setPositiveButton(leftUrl, new URLListener(leftUrl));
						   } else {
							  //Otherwise redirect to the link's panel
							  dialog.setPositiveButton(llLink.getLabel(), new RedirectListener(llLink.getPanel()));
						   }
						}
					}catch(JSONException j) {
						LOG.i("MB Service", "No left link to add.");
					}
					
					// The right link is read after the title and message, so if "rl" or "ru" is
					// missing, the dialog still shows with the text already set.
					Link rlLink = Link.get(jObject.getString("rl"));
					if(rlLink.equals(Link.URL)) {
				    	String url = jObject.getString("ru");
	                    dialog.setNeutralButton(url, new URLListener(url));
					} else {    					
                        dialog.setNeutralButton(rlLink.getLabel(), new RedirectListener(rlLink.getPanel()));
	                }
				}catch(JSONException j) {
					LOG.i("MB Service", "No message to set.");
				}				
			} 
	        
	        // The dialog is shown for either payload shape, including when JSON parsing stopped
	        // partway.
	        dialog.create().show();
        }
    }
    
    public static Cache getCache(Context context) {
		synchronized (sLock) {
			// External cache storage is preferred. getExternalCacheDir returns null when that
			// storage is unavailable, so the internal cache directory is used instead.
			if (sMBServiceCache == null) {
				File cacheDir = context.getExternalCacheDir();
				if (cacheDir == null) {
					cacheDir = context.getCacheDir();
				}
				sMBServiceCache = new Cache(cacheDir.toString());
			}
			return sMBServiceCache;
		}
	}
    
    /**
	 * Redirects the user to the specific it panel in the web app.
	 */
	private final class RedirectListener implements DialogInterface.OnClickListener{
		
		private final String panel;
		
		private RedirectListener(String panel) {
			this.panel = panel;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Two panels have dedicated JavaScript entry points; any other name is passed to
			// redirectTo inside single quotes.
			if(panel.equalsIgnoreCase("retailerServiceBookingServiceBookingPanel_DE")) {
				appView.loadUrl("javascript:MBService.push.showServiceRequest()");	
			}else if(panel.equalsIgnoreCase("retailertestDriveTestDrivePanel")){
				appView.loadUrl("javascript:MBService.push.showTestDrive()");
			}else {
				appView.loadUrl("javascript:MBService.app.redirectTo('"+panel+"')");							
			}
			
		}
	}
    
	/**
	 * Opens the standard browser with an predefined url.
	 */
	private final class URLListener implements DialogInterface.OnClickListener{
		String url;
		public URLListener(String url) {
			this.url = !url.startsWith("http")? "http://" +url : url;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(url));
		    startActivity(i);
		}
	}
	
	/**
	 * Assigned in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver;
	
}

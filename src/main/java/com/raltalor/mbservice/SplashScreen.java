package com.raltalor.mbservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows briefly, then hands over to App after about half a second.
 */
public class SplashScreen extends Activity {

	private Thread mSplashThread;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The thread waits, then hands over to App.
		mSplashThread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// Wait given period of time
						wait(500);
					}
				} catch (InterruptedException ex) {
				}

				// Finishing before starting App keeps the splash screen out of the back stack.
				finish();

				// Run next activity
				Intent intent = new Intent();
				intent.setClass(SplashScreen.this, App.class);
				startActivity(intent);
			}
		};
		mSplashThread.start();

	}

}

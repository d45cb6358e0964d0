/*
 * Lets page script show or hide the soft keyboard for one web view. Each call posts its work to
 * the activity's UI thread. Showing first gives the web view focus, so the implicit show request
 * has a view to attach to.
 */
package com.raltalor.mbservice;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

/**
 * JavaScript interface that lets the web app show and hide the soft keyboard for the web view.
 */
public class KeyBoard {

	private final Activity activity;
	private final WebView webView;

	public KeyBoard(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	public void showKeyBoard() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.requestFocus();
				getInputMethodManager().showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public void hideKeyBoard() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				getInputMethodManager().hideSoftInputFromWindow(webView.getWindowToken(), 0);
			}
		});
	}

	private InputMethodManager getInputMethodManager() {
		return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}

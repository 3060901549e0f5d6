/*
 * Opens a full-screen WebView activity from Unity's current activity and lets the caller follow it
 * by polling static state. Open stores the URL and finish prefix in static fields, then starts the
 * activity. onCreate loads that URL and records every page start. The activity closes itself once
 * a page URL begins with the prefix, and onDestroy clears isActive so the poller knows the session
 * ended.
 */
package ru.beltebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
	
	/**
	 * These statics are shared between Open and the activity instance, so each Open replaces the
	 * previous session's values.
	 */
	public static String url = null;
	public static String finishOnRedirect = null;
	public static String lastOpenedURL = null;
	public static boolean isActive = true;
	
	public static void Open(String urlValue, String finishOnRedirectValue) 
	{
		url = urlValue;
		finishOnRedirect = finishOnRedirectValue;
		// Clearing the last URL and setting isActive before startActivity means a poller sees an
		// active session with no URL even before onCreate runs.
		lastOpenedURL = null;
		isActive = true;
		Intent intent = new Intent(UnityPlayer.currentActivity, WebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static String GetLastOpendURL()
	{
		return lastOpenedURL;
	}
	
	public static boolean IsActive()
	{
		return isActive;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        
        final WebView webView = new WebView(this);
        // The view stays hidden until loadUrl has been issued.
        webView.setVisibility(View.GONE);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        
		final FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	    frameLayout.setFocusable(true);
	    frameLayout.setFocusableInTouchMode(true);
		frameLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,Gravity.NO_GRAVITY));
        
        webView.setWebChromeClient(new WebChromeClient());
        
        webView.setWebViewClient(new WebViewClient() 
        {
        	@Override 
            public void onPageStarted(WebView view, String urlValue, Bitmap favicon)
            {
        		lastOpenedURL = urlValue;
        		if(lastOpenedURL != null && finishOnRedirect != null && lastOpenedURL.startsWith(finishOnRedirect))
        			finish();
            }
        });

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		
		webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
		frameLayout.requestFocus();
        webView.requestFocus();
    }
    
    @Override
    public void onBackPressed() 
    {
    	// The back button always closes the activity, even when the page has history.
    	finish();
    	super.onBackPressed();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Every exit path (redirect, back, or the system closing the activity) passes through
    	// here, and this is the signal pollers wait for.
    	isActive = false;
    	super.onDestroy();
    }
}

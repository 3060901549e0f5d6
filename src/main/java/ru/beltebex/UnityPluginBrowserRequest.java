/*
 * Receives an incoming intent, stores its data string, and relaunches
 * OverrideUnityPlayerProxyActivity without animation only when that activity's mainActivity is
 * empty. It then always finishes itself.
 */
package ru.beltebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnityPluginBrowserRequest extends Activity
{
	private static String lastBrowserURI = "";
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        lastBrowserURI = getIntent().getDataString();
        SwitchMainActivity();
    }
    
    @Override
    protected void onNewIntent(Intent intent) 
    {
    	super.onNewIntent(intent);
    	lastBrowserURI = intent.getDataString();
    	SwitchMainActivity();
    }
    
    private void SwitchMainActivity()
    {
    	// When mainActivity is not empty, nothing is started and this activity just closes.
    	if(OverrideUnityPlayerProxyActivity.mainActivity.isEmpty())
    	{
	    	Intent intent = new Intent(this, OverrideUnityPlayerProxyActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	startActivity(intent);
    	}
    	finish();
    }
}

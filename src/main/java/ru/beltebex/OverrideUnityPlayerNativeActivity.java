/*
 * Unity's native player activity, extended to record itself as the game activity and to offer each
 * activity result to WaitingActivityResult first, so a pending purchase flow receives its result
 * here.
 */
package ru.beltebex;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class OverrideUnityPlayerNativeActivity extends UnityPlayerNativeActivity {
	
	// Check instance
    @Override protected void onCreate (Bundle savedInstanceState)
    {
    	// Main instance - save name
        super.onCreate(savedInstanceState);
        OverrideUnityPlayerProxyActivity.mainActivity = "ru.beltebex.OverrideUnityPlayerNativeActivity";
    }

    // Process waiting async results
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the waiting handler does not claim go on to Unity's own handling.
        if (!WaitingActivityResult.HandleActivityResult(requestCode, resultCode, data)) {
        	super.onActivityResult(requestCode, resultCode, data);
        }
	}
}

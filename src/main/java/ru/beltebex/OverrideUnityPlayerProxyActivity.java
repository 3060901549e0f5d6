/*
 * Launcher activity that makes sure the device has a Google account, asking the user to add or
 * choose one when none exists, then starts the game activity and closes itself. Before starting,
 * it copies saved preferences from the two game activities' preference files into one named after
 * the package. It picks the native or plain Unity activity by API level and forwards the launching
 * Intent's extras.
 */
package ru.beltebex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class OverrideUnityPlayerProxyActivity extends Activity {
	
	// Request account code
	final static int REQUEST_CODE_ACCOUNT = 9010;

	/**
	 * Class name of the game activity; the game activities also set it in their own onCreate.
	 */
	public static String mainActivity = "";
	
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// With no account, CheckAccounts opens the chooser and returns false, and the flow resumes
    	// in onActivityResult.
    	if (CheckAccounts())
        	StartGame();
    }
    
    // Check accounts on device
    boolean CheckAccounts() {
    	
    	// Get accounts manager
		final AccountManager accountManager = AccountManager.get(this);
		// Get list of accounts with "com.google"
		Account[] accounts = accountManager.getAccountsByType("com.google");
		
		// Check accounts count
		if (accounts.length > 0)
			return true;
		else
		{
			Log.d("InspiredProxy", "No any accounts");

			// Request one account
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
            // The chooser offers only the com.google type, and its result comes back under
            // REQUEST_CODE_ACCOUNT.
            startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
		}
        // Also false after launching the chooser, so StartGame waits for the chooser's result.
        return false;
    }
   
    
    // Start game activity
    void StartGame() {
    	// Adapter prefs data copy to all activities
		String[] activities = {
				"ru.beltebex.OverrideUnityPlayerActivity",
				"ru.beltebex.OverrideUnityPlayerNativeActivity"};
		
		copyPlayerPrefs(this, activities);
		
		// On API 9 (GINGERBREAD) and up the native activity is chosen; below that, the plain one.
		try {
			// save activity name (by API level)
			mainActivity = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? 
					activities[1] : activities[0];
			// Get main activity class
			@SuppressWarnings("rawtypes")
			Class activityClass = Class.forName(mainActivity);
			
			// Start game
			Intent intent = new Intent(this, activityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Extras from the Intent that opened the proxy are passed on to the game.
			Bundle extras = this.getIntent().getExtras();
			if (extras != null)
				intent.putExtras(extras);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// In finally, so the proxy closes even when the class is not found.
			finish();
		}
    }
    
    // Copy playerPrefs of each activity into the application prefs
    protected static void copyPlayerPrefs(Context context, String[] activities) {

		// Check proxy prefs
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Any existing entry in the package-named file stops the copy, so it runs only while that
		// file is empty and never overwrites.
		if (prefs.getAll().isEmpty() == false) {
			// No overwrite existing prefs
			return;
		}
		
		// Copy prefs
		SharedPreferences.Editor editor = prefs.edit();
		// One editor collects all entries; a key found in both files ends with the value from the
		// later one in the array, since each commit writes everything put so far.
		for (String curActName : activities)  {
			// Get current activity prefs
			Map<String, ?> allEntries = context.getSharedPreferences(curActName, Context.MODE_PRIVATE).getAll();
			
			if (allEntries.isEmpty() == false) {
				// Fill data
				for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
					// Check type
					Object val = entry.getValue();
					// Only Integer, Float and String values are copied; Boolean, Long and
					// string-set entries are skipped.
					if (val.getClass() == Integer.class)
						editor.putInt(entry.getKey(), (Integer) val);
					else if (val.getClass() == Float.class)
						editor.putFloat(entry.getKey(), (Float) val);
					else if (val.getClass() == String.class)
						editor.putString(entry.getKey(), (String) val);
				}
				editor.commit();
			}
		}
	}
    
    // Process result
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
    	// Account request code
    	if (requestCode == REQUEST_CODE_ACCOUNT)  {
    		// User cancelled the chooser: leave
    		if (resultCode == RESULT_CANCELED)
    			finish();
    		// Check accounts on device
    		else if (CheckAccounts())
        		StartGame();
    		
    	} else
    		super.onActivityResult(requestCode, resultCode, data);
	}
       
}

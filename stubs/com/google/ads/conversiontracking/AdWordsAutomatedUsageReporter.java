// Stand-in for the AdWords conversion SDK's usage reporter: it logs the call and reports nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsAutomatedUsageReporter {
	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
		Log.i("AdWords", "enableAutomatedUsageReporting " + conversionId);
	}
}

// Stand-in for the AdWords conversion SDK's conversion reporter: it logs the call and reports nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
		Log.i("AdWords", "reportWithConversionId " + conversionId + " " + label + " " + value + " " + isRepeatable);
	}
}

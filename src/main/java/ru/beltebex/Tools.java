/*
 * Shows Android alert dialogs for a caller that cannot block on them, and forwards usage and
 * conversion reports to the AdWords conversion-tracking library. Each dialog method only posts its
 * work to the activity's UI thread and returns at once, so the answer is read later through
 * GetLastPressedSystemMessageButton. The yes/no and three-button dialogs first reset the shared
 * field to -1, and their button and cancel listeners write a code into it when the user answers.
 * Starting a second dialog before reading the first answer resets that shared value.
 */
package ru.beltebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class Tools {
	/**
	 * Holds -1 while no answer is known, 1 for the positive button, 2 for the neutral button, and
	 * 0 for the negative button or a cancel; the listeners write it on the UI thread.
	 */
	public static int lastPressedSystemMessageButton = -1;

	public static void ShowAlertDialog(final Activity context, final String title, final String message) 
	{
		// Dialogs must be built and shown on the UI thread, so the method posts a Runnable and
		// returns before the dialog appears.
		context.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(title).
					  setMessage(message).
					  setIcon(android.R.drawable.ic_dialog_alert).
					  setPositiveButton("OK", new DialogInterface.OnClickListener() 
					  {
						  // The plain alert only dismisses on OK and leaves
						  // lastPressedSystemMessageButton untouched.
						  public void onClick(DialogInterface dialog, int whichButton) 
						  {
							  //ignore
						  }
					  });
				alert.create().show();
			}
		});
	}
	
	public static void ShowDialogYesNo(final Activity context, final String title, final String message, final String yesString, final String noString) 
	{
		// Reset on the caller's thread before posting, so a poller sees -1 rather than the
		// previous dialog's answer until this dialog is answered.
		lastPressedSystemMessageButton = -1;
		context.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(title).
					  setMessage(message).
					  setIcon(android.R.drawable.ic_dialog_alert).
					  setPositiveButton(yesString, new DialogInterface.OnClickListener() 
					  {
						  public void onClick(DialogInterface dialog, int whichButton) 
						  {
							  lastPressedSystemMessageButton = 1;
						  }
					  }).
					  setNegativeButton(noString, new DialogInterface.OnClickListener() 
					  {
						  public void onClick(DialogInterface dialog, int whichButton) 
						  {
							  lastPressedSystemMessageButton = 0;
						  }
					  }).
					  setOnCancelListener(new DialogInterface.OnCancelListener() 
					  {
						  // Back or an outside touch counts as "no", so the field never stays at
						  // -1 once the dialog is dismissed.
						  public void onCancel(DialogInterface dialog) 
						  {
							  lastPressedSystemMessageButton = 0;
						  }
					  });
				alert.create().show();
			}
		});
	}
	
	public static void ShowDialogButtons3(final Activity context, final String title, final String message, final String button1, final String button2, final String button3, final String image) 
	{
		lastPressedSystemMessageButton = -1;
		context.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				// An empty or null image name keeps the default alert icon; otherwise the name is
				// looked up among the app's drawables, and getIdentifier returns 0 when none
				// matches.
				int imageID = android.R.drawable.ic_dialog_alert;
				if(image != null && !image.isEmpty())
					imageID = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
				
				alert.setTitle(title).
					  setMessage(message).
					  setIcon(imageID).
					  setPositiveButton(button1, new DialogInterface.OnClickListener() 
					  {
						  public void onClick(DialogInterface dialog, int whichButton) 
						  {
							  lastPressedSystemMessageButton = 1;
						  }
					  }).
					  setNeutralButton(button2, new DialogInterface.OnClickListener() 
					  {
						  public void onClick(DialogInterface dialog, int whichButton)
						  {
							  // Maps button1 to 1, button2 to 2 and button3 to 0, so a result of 0
							  // cannot tell button3 from a cancel.
							  lastPressedSystemMessageButton = 2;
						  }
					  }).
					  setNegativeButton(button3, new DialogInterface.OnClickListener() 
					  {
						  public void onClick(DialogInterface dialog, int whichButton) 
						  {
							  lastPressedSystemMessageButton = 0;
						  }
					  }).
					  setOnCancelListener(new DialogInterface.OnCancelListener() 
					  {
						  public void onCancel(DialogInterface dialog) 
						  {
							  lastPressedSystemMessageButton = 0;
						  }
					  });
				alert.create().show();
			}
		});
	}
	
	/**
	 * Callers poll this until it leaves -1.
	 */
	public static int GetLastPressedSystemMessageButton()
	{
		return lastPressedSystemMessageButton;
	}
	
	public static void EnableAutomatedUsageReporting(Activity activity, String conversionId)
	{
		// The application context is taken from the activity, and the ID is forwarded unchanged.
		AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity.getApplicationContext(), conversionId);
	}
	
	public static void ReportWithConversionId(Activity activity, String conversionId, String label, String value, boolean isRepeatable)
	{
		// All arguments pass straight through; the value stays a string.
		AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(), conversionId, label, value, isRepeatable);
	}
}

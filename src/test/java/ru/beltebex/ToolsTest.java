/*
 * Checks the plugin's UI and reporting helpers against a running native Unity activity.
 * WebViewActivity, opened through a static call, tracks each page start and closes on the done
 * address or on back. Tools dialogs record the pressed button as a number. Conversion calls are
 * logged under the AdWords tag. The plugin's R class must resolve to the game's resources. Dialogs
 * are shown through the main looper, so the tests idle it around each click.
 */
package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// Jobs 5-7 and 17: the web view, dialogs, ad reporting and the plugin's resources
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private Activity game;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
	}

	private ActivityController<WebViewActivity> openWebView() {
		// Open is static and starts the activity from the current Unity activity, which is why the
		// intent is read from game.
		WebViewActivity.Open("https://shop.example/pay", "https://shop.example/done");
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, started).setup();
	}

	@Test
	public void webViewKeepsEachPageAndClosesOnTheRedirectOrBack() {
		ActivityController<WebViewActivity> controller = openWebView();
		WebViewActivity activity = controller.get();
		// The web view sits as the first child of a FrameLayout, which is the first child of the
		// content view.
		FrameLayout frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) frame.getChildAt(0);
		assertEquals("https://shop.example/pay", shadowOf(webView).getLastLoadedUrl());

		// Calling the client's onPageStarted directly acts as a page load. Each start updates
		// GetLastOpendURL.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://shop.example/card", null);
		assertEquals("https://shop.example/card", WebViewActivity.GetLastOpendURL());
		assertFalse(activity.isFinishing());
		// A URL that extends the done address, here with a query added, finishes the activity.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://shop.example/done?ok=1", null);
		assertEquals("https://shop.example/done?ok=1", WebViewActivity.GetLastOpendURL());
		assertTrue(activity.isFinishing());
		// IsActive stays true while the activity is finishing and turns false only once it is
		// destroyed.
		assertTrue(WebViewActivity.IsActive());
		controller.pause().stop().destroy();
		assertFalse(WebViewActivity.IsActive());

		controller = openWebView();
		assertTrue(WebViewActivity.IsActive());
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}

	private static void press(int button) {
		// The dialog is built on the main looper. It must be idled before the button exists, and
		// idled again after the click so the listener's value is stored.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsRecordThePressedButton() {
		Tools.ShowAlertDialog(game, "Note", "Saved");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Tools.ShowDialogYesNo(game, "Quit", "Quit the game?", "Yes", "No");
		// -1 means no button has been pressed yet. Showing a new dialog resets it to -1, as the
		// later three-button case also shows.
		assertEquals(-1, Tools.GetLastPressedSystemMessageButton());
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button maps to 1 and the negative button to 0.
		assertEquals(1, Tools.GetLastPressedSystemMessageButton());
		Tools.ShowDialogYesNo(game, "Quit", "Quit the game?", "Yes", "No");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, Tools.GetLastPressedSystemMessageButton());

		Tools.ShowDialogButtons3(game, "Shop", "Buy?", "One", "Two", "None", "");
		assertEquals(-1, Tools.GetLastPressedSystemMessageButton());
		press(DialogInterface.BUTTON_NEUTRAL);
		// In the three-button dialog, the neutral button maps to 2.
		assertEquals(2, Tools.GetLastPressedSystemMessageButton());
		// A picture name with no matching resource still shows the dialog.
		Tools.ShowDialogButtons3(game, "Shop", "Buy?", "One", "Two", "None", "no_such_picture");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The second label, not the third, goes on the neutral button.
		assertEquals("Two", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling without a press records 0, the same value as the negative button.
		assertEquals(0, Tools.GetLastPressedSystemMessageButton());
	}

	@Test
	public void conversionReportsReachTheAdWordsSdk() {
		// Both calls must be logged under AdWords, one line each with their arguments, in call
		// order.
		Tools.EnableAutomatedUsageReporting(game, "9876");
		Tools.ReportWithConversionId(game, "9876", "purchase", "1.99", true);
		StringBuilder logged = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdWords"))
			logged.append(item.msg).append('\n');
		assertEquals("enableAutomatedUsageReporting 9876\nreportWithConversionId 9876 purchase 1.99 true\n", logged.toString());
	}

	@Test
	public void pluginResourcesAreFoundInTheGamesPackage() {
		// The lookup by name must give the same id as the compiled field, and that id must resolve
		// to text in the game's resources.
		assertEquals(ru.beltebex.oblaRioIGP.R.getStringResource("error_invalid_signature"),
				ru.beltebex.oblaRioIGP.R.string.error_invalid_signature);
		assertEquals("Invalid purchase signature", game.getString(ru.beltebex.oblaRioIGP.R.string.error_invalid_signature));
	}
}

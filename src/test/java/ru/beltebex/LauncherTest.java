/*
 * Tests the launch path. OverrideUnityPlayerProxyActivity checks for a Google account and asks
 * through an account chooser until one exists or the user cancels. It copies prefs saved under the
 * Unity activity's name into the package's prefs once, then starts the native Unity activity and
 * finishes. Both Unity activities must record their class name in mainActivity and themselves in
 * UnityPlayer.currentActivity, and pass results to WaitingActivityResult.
 * UnityPluginBrowserRequest must keep each link and start the launcher only while mainActivity is
 * empty. Static state is reset before each test, because it survives from one test to the next.
 */
package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

// Jobs 1-4: the launcher, the Unity activities and a browser link
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		// An empty mainActivity means no game runs. A value left by an earlier test would stop the
		// browser link from starting the launcher.
		OverrideUnityPlayerProxyActivity.mainActivity = "";
		WaitingActivityResult.SetActivityResultHandler(null);
	}

	private void addGoogleAccount() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@gmail.com", "com.google"));
	}

	@Test
	public void launchWithAccountCopiesPrefsOnceAndStartsTheGame() {
		addGoogleAccount();
		// Values of each kind, int, float and string, are saved under the Unity activity's name
		// and must come out under the package name.
		app.getSharedPreferences("ru.beltebex.OverrideUnityPlayerActivity", 0).edit()
				.putInt("level", 7).putFloat("volume", 0.5f).putString("name", "Ann").commit();
		// The launch extra must be passed on unchanged in the intent that starts the game.
		Activity proxy = Robolectric.buildActivity(OverrideUnityPlayerProxyActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("launch", "push")).setup().get();

		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(OverrideUnityPlayerNativeActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("push", game.getStringExtra("launch"));
		assertTrue(proxy.isFinishing());
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
		assertEquals(7, prefs.getInt("level", 0));
		assertEquals(0.5f, prefs.getFloat("volume", 0), 0);
		assertEquals("Ann", prefs.getString("name", null));

		// the app's prefs exist now: a second launch copies nothing over them
		app.getSharedPreferences("ru.beltebex.OverrideUnityPlayerNativeActivity", 0).edit().putInt("level", 1).commit();
		Robolectric.buildActivity(OverrideUnityPlayerProxyActivity.class).setup();
		assertEquals(7, prefs.getInt("level", 0));
	}

	@Test
	public void launchWithoutAccountAsksUntilOneIsThere() {
		// With no account, the proxy stays open and starts the chooser for a result.
		OverrideUnityPlayerProxyActivity proxy = Robolectric.buildActivity(OverrideUnityPlayerProxyActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(proxy);
		assertFalse(proxy.isFinishing());

		// the chooser returns with no account: it asks again
		shadow.receiveResult(nextChooser(shadow), Activity.RESULT_OK, new Intent());
		// Each round must start a new chooser with the same request code, which nextChooser
		// checks.
		Intent chooser = nextChooser(shadow);
		assertFalse(proxy.isFinishing());

		addGoogleAccount();
		// The returned intent is empty both times. What follows depends on whether an account now
		// exists, not on the chooser's answer.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertEquals(OverrideUnityPlayerNativeActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void cancellingTheChooserLeavesTheLauncher() {
		OverrideUnityPlayerProxyActivity proxy = Robolectric.buildActivity(OverrideUnityPlayerProxyActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(proxy);
		// RESULT_CANCELED with a null intent ends the launch: nothing starts and the proxy
		// finishes.
		shadow.receiveResult(nextChooser(shadow), Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());
		assertTrue(proxy.isFinishing());
	}

	private static Intent nextChooser(ShadowActivity proxy) {
		// The chooser must be the only activity started since the last check. It is both the next
		// start for a result and the next plain start, and nothing follows it.
		ShadowActivity.IntentForResult chooser = proxy.getNextStartedActivityForResult();
		assertEquals(OverrideUnityPlayerProxyActivity.REQUEST_CODE_ACCOUNT, chooser.requestCode);
		assertEquals(chooser.intent, proxy.getNextStartedActivity());
		assertNull(proxy.getNextStartedActivity());
		return chooser.intent;
	}

	@Test
	public void unityActivitiesRecordTheirNameAndHandResultsToTheWaitingHandler() {
		for (Class<? extends Activity> unity : new Class[] {OverrideUnityPlayerActivity.class, OverrideUnityPlayerNativeActivity.class}) {
			Activity activity = Robolectric.buildActivity(unity).setup().get();
			assertEquals(unity.getName(), OverrideUnityPlayerProxyActivity.mainActivity);
			assertSame(activity, UnityPlayer.currentActivity);

			final int[] received = {0};
			WaitingActivityResult.SetActivityResultHandler(new WaitingActivityResult.HandleActivityResultListener() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					received[0]++;
					// The handler accepts only request 42. It is called for 7 and kept, then
					// called for the first 42 and cleared, and never sees the second 42: two calls
					// in all.
					return requestCode == 42;
				}
			});
			shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);  // not its request: on to Unity
			shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, null);
			shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, null);  // handled once only
			assertEquals(2, received[0]);
		}
	}

	@Test
	public void browserLinkIsKeptAndStartsTheLauncherWhenNoGameRuns() throws Exception {
		// The link uses the game's scheme with the BROWSABLE category, and the manifest must route
		// it to UnityPluginBrowserRequest.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sampleandroidgame://reward?id=5"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(UnityPluginBrowserRequest.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		UnityPluginBrowserRequest request = Robolectric.buildActivity(UnityPluginBrowserRequest.class, link).setup().get();
		// The whole URI, query included, is kept as given.
		assertEquals("sampleandroidgame://reward?id=5", lastBrowserURI());
		assertEquals(OverrideUnityPlayerProxyActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(request.isFinishing());

		// the game runs now: a new link is kept, and no launcher starts
		OverrideUnityPlayerProxyActivity.mainActivity = OverrideUnityPlayerNativeActivity.class.getName();
		// newIntent delivers the second link to the activity that already exists, and the kept URI
		// must change with it.
		Robolectric.buildActivity(UnityPluginBrowserRequest.class, link).setup()
				.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sampleandroidgame://reward?id=6")));
		assertEquals("sampleandroidgame://reward?id=6", lastBrowserURI());
		// The first launcher start was read earlier, so null here means the second link started
		// nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// the game's scripts read the private field through JNI
	private static String lastBrowserURI() throws Exception {
		// field.get(null) works because the field is static; setAccessible lifts the private
		// check.
		Field field = UnityPluginBrowserRequest.class.getDeclaredField("lastBrowserURI");
		field.setAccessible(true);
		return (String) field.get(null);
	}
}

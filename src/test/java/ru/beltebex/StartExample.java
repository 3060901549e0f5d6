/*
 * Runs the whole start the way Android does it, with a Google account present. The MAIN/LAUNCHER
 * activity of this package is resolved from the manifest and built with the launch intent. The
 * activity it starts is then built in turn and must become UnityPlayer.currentActivity. The
 * printed names show the chain when the test is run alone.
 */
package ru.beltebex;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: Android, played by Robolectric, launches the app as a player's tap on its icon does.
// Run it with: mvn -B test -Dtest=StartExample
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without an account, the launcher would wait on the account chooser and start no game.
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@gmail.com", "com.google"));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
		System.out.println("Launcher: " + info.name);
		// The class is loaded by the resolved name, so a manifest change of launcher is followed
		// without editing the test.
		Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup();

		// Robolectric records started activities without running them, so the started intent is
		// read back and built by hand.
		Intent started = shadowOf(app).getNextStartedActivity();
		Activity game = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
				.setup().get();
		System.out.println("Game activity running: " + game.getClass().getName());
		System.out.println("UnityPlayer.currentActivity is it: " + (UnityPlayer.currentActivity == game));
		assertSame(game, UnityPlayer.currentActivity);
	}
}

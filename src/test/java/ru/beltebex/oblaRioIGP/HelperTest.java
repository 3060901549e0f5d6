/*
 * Tests Helper's in-game purchase flow against InGamePurchaseService, installed through
 * AndroidHost. Purchase binds to the purchase app, and a paid item arrives as JSON item data.
 * ConfirmPurshase or DeclinePurshase then sends the game's answer back, seen in gameAnswers by its
 * what. A refused purchase sets the last result and unbinds. A REBIND broadcast for this game
 * starts PurchaseServiceClient, which queues the grant. Helper's static fields are reset by
 * reflection before each test.
 */
package ru.beltebex.oblaRioIGP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.oblario.igp.InGamePurchaseService;
import com.oblario.igp.PurchaseServiceClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import ru.beltebex.AndroidHost;
import ru.beltebex.OverrideUnityPlayerNativeActivity;

// Jobs 13-15: in-game purchases through the purchase app's stand-in
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity game;
	private InGamePurchaseService purchaseApp;

	// a fresh process: Helper's static state as the class loader leaves it
	@Before
	public void freshProcess() throws Exception {
		Field client = Helper.class.getDeclaredField("client");
		client.setAccessible(true);
		client.set(null, null);
		Field grants = Helper.class.getDeclaredField("receivedGrantMessages");
		grants.setAccessible(true);
		((List<?>) grants.get(null)).clear();
		Field result = Helper.class.getDeclaredField("lastPurchaseResult");
		result.setAccessible(true);
		result.set(null, 0);
		// The service is installed before the game starts, so any bind made during the test
		// resolves to it.
		purchaseApp = AndroidHost.installService(InGamePurchaseService.class, "com.oblario.igp.InGamePurchaseService.BIND");
		game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void grantConfirmedReachesThePurchaseApp() throws Exception {
		purchaseApp.pay("sword");
		assertTrue(Helper.Purchase(game, "sword", "player1"));
		// Idling delivers the bind and then the purchase app's grant, which puts Helper into
		// processing.
		idle();
		assertTrue(Helper.IsProcessing());
		assertEquals("sword", new JSONObject(Helper.GetItemData()).getString("Item"));

		Helper.ConfirmPurshase();
		idle();
		// After a confirm, the purchase app's first recorded answer must have what 4. The item
		// data is then cleared and processing ends.
		assertEquals(4, purchaseApp.gameAnswers.get(0).what);
		assertNull(Helper.GetItemData());
		assertFalse(Helper.IsProcessing());
		Helper.Finish();
	}

	@Test
	public void grantDeclinedSendsTheReason() {
		purchaseApp.pay("sword");
		Helper.Purchase(game, "sword", "player1");
		idle();
		Helper.DeclinePurshase("inventory full");
		idle();
		// A decline must send what 6, with the reason under the error_text key.
		assertEquals(6, purchaseApp.gameAnswers.get(0).what);
		assertEquals("inventory full", purchaseApp.gameAnswers.get(0).getData().getString("com.oblario.igp.error_text"));
	}

	@Test
	public void cancelledOrRefusedPurchaseSetsTheResultAndUnbinds() {
		// The item is not paid, so the purchase app refuses it. The result is 1, processing is off
		// and the connection is unbound.
		Helper.Purchase(game, "sword", "player1");
		idle();
		assertEquals(1, Helper.GetLastPurchaseResult());
		assertFalse(Helper.IsProcessing());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		// A null item gives result 2 and sends no answer to the purchase app.
		Helper.Purchase(game, null, "player1");
		idle();
		assertEquals(2, Helper.GetLastPurchaseResult());
		assertFalse(Helper.IsProcessing());
		assertTrue(purchaseApp.gameAnswers.isEmpty());
	}

	private static Intent rebind(String game) {
		// The broadcast names the partner, the game and the item. Only gn equal to this game's
		// name leads to a service start.
		return new Intent("com.oblario.igp.REBIND").putExtra("com.oblario.igp.pn", "samplevexpartner")
				.putExtra("com.oblario.igp.gn", game).putExtra("com.oblario.igp.i", "sword");
	}

	@Test
	public void rebindInAFreshProcessQueuesTheGrant() throws Exception {
		purchaseApp.pay("sword");
		// The broadcast is delivered when the main looper idles. The receiver only asks for
		// PurchaseServiceClient, which the test then creates and starts by hand.
		app.sendBroadcast(rebind("sampleandroidgame"));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PurchaseServiceClient.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(PurchaseServiceClient.class, started).create().startCommand(0, 1);
		idle();

		assertTrue(Helper.IsProcessing());
		assertEquals("sword", new JSONObject(Helper.GetItemData()).getString("Item"));
		// A grant that arrives through rebind leaves the last purchase result at its reset value
		// 0.
		assertEquals(0, Helper.GetLastPurchaseResult());
		Helper.ConfirmPurshase();
		idle();
		assertEquals(4, purchaseApp.gameAnswers.get(0).what);
	}

	@Test
	public void rebindForAnotherGameIsIgnored() {
		app.sendBroadcast(rebind("othergame"));
		idle();
		// No service start means a game name other than this one was ignored.
		assertNull(shadowOf(app).getNextStartedService());
	}
}

/*
 * Drives InAppPurchaseHelper against the InAppBillingService under stubs, installed through
 * AndroidHost. Each test starts the native Unity activity and makes a fresh RSA key pair. It may
 * install the store, signing with that key pair, and then sets a helper up with a public key.
 * Queries run on a worker thread and are polled with awaitQuery. A purchase goes through a started
 * buy screen, whose result is fed back into the game activity's onActivityResult. A helper given a
 * public key from another pair shows that badly signed purchases are dropped.
 */
package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

// Jobs 8-12: Google Play billing through the store's stand-in
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseHelperTest {
	private Activity game;
	private InAppBillingService store;
	private KeyPair storeKeys;

	@Before
	public void startGame() throws Exception {
		// setup() runs create, start and resume, so the Unity activity is live before any helper
		// is built on it.
		game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
		storeKeys = newKeys();
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The store signs with SHA1withRSA using the private half. publicKey hands the helper the
		// encoded public half as unwrapped Base64.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static String publicKey(KeyPair keys) {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private void installStore() throws Exception {
		store = AndroidHost.installService(InAppBillingService.class, "com.android.vending.billing.InAppBillingService.BIND");
		// signWith must come before any pay() call, because pay signs the purchase data at that
		// moment and otherwise leaves the signature empty.
		store.signWith(storeKeys.getPrivate());
		store.addProduct("gem", "$0.99");
		store.addProduct("coins", "$1.99");
	}

	private InAppPurchaseHelper setUpHelper(String key) {
		InAppPurchaseHelper helper = new InAppPurchaseHelper(game, key);
		helper.StartSetup();
		// Binding completes through the main looper. Idling it delivers the connection, so
		// GetSetupResult is final before the helper is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return helper;
	}

	// the query runs on its own thread
	private static String awaitQuery(InAppPurchaseHelper helper) throws InterruptedException {
		// Waits at most 500 times 10 ms, about five seconds. An empty result means the query has
		// not finished. After the limit, whatever is there, possibly still empty, is returned.
		for (int i = 0; i < 500 && helper.GetQueryResult().isEmpty(); i++)
			Thread.sleep(10);
		return helper.GetQueryResult();
	}

	@Test
	public void setupBindsTheBillingServiceAndDisposeUnbinds() throws Exception {
		// Before installStore nothing answers the bind, so setup reports the service as
		// unavailable.
		assertEquals("Billing service unavailable on device.", setUpHelper(publicKey(storeKeys)).GetSetupResult());

		installStore();
		InAppPurchaseHelper helper = setUpHelper(publicKey(storeKeys));
		assertEquals("OK", helper.GetSetupResult());
		// The store answers 0 for any apiVersion of 3 or more, whatever the type, so subscriptions
		// report as supported.
		assertTrue(helper.isSubscriptionsSupported);
		helper.dispose();
		// dispose must unbind exactly the one connection that this helper's setup made.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void itemDetailsOfKnownItems() throws Exception {
		installStore();
		InAppPurchaseHelper helper = setUpHelper(publicKey(storeKeys));
		helper.ClearItemsList();
		helper.QueryItemsDetails();
		// With no items listed, the helper answers at once without a thread, so no polling is
		// needed.
		assertEquals("empty items list", helper.GetQueryResult());

		helper.AddItemToList("gem");
		helper.AddItemToList("unknown");
		// getSkuDetails returns details only for known products, so "unknown" is dropped. One
		// detail comes back, and index 1 gives an empty string, not an exception.
		helper.QueryItemsDetails();
		assertEquals("OK", awaitQuery(helper));
		assertEquals(1, helper.GetNumberItemsDetails());
		assertEquals("$0.99", new JSONObject(helper.GetItemsDetails(0)).getString("price"));
		assertEquals("", helper.GetItemsDetails(1));
	}

	@Test
	public void ownedPurchasesWithAValidSignature() throws Exception {
		installStore();
		// Paying before setup makes gem owned and signed with storeKeys, so QueryPurchases finds
		// it.
		store.pay("gem");
		InAppPurchaseHelper helper = setUpHelper(publicKey(storeKeys));
		helper.QueryPurchases();
		assertEquals("OK", awaitQuery(helper));
		assertEquals(1, helper.GetNumberPurchases());
		assertEquals("gem", helper.GetPurchaseName(0));
		assertEquals("gem", new JSONObject(helper.GetPurchaseData(0)).getString("productId"));
		assertTrue(helper.GetPurchaseSignature(0).length() > 0);

		// A helper with another public key still gets OK from the query. It keeps none of the
		// purchases, because their signatures fail to verify.
		InAppPurchaseHelper otherKey = setUpHelper(publicKey(newKeys()));
		otherKey.QueryPurchases();
		assertEquals("OK", awaitQuery(otherKey));
		assertEquals(0, otherKey.GetNumberPurchases());
	}

	// the buy intent opens the store's buy screen, whose result comes back to the Unity activity
	private String purchase(InAppPurchaseHelper helper, String sku) {
		// A result set right away means PurchaseItem failed before any buy screen, as when the
		// store answers 4 for an unknown sku. Otherwise the result stays empty until the activity
		// result arrives.
		helper.PurchaseItem(game, sku, "payload");
		if (!helper.GetQueryResult().isEmpty())
			return helper.GetQueryResult();
		// Building the started activity runs the buy screen's onCreate, which copies the intent's
		// extras into its result and finishes.
		Intent buyScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ShadowActivity store = shadowOf(Robolectric.buildActivity(InAppBillingService.BuyScreen.class, buyScreen).setup().get());
		// Delivering the result with RC_REQUEST to the game activity lets the helper's waiting
		// handler take it.
		shadowOf(game).callOnActivityResult(InAppPurchaseHelper.RC_REQUEST, store.getResultCode(), store.getResultIntent());
		return helper.GetQueryResult();
	}

	@Test
	public void purchaseOfAPaidItem() throws Exception {
		installStore();
		store.pay("gem");
		InAppPurchaseHelper helper = setUpHelper(publicKey(storeKeys));
		assertEquals("OK", purchase(helper, "gem"));
		assertEquals(1, helper.GetNumberPurchases());
		assertEquals("gem", new JSONObject(helper.GetPurchaseData(0)).getString("productId"));
	}

	@Test
	public void purchaseCancelledRefusedOrBadlySigned() throws Exception {
		installStore();
		InAppPurchaseHelper helper = setUpHelper(publicKey(storeKeys));
		// coins is not paid, so the buy screen hands back RESPONSE_CODE 1, reported as CANCEL.
		assertEquals("CANCEL", purchase(helper, "coins"));
		// unknown is not a product: getBuyIntent answers 4 and no screen is started.
		assertEquals("Unable to buy item 4:Item unavailable", purchase(helper, "unknown"));

		store.pay("coins");
		InAppPurchaseHelper otherKey = setUpHelper(publicKey(newKeys()));
		// The paid coins purchase is signed with storeKeys, which this helper's key cannot verify,
		// so nothing is recorded.
		assertEquals("Purchase signature verification failed", purchase(otherKey, "coins"));
		assertEquals(0, otherKey.GetNumberPurchases());
	}

	@Test
	public void consumeOwnedItemOnce() throws Exception {
		installStore();
		store.pay("gem");
		InAppPurchaseHelper helper = setUpHelper(publicKey(storeKeys));
		helper.QueryPurchases();
		awaitQuery(helper);
		String token = new JSONObject(helper.GetPurchaseData(0)).getString("purchaseToken");

		// An empty token is refused before the store is called, so the result is set
		// synchronously.
		helper.ConsumeItem("gem", "");
		assertEquals("Can't consume gem. No token.", helper.GetQueryResult());
		helper.ConsumeItem("gem", token);
		assertEquals("OK", awaitQuery(helper));
		// The first consume removed the purchase from the store, so the same token now gets code
		// 8.
		helper.ConsumeItem("gem", token);
		assertEquals("Error consuming consuming sku gem. 8:Item not owned", awaitQuery(helper));
	}
}

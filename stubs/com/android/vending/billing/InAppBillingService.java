// Stand-in for Google Play's billing service (not the real store). It answers the five calls of
// IInAppBillingService from its own state: the products and purchases that a test's own calls add.
// It answers unpaid: nothing is owned and its buy screen hands back a cancelled purchase, unless a
// test calls pay(). A purchase is signed only with a private key that the test hands in.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers billing calls from two in-memory maps. addProduct fills the details that getSkuDetails
 * returns. pay fills owned, which getPurchases lists, getBuyIntent hands back and consumePurchase
 * empties.
 */
public class InAppBillingService extends Service {

	private final Map<String, String> products = new LinkedHashMap<String, String>(); // sku -> details JSON
	private final Map<String, Bundle> owned = new LinkedHashMap<String, Bundle>(); // sku -> purchase
	private PrivateKey signingKey;

	public void addProduct(String sku, String price) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
	}

	public void signWith(PrivateKey key) {
		signingKey = key;
	}

	// The user pays for sku: from then on it is owned
	public void pay(String sku) throws Exception {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("packageName", getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", token).toString();
		String signature = "";
		if (signingKey != null) {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(signingKey);
			sig.update(data.getBytes("UTF-8"));
			signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
		}
		Bundle purchase = new Bundle();
		purchase.putString("INAPP_PURCHASE_DATA", data);
		purchase.putString("INAPP_DATA_SIGNATURE", signature);
		purchase.putString("purchaseToken", token);
		owned.put(sku, purchase);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 ? 0 : 3;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (products.containsKey(sku))
					details.add(products.get(sku));
			Bundle bundle = response(0);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			if (!products.containsKey(sku))
				return response(4);
			// what the buy screen hands back: the purchase when paid, else cancelled by the user
			Intent buyScreen = new Intent(InAppBillingService.this, BuyScreen.class);
			// A paid sku comes straight back from the buy screen as bought. An unpaid one returns
			// code 1, whereas Google Play would show its payment screen.
			buyScreen.putExtra("RESPONSE_CODE", owned.containsKey(sku) ? 0 : 1);
			if (owned.containsKey(sku))
				buyScreen.putExtras(owned.get(sku));
			Bundle bundle = response(0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buyScreen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return bundle;
		}

		// This stub ignores type and continuationToken and returns every owned item in one page
		// with no continuation token, whereas Google Play can page its results.
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			for (Map.Entry<String, Bundle> purchase : owned.entrySet()) {
				skus.add(purchase.getKey());
				data.add(purchase.getValue().getString("INAPP_PURCHASE_DATA"));
				signatures.add(purchase.getValue().getString("INAPP_DATA_SIGNATURE"));
			}
			Bundle bundle = response(0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (Map.Entry<String, Bundle> purchase : owned.entrySet())
				if (purchase.getValue().getString("purchaseToken").equals(purchaseToken)) {
					owned.remove(purchase.getKey());
					return 0;
				}
			return 8;
		}
	};

	// The store's buy screen: hands back the result that the buy intent carries
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_OK, new Intent().putExtras(getIntent()));
			finish();
		}
	}
}

/*
 * Wraps the Play Store in-app billing service (the version 3 interface) for a caller that reads
 * results back by polling. StartSetup binds to the service. Once connected, it checks in-app and
 * subscription support and records the outcome in setupResult and isSetupDone. QueryPurchases,
 * QueryItemsDetails and ConsumeItem each clear queryResult, then run their service call on a new
 * thread that writes a status string plus purchasedItems or itemsDetails. PurchaseItem launches
 * the buy flow, and its outcome returns through WaitingActivityResult into PurchaseItemResult.
 * Setup must finish before the other calls, because they all use billingService, and dispose
 * unbinds.
 */
package ru.beltebex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseHelper {

	/**
	 * Keys read from the Bundles and Intents that the billing service returns.
	 */
	public static final String
			RESPONSE_CODE              = "RESPONSE_CODE",
			RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST",
			RESPONSE_BUY_INTENT        = "BUY_INTENT",
			RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA",
			RESPONSE_INAPP_SIGNATURE   = "INAPP_DATA_SIGNATURE",
			RESPONSE_INAPP_ITEM_LIST   = "INAPP_PURCHASE_ITEM_LIST",
			RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST",
			RESPONSE_INAPP_SIGNATURE_LIST     = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * Key of the paging token in a getPurchases result; a non-empty value means more purchases
	 * remain to be fetched.
	 */
	public static final String
			INAPP_CONTINUATION_TOKEN     = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Product types passed to the service; queries and purchases here use only the inapp type,
	 * while subs is used only to test support during setup.
	 */
	public static final String
			ITEM_TYPE_INAPP  = "inapp",
			ITEM_TYPE_SUBS   = "subs";

	/**
	 * Keys for the getSkuDetails request Bundle; only the item list key is filled in here.
	 */
	public static final String
			GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST",
			GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * Response codes the service returns; code 2 has no constant here, but getResponseDesc still
	 * describes it.
	 */
	public static final int
			BILLING_RESPONSE_RESULT_OK = 0,
			BILLING_RESPONSE_RESULT_USER_CANCELED = 1,
			BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3,
			BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4,
			BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5,
			BILLING_RESPONSE_RESULT_ERROR = 6,
			BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7,
			BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8,
			BILLING_RESPONSE_RESULT_UNKNOWN = 9;

	/**
	 * Tags the purchase flow's activity result, so the handler set in PurchaseItem can tell it
	 * apart from other results.
	 */
	static final int
			RC_REQUEST = 10001; // activity result request code

	/**
	 * Returns a human-readable description for the given response code.
	 *
	 * @param response The response code
	 * @return A human-readable string explaining the result code.
	 *         It also includes the result code numerically..
	 */
	public static String getResponseDesc(int response) {
		// The split gives nine entries indexed by code 0 to 8, each already prefixed with its
		// number, e.g. 5 yields "5:Developer Error".
		String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
				"3:Billing Unavailable/4:Item unavailable/" +
				"5:Developer Error/6:Error/7:Item Already Owned/" +
				"8:Item not owned").split("/");

		// Codes outside 0..8 fall back to the number plus ":Unknown";
		// BILLING_RESPONSE_RESULT_UNKNOWN (9) gives "9:Unknown" and -1 gives "-1:Unknown".
		if (response < 0 || response >= iab_msgs.length)
			return String.valueOf(response) + ":Unknown";
		return iab_msgs[response];
	}

	/**
	 * Holds the application context, so the bound service connection does not keep an Activity
	 * alive.
	 */
	Context context;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or dispose; the query methods call
	 * it as is, so they rely on setup having completed.
	 */
	IInAppBillingService billingService; // IInAppBillingService interface
	ServiceConnection serviceConn; // Service connection to the billing service

	boolean debugLogEnabled = false;
	String debugTag = "InAppPurchaseHelper";

	//--- General data ---//

	// Public key passed on creation
	String signatureBase64 = null;

	// Is setup done?
	boolean isSetupDone = false;

	// Result for connection setup
	volatile String setupResult = "";
	/**
	 * Status of the latest query, consume or purchase call: cleared to empty when the call starts,
	 * then set to "OK", "CANCEL" or an error text; volatile because worker threads write it while
	 * the caller reads it.
	 */
	volatile String queryResult = "";

	// Are subscriptions supported?
	boolean isSubscriptionsSupported = false;

	// Is an asynchronous operation in progress? (only one at a time can be in progress)
	boolean asyncInProgress = false;

	// (for logging/debugging): what operation are we currently doing?
	String asyncOperation = "";

	// Packagename
	String packageName = "";

	// List of items to query
	ArrayList<String> itemsList;

	// Purchases
	ArrayList<PurchasedItem> purchasedItems;
	/**
	 * Raw detail strings from getSkuDetails, one per item found; null until a QueryItemsDetails
	 * succeeds, and replaced by each new one.
	 */
	ArrayList<String> itemsDetails;

	public InAppPurchaseHelper(Context context, String base64PublicKey) {

		// Keeps the application context rather than the one passed in, so an Activity passed here
		// is not held past its life.
		this.context = context.getApplicationContext();
		packageName = this.context.getPackageName();

		// Base64 X.509 RSA key used by verifyPurchase; a null or empty value turns verification
		// off.
		signatureBase64 = base64PublicKey;
		logDebug("InAppPurchase helper created.");
	}

	/**
	 * Enables logging for debug purposes
	 * @param enable
	 */
	public void EnableDebugLogging(boolean enable) {
		debugLogEnabled = enable;
	}

	/**
	 * Launches setup procedure
	 */
	public void StartSetup() {
		// Returns at once only after a connection has passed the support checks; a failed or
		// pending attempt can be started again.
		if (isSetupDone)
			return;

		// Cleared so that GetSetupResult reads empty until this attempt reports.
		setupResult = ""; // re-setup

		logDebug("Starting in-app billing setup.");

		// Android calls these callbacks on the main thread after bindService returns, so setup
		// finishes later and its outcome shows up only through GetSetupResult.
		serviceConn = new ServiceConnection() {
			// Called when the service is disconnected
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				billingService = null;
				// isSetupDone is left as it was; only the binder and the status text change here.
				setupResult = "Billing service disconnected";
			}

			// Called when the service is connected
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				billingService = IInAppBillingService.Stub.asInterface(service);

				try {
					// Checking for in-app billing
					logDebug("Checking for in-app billing 3 support.");
					int billingVersion = 3;
					// Version 3 in-app support is required; without it, setup stops with
					// isSetupDone still false.
					int response = billingService.isBillingSupported(billingVersion, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						setupResult = "Error checking for billing v" + billingVersion + " support.";
						isSubscriptionsSupported = false;
						return;
					}
					else {
						logDebug("In-app billing version " + billingVersion + " supported for " +
								packageName);
					}

					// Checking for subs
					response = billingService.isBillingSupported(billingVersion, packageName, ITEM_TYPE_SUBS);
					// Lack of subscription support is not an error: setup still succeeds with the
					// flag left false.
					if (response == BILLING_RESPONSE_RESULT_OK) {
						logDebug("Subscriptions AVAILABLE.");
						isSubscriptionsSupported = true;
					}
					else {
						logDebug("Subscriptions NOT AVAILABLE. Response: " + response);
					}
					// Written before the volatile "OK" below, so a thread that reads "OK" also
					// sees setup as done.
					isSetupDone = true;
				}
				catch (RemoteException e) {
					setupResult = "RemoteException while setting up in-app billing.";
					return;
				}

				setupResult = "OK";
			}
		};

		// Implicit action for the billing service; the lines below resolve it to the package that
		// serves it and bind with an explicit package, which newer Android versions require for
		// bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> intentServices = pm.queryIntentServices(serviceIntent, 0);
		if (!intentServices.isEmpty()) {
			// Takes the first matching service when several packages answer the action.
			serviceIntent.setPackage(intentServices.get(0).serviceInfo.packageName);
			context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		}
		else {
			// Without a service no callback will ever arrive, so the error is recorded here
			// directly.
			setupResult = "Billing service unavailable on device.";
		}
	}

	/**
	 * Free all resources
	 */
	public void dispose() {
		logDebug("Disposing.");
		// Cleared first so that a later StartSetup binds again.
		isSetupDone = false;
		if (serviceConn != null) {
			logDebug("Unbinding from service.");
			if (context != null) context.unbindService(serviceConn);
			// Nulling the connection makes a second dispose skip the unbind.
			serviceConn = null;
			billingService = null;
		}
	}

	/**
	 * Returns an error description of setup.
	 *
	 * @return Text error description
	 */
	public String GetSetupResult() {
		// Read from the caller's thread while the binder callback writes it, which is why the
		// field is volatile.
		return setupResult;
	}

	/**
	 * Checks if setup was done (logs an error if not)
	 * @param couldNotBeDone The name of the operation that could not be done
	 */
	void checkSetupDone(String couldNotBeDone) {
		// Logs only; the calling operation goes on either way.
		if (!isSetupDone) {
			logError("Illegal state for operation (" + couldNotBeDone + "): InAppPurchase helper is not set up.");
		}
	}

	/**
	 * Marks start of async operation.
	 * @param operation Operation name
	 */
	void flagStartAsync(String operation) {
		// When busy it also only logs, and the running operation keeps its name and flag.
		if (asyncInProgress) {
			logError("Can't start async operation (" + operation + ") because another async operation(" + asyncOperation + ") is in progress.");
		}
		else {
			asyncOperation = operation;
			asyncInProgress = true;
			logDebug("Starting async operation: " + operation);
		}
	}

	/**
	 * Marks end of async operation
	 */
	void flagEndAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		// Called by the worker threads when they finish, including on their early returns.
		asyncOperation = "";
		asyncInProgress = false;
	}

	/**
	 * Logs a message if logging is enabled.
	 * @param message
	 */
	void logDebug(String message) {
		// Debug output stays off unless EnableDebugLogging(true) was called.
		if (debugLogEnabled) Log.d(debugTag, message);
	}

	/**
	 * Logs an error.
	 * @param message
	 */
	void logError(String message) {
		// Errors are logged whatever the debug flag.
		Log.e(debugTag, "In-app billing error: " + message);
	}

	// Verifies purchase data against the public key passed on creation
	private boolean verifyPurchase(String purchaseData, String signature) {
		// With no key configured, every purchase is accepted without checking.
		if (TextUtils.isEmpty(signatureBase64))
			return true;
		// With a key set, missing data or a missing signature fails verification.
		if (purchaseData == null || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is decoded and parsed on every call; the check is a SHA1withRSA signature
			// over the UTF-8 bytes of the purchase JSON string.
			byte[] keyBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			// Bad Base64, an invalid key or an unavailable algorithm all end here and reject the
			// purchase.
			logError("Purchase signature verification error: " + e.getMessage());
			return false;
		}
	}

	// reset list of items to query
	public void ClearItemsList() {
		// Must be called before AddItemToList, which ignores items while the list is null.
		itemsList = new ArrayList<String>();
	}

	public void AddItemToList(String item) {
		if (itemsList != null)
			itemsList.add(item);
	}

	// get number of items details
	public int GetNumberItemsDetails() {
		// Zero until a QueryItemsDetails succeeds, and zero again while a new one runs, since it
		// nulls the list first.
		if (itemsDetails == null)
			return 0;
		else return itemsDetails.size();
	}

	// get item details
	public String GetItemsDetails(int index) {
		// check index in array range
		if (itemsDetails == null || index < 0 || index >= itemsDetails.size()) return "";
		// get data
		return itemsDetails.get(index);
	}

	// get number of all purchased items
	public int GetNumberPurchases() {
		// Reflects the last QueryPurchases or PurchaseItem, which both replace the list; during
		// QueryPurchases the worker may still be adding to it.
		if (purchasedItems == null)
			return 0;
		else return purchasedItems.size();
	}

	// get purchase name by index
	public String GetPurchaseName(int index) {
		// check purchases array, index range
		if (purchasedItems == null || index < 0 || index >= purchasedItems.size()) return "";
		// get data
		return purchasedItems.get(index).name;
	}

	// get purchase data by index
	public String GetPurchaseData(int index) {
		// check purchases array, index range
		if (purchasedItems == null || index < 0 || index >= purchasedItems.size()) return "";
		// get data
		return purchasedItems.get(index).data;
	}

	// get purchased signature by index
	public String GetPurchaseSignature(int index) {
		// check purchases array, index range
		if (purchasedItems == null || index < 0 || index >= purchasedItems.size()) return "";
		// get data
		return purchasedItems.get(index).signature;
	}

	// get result for purchases query
	public String GetQueryResult() {
		// Empty means the last started operation has not reported yet.
		return queryResult;
	}

	// Query purchased items
	public void QueryPurchases() {
		queryResult = "";
		// Both are reset on the calling thread before the worker starts, so readers never see the
		// previous run's items.
		purchasedItems = new ArrayList<PurchasedItem>();

		checkSetupDone("QueryPurchases");
		flagStartAsync("QueryPurchases");

		// Run thread and exit
		(new Thread(new Runnable() {
			public void run()  {
				int response = BILLING_RESPONSE_RESULT_OK;
				try {
					// Loop through purchases and continue while a nonempty response string
					// is returned and there is a continuation token
					String continuationToken = null;
					// Each page is requested with the token from the previous one; the first call
					// passes null, and the loop ends when no token comes back.
					do {
						// Query purchase items
						Bundle ownedItems = billingService.getPurchases(3, packageName, ITEM_TYPE_INAPP, continuationToken);

						// A null code counts as OK; see GetResponseCodeFromBundle.
						response = GetResponseCodeFromBundle(ownedItems);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							queryResult = "Failed: " + getResponseDesc(response);
							flagEndAsync();
							return;
						}
						// All three parallel lists are required; if any is missing the query
						// aborts, keeping the items from earlier pages.
						if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) ||
								!ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
								!ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
							queryResult = "Bundle returned from getPurchases() doesn't contain required fields.";
							flagEndAsync();
							return;
						}

						ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

						// The three lists share indexes: entry i of each describes the same
						// purchase.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);

							// Purchases that fail verification are logged and dropped, not added.
							if (!verifyPurchase(purchaseData, signature)) {
								logError("Purchase signature verification failed for sku " + sku);
								continue;
							}

							purchasedItems.add(new PurchasedItem(purchaseData, signature, sku));
						}

						continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
					} while (!TextUtils.isEmpty(continuationToken));
					// Set only after the last page, so "OK" means every page was read.
					queryResult = "OK";
				}
				catch (RemoteException e) {
					queryResult = "Remote exception while QueryPurchases";
				}

				// Reached after success or a RemoteException; the early returns above call
				// flagEndAsync themselves.
				flagEndAsync();
			}
		})).start();
	}

	// Query items details
	public void QueryItemsDetails() {
		// A missing or empty list is reported without starting a thread or touching the async
		// flag.
		if (itemsList == null || itemsList.size() == 0) {
			queryResult = "empty items list";
			return;
		}
		queryResult = "";
		// Cleared so that GetNumberItemsDetails reads zero until the new result arrives.
		itemsDetails = null;

		checkSetupDone("QueryItemsDetails");
		flagStartAsync("QueryItemsDetails");

		// Run thread
		(new Thread(new Runnable() {
			public void run() {
				try {
					Bundle queryBundle = new Bundle();
					// Only item ids go in; the type comes from the getSkuDetails argument, and the
					// type list key is not sent.
					queryBundle.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, itemsList);
					Bundle skuDetails = billingService.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, queryBundle);
					// A detail list that is present wins over any response code; without one, the
					// code decides between a failure and an unexpected empty bundle.
					if (skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
						itemsDetails = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
						queryResult = "OK";
					}
					else {
						int response = GetResponseCodeFromBundle(skuDetails);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							queryResult = "getSkuDetails() failed: " + getResponseDesc(response);
						}
						else {
							queryResult = "getSkuDetails() returned a bundle with neither an error nor a detail list.";
						}
					}
				}
				catch (RemoteException  e) {
					queryResult = "Remote exception while QueryItemsDetails";
				}

				flagEndAsync();
			}
		})).start();
	}

	// Consume item
	void ConsumeItem(final String SKU, final String token) {
		// A null or empty token fails at once, with no thread started.
		if (token == null || token.equals("")) {
			queryResult = "Can't consume " + SKU + ". No token.";
			return;
		}
		queryResult = "";

		checkSetupDone("ConsumeItem");
		flagStartAsync("ConsumeItem");

		(new Thread(new Runnable() {
			public void run() {
				try {
					// Consumption uses only the purchase token; SKU appears only in messages.
					int response = billingService.consumePurchase(3, packageName, token);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						queryResult = "OK";
					}
					else {
						queryResult = "Error consuming consuming sku " + SKU + ". " + getResponseDesc(response);
					}
				}
				catch (RemoteException e) {
					queryResult = "Remote exception while ConsumeItem";
				}
				flagEndAsync();
			}
		})).start();
	}

	// Purchase item (intent, pending later)
	public void PurchaseItem(Activity activity, String sku, String developerPayload) {
		queryResult = "";
		// Replaced before the flow starts, so after a purchase the list holds at most the one item
		// added by PurchaseItemResult.
		purchasedItems = new ArrayList<PurchasedItem>();

		checkSetupDone("PurchaseItem");
		try {
			// Runs on the calling thread, unlike the query methods.
			Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, sku, ITEM_TYPE_INAPP, developerPayload);
			int response = GetResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				queryResult = "Unable to buy item " + getResponseDesc(response);
				return;
			}

			// Set callback
			WaitingActivityResult.SetActivityResultHandler(new WaitingActivityResult
					.HandleActivityResultListener() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					// Results with other request codes are left for the host activity to handle.
					if (requestCode != RC_REQUEST)
						return false;
					PurchaseItemResult(resultCode, data);
					return true;
				}
			});

			// The service supplies the flow as a PendingIntent; starting its IntentSender returns
			// the outcome to the activity's onActivityResult under RC_REQUEST.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

			// Launch intent waiting for result
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					RC_REQUEST, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e) {
			queryResult = "SendIntentException while launching purchase flow for sku " + sku;
		}
		catch (RemoteException e) {
			queryResult = "RemoteException while launching purchase flow for sku " + sku;
		}
	}

	// Purchase item result
	void PurchaseItemResult(int resultCode, Intent data)
	{
		checkSetupDone("handleActivityResult");

		// Analyse the result
		if (data == null) {
			queryResult = "Null data in IAB result";
			return;
		}

		// A missing code counts as OK, so success then rests on resultCode and the two extras.
		int responseCode = GetResponseCodeFromIntent(data);

		// Only RESULT_OK with response code 0 stores a purchase; a user cancel inside the flow
		// gives "CANCEL".
		if (resultCode == Activity.RESULT_OK) {
			// Success
			if (responseCode == BILLING_RESPONSE_RESULT_OK) {
				String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
				String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

				if (purchaseData == null || dataSignature == null) {
					queryResult = "IAB returned null purchaseData or signature";
					return;
				}

				if (!verifyPurchase(purchaseData, dataSignature)) {
					queryResult = "Purchase signature verification failed";
					return;
				}

				// The SKU is not read from the result, so items added here have an empty name.
				purchasedItems.add(new PurchasedItem(purchaseData, dataSignature, ""));

				queryResult = "OK";
			}
			else if(responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
				queryResult = "CANCEL";
			}
			else {
				queryResult = "Problem purchashing item." + getResponseDesc(responseCode);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled activity result gets a message with the code text, not "CANCEL".
			queryResult = "Purchase canceled - Response: " + getResponseDesc(responseCode);
		}
		else {
			queryResult = "Purchase failed. Result code: " + getResponseDesc(responseCode);
		}
	}

	// Workaround to bug where sometimes response codes come as Long instead of Integer
	int GetResponseCodeFromBundle(Bundle bundle) {
		// Bundle.get returns the value untyped, so both Integer and Long can be handled below.
		Object responseCode = bundle.get(RESPONSE_CODE);
		// A missing code is treated as success.
		if (responseCode == null) {
			logDebug("Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (responseCode instanceof Integer) {
			return (Integer) responseCode;
		}
		else if (responseCode instanceof Long) {
			// e.g. a Long 7 becomes int 7, ITEM_ALREADY_OWNED.
			return ((Long) responseCode).intValue();
		}
		else {
			logError("Unexpected type for bundle response code.");
			logError(responseCode.getClass().getName());
			// Any other type maps to 9, which getResponseDesc shows as "9:Unknown".
			return BILLING_RESPONSE_RESULT_UNKNOWN; // Don't know what to do with this response.
		}
	}

	// Workaround to bug where sometimes response codes come as Long instead of Integer
	int GetResponseCodeFromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// An Intent without extras is treated like one with a missing code.
		Object responseCode = extras == null ? null : extras.get(RESPONSE_CODE);
		if (responseCode == null) {
			// Unlike the bundle version, this case is logged as an error.
			logError("Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (responseCode instanceof Integer) {
			return  (Integer) responseCode;
		} else if (responseCode instanceof Long) {
			return ((Long) responseCode).intValue();
		} else {
			logError("Unexpected type for intent response code.");
			logError(responseCode.getClass().getName());
			return BILLING_RESPONSE_RESULT_UNKNOWN; // Don't know what to do with this response.
		}
	}

	/**
	 * Purchased item detail object
	 */
	class PurchasedItem
	{
		/**
		 * Purchase JSON as returned by the service; verifyPurchase checks the signature against
		 * exactly this string.
		 */
		public String data;
		public String signature;
		/**
		 * SKU from getPurchases, or empty for items added by the purchase flow.
		 */
		public String name;

		public PurchasedItem(String purchaseData, String signature, String purchaseName) {
			this.data = purchaseData;
			this.signature = signature;
			this.name = purchaseName;
		}
	}

}

/*
 * Runs an Android service that asks an external purchase service to grant an item and passes the
 * outcome on to the game. startService launches this service with the item name as an extra.
 * onStartCommand queues a code-5 message and binds. When the connection reports in, its callback
 * builds the reply messenger and sends that queued message. Replies arrive at
 * PurchaseMessageHandler, which passes grants (code 2) to Helper, or records a result for a
 * cancellation (3) or an invalid request (7) before stopping and unbinding. The two messengers are
 * outer-class fields shared by the connection and bind, so sending only works after
 * onServiceConnected has run.
 */
package com.oblario.igp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

import ru.beltebex.oblaRioIGP.GameSettings;
import ru.beltebex.oblaRioIGP.Helper;

public class PurchaseServiceClient extends Service {
	private static final String TAG = "PurchaseServiceClient";

	private Messenger _serviceMessenger;
	private Messenger _handlerMessenger;

	private Context _context;

	private PurchaseServiceConnection _serviceConnection;

	/**
	 * Random value fixed per instance. It goes into every outgoing message under the nonce key and
	 * is given to the verifier, which compares it with the Nonce field of returned item data.
	 */
	private int _nonce;

	private RedemptionRequestVerifier _verifier;

	/**
	 * Android creates the service through this no-argument form, so _context stays null until
	 * onStartCommand or bind sets it.
	 */
	public PurchaseServiceClient() {
		_nonce = new SecureRandom().nextInt();
		_verifier = new RedemptionRequestVerifier(_nonce);
	}
	public PurchaseServiceClient(Context context) {
		_context = context;
		_nonce = new SecureRandom().nextInt();
		_verifier = new RedemptionRequestVerifier(_nonce);
	}

	/**
	 * Starts the class named by GameSettings.ITEM_GRANTER, putting the item name under the same
	 * extra key that onStartCommand reads back.
	 */
	public static void startService(Context context, String itemName) {
		Intent launchIntent = new Intent();
		launchIntent.setClass(context, GameSettings.ITEM_GRANTER);
		launchIntent.putExtra("com.oblario.igp.i", itemName);
		context.startService(launchIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new connection is made on every start command and replaces any earlier one. Because
		// firstMessage is set here to a code-5 message, bind does not overwrite it with a code-1
		// message.
		_serviceConnection = new PurchaseServiceConnection(this, this);
		_context = this;
		String itemId = intent.getStringExtra("com.oblario.igp.i");
		_serviceConnection.firstMessage = createMessage(5, itemId, "unknown_user");
		Log.d(TAG, "onStartCommand, Service has started with item name " + itemId);
		bind(itemId, "unknown_user");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true if a bind was started or a message was sent on the existing binding. Returns
	 * false if bindService failed or the remote process died during the send.
	 */
	public boolean bind(String itemId, String userId) {
		boolean bound = true;
		if ( !isBound() ) {
			Log.d(TAG,  "bind() called and client is not currently bound to service");
			// This covers the case where bind is called before onStartCommand has set _context.
			if(_context == null) _context = this.getApplicationContext();

			if(_serviceConnection == null) {
				_serviceConnection = new PurchaseServiceConnection(_context, this);
			}

			// The message is only stored here, because the messengers do not exist yet;
			// onServiceConnected sends it once the connection is up.
			if(_serviceConnection.firstMessage == null) {
				_serviceConnection.firstMessage = createMessage(1, itemId, userId);
			}

			Intent bindIntent = new Intent("com.oblario.igp.InGamePurchaseService.BIND");
			ResolveInfo purchaseService = _context.getPackageManager().resolveService(bindIntent, 0);
			// Limiting the intent to the package that resolved the action makes it explicit. If
			// nothing resolves, the intent stays implicit.
			if (purchaseService != null) bindIntent.setPackage(purchaseService.serviceInfo.packageName);
			// Starting the service as well as binding to it means its lifetime is not tied to this
			// binding alone.
			_context.startService(bindIntent);

			bound = _context.bindService(bindIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
			if ( !bound ) {
				Log.e(TAG, "Failed to bind to service");
				unbind();
			}
		} else {
			// Already bound to it, so just send a new message
			Log.d(TAG,  "bind() called and client is already bound to service");
			// On an existing binding, a code-1 message goes straight through the _serviceMessenger
			// that onServiceConnected set.
			Message msg = createMessage(1, itemId, userId);
			try {
				_serviceMessenger.send(msg);
			} catch ( RemoteException e ) {
				Log.e(TAG, "We were bound, but the process died as we called it");
				bound = false;
			}
		}

		return bound;
	}

	/**
	 * Drops the connection so that isBound and IsConnected both report false and the next bind
	 * builds a new connection.
	 */
	public void unbind() {
		if ( _serviceConnection != null ) {
			_context.unbindService(_serviceConnection);
			_serviceConnection.boundToService = false;
			_serviceConnection = null;
		}
	}

	public boolean isBound() {
		return ( _serviceConnection != null ) && _serviceConnection.boundToService;
	}

	/**
	 * Unlike isBound, this returns true as soon as a connection object exists, including before
	 * onServiceConnected and after a disconnect.
	 */
	public boolean IsConnected()
	{
		if(_serviceConnection != null){
			return true;
		}
		return false;
	}

	/**
	 * Every message carries protocol version 1, the partner, site and game names from
	 * GameSettings, the item and user ids, and the nonce widened to a long. replyTo is null if the
	 * message is built before the first connection, and sendMessage sets it again before sending.
	 */
	private Message createMessage(int msgCode, String itemName, String userId) {
		Message msg = Message.obtain(null, msgCode);

		Bundle data = msg.getData();

		data.putInt("com.oblario.igp.version", 1);
		data.putString("com.oblario.igp.pn", GameSettings.PARTNER_NAME);
		data.putString("com.oblario.igp.sn", GameSettings.SITE_NAME);
		data.putString("com.oblario.igp.gn", GameSettings.GAME_NAME);
		data.putString("com.oblario.igp.i", itemName);
		data.putString("com.oblario.igp.uid", userId);
		data.putLong("com.oblario.igp.nonce", _nonce);
		data.putBoolean("com.oblario.igp.signature", false);

		msg.replyTo = _handlerMessenger;
		return msg;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	private class PurchaseServiceConnection implements ServiceConnection {

		public Message firstMessage;
		public boolean boundToService;

		private PurchaseServiceClient _client;
		private Context _context;

		public PurchaseServiceConnection(Context context, PurchaseServiceClient client) {
			_context = context;
			_client = client;
		}

		/**
		 * replyTo is set again because firstMessage may have been built before the handler
		 * messenger existed. This is also where boundToService first becomes true.
		 */
		public void sendMessage(Message msg) {
			boundToService = true;
			msg.replyTo = _handlerMessenger;
			try {
				_serviceMessenger.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to send message", e);
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			Log.d(TAG, "Connected!");
			_serviceMessenger = new Messenger(service);
			PurchaseMessageHandler handler = new PurchaseMessageHandler(_context, _client);
			// The handler messenger must exist before firstMessage is sent, so that the service's
			// reply reaches this handler.
			_handlerMessenger = new Messenger(handler);

			//At this time both my handles and the other side's handles are set up
			sendMessage(firstMessage);
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			Log.d(TAG, "Disconnected!");
			// With boundToService false, isBound reports false. A later bind then starts a new
			// binding on this same connection, and because its firstMessage is already set, that
			// message is sent again on reconnect.
			_serviceMessenger = null;
			boundToService = false;
		}
	};

	private class PurchaseMessageHandler extends Handler {
		private Context _context;
		private PurchaseServiceClient _client;

		public PurchaseMessageHandler(Context context, PurchaseServiceClient client) {
			_context = context;
			_client = client;
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Received message from purchase service: " + msg.what);

			// Codes 3 and 7 end the session: Helper receives result 1 or 2, then the service stops
			// itself and unbinds. Code 2 leaves the binding open.
			switch (msg.what) {
				case 2:
					confirmPurchase(msg);
					break;
				case 3:
					Log.i(TAG, "Purchase cancelled - shutting down game service");
					Helper.SetLastPurchaseResult(1, _client);
					//we should shut down if someone bailed before s/he bought something
					stopSelf();
					unbind();
					break;
				case 7:
					Log.e(TAG, "Received invalid request message from purchase service!");
					Helper.SetLastPurchaseResult(2, _client);
					stopSelf();
					unbind();
					break;
				default:
					Log.e(TAG, "Unexpected message from purchase service: " + msg.what);
					break;
			}
		}
		
		/**
		 * The transaction id is read only for logging. The whole message is handed to
		 * Helper.OnGrantMessage, which performs the grant.
		 */
		private void confirmPurchase(Message msg) {
			String transactionId;

			Bundle responseData = msg.getData();
			responseData.getString("com.oblario.igp.item_data");
			responseData.getString("com.oblario.igp.signature");

			transactionId = responseData.getString("com.oblario.igp..transaction_id");
			Log.d(TAG, "Confirm purchase, transaction ID: " + transactionId);

			Helper.OnGrantMessage(msg, _client);
		}
	}


	/**
	 * Sends a type-6 reply carrying the error text.
	 */
	private static void sendErrorMessage(Message msg, String errorText) {
		sendMessageToGamesApp(msg, 6, errorText);
	}

	/**
	 * Replies through the replyTo of an incoming message with a message of the given type,
	 * attaching errorText only when it is non-null. If the incoming message has no replyTo,
	 * nothing is sent.
	 */
	public static void sendMessageToGamesApp(Message transactionMsg, int msgType, String errorText) {
		if (transactionMsg.replyTo != null) {
			Log.d(TAG, "Sending item redemption confirmation message");

			Message replyMsg = Message.obtain(null, msgType);
			if (errorText != null) {
				Bundle data = new Bundle();
				data.putString("com.oblario.igp.error_text", errorText);
				replyMsg.setData(data);
			}

			try {
				transactionMsg.replyTo.send(replyMsg);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to send item redemption confirmation message: " + e.getMessage());
			}
		} else {
			Log.e(TAG, "No replyTo, so we can't send the message back to the purchase activity");
		}
	}
}

// Stand-in for the purchase app's in-game purchase service (not the real app), behind a Messenger.
// It answers request 1 or 5 with 3 (cancelled: unpaid) unless a test's own call paid for the item,
// then with 2 and item_data JSON carrying the request's nonce; a request without its item, partner
// or game name gets 7. It keeps what the game sends back (4, or 6 with error_text) for a test to read.
package com.oblario.igp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InGamePurchaseService extends Service {

	private final Set<String> paidItems = new HashSet<String>();
	public final List<Message> gameAnswers = new ArrayList<Message>();

	public void pay(String item) {
		paidItems.add(item);
	}

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4 || msg.what == 6) {
				gameAnswers.add(Message.obtain(msg));
				return;
			}
			Bundle request = msg.getData();
			String item = request.getString("com.oblario.igp.i");
			Message reply;
			if (item == null || request.getString("com.oblario.igp.pn") == null || request.getString("com.oblario.igp.gn") == null) {
				reply = Message.obtain(null, 7);
			} else if (!paidItems.contains(item)) {
				reply = Message.obtain(null, 3);
			} else {
				reply = Message.obtain(null, 2);
				try {
					reply.getData().putString("com.oblario.igp.item_data", new JSONObject().put("Item", item)
							.put("Nonce", request.getLong("com.oblario.igp.nonce")).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			reply.replyTo = messenger;
			try {
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				throw new IllegalStateException(e);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}

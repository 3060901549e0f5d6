/*
 * Listens for rebind broadcasts and restarts the purchase client service for the named item. It
 * does so only when the broadcast's partner and game names match this game's settings.
 */
package com.oblario.igp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ru.beltebex.oblaRioIGP.GameSettings;

public class PurchaseServiceReceiver extends BroadcastReceiver {
	private static final String TAG = "PurchaseServiceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Received intent: " + intent.getAction());
		// The action is checked first, so extras are only read from rebind intents.
		if(isBroadcastReconnectionRequest(intent) && isBroadcastForThisGame(intent)) {
			PurchaseServiceClient.startService(context, intent.getStringExtra("com.oblario.igp.i"));
		}
	}

	private boolean isBroadcastReconnectionRequest(Intent intent) {
		return "com.oblario.igp.REBIND".equals(intent.getAction());
	}

	/**
	 * Both names are compared case-insensitively with GameSettings. A missing name gives false,
	 * since equalsIgnoreCase returns false for null.
	 */
	private boolean isBroadcastForThisGame(Intent intent) {
		Bundle messageData = intent.getExtras();
		String partnerName = messageData.getString("com.oblario.igp.pn");
		String gameName = messageData.getString("com.oblario.igp.gn");

		boolean partnerAndGameAreOurs = ( GameSettings.PARTNER_NAME.equalsIgnoreCase(partnerName) &&
																						 GameSettings.GAME_NAME.equalsIgnoreCase(gameName));

		// If we're not the intended target, don't react
		if ( ! partnerAndGameAreOurs ) {
			Log.d(TAG, "Ignoring rebind request, not for us [partner=" + partnerName + ",game=" + gameName + "]");
		}

		return partnerAndGameAreOurs;
	}
}

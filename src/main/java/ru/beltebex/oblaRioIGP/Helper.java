/*
 * Static bridge around one PurchaseServiceClient. Purchase binds the client for an item and user.
 * OnGrantMessage queues incoming grants in arrival order. The caller reads the head's item data,
 * then confirms or declines it. Each reply goes back through the message, and the client that sent
 * it is stopped and unbound once no queued grant still refers to it.
 */
package ru.beltebex.oblaRioIGP;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.oblario.igp.PurchaseServiceClient;

import java.util.ArrayList;

public class Helper
{
	/**
	 * Only results from the current client are stored, and each new grant resets the value to 0.
	 */
	private static int lastPurchaseResult = 0;
	/**
	 * Created on the first purchase and reused by later ones.
	 */
	private static PurchaseServiceClient client = null;
	static class GrantMessage
	{
		public Message message;
		public PurchaseServiceClient client;
	};
	private final static ArrayList<GrantMessage> receivedGrantMessages = new ArrayList<GrantMessage>();
	
	public static boolean Purchase(Activity activity, String itemId, String userId) 
	{
		if(client == null)
			client = new PurchaseServiceClient(activity);
		return client.bind(itemId, userId);
	}
	
	public static boolean IsProcessing()
	{
		return ((client != null && client.IsConnected()) || receivedGrantMessages.size() != 0);
	}
	
	public static int GetLastPurchaseResult()
	{
		return lastPurchaseResult;
	}
	
	public static void SetLastPurchaseResult(int value, PurchaseServiceClient iapClient)
	{
		Log.d("Helper", "Result: " + iapClient.hashCode() + " " + (client == null ? 0 : client.hashCode()) + " " + value);
		// Identity comparison, so results from any other client instance are logged and dropped.
		if(iapClient == client)
		{
			Log.d("Helper", "Set Result: " + value);
			lastPurchaseResult = value;
		}
	}
	
	public static String GetItemData()
	{
		if(receivedGrantMessages.size() == 0)
			return null;
		return receivedGrantMessages.get(0).message.getData().getString("com.oblario.igp.item_data");
	}
	
	public static void Finish()
	{
		if(client != null)
			client.unbind();
	}
	
	public static void OnGrantMessage(Message message, PurchaseServiceClient iapClient)
	{
		SetLastPurchaseResult(0, iapClient);
		GrantMessage grantMessage = new GrantMessage();
		// Message.obtain copies the message, so the queued grant stays valid after the delivered
		// one is recycled.
		grantMessage.message = Message.obtain(message);
		grantMessage.client = iapClient;
		receivedGrantMessages.add(grantMessage);
	}
	
	public static void ConfirmPurshase()
	{
		if(receivedGrantMessages.size() == 0)
			return;
		GrantMessage grantMessage = receivedGrantMessages.get(0);
		// Removing the grant first lets FindClient see only the remaining grants; with two grants
		// from client A, the first confirm keeps A bound and the second unbinds it.
		receivedGrantMessages.remove(grantMessage);
		// confirm the grant to the games app
		PurchaseServiceClient.sendMessageToGamesApp(grantMessage.message, 4, null);
		if(!FindClient(grantMessage.client))
		{
			grantMessage.client.stopSelf();
			grantMessage.client.unbind();
		}
	}
	
	public static void DeclinePurshase(String reason)
	{
		if(receivedGrantMessages.size() == 0)
			return;
		GrantMessage grantMessage = receivedGrantMessages.get(0);
		receivedGrantMessages.remove(grantMessage);
		// decline the grant, passing the reason to the games app
		PurchaseServiceClient.sendMessageToGamesApp(grantMessage.message,
												6,
												reason);
		if(!FindClient(grantMessage.client))
		{
			grantMessage.client.stopSelf();
			grantMessage.client.unbind();
		}
	}
	
	/**
	 * Matches by reference over all queued grants; an empty queue returns false.
	 */
	private static boolean FindClient(PurchaseServiceClient iapClient)
	{
		boolean clientFound = false;
		for(int i=0; i<receivedGrantMessages.size(); i++)
		{
			GrantMessage grantMessage = receivedGrantMessages.get(i);
			if (grantMessage.client == iapClient)
			{
				clientFound = true;
				break;
			}
		}
		return clientFound;
	}
}

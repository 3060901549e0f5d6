package ru.beltebex.oblaRioIGP;

import com.unity3d.player.UnityPlayer;

public final class R 
{
	public static int getResource(String id, String name)
	{
		return UnityPlayer.currentActivity.getResources().getIdentifier(id, name, UnityPlayer.currentActivity.getPackageName());
	}
	public static int getStringResource(String id)
	{
		return getResource(id, "string");
	}

	public static final class string
	{
		public static final int error_invalid_signature = getStringResource("error_invalid_signature");
	}
}

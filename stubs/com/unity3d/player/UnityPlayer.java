// Stand-in for the Unity engine's UnityPlayer (not the engine): only the activity that runs the game.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's UnityPlayer, which is a view, this class holds no view.
 */
public class UnityPlayer {
	public static Activity currentActivity;
}

/*
 * Keeps one static listener for results of the Unity activity. HandleActivityResult offers each
 * result to it until the listener accepts one.
 */
package ru.beltebex;

import android.content.Intent;

// Holds the handler that waits for an activity result of the Unity activity
public class WaitingActivityResult {

	public interface HandleActivityResultListener {
		boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private static HandleActivityResultListener listener = null;

	public static void SetActivityResultHandler(HandleActivityResultListener handler) {
		listener = handler;
	}

	// Returns true when the waiting handler took the result
	public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
		if (listener == null || !listener.onActivityResult(requestCode, resultCode, data))
			return false;
		// Clearing makes the handler one-shot: a later result with the same request code gets
		// false.
		listener = null;
		return true;
	}
}

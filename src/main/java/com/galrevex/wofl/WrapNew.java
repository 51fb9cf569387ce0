/*
 * Sets the calling thread's StrictMode policy to permit everything, so disk and network work on
 * that thread is not flagged.
 */
package com.galrevex.wofl;

import android.os.StrictMode;

/**
 * Calls to APIs newer than the oldest supported SDK, kept in their own class so older devices
 * never load them.
 */
public class WrapNew {

	/** Allows disk and network access on the main thread, where the app does its HTTP requests. */
	public static void createStrictModePolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}

// Stand-in for the game engine's bridge, which the engine itself supplies: it logs the pause and the resume,
// and reads a resource string from the JVM system property of that name ("" when unset).
package com.zm.aee;

import android.util.Log;

public class AEEJNIBridge {

	public static void onPause() {
		Log.i("aee", "engine paused");
	}

	public static void onResume() {
		Log.i("aee", "engine resumed");
	}

	public static String getResourceString(String name) {
		return System.getProperty(name, "");
	}
}

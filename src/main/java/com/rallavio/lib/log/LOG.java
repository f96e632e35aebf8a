package com.rallavio.lib.log;

import android.util.Log;

/**
 * Log calls of the pen SDK; each one goes to android.util.Log with the same tag and message.
 */
public class LOG {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}

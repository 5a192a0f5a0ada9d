/*
 * Static logging entry point that takes a channel, a message and arguments; its body is empty.
 */
package com.ixbedex.jnes;

import android.annotation.SuppressLint;

public class Logger {
	@SuppressLint("SimpleDateFormat")
	public static void log(String channel, String msg, Object... params) {
	}
}

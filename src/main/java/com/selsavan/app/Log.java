package com.selsavan.app;

import com.selsavan.libcommon.log.Logger;

/**
 * The app's log calls. Every message goes to the app's {@link Logger}, which prints it and, while
 * file logging is enabled, appends it to the log file.
 */
public final class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		Logger.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Logger.d(tag, msg + ": " + tr);
	}

	public static void i(String tag, String msg) {
		Logger.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Logger.e(tag, msg);
	}

	public static boolean GetIsLogEnabled() {
		return Logger.s_Log_Enable;
	}

	public static void SetLogEnabled(boolean enable) {
		Logger.s_Log_Enable = enable;
	}
}

/*
 * Static logging front end over android.util.Log. Each level has three overloads (throwable only,
 * format message, or both), and all of them funnel into printLn. printLn drops calls below
 * LOG_LEVEL, formats the message and appends any stack trace. It tags each line with the calling
 * file and line number.
 */
package com.we2.ln;

import android.util.Log;

/**
 * Simple Logging and Debugging Util
 */
public class Ln {

	/**
	 * VERBOSE is the lowest Log priority, so by default every call is printed until setLogLevel
	 * raises the floor.
	 */
	private static int LOG_LEVEL = Log.VERBOSE;

	public static void wtf(Throwable t) {
		printLn(Log.ASSERT, t, "");
	}

	public static void wtf(String message, Object... args) {
		printLn(Log.ASSERT, null, message, args);
	}

	public static void wtf(Throwable t, String message, Object... args) {
		printLn(Log.ASSERT, t, message, args);
	}

	public static void e(Throwable t) {
		printLn(Log.ERROR, t, "");
	}

	public static void e(String message, Object... args) {
		printLn(Log.ERROR, null, message, args);
	}

	public static void e(Throwable t, String message, Object... args) {
		printLn(Log.ERROR, t, message, args);
	}

	public static void w(Throwable t) {
		printLn(Log.WARN, t, "");
	}

	public static void w(String message, Object... args) {
		printLn(Log.WARN, null, message, args);
	}

	public static void w(Throwable t, String message, Object... args) {
		printLn(Log.WARN, t, message, args);
	}

	public static void i(Throwable t) {
		printLn(Log.INFO, t, "");
	}
	
	public static void i(String message, Object... args) {
		printLn(Log.INFO, null, message, args);
	}

	public static void i(Throwable t, String message, Object... args) {
		printLn(Log.INFO, t, message, args);
	}

	public static void d(Throwable t) {
		printLn(Log.DEBUG, t, "");
	}
	
	public static void d(String message, Object... args) {
		printLn(Log.DEBUG, null, message, args);
	}

	public static void d(Throwable t, String message, Object... args) {
		printLn(Log.DEBUG, t, message, args);
	}

	public static void v(Throwable t) {
		printLn(Log.VERBOSE, t, "");
	}
	
	public static void v(String message, Object... args) {
		printLn(Log.VERBOSE, null, message, args);
	}

	public static void v(Throwable t, String message, Object... args) {
		printLn(Log.VERBOSE, t, message, args);
	}
	
	private static void printLn(int priority, Throwable t, String msg, Object... args) {
		if (priority >= LOG_LEVEL) {
			// With no throwable nothing is appended. Otherwise the stack trace goes on a new line
			// under the message.
			String throwable = t == null ? "" : "\n" + Log.getStackTraceString(t);
			String tag = getTag();
			// msg is always treated as a String.format pattern, so a literal percent sign must be
			// written as %% even when no args are passed.
			String message = String.format(msg, args) + throwable;
			Log.println(priority, tag, message);
		}
	}

	// Tag is the caller's file name and line number
	private static String getTag() {
		String tag = "";
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Index 5 is taken as the caller of the public level method, counting the frames of
		// getTag, printLn and that method above it. A call that reaches printLn by another path
		// would tag the wrong frame. A shorter trace leaves the tag empty.
		if (stackTrace.length > 6) {
			StackTraceElement e = stackTrace[5];
			tag = e.getFileName() + ":" + e.getLineNumber();
		}
		return tag;
	}
	
	/**
	 * Takes a Log priority constant. For example, Log.WARN suppresses v, d and i calls, while w, e
	 * and wtf still print.
	 */
	public static void setLogLevel(int level) {
		LOG_LEVEL = level;
	}
}

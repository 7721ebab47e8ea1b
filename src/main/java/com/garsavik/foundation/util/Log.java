package com.garsavik.foundation.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

/**
 * Wraps android.util.Log under the single TAG. Each call returns UNLOGGABLE (-1) when filtered,
 * otherwise the platform call's result.
 */
public final class Log {
	public static final String TAG = "beilehu";
	/**
	 * Priority constant for the println method; use Log.d.
	 */
	public static final int DEBUG = 3;
	public static final int UNLOGGABLE = -1;
	public static final int VERBOSE = 2;
	public static final int ERROR = 6;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ASSERT = 7;
	/**
	 * The default 4 (INFO) suppresses v and d unless CommonUtil.DEBUG is set.
	 */
	public static int LOG_LEVEL = INFO;

	private static final SimpleDateFormat LOG_TIME_FM = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	/**
	 * Renders the stack trace into a string writer; the text is not kept.
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	private static void debug(final String tag, final String msg, final Throwable tr) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// tr must be non-null: every msg-and-Throwable method passes it here, so a null tr throws
		// NullPointerException.
		tr.printStackTrace(pw);
		pw.close();
		try {
			sw.close();
		} catch (IOException e) {
			android.util.Log.w("Log.debug", "", e);
		}

	}

	public static boolean isLoggable(String tag, int level) {
		// tag is ignored. CommonUtil.DEBUG enables every level regardless of LOG_LEVEL.
		return CommonUtil.DEBUG || level >= LOG_LEVEL;
	}

	public static boolean isLoggable(int level) {
		return isLoggable(TAG, level);
	}

	private static String join(Object[] array) {
		final StringBuilder builder = new StringBuilder();
		for (Object str : array) {
			if (str == null) {
				str = "";
			}
			// Each element is followed by a space, including the last. A null element becomes
			// empty, so ("a", null, 3) gives "a  3 ".
			builder.append(str).append(' ');
		}
		return builder.toString();
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param msgs
	 *            The messages you would like logged.
	 */
	public static int v(Object... msgs) {
		// Checked before join so that filtered calls skip building the string.
		if (!isLoggable(VERBOSE)) {
			return UNLOGGABLE;
		}
		return v(join(msgs));
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int v(String msg) {
		if (!isLoggable(VERBOSE)) {
			return UNLOGGABLE;
		}
		// A null message is sent as "".
		return android.util.Log.v(TAG, msg == null ? "" : msg);
	}

	/**
	 * Send a verbose log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int v(Throwable tr) {
		return v("", tr);
	}

	/**
	 * Send a {@link #VERBOSE} log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int v(String msg, Throwable tr) {
		if (!isLoggable(VERBOSE)) {
			return UNLOGGABLE;
		}
		if (null == msg) {
			msg = "";
		}
		debug(TAG, msg, tr);
		return android.util.Log.v(TAG, msg, tr);
	}



	/**
	 * Send a DEBUG log message
	 * 
	 * @param msgs
	 */
	public static int d(Object... msgs) {
		if (!isLoggable(DEBUG)) {
			return UNLOGGABLE;
		}
		return d(join(msgs));
	}

	/**
	 * Send a DEBUG log message
	 * 
	 * @param msg
	 */
	public static int d(String msg) {
		if (!isLoggable(Log.DEBUG)) {
			return UNLOGGABLE;
		}
		return android.util.Log.d(TAG, msg == null ? "" : msg);
	}

	/**
	 * Send a debug log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int d(Throwable tr) {
		return d("", tr);
	}

	/**
	 * Send a {@link #DEBUG} log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int d(String msg, Throwable tr) {
		if (!isLoggable(DEBUG)) {
			return UNLOGGABLE;
		}

		if (null == msg) {
			msg = "";
		}
		debug(TAG, msg, tr);
		return android.util.Log.d(TAG, msg, tr);
	}

	/**
	 * send a WARN log message
	 * 
	 * @param msg
	 */
	public static int w(String msg) {
		if (!isLoggable(WARN)) {
			return UNLOGGABLE;
		}
		return android.util.Log.w(TAG, msg == null ? "" : msg);
	}

	/**
	 * send a WARN log message
	 * 
	 * @param msgs
	 */
	public static int w(Object... msgs) {
		if (!isLoggable(WARN)) {
			return UNLOGGABLE;
		}
		return w(join(msgs));
	}

	/**
	 * Send a WARN log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int w(String msg, Throwable tr) {
		if (!isLoggable(WARN)) {
			return UNLOGGABLE;
		}

		if (null == msg) {
			msg = "";
		}
		debug(TAG, msg, tr);
		return android.util.Log.w(TAG, msg, tr);
	}

	/**
	 * Send a WARN log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int w(Throwable tr) {
		return w("", tr);
	}

	/**
	 * Send a ERROR log message.
	 * 
	 * @param msgs
	 *            The messages you would like logged.
	 */
	public static int e(Object... msgs) {
		if (!isLoggable(ERROR)) {
			return UNLOGGABLE;
		}
		return e(join(msgs));
	}

	/**
	 * Send a ERROR log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int e(String msg) {
		if (!isLoggable(ERROR)) {
			return UNLOGGABLE;
		}
		return android.util.Log.e(TAG, msg == null ? "" : msg);
	}

	/**
	 * Send an error log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int e(Throwable tr) {
		return e("", tr);
	}

	/**
	 * Send a {@link #ERROR} log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int e(String msg, Throwable tr) {
		if (!isLoggable(ERROR)) {
			return UNLOGGABLE;
		}

		if (null == msg) {
			msg = "";
		}
		debug(TAG, msg, tr);
		return android.util.Log.e(TAG, msg, tr);
	}

	/**
	 * Send an INFO log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public static int i(String msg) {
		if (!isLoggable(INFO)) {
			return UNLOGGABLE;
		}
		return android.util.Log.i(TAG, msg == null ? "" : msg);
	}

	/**
	 * Send a INFO log message.
	 * 
	 * @param msgs
	 *            The messages you would like logged.
	 */
	public static int i(Object... msgs) {
		if (!isLoggable(INFO)) {
			return UNLOGGABLE;
		}
		return i(join(msgs));
	}

	/**
	 * Send a {@link #INFO} log message and log the exception.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public static int i(String msg, Throwable tr) {
		if (!isLoggable(INFO)) {
			return UNLOGGABLE;
		}

		if (null == msg) {
			msg = "";
		}
		debug(TAG, msg, tr);
		return android.util.Log.i(TAG, msg, tr);
	}
}

package app.util;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Writes log messages to Android logcat under the {@link ImageLoader#TAG} tag. Debug messages are written only when verbose logging is enabled.
 */
public final class Logger {

	/**
	 * No method here changes enabled, so the check in println always passes.
	 */
	private static volatile boolean enabled = true;
	/**
	 * Volatile so a setVerbose call on one thread is seen by loggers on others.
	 */
	private static volatile boolean verbose = false;

	/**
	 * Log an info message
	 * 
	 * @param message Message to log
	 * @param args Optional arguments for message
	 */
	public static void logInfo(String message, Object... args) {
		println(Log.INFO, null, message, args);
	}

	/**
	 * Log a debug message
	 * 
	 * @param message Message to log
	 * @param args Optional arguments for message
	 */
	public static void logVerbose(String message, Object... args) {
		if (verbose) {
			println(Log.DEBUG, null, message, args);
		}
	}

	/**
	 * Log an error message
	 * 
	 * @param message Message to log
	 * @param args Optional arguments for message
	 */
	public static void logError(String message, Object... args) {
		println(Log.ERROR, null, message, args);
	}

	/**
	 * Log an exception
	 * 
	 * @param ex the exception to log
	 */
	public static void logException(Throwable ex) {
		// With no message, println uses the exception's message, which may print as "null",
		// followed by the stack trace.
		println(Log.ERROR, ex, null);
	}
	
	/**
	 * Log a warn message
	 * 
	 * @param message Message to log
	 * @param args Optional arguments for message
	 */
	public static void logWarning(String message, Object... args) {
		println(Log.WARN, null, message, args);
	}

	/** Set whether debug messages will be logged or not */
	public static void setVerbose(boolean v) {
		verbose = v;
	}

	private static void println(int priority, Throwable ex, String message, Object... args) {
		if (!enabled) {
			return;
		}

		// Formatting only when args are given keeps a message containing % from being parsed as a
		// format.
		if (args.length > 0) {
			message = String.format(message, args);
		}

		if (ex != null) {
			if (message == null) {
				message = ex.getMessage();
			}
			message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(ex));
		}

		Log.println(priority, ImageLoader.TAG, message);
	}

}

/*
 * Static logging entry points for the package, at info, warning and error levels plus exception
 * reporting.
 */
package mivono.android.navigationsystem;

public final class Logger {
	/**
	 * Fixed at compile time; isLogEnabled returns this value.
	 */
	private final static boolean logEnabled = false;
	private final static String logTag = "navmii.navigationsystem";
	
	// this function may be useful to avoid complex invocations
	public static boolean isLogEnabled() {
		return logEnabled;
	}
	
	public static void LogI(String message) {
	}
	
	public static void LogW(String message) {
	}
	
	public static void LogE(String message) {
	}
	
	public static void LogE(String message, Throwable t) {
	}
	
	public static void OnException(Exception exception) {
	}
}

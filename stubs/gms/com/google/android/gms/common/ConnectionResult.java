// Stand-in for Google Play services' client (a plain replacement, see README.md): the result of a failed connection.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SERVICE_MISSING = 1;

	public ConnectionResult(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + statusCode + "}";
	}

	/**
	 * Unlike the real class, no getter gives this code back.
	 */
	private final int statusCode;
}

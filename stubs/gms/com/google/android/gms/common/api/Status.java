// Stand-in for Google Play services' client (a plain replacement, see README.md): the status of a call.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public final class Status {
	public static final int SUCCESS = 0;
	public static final int API_NOT_CONNECTED = 17;
	public static final int CANCELED = 16;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= SUCCESS;
	}

	public boolean isCanceled() {
		return statusCode == CANCELED;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The resolution here is the system's location settings screen; its answer comes back to the
	 * activity's onActivityResult with requestCode.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// This opens the settings screen even for a status that needs no resolution, and never
		// throws, unlike the real call.
		activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + "}";
	}

	private final int statusCode;
}

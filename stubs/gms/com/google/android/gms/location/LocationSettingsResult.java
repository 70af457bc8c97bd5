// Stand-in for Google Play services' client (a plain replacement, see README.md): the answer of a settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {
	public LocationSettingsResult(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	private final Status status;
}

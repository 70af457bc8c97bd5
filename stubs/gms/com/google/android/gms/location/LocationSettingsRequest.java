// Stand-in for Google Play services' client (a plain replacement, see README.md): the requests a
// settings check is made for; the check here looks at the GPS provider alone.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
	public static final class Builder {
		/**
		 * Drops the request, unlike the real builder.
		 */
		public Builder addLocationRequest(LocationRequest request) {
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest();
		}
	}
}

// Stand-in for Google Play services' client (a plain replacement, see README.md): the requests a settings check is made for.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
	public static final class Builder {
		public Builder addLocationRequest(LocationRequest request) {
			requests.add(request);
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest(requests);
		}

		private final List<LocationRequest> requests = new ArrayList<LocationRequest>();
	}

	private LocationSettingsRequest(List<LocationRequest> requests) {
		this.requests = requests;
	}

	private final List<LocationRequest> requests;
}

// Stand-in for the online geocoding service behind android.location.Geocoder, which these
// machines cannot reach (see README.md). It searches a small list of places that a test adds.
package mivono.android.navigationsystem;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mivono.android.navigationsystem.NavmiiControl.MapCoord;

@Implements(Geocoder.class)
public class ShadowGeocodingService {
	public static final List<Address> places = new ArrayList<Address>();

	public static void reset() {
		places.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		// This is always true here, whereas Geocoder.isPresent reports whether the device has a
		// geocoding backend.
		return true;
	}

	/**
	 * The places whose address lines hold every word of the name, ignoring case.
	 */
	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
			double upperRightLatitude, double upperRightLongitude) {
		// The four bounding-box arguments are ignored, so places outside the box match too, unlike
		// Geocoder, which limits results to the box.
		List<Address> found = new ArrayList<Address>();
		for (Address place : places) {
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i <= place.getMaxAddressLineIndex(); i++)
				lines.append(place.getAddressLine(i).toLowerCase(Locale.ROOT)).append(' ');
			boolean matches = true;
			for (String word : name.toLowerCase(Locale.ROOT).split("[\\s,]+"))
				matches &= lines.indexOf(word) >= 0;
			if (matches && found.size() < maxResults)
				found.add(place);
		}
		return found;
	}

	/**
	 * The places nearest the point first.
	 */
	@Implementation
	protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>(places);
		Collections.sort(found, new Comparator<Address>() {
			public int compare(Address l, Address r) {
				return Double.compare(distanceTo(l), distanceTo(r));
			}
			private double distanceTo(Address place) {
				return ShadowNavigationSystem.distance(new MapCoord(longitude, latitude), new MapCoord(place.getLongitude(), place.getLatitude()));
			}
		});
		return found.subList(0, Math.min(maxResults, found.size()));
	}
}

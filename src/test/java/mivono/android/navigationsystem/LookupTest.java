/*
 * Robolectric tests of forward and reverse address lookup against a fixed set of places. The
 * @Before method starts the host and stores three addresses in ShadowGeocodingService.places.
 * Every callback is written to one list in arrival order, so a test compares the whole sequence,
 * including the closing "finished" entry.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mivono.android.navigationsystem.NavmiiControl.MapCoord;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {
	private NavigationSystem control;
	private final List<String> heard = new ArrayList<String>();

	private static void place(String country, String street, String house, String city, double lon, double lat) {
		Address a = new Address(Locale.US);
		// Address lines are "house street" and "city, country", which reverse lookup hands back as
		// line1 and line2.
		a.setAddressLine(0, house + " " + street);
		a.setAddressLine(1, city + ", " + country);
		a.setCountryName(country);
		a.setAdminArea(city + " State");
		a.setSubAdminArea(city + " County");
		a.setLocality(city);
		a.setThoroughfare(street);
		a.setSubThoroughfare(house);
		a.setLongitude(lon);
		a.setLatitude(lat);
		ShadowGeocodingService.places.add(a);
	}

	@Before
	public void start() {
		Host.start();
		control = Host.control();
		place("Wales", "Main Street", "5", "Cardiff", -3.18, 51.48);
		place("England", "Main Street", "7", "York", -1.08, 53.96);
		place("England", "High Street", "1", "Leeds", -1.55, 53.80);
	}

	private NavmiiControl.AddressLookupCallback addresses() {
		return new NavmiiControl.AddressLookupCallback() {
			public void onAddressLookupItemAdded(String country, String area, String city, String street, String house, double distance, MapCoord at) {
				// Distance is rounded to whole kilometres so the assertion does not hang on exact
				// metres.
				heard.add(country + "|" + area + "|" + city + "|" + street + "|" + house + "|" + Math.round(distance / 1000) + "km");
			}
			public void onAddressLookupFinished() {
				heard.add("finished");
			}
		};
	}

	@Test
	public void addressSearchListsTheMatchesByCountryThenFinishes() {
		control.StartLookup(addresses(), "main street", new MapCoord(-1.08, 53.96));
		Host.idle(100);
		// Only the two Main Street places match, England before Wales. The area argument carries
		// the county (sub-admin area) and city carries the state (admin area). York is 0 km from
		// the search point and Cardiff about 310 km.
		assertEquals("[England|York County|York State|Main Street|7|0km, Wales|Cardiff County|Cardiff State|Main Street|5|310km, finished]",
				heard.toString());
	}

	@Test
	public void cancelledSearchReportsNothing() {
		control.StartLookup(addresses(), "main street", new MapCoord(0, 0));
		// Cancelling before the looper runs suppresses both the items and the finished call.
		control.CancelLookup();
		Host.idle(100);
		assertEquals(0, heard.size());
	}

	@Test
	public void reverseLookupListsTheNearestPlaceFirst() {
		control.ReverseLookup(new NavmiiControl.ReverseLookupCallback() {
			public void onReverseLookupItemAdded(String line1, String line2, String country, String county, String city, String admin, String road, String number) {
				heard.add(line1 + "|" + line2 + "|" + country + "|" + county + "|" + city + "|" + admin + "|" + road + "|" + number);
			}
			public void onReverseLookupFinished() {
				heard.add("finished");
			}
		}, new MapCoord(-1.5, 53.8));
		Host.idle(100);
		// The Leeds place, about 3 km from (-1.5, 53.8), is nearer than York or Cardiff and comes
		// first.
		assertEquals("1 High Street|Leeds, England|England|Leeds County|Leeds|Leeds State|High Street|1", heard.get(0));
		// Three places plus "finished" make four entries.
		assertEquals(4, heard.size());
		assertEquals("finished", heard.get(3));
	}
}

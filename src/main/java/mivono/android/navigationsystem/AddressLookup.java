/*
 * Turns free-text queries and coordinates into Address arrays through Android's Geocoder, which is
 * built with a locale taken from a native culture name. Both lookups return an empty array when no
 * geocoder service is present or the lookup throws the caught exception type, so callers can treat
 * failure as no results. The static initializer runs nativeInit when the class loads, before the
 * constructor can call the native getCurrentCultureName.
 */
package mivono.android.navigationsystem;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AddressLookup{
	
	private Geocoder geocoder;

	Address[] find(String query, int maxResults){
	
		Logger.LogI("Performing online lookup; query: "+query);
		if(!isLookupAvailable())
			return new Address[0];
		try {
			List<Address> results = geocoder.getFromLocationName(query, maxResults);
			
			// Sorts the geocoder's list in place by country name, with a missing name treated as
			// empty so those addresses come first.
			Collections.sort(results, new Comparator<Address>() {
				public int compare(Address l, Address r) {
					String lCountryName = (l.getCountryName() != null) ? l.getCountryName() : "";
					String rCountryName = (r.getCountryName() != null) ? r.getCountryName() : "";
					return lCountryName.compareTo(rCountryName);
				}});
			
			for(Address address : results)
			{
			  Logger.LogI(address.toString());
			}
			return results.toArray(new Address[results.size()]);
		} catch (IOException e) {
			return new Address[0];
		}
	}
	
	Address[] findLocation(double latitude, double longitude, int maxResults){
	
	  Logger.LogI("Performing online lookup; location: lat "+latitude+", lon "+longitude);
	  if(!isLookupAvailable()){
	    Logger.LogI("lookup not available");
	    return new Address[0];
	  }
		try {
			List<Address> results = geocoder.getFromLocation(latitude, longitude, maxResults);
			Logger.LogI("getFromLocation find "+results.size()+" items");
			for(Address address : results)
      {
        Logger.LogI(address.toString());
      }
			return results.toArray(new Address[results.size()]);
		} catch (Exception e) {
		  e.printStackTrace();
			return new Address[0];
		}
	}

	AddressLookup(){
		String cultureName = getCurrentCultureName();
		Locale locale;
		if(cultureName.isEmpty())
			locale = Locale.getDefault();
		else{
			// A culture name such as "de-AT" gives language "de" and country "AT"; "de" alone
			// gives a language-only locale; any part after the second is ignored.
			String[] languageAndCountry = cultureName.split("-");
			if(languageAndCountry.length == 1)
				locale = new Locale(languageAndCountry[0]);
			else
				locale = new Locale(languageAndCountry[0], languageAndCountry[1]);
		}
		
		geocoder = new Geocoder(NavigationSystem.getContext(), locale);
	}
	
	boolean isLookupAvailable(){
		return Geocoder.isPresent();
	}
	
	private static native void nativeInit();
	
	public static native String getCurrentCultureName();
	
	static{
		// Runs once at class load, so the native setup comes before any constructor call reads the
		// culture name.
		nativeInit();
	}
}

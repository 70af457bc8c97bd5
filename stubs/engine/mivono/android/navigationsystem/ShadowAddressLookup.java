// Stand-in for the C++ navigation engine (libNavigationSystem), a plain replacement under
// Robolectric (see README.md): AddressLookup's native culture query.
package mivono.android.navigationsystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AddressLookup.class)
public class ShadowAddressLookup {
	/**
	 * The culture that NavigationSystem passed to the engine, "" before.
	 */
	@Implementation
	protected static String getCurrentCultureName() {
		Object culture = ShadowNavigationSystem.reported.get("culture");
		return culture != null ? (String) culture : "";
	}
}

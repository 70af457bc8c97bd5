/*
 * Holds a language with an optional country, gives them one hyphenated name, and can build one
 * from the device's default locale.
 */
package mivono.android.navigationsystem;

import java.util.Locale;

/**
 * A language with an optional country, named like the locale folders: "en" or "pt-BR".
 */
public final class Culture {
	public Culture(String languageName, String countryName) {
		this.languageName = languageName;
		this.countryName = countryName;
	}

	/**
	 * The language alone when the country is empty, else language-country.
	 */
	public String getName() {
		// countryName must not be null, since its length is read; "pt" with "BR" gives "pt-BR",
		// and "en" with "" gives "en".
		return countryName.length() == 0 ? languageName : languageName + "-" + countryName;
	}

	public static Culture getCurrentCulture() {
		Locale locale = Locale.getDefault();
		// Locale.getCountry returns an empty string when the default locale has no country, so
		// getName then yields the language alone.
		return new Culture(locale.getLanguage(), locale.getCountry());
	}

	public final String languageName;
	public final String countryName;
}

/*
 * Supplies translated strings, keyed by string ID, that are read from XML files under the
 * resources folder. The first lookup loads the table: folder names under locale are parsed into
 * cultures, the current culture is matched against them with English as the fallback, and the
 * chosen culture's files are parsed into one map. A lookup returns the key itself when it has no
 * translation, and unload drops the map so the next lookup loads it again.
 */
package mivono.android.navigationsystem;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class NativeStrings {
	public NativeStrings(Context ctx) {
		this.context = ctx;
	}

	/**
	 * The Android resource string serves as the lookup key, not as the result.
	 */
	public String getStringById(int id) {
		return getNativeString(this.context.getString(id));
	}

	public String getNativeString(String id) {
		if (this.nativeStrings == null)
			loadNativeStrings();

		String str = this.nativeStrings.get(id);
		// A missing key comes back unchanged: looking up "menu_title" with no entry yields
		// "menu_title".
		return (str != null) ? str : id;
	}

	public void loadNativeStrings() {
		// The map is created before any check, so a failed load leaves it empty rather than null,
		// and lookups keep returning keys until unload.
		this.nativeStrings = new HashMap<String, String>();

		List<Culture> cultures = getAvailableCultures();
		if (cultures == null || cultures.isEmpty()) {
			Logger.LogE("No cultures found.");
			return;
		}

		Culture matchedCulture;
		Culture mostPreferredCulture = Culture.getCurrentCulture();
		matchedCulture = matchCulture(mostPreferredCulture, cultures);
		if (matchedCulture == null) {
			mostPreferredCulture = localeFallbackCulture;
			matchedCulture = matchCulture(mostPreferredCulture, cultures);
		}
		// Reached when neither the current culture nor the English fallback matches any folder.
		if (matchedCulture == null) {
			Logger.LogE("Cannot match culture " + mostPreferredCulture);
			return;
		}

		// When the culture's name differs from its language name, the language folder is read
		// first and the culture folder second; put replaces existing keys, so culture-specific
		// values override the language's.
		if (!matchedCulture.getName().equals(matchedCulture.languageName))
			loadCulture(matchedCulture.languageName);
		loadCulture(matchedCulture.getName());
	}

	public void loadCulture(String id) {
		// The path has the form <resources>/locale/<id>/Strings.xml.
		String fileName = getLocaleFolderPath() + "/" + id + "/"
				+ localeStringsFileName;
		// Any failure, including a missing file, is logged and skipped; entries parsed before the
		// error stay in the map.
		try (InputStream inputStream = new FileInputStream(fileName)) {
			Xml.parse(inputStream, Xml.Encoding.UTF_8, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes atts) throws SAXException {
					// Every element that carries both attributes is taken whatever its tag, and a
					// repeated ID keeps its last value.
					String strId = atts.getValue(localeStringIdAttribute);
					String value = atts.getValue(localeStringValueAttribute);

					if (strId != null && value != null)
						nativeStrings.put(strId, value);
				}
			});
		} catch (Exception e) {
			Logger.LogE("Exception " + e.getMessage());
		}
	}

	public void unload() {
		nativeStrings = null;
	}

	public List<Culture> getAvailableCultures() {
		List<Culture> cultures = new ArrayList<Culture>();
		// Accepts lowercase letters, optionally followed by a hyphen and uppercase letters:
		// "en-GB" gives language en and country GB, "en" gives an empty country, and "EN" is
		// rejected.
		Pattern pattern = Pattern.compile("([a-z]+)(-([A-Z]+))?");

		try {
			String localeFolderPath = getLocaleFolderPath();
			File localeDir = new File(localeFolderPath);
			String[] localeNames = localeDir.list();
			// A missing or empty folder gives null, while folders with only invalid names give an
			// empty list; loadNativeStrings treats both as no cultures.
			if (localeNames == null || localeNames.length == 0)
				return null;

			for (String localeName : localeNames) {
				Matcher matcher = pattern.matcher(localeName);
				if (!matcher.matches()) {
					Logger.LogE("Found a locale with invalid culture name: "
							+ localeName);
					continue;
				}

				String languageName = matcher.group(1);
				String countryName = matcher.group(3);
				if (countryName == null)
					countryName = "";

				cultures.add(new Culture(languageName, countryName));
			}
		} catch (Exception e) {
			Logger.LogE("Exception " + e.toString());
		}
		return cultures;
	}

	private String getResourcesPath() {
		return NavigationSystem.getInstance().getResourcesPath();
	}

	public String getLocaleFolderPath() {
		return getResourcesPath() + "/" + localeFolderPath;
	}

	/**
	 * Example: preferred fr-CA against [fr, en-CA, fr-FR]. No culture has both codes; the language
	 * hits are [fr, fr-FR] and the country hits [en-CA]. Both lists are non-empty, so the first
	 * language hit, fr, is returned.
	 */
	static public Culture matchCulture(Culture mostPreferredCulture,
			List<Culture> cultures) {
		String language = mostPreferredCulture.languageName;
		String country = mostPreferredCulture.countryName;

		if (country.length() == 0)
			return matchCultureByLanguageName(language, cultures);

		// try to find an exact match
		Culture match = findCultureFor(language, country, cultures);
		if (match != null)
			return match;

		// try to find matches by language name and/or country name
		List<Culture> matchesByLanguage = getMatchesForLanguage(
				language, cultures);
		List<Culture> matchesByCountry = getMatchesForCountry(
				country, cultures);

		if (matchesByLanguage.isEmpty()
				&& matchesByCountry.isEmpty())
			return null;

		// Only one kind of hit exists here, and the narrower matcher ranks the cultures again
		// within it.
		if (matchesByCountry.isEmpty())
			return matchCultureByLanguageName(language, cultures);
		else if (matchesByLanguage.isEmpty())
			return matchCultureByCountryName(country, cultures);

		return matchesByLanguage.get(0);
	}

	private static Culture matchCultureByCountryName(String country,
			List<Culture> cultures) {
		// First tries a culture whose language code equals the country code, ignoring case, such
		// as de-DE for DE, then takes the first culture of that country.
		Culture match = findCultureFor(country, country, cultures);
		if (match != null)
			return match;

		List<Culture> matches = getMatchesForCountry(country, cultures);
		if (matches == null || matches.isEmpty())
			return null;

		return getItemOrDefault(matches, 0, null);
	}

	/**
	 * Preference order: a bare language culture such as de, then one whose country code equals the
	 * language such as de-DE, then the first culture of that language.
	 */
	private static Culture matchCultureByLanguageName(String language,
			List<Culture> cultures) {
		// search for culture without country name
		for (int i = 0; i < cultures.size(); i++) {
			if (cultures.get(i).languageName.equalsIgnoreCase(language)
					&& (cultures.get(i).countryName == null || cultures.get(i).countryName
							.length() == 0)) {
				return cultures.get(i);
			}
		}

		Culture match = findCultureFor(language, language, cultures);
		if (match != null)
			return match;

		List<Culture> matches = getMatchesForLanguage(language, cultures);
		if (matches == null || matches.isEmpty())
			return null;

		return getItemOrDefault(matches, 0, null);
	}

	private static ArrayList<Culture> getMatchesForLanguage(String language,
			List<Culture> cultures) {
		ArrayList<Culture> matchesByLanguage = new ArrayList<Culture>();
		for (int i = 0; i < cultures.size(); i++) {
			if (cultures.get(i).languageName.equalsIgnoreCase(language))
				matchesByLanguage.add(cultures.get(i));
		}
		return matchesByLanguage;
	}

	private static Culture findCultureFor(String language, String country,
			List<Culture> cultures) {
		List<Culture> matchesByLanguage = getMatchesForLanguage(
				language, cultures);
		List<Culture> matchesByCountry = getMatchesForCountry(
				country, cultures);
		List<Culture> intersection = intersect(matchesByLanguage,
				matchesByCountry);

		return getItemOrDefault(intersection, 0, null);
	}

	private static <Item> Item getItemOrDefault(List<Item> list, int index,
			Item defaultItem) {
		// An out-of-range index, including any index into an empty list, yields the default.
		if (index >= 0 && index < list.size())
			return list.get(index);
		else
			return defaultItem;
	}

	private static <Item> List<Item> intersect(List<Item> m1, List<Item> m2) {
		if (m1 == null || m2 == null)
			return null;

		List<Item> match = new ArrayList<Item>();
		// Keeps m1's order. Membership uses equals, and both lists here hold the same Culture
		// objects taken from one source list.
		for (Item item : m1) {
			if (m2.contains(item))
				match.add(item);
		}

		return match;
	}

	private static ArrayList<Culture> getMatchesForCountry(String country,
			List<Culture> cultures) {
		ArrayList<Culture> matchesByCountry = new ArrayList<Culture>();
		for (int i = 0; i < cultures.size(); i++) {
			String cultureCountry = cultures.get(i).countryName;
			// Cultures without a country never match, even when the requested country is empty.
			if (cultureCountry.length() > 0
					&& cultureCountry.equalsIgnoreCase(country))
				matchesByCountry.add(cultures.get(i));
		}
		return matchesByCountry;
	}

	private final Context context;
	/**
	 * Null until the first load and again after unload.
	 */
	public HashMap<String, String> nativeStrings;

	private static final String localeFolderPath = "locale";
	private static final String localeStringsFileName = "Strings.xml";
	private static final String localeStringIdAttribute = "id";
	private static final String localeStringValueAttribute = "value";
	private static final Culture localeFallbackCulture = new Culture("en",
			"");
}

/*
 * Checks how native string tables are picked from culture folders under the resources path, and
 * how a device culture is matched against the available cultures. Each test starts the host,
 * writes Strings.xml files with the strings helper, and then triggers a lookup through the GPS
 * dialog or a NativeStrings instance. The matching test calls the static matchCulture directly.
 * The default locale is captured per test instance and restored afterwards, because one test
 * changes it.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeStringsTest {
	/**
	 * Captured when the test instance is built, before any test body runs; restoreLocale puts it
	 * back so later tests in the same JVM see the original culture.
	 */
	private final Locale defaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(defaultLocale);
	}

	/**
	 * Writes locale/<culture>/Strings.xml under the control's resources path from alternating id
	 * and value arguments; an odd count reads past the end at idsAndValues[i + 1] and throws. With
	 * no pairs it writes an empty table. Values go into the attributes as written, so callers pass
	 * text without quotes or angle brackets.
	 */
	private static void strings(String culture, String... idsAndValues) throws IOException {
		File folder = new File(Host.control().getResourcesPath() + "/locale/" + culture);
		// The culture folders do not exist before the first write; if mkdirs fails, the FileWriter
		// below throws an IOException.
		folder.mkdirs();
		StringBuilder xml = new StringBuilder("<Strings>");
		for (int i = 0; i < idsAndValues.length; i += 2)
			xml.append("<String id=\"").append(idsAndValues[i]).append("\" value=\"").append(idsAndValues[i + 1]).append("\"/>");
		FileWriter writer = new FileWriter(new File(folder, "Strings.xml"));
		writer.write(xml.append("</Strings>").toString());
		writer.close();
	}

	@Test
	public void gpsDialogShowsTheStringsOfTheBestCultureFolder() throws IOException {
		Host.start();
		// en holds three strings and en-US overrides only No. Not_a_culture is a folder whose name
		// is no culture, and it is not counted among the two available cultures checked below.
		strings("en", "Yes", "Oui", "No", "Non", "Android.Warnings.EnableGpsConfirmation", "Activer le GPS ?");
		strings("en-US", "No", "Nope");
		strings("Not_a_culture");
		Context app = Host.control().getActivity();
		// GPS is switched off in the shadow location manager so that enableGps shows its
		// confirmation dialog.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.control().enableGps();
		Host.idle(1000);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message and Yes come from en, and No comes from en-US: the closest folder wins for
		// each id, and ids it lacks fall through to the language folder.
		assertEquals("Activer le GPS ?", shadowOf(dialog).getMessage());
		assertEquals("Oui", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Nope", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		NativeStrings nativeStrings = new NativeStrings(app);
		// An id found in no table comes back as the id itself.
		assertEquals("Unknown.Id", nativeStrings.getNativeString("Unknown.Id"));
		assertEquals(2, nativeStrings.getAvailableCultures().size());

		// A device culture with no folder of its own falls back on English.
		Locale.setDefault(Locale.JAPAN);
		// unload drops the loaded tables, so the next lookup reads them again under the new
		// locale; Japanese has no folder, so English answers.
		nativeStrings.unload();
		assertEquals("Non", nativeStrings.getNativeString("No"));
	}

	/**
	 * Builds a Culture from each name by splitting on '-'; a name without a hyphen gets an empty
	 * country. Then it asks matchCulture for the best one for the given language and country.
	 */
	private static Culture match(String language, String country, String... available) {
		List<Culture> cultures = new java.util.ArrayList<Culture>();
		for (String name : available) {
			String[] parts = name.split("-");
			cultures.add(new Culture(parts[0], parts.length > 1 ? parts[1] : ""));
		}
		return NativeStrings.matchCulture(new Culture(language, country), cultures);
	}

	@Test
	public void culturesMatchByLanguageAndCountry() {
		// The preference order seen here is: exact language and country (pt-BR); the same language
		// in another country (fr-FR for fr-CA); a language-only folder for a culture with no
		// country (de over de-DE); and the same country in another language (de-DE for xx-DE).
		// es-AR takes es-MX over en. ja-JP, with neither its language nor its country available,
		// gets null.
		assertEquals("pt-BR", match("pt", "BR", "pt", "pt-BR").getName());
		assertEquals("fr-FR", match("fr", "CA", "fr-FR", "en-CA").getName());
		assertEquals("de", match("de", "", "de-DE", "de").getName());
		assertEquals("de-DE", match("xx", "DE", "en-GB", "de-DE").getName());
		assertEquals("es-MX", match("es", "AR", "en", "es-MX").getName());
		assertEquals("en-GB", match("xx", "GB", "de", "en-GB").getName());
		assertNull(match("ja", "JP", "en", "de-DE"));
		// getName joins language and country with '-' and leaves out the country when it is empty.
		assertEquals(Arrays.asList("en", "en-US"), Arrays.asList(new Culture("en", "").getName(), new Culture("en", "US").getName()));
	}
}

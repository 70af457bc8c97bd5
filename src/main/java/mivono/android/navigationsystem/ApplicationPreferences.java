/*
 * Wraps a private SharedPreferences file that holds the installation directory, the package
 * modification time and any boolean flags. load copies stored values into the public fields and
 * keeps each field's current value as the default when nothing is stored; save writes the fields
 * back and applies them. The constructor creates one editor that all writes share, so putBoolean
 * only stages a value, and it reaches storage when save calls apply.
 */
package mivono.android.navigationsystem;

import android.content.Context;
import android.content.SharedPreferences;

public final class ApplicationPreferences {

	private static final String preferencesFileName = "mivono.navigationsystem.preferences";
	private static final int preferencesMode = Context.MODE_PRIVATE;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	public ApplicationPreferences(Context context){
		sharedPreferences = createPreferences(context);
		editor = sharedPreferences.edit();
	}
	
	public String applicationInstallationDirectory;
	/**
	 * -1 stays after load when no time has been stored.
	 */
	public long applicationPackageLastModificationTime = -1;
	
	public void load(){
		applicationInstallationDirectory = sharedPreferences.getString("applicationInstallationDirectory", applicationInstallationDirectory);
		applicationPackageLastModificationTime = sharedPreferences.getLong("applicationPackageLastModificationTime", applicationPackageLastModificationTime);
	}
	
	public void save(){
		// A null directory is not written, so whatever is stored for it stays unchanged.
		if(applicationInstallationDirectory != null)
			editor.putString("applicationInstallationDirectory", applicationInstallationDirectory);
		editor.putLong("applicationPackageLastModificationTime", applicationPackageLastModificationTime);
		editor.apply();
	}
	
	// Falls back to the default value if the stored value is not a boolean
	public boolean getBoolean(String key, boolean defaultValue){
		try{ return sharedPreferences.getBoolean(key, defaultValue);		}
		catch(ClassCastException cce){
			Logger.LogE("[ApplicationPreferences] stored value of " + key + " is not boolean");
		}
		return defaultValue;
	}
	
	public void putBoolean(String key, boolean value){
		editor.putBoolean(key, value);	
	}

  private static SharedPreferences createPreferences(Context context) {
    return context.getSharedPreferences(ApplicationPreferences.preferencesFileName, ApplicationPreferences.preferencesMode);
  }
}

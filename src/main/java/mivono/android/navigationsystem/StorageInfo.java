/*
 * Finds writable directories usable for app data and gives them display labels.
 * updateStoragePaths, run by the constructor, seeds the list with the system external storage
 * directory. It then scans /proc/mounts and vold.fstab, adds the app's internal files directory if
 * no found path contains it, and finally relabels every entry. Results sit in a LinkedHashMap
 * keyed by absolute path, so order follows insertion and a repeated path replaces the earlier
 * entry. Class initialization runs the native nativeInit and calls NavigationSystem.getContext()
 * for several static fields.
 */
package mivono.android.navigationsystem;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Scanner;

public class StorageInfo {
	// ========================================================================
	// Static
	// ========================================================================
	private static native void nativeInit();

	static {
		nativeInit();
	}
	
	/**
	 * Device names containing this text, case-insensitively, qualify a mount as candidate storage.
	 */
	private static final String[] MOUNTS_GOOD_DEVICE_PATTERNS = new String[] { "/dev/block/vold" };

	/**
	 * Mount points containing any of these substrings, case-insensitively, also qualify.
	 */
	private static final String[] MOUNTS_GOOD_PATH_PATTERNS = new String[] { "external", "external_sd", "sdcard",
			"storage_ext", "storage-ext", "ext_storage", "ext-storage","extstorage", "ext_sd", "extsd", "ext-sd", "sd_ext",
			"sdext", "sd-ext", "microsd" };

	/**
	 * Checked against the whole mounts line, so a match in the file system type or options (such
	 * as tmpfs) also rejects the mount.
	 */
	private static final String[] MOUNTS_BAD_PATTERNS = new String[] { "/mnt/secure", "/mnt/asec", "secure/asec","tmpfs" };

	private static final String MOUNTS_PATH = "/proc/mounts";

	/**
	 * Lines of /proc/mounts with fewer whitespace-separated fields are skipped.
	 */
	private static final int MOUNTS_FIELDS_COUNT = 6;

	/**
	 * Only vold.fstab lines beginning with this text are parsed; the match is case-sensitive and
	 * fails on leading whitespace.
	 */
	private static final String VOLD_MOUNT_POINT_PREFIX = "dev_mount";

	private static final String VOLD_FSTAB_PATH = "/system/etc/vold.fstab";

	private static final int VOLD_FSTAB_FIELDS_COUNT = 5;

	/**
	 * Relative resources path used when the external files directory is the external storage root
	 * itself.
	 */
	private static final String FALLBACK_RELATIVE_PATH = NavigationSystem
			.getContext().getPackageName();

	private static final File SYSTEM_EXTERNAL_STORAGE_PATH = Environment
			.getExternalStorageDirectory();

	private static final File SYSTEM_INTERNAL_FILES_DIR = NavigationSystem.getContext().getFilesDir();


	// ========================================================================
	// Members
	// ========================================================================
	private LinkedHashMap<String, StoragePath> availableStoragePaths = new LinkedHashMap<String, StoragePath>();

	/**
	 * Every mount point listed in /proc/mounts, before filtering. StoragePath equality uses only
	 * the File, so lookups match by mount point alone.
	 */
	private HashSet<StoragePath> mountedStoragePaths = new HashSet<StoragePath>();

	/**
	 * Number for the next "External memory card N" label; it is reset to 1 on each update.
	 */
	private int lastRemovableMemoryCardNumber;

	// ========================================================================
	// Constructors
	// ========================================================================
	public StorageInfo() {
		updateStoragePaths();
	}

	// ========================================================================
	// Getters
	// ========================================================================
	/**
	 * Gets the best match for resources path. 1) if the @param storagePath is
	 * internal storage, returns @param storagePath Otherwise, returns @param
	 * storagePath + end of <NavigationSystem.getContext().getExternalFilesDir()>
	 * 
	 * @return empty string if path can't be guessed
	 */
	public String getResourcesPath(String storagePath) {
		if (new File(storagePath).equals(SYSTEM_INTERNAL_FILES_DIR))
			return storagePath;
		
		String relativeResourcesPath = getRelativeFilesDir();
		if (relativeResourcesPath == null)
			return "";

		return storagePath + "/" + relativeResourcesPath;
	}

	/**
	 * Paths come out in the map's insertion order.
	 */
	public String[] getStoragePaths() {
		ArrayList<String> result = new ArrayList<String>();
		for (StoragePath path : availableStoragePaths.values()) {
			result.add(path.getAbsolutePath());
		}

		return result.toArray(new String[availableStoragePaths.size()]);
	}

	/**
	 * Entries from earlier calls stay in both collections; a repeated call only adds or replaces
	 * entries by path, then relabels all of them.
	 */
	public void updateStoragePaths() {
		lastRemovableMemoryCardNumber = 1;
		// The temporary label is this entry's path; setLabels replaces it.
		StoragePath externalStorage = new StoragePath(
				SYSTEM_EXTERNAL_STORAGE_PATH.getAbsolutePath(),
				SYSTEM_EXTERNAL_STORAGE_PATH, "auto", "");
		availableStoragePaths.put(externalStorage.getAbsolutePath(),
				externalStorage);


		// Must run before loadVoldFstab, because vold entries are accepted only if isMounted finds
		// them in the set this step fills.
		loadMounts();

		loadVoldFstab();

		// Runs after both scans so the containment check sees every discovered path.
		addInternalStorageIfRequired();

		// Runs last so every entry receives a label, and the numbering counter advances in map
		// order.
		setLabels();
	}

	/**
	 * Lookup is by exact string key, so the argument must match an absolute path from
	 * getStoragePaths; unknown paths yield "".
	 */
	public String getLabelForPath(String storagePath) {
		StoragePath spath = getStoragePath(storagePath);
		return spath != null ? spath.getLabel() : "";
	}

	private StoragePath getStoragePath(String storagePath) {
		return availableStoragePaths.get(storagePath);
	}

	// ========================================================================
	// Private
	// ========================================================================
	private void loadVoldFstab() {
		Scanner vold = null;
		try {
			vold = new Scanner(new File(VOLD_FSTAB_PATH));
		} catch (FileNotFoundException e) {
			Logger.LogE("Unable to load vold.fstab");
			return;
		}

		while (vold.hasNextLine())
			loadVoldEntry(vold.nextLine());

		vold.close();
	}

	/**
	 * A missing /proc/mounts is logged; in that case the mounted set stays as it was, so vold
	 * entries can only match mounts recorded earlier.
	 */
	private void loadMounts() {
		Scanner mounts = null;
		try {
			mounts = new Scanner(new File(MOUNTS_PATH));
		} catch (FileNotFoundException e) {
			Logger.LogE("Unable to load mounts");
			return;
		}

		while (mounts.hasNextLine())
			loadMountsEntry(mounts.nextLine());

		mounts.close();
	}

	/**
	 * Accepts only existing, writable directories.
	 */
	private boolean isGoodPath(StoragePath path) {
		File file = path.getPath();
		if (file.exists() && file.isDirectory() && file.canWrite())
			return true;
		else
			return false;
	}

	private boolean isMounted(StoragePath path) {
		return mountedStoragePaths.contains(path);
	}

	/**
	 * Skips adding the internal files directory when its canonical path starts with the canonical
	 * path of any found entry. If the internal directory cannot be canonicalized, nothing is
	 * added; a candidate that fails canonicalization is just ignored.
	 */
	private void addInternalStorageIfRequired() {
		String systemInternalFilesDirCanonicalPath;
		try {
			systemInternalFilesDirCanonicalPath = SYSTEM_INTERNAL_FILES_DIR
					.getCanonicalPath();
		} catch (IOException e1) {
			return;
		}

		Iterator<StoragePath> paths = availableStoragePaths.values().iterator();
		while (paths.hasNext()) {
			File currentPath = paths.next().getPath();
			try {
				// If the storage is already present in the storages list, we
				// don't add
				// the internal storage
				if (systemInternalFilesDirCanonicalPath.startsWith(currentPath
						.getCanonicalPath()))
					return;
			} catch (IOException e) {
			}
		}

		StoragePath internalStorage = new StoragePath(
				SYSTEM_INTERNAL_FILES_DIR.getAbsolutePath(),
				SYSTEM_INTERNAL_FILES_DIR, "auto", "");
		availableStoragePaths.put(internalStorage.getAbsolutePath(),
				internalStorage);
	}

	/**
	 * Overwrites the labels set during parsing, namely the vold label or the device name.
	 */
	private void setLabels() {
		Iterator<StoragePath> allEntries = availableStoragePaths.values()
				.iterator();
		while (allEntries.hasNext()) {
			StoragePath current = allEntries.next();
			current.setLabel(generateLabelForPath(current.getAbsolutePath()));
		}
	}

	/**
	 * For a line "dev_mount L /mnt/x M D", L becomes the label, /mnt/x the path, M the mode and D
	 * the device. The entry is kept only if /proc/mounts listed /mnt/x and it is a writable
	 * directory.
	 */
	private void loadVoldEntry(String line) {
		if (!line.startsWith(VOLD_MOUNT_POINT_PREFIX))
			return;

		String[] fields = line.split("\\s+");
		if (fields.length < VOLD_FSTAB_FIELDS_COUNT)
			return;

		StoragePath currentPath = new StoragePath(fields[1], new File(fields[2]),
				fields[3], fields[4]);
		if (isMounted(currentPath) && isGoodPath(currentPath))
			availableStoragePaths.put(currentPath.getAbsolutePath(), currentPath);
	}

	/**
	 * fields[0] serves as both label and device, and fields[1] as mount point. The mount is
	 * recorded as mounted before any filtering. It is accepted when the device or path pattern
	 * matches, no bad pattern appears in the line, and the directory is writable.
	 */
	private void loadMountsEntry(String line) {
		String[] fields = line.split("\\s+");
		if (fields.length < MOUNTS_FIELDS_COUNT)
			return;

		StoragePath currentPath = new StoragePath(fields[0], new File(fields[1]),
				"auto", fields[0]);
		mountedStoragePaths.add(currentPath);

		boolean isGoodDevicePattern = stringContainsPattern(currentPath.getDevice(),
				MOUNTS_GOOD_DEVICE_PATTERNS);
		boolean isGoodPathPattern = stringContainsPattern(currentPath.getAbsolutePath(),
				MOUNTS_GOOD_PATH_PATTERNS);
		boolean isNotForbiddenPattern = !stringContainsPattern(line, MOUNTS_BAD_PATTERNS);

		if ((isGoodDevicePattern || isGoodPathPattern) && isNotForbiddenPattern && isGoodPath(currentPath))
			availableStoragePaths.put(currentPath.getAbsolutePath(), currentPath);
	}

	/**
	 * Both sides are lowercased with Locale.US so the matching does not depend on the device's
	 * default locale, such as the Turkish dotless i.
	 */
	private boolean stringContainsPattern(String line,
			String[] patterns) {
		for (String pattern : patterns) {
			if (line.toLowerCase(Locale.US).contains(
					pattern.toLowerCase(Locale.US)))
				return true;
		}

		return false;
	}

	/**
	 * The internal files dir is always "Internal storage". The external root is "Internal memory
	 * card" only when it is not removable. Every other path gets the next number, so a removable
	 * root plus one mount become "External memory card 1" and "2".
	 */
	private String generateLabelForPath(String systemPath) {
		String result = systemPath;
		File file = new File(systemPath);

		if (file.equals(SYSTEM_INTERNAL_FILES_DIR))
			result = "Internal storage";
		else if (file.equals(SYSTEM_EXTERNAL_STORAGE_PATH) && !Environment.isExternalStorageRemovable())
			result = "Internal memory card";
		else
			result = "External memory card " + lastRemovableMemoryCardNumber++;

		return result;
	}

	/**
	 * Gets the end of <NavigationSystem.getContext().getExternalFilesDir(null)>
	 * 
	 * @return null if path can't be guessed
	 */
	private String getRelativeFilesDir() {
		File externalFilesDir = NavigationSystem.getContext().getExternalFilesDir(
				null);
		if (externalFilesDir == null)
			return null;

		String absolutePath = externalFilesDir.getAbsolutePath();
		String relativePath = absolutePath.replaceFirst("^"
				+ SYSTEM_EXTERNAL_STORAGE_PATH + "/?", "");

		if (relativePath.isEmpty())
			relativePath = FALLBACK_RELATIVE_PATH;

		if (relativePath == null || relativePath.isEmpty())
			return null;
		else
			return relativePath;
	}
}

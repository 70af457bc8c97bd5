/*
 * Holds one candidate storage location: a display label, a directory, a mode string and a device
 * string. equals and hashCode use only the File, so entries for the same directory collide in
 * hashed collections whatever their labels or devices. compareTo orders by label instead, so two
 * entries can compare as 0 without being equal.
 */
package mivono.android.navigationsystem;

import java.io.File;

class StoragePath implements Comparable<StoragePath> {
	private String label;
	private File path;
	private String device;
	private String mode;

	/**
	 * Parameter order is label, path, mode, device; callers pass the device last.
	 */
	public StoragePath(String label, File path, String mode, String device) {
		this.label = label;
		this.path = path;
		this.mode = mode;
		this.device = device;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * The label is excluded from hashCode, so changing it does not disturb hashed collections
	 * holding this entry.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	public File getPath() {
		return path;
	}
	
	public String getAbsolutePath() {
		return path.getAbsolutePath();
	}

	public String getMode() {
		return mode;
	}

	public String getDevice() {
		return device;
	}

	@Override
	public int compareTo(StoragePath another) {
		return this.label.compareTo(another.label);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StoragePath))
			return false;

		if (!this.path.equals(((StoragePath) other).path))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}

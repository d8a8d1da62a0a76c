package aiai.core.utility;

import java.util.Locale;

/**
 * The family of operating system the program runs on, read from the "os.name" property.
 */
public enum OperatingSystem {
	WINDOWS, MAC, LINUX, OTHER;

	public static OperatingSystem getOS() {
		// Locale.ROOT keeps the lower-casing independent of the default locale; an absent property
		// gives OTHER.
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.startsWith("windows"))
			return WINDOWS;
		if (name.startsWith("mac"))
			return MAC;
		if (name.contains("linux"))
			return LINUX;
		return OTHER;
	}
}

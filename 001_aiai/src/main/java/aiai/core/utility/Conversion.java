package aiai.core.utility;

import java.awt.Color;

/**
 * Conversions of settings text into values.
 */
public final class Conversion {

	private Conversion() {
	}

	/**
	 * @param text an RGB number such as "0xFF8000", "#FF8000" or "16744448".
	 */
	public static Color stringToColor(String text) {
		// Trimmed first, since Color.decode rejects surrounding spaces.
		return Color.decode(text.trim());
	}
}

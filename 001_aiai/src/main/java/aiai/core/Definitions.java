package aiai.core;

import static java.lang.Math.sqrt;

import java.text.DecimalFormat;

/**
 * Holds constants and number formats shared across the program. The DecimalFormat fields are
 * shared static instances, so all callers use the same objects.
 */
public final class Definitions {
	
	/**
	 * Program constants
	 */
	public static final String
			PROGRAM_NAME            = "Ai Ai",
			PROGRAM_VERSION         = "4.2.0.0";
	
	// Constants for dealing with 'nulls'
	public static final int
			OFF        = -1,
			EMPTY      = 0;
	
	/**
	 * Number formats
	 */
	public static final DecimalFormat
			twodp     = new DecimalFormat("#0.00"),
			nodp      = new DecimalFormat("#0"),
			twoDigits = new DecimalFormat("#00");
	
	/**
	 * For use when building descriptions of entities
	 */
	public static final String HUMAN_DESCRIPTOR      = "Human";
	
	/**
	 * File-system related constants
	 */
	public static final String
			FILE_EXTENSION_POSITION     = "mgs",
			SAVE_GAME_FILE_SUFFIX       = "." + FILE_EXTENSION_POSITION,
			BASE_SAVE_GAME_FOLDER       = FILE_EXTENSION_POSITION + "/",
			FILE_EXTENSION_IMAGE        = "png",
			FILE_EXTENSION_GAME         = "mgl",
			FILE_EXTENSION_CONFIG       = "mgc";
	
	/**
	 * Constant for representing the Alpha-Beta search algorithm
	 */
	public static final String ALPHA_BETA = "\u03B1\u03B2";
	
	/**
	 * Display symbols
	 */
	public static final String
			PLUS_MINUS = "\u00B1",
			TICK       = "\u2713",
			CROSS      = "\u2717";
	
	/**
	 * Computed once when the class loads, so callers share one value.
	 */
	public static final double ROOT_2 = sqrt(2);
	
	public static final int MAX_OPTIONS = 16;
	
	// Any tweaky numbers that don't fit anywhere else
	public static double PHI = (1+sqrt(5))/2;
	
	/**
	 * Picks the coarsest unit needed. Under a second it prints whole milliseconds; under a minute
	 * it prints seconds to two places. 61000 ms gives "1m1.00s", and 3723000 ms gives "1h2m3.00s".
	 */
	public static final String formatMs(long ms) {
		if (ms < 1000)
			return ms + "ms";
		// Minutes and hours are whole numbers from integer division. Only the trailing seconds
		// keep two decimal places.
		if (ms < 60*1000)
			return twodp.format(ms / 1000.0) + "s";
		if (ms < 60*60*1000)
			return ms/(60*1000) + "m" + twodp.format((ms % (60*1000)) / 1000.0) + "s";
		
		// Hours are not capped, so very long times print as many hours. A negative input takes the
		// first branch and prints as negative milliseconds.
		return ms/(60*60*1000) + "h" + ((ms % (60*60*1000)) / (60*1000)) + "m" + twodp.format((ms % (60*1000)) / 1000.0) + "s";
	}
	
}

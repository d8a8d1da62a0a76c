/*
 * Defines a fixed palette of named AWT colours as enum constants, each wrapping one Color built
 * when the enum is initialised, plus static helpers for colour arithmetic. Instance methods either
 * return the wrapped colour or rebuild it with a new alpha. They share the brightness formula with
 * the static overload, which isBright also uses to decide between light and dark.
 * inferPlayerColour resolves free text by enum name, so renaming a constant changes which strings
 * resolve.
 */
package aiai.core.graphics;

import java.awt.Color;

/**
 * An enumeration of {@link java.awt.Color}s and translucencies of them.
 */
public enum Colours {
	/**
	 * These four share black RGB and differ only in alpha: 0, 64, 128 and 192 out of 255.
	 * TRANSPARENT draws nothing, and the others darken what lies beneath by roughly a quarter, a
	 * half and three quarters.
	 */
	TRANSPARENT 		 (new Color(  0, 	0,   0,   0)),
	TRANSLUCENT_25 		 (new Color(  0, 	0,   0,  64)),
	TRANSLUCENT_50 		 (new Color(  0, 	0,   0, 128)),
	TRANSLUCENT_75 		 (new Color(  0, 	0,   0, 192)),

	/**
	 * From here on constants use the three-argument Color constructor, which makes them fully
	 * opaque with alpha 255.
	 */
	BLACK		         (new Color(  0, 	0,   0)),
	WHITE		         (new Color(255, 255, 255)),
	RED                  (new Color(255, 	0,   0)),
	GREEN                (new Color(  0, 255,   0)),
	/**
	 * LIME repeats GREEN's values, as AQUA repeats CYAN and FUCHSIA repeats MAGENTA. They are
	 * distinct enum values, but their getColour() results are equal under Color.equals.
	 */
	LIME                 (new Color(  0, 255,   0)),
	BLUE                 (new Color(  0, 	0, 255)),
	CYAN                 (new Color(  0, 255, 255)),
	AQUA                 (new Color(  0, 255, 255)),
	MAGENTA              (new Color(255, 	0, 255)),
	FUCHSIA              (new Color(255, 	0, 255)),
	YELLOW               (new Color(255, 255,   0)),
	ORANGE               (new Color(255, 128,   0)),
	INDIGO               (new Color( 75,	 0, 130)),
	VIOLET               (new Color(238, 130, 238)),
	ELECTRIC_VIOLET      (new Color(139, 	0, 255)),

	PURPLE 				 (new Color(128, 	0, 128)),

	GREY_40  		     (new Color(102, 102, 102)),
	GREY_35  		     (new Color( 89,  89,  89)),
	GREY_30  		     (new Color( 76,  76,  76)),
	GREY_25  		     (new Color( 64,  64,  64)),
	GAINSBORO		     (new Color(220, 220, 220)),
	SILVER  		     (new Color(192, 192, 192)),

	COLD_GREY 		     (new Color(128, 138, 135)),
	GRAY		         (new Color(128, 128, 128)),
	WARM_GREY	  	     (new Color(128, 128, 105)),
	GREY_50	  		     (new Color(128, 128, 105)),

	SLATE_GRAY		     (new Color(112, 128, 144)),
	DIM_GRAY	         (new Color(105, 105, 105)),

	OUTER_SPACE 		 (new Color( 65,  74,  76)),
	GRAPHITE 			 (new Color( 69,  67,  67)),

	SOFT_BLACK_1 		 (new Color( 65,  74,  76)),
	SOFT_BLACK_2 		 (new Color( 59,  68,  75)),

	SOFT_BLACK_3 		 (new Color( 53,  56,  57)),
	SOFT_BLACK_4 		 (new Color( 35,  43,  43)),
	SOFT_BLACK_5 		 (new Color( 14,  17,  17)),
	EIGENGRAU	 		 (new Color( 22,  22,  29)),

	FLORAL_WHITE		 (new Color(255, 250, 240)),
	WIGHT		         (new Color(248, 248, 255)),
	IVORY		         (new Color(255, 255, 240)),
	BEIGE		         (new Color(245, 245, 220)),
	BLANCHED_ALMOND		 (new Color(255, 235, 205)),
	NAVAJO_WHITE		 (new Color(255, 222, 173)),
	EGGSHELL       		 (new Color(252, 230, 201)),
	ANTIQUE_WHITE		 (new Color(250, 235, 215)),
	WHITE_SMOKE		     (new Color(245, 245, 245)),
	SNOW                 (new Color(255, 250, 250)),
	OLD_LACE             (new Color(253, 245, 230)),
	WHEAT		         (new Color(245, 222, 179)),
	CREAM                (new Color(255, 250, 220)),
	SLATEBLUE            (new Color(106,  90, 205)),
	NAVY                 (new Color(  0,	 0, 128)),
	MIDNIGHT_BLUE        (new Color( 25,	25, 112)),
	COBALT               (new Color( 61,  89, 171)),
	ROYAL_BLUE           (new Color( 65, 105, 225)),
	CORNFLOWER_BLUE      (new Color(100, 149, 237)),
	DODGERBLUE 		     (new Color( 30, 144, 255)),
	ALICE_BLUE           (new Color(240, 248, 255)),
	STEEL_BLUE           (new Color( 70, 130, 180)),
	PEACOCK              (new Color( 51, 161, 201)),
	POWDER_BLUE          (new Color(176, 224, 230)),
	CADET_BLUE           (new Color( 95, 158, 160)),
	MANGANESE_BLUE       (new Color(  3, 168, 158)),
	TURQUOISE_BLUE       (new Color(  0, 199, 140)),
	SKY_BLUE             (new Color(135, 206, 235)),
	FLUORESCENT_GREEN    (new Color(  1, 226,  37)),
	MINT_CREAM           (new Color(245, 255, 250)),
	SPRING_GREEN         (new Color(  0, 255, 127)),
	SEAGREEN	         (new Color( 46, 139,  87)),
	EMERALD_GREEN        (new Color(  0, 201,  87)),
	MINT                 (new Color(189, 252, 201)),
	COBALT_GREEN         (new Color( 61, 145,  64)),
	LIME_GREEN	         (new Color( 50, 205,  50)),
	FOREST_GREEN         (new Color( 34, 139,  34)),
	SAP_GREEN            (new Color( 48, 128,  20)),
	LAWN_GREEN	         (new Color(124, 252,   0)),
	CHARTREUSE           (new Color(127, 255,   0)),
	GREEN_YELLOW         (new Color(173, 255,  47)),
	OLIVE_DRAB	         (new Color(107, 142,  35)),
	YELLOW_GREEN         (new Color(154, 205,  50)),
	FIREBRICK            (new Color(178,  34,  34)),
	MAROON		         (new Color(128,	 0,   0)),
	BRICK                (new Color(156, 102,  31)),
	TOMATO		         (new Color(255,  99,  71)),
	INDIAN_RED 	         (new Color(205,  92,  92)),
	CARROT               (new Color(237, 145,  33)),
	DEEP_PINK            (new Color(205,  16, 118)),
	DEEPER_PINK          (new Color(139,  10,  80)),
	DARK_RED             (new Color(139,   0,   0)),
	DARKER_RED           (new Color( 63,   0,   0)),
	OLIVE		         (new Color(128, 128,   0)),
	BANANA               (new Color(227, 207,  87)),
	GOLD		         (new Color(255, 215,   0)),
	CADMIUM_YELLOW       (new Color(255, 153,  18)),
	DESERT_SAND          (new Color(237, 201, 175)),
	EARTH_YELLOW         (new Color(225, 169,  95)),
	SAND                 (new Color(194, 178, 128)),
	DESERT               (new Color(193, 154, 107)),
	SAND_DUNE            (new Color(150, 113,  23)),
	AMBER                (new Color(255, 191,   0)),
	CADMIUM_ORANGE       (new Color(255, 97,    3)),
	ORANGE_RED 	         (new Color(255,  69,  0)),
	MAROON_1             (new Color(255,  52, 179)),
	MAROON_2             (new Color(238,  48, 167)),
	MAROON_3             (new Color(205,  41,144)),
	MAROON_4             (new Color(139,  28, 98)),
	MEDIUM_VIOLET_RED    (new Color(199,  21, 133)),
	VIOLET_RED           (new Color(208,  32, 144)),
	ORCHID		         (new Color(218, 112, 214)),
	THISTLE		         (new Color(216, 191, 216)),
	PLUM		         (new Color(221, 160, 221)),
	DARK_VIOLET	         (new Color(148,   0, 211)),
	BLUE_VIOLET	         (new Color(138,  43, 226)),
	LAVENDER	         (new Color(230, 230, 250)),
	AZURE		         (new Color(240, 255, 255)),
	TEAL 		         (new Color(  0, 128, 128)),
	TURQUOISE	         (new Color( 64, 224, 208)),
	AQUAMARINE	         (new Color(127, 255, 212)),
	HONEYDEW	         (new Color(240, 255, 240)),
	KHAKI		         (new Color(240, 230, 140)),
	LEMONCHIFFON  		 (new Color(255, 250, 205)),
	CORNSILK 		     (new Color(255, 248, 220)),
	GOLDENROD		     (new Color(218, 165,  32)),
	MOCCASIN		     (new Color(255, 228, 181)),
	PAPAYA_WHIP		     (new Color(255, 239, 213)),
	TAN                  (new Color(210, 180, 140)),
	BURLY_WOOD           (new Color(222, 184, 135)),
	BISQUE               (new Color(255, 228, 196)),
	MELON		         (new Color(227, 168, 105)),
	LINEN		         (new Color(250, 240, 230)),
	PEACH_PUFF	         (new Color(255, 218, 185)),
	SEA_SHELL	         (new Color(255, 245, 238)),
	SANDY_BROWN	         (new Color(244, 164,  96)),
	RAW_SIENNA 	         (new Color(199,  97,  20)),
	CHOCOLATE	         (new Color(210, 105,  30)),
	SADDLE_BROWN	     (new Color(139,  69,  19)),
	IVORY_BLACK          (new Color( 41,  36,  33)),
	FLESH		         (new Color(255, 125,  64)),
	BURNT_SIENNA	     (new Color(138,  54,  15)),
	SIENNA                       (new Color(160,  82,  45)),
	CORAL                        (new Color(255, 127,  80)),
	SEPIA                        (new Color( 94,  38,  18)),
	BURNT_UMBER	         (new Color(138,  51,  36)),
	SALMON                       (new Color(250, 128, 114)),
	MISTY_ROSE 	         (new Color(255, 228, 225)),
	ROSY_BROWN	         (new Color(188, 143, 143)),
	DARK_BROWN	         (new Color( 80,  40,   0)),
	BROWN                        (new Color(165,  42,  42)),

	SANE_GREEN				 (new Color(121, 125, 190)),
	GHASTLY_PINK			 (new Color(231, 137, 165)),
	ROSE_HORK				 (new Color(230, 215, 198)),


	BLACK_HAND				 (new Color(211, 226, 214)),
	CLARDIC_FUG			 (new Color(112, 113,  84)),
	SNOWBONK				 (new Color(201, 199, 165)),
	CATBABEL				 (new Color( 97,  93,  68)),
	STARGOON				 (new Color(233, 191, 141)),
	DOPE				 	 (new Color(219, 209, 179)),
	STONER_BLUE				 (new Color(152, 165, 159)),
	TURDLY				 	 (new Color(190, 164, 116)),

	/**
	 * The semicolon after this constant ends the constant list, so a new constant must go before
	 * it. Its name then becomes a string that inferPlayerColour can resolve.
	 */
	FAERIE_CHESS_DARK		 (new Color( 73, 120, 201));

	// ===========================================================
	// Fields
	// ===========================================================

	private final Color colour;

	// ===========================================================
	// Constructors
	// ===========================================================

	private Colours(final Color colour) {
		// Set once per constant during enum initialisation. getColour() hands back this same
		// immutable Color, so callers cannot alter the palette through it.
		this.colour = colour;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public Color getColour() {
		return this.colour;
	}

	/**
	 * Builds a new Color with this constant's RGB and the given alpha, ignoring the constant's own
	 * alpha. The AWT constructor rejects values outside 0 to 255 with IllegalArgumentException.
	 * For example, RED.getColour(128) gives (255, 0, 0, 128).
	 */
	public Color getColour(int translucency) {
		return new Color(this.colour.getRed(), this.colour.getGreen(),
				this.colour.getBlue(), translucency);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public int getPerceivedBrightness() {
		return getPerceivedBrightness(this.colour);
	}

	/**
	 * Uses integer weights 299, 587 and 114, which sum to 1000, then integer division, so the
	 * result is truncated and stays within 0 to 255. Alpha is ignored, so all four translucent
	 * constants score 0. For ORANGE: 255*299 + 128*587 + 0 = 151381, and dividing by 1000 gives
	 * 151.
	 */
	public static int getPerceivedBrightness(Color colour) {
		return (colour.getRed() * 299 + 
				colour.getGreen() * 587 + colour.getBlue() * 114) / 1000;
	}	
	/**
	 * Expects c, m, y and k as fractions from 0 to 1. Each channel is blended towards 1 by k, then
	 * inverted and scaled to 0 to 255 with truncation. Example: c = m = y = 0 and k = 0.5 give 0.5
	 * per channel, (int) 127.5 = 127, and 255 - 127 = 128, which is mid grey. Inputs that push a
	 * channel outside 0 to 255 make the Color constructor throw IllegalArgumentException.
	 */
	public static final Color cmykToColor(double c, double m, double y, double k) {

		// Calculate RGB color from CMYK
		double c2 = c * (1.0 - k) + k;
		double m2 = m * (1.0 - k) + k;
		double y2 = y * (1.0 - k) + k;

		int r = 255 - (int) (c2 * 255);
		int g = 255 - (int) (m2 * 255);
		int b = 255 - (int) (y2 * 255);
		return new Color(r, g, b);
	}

	/**
	 * Makes two lookup attempts, each of which swallows any exception, and falls back to GRAY. A
	 * null p also ends at GRAY, because toUpperCase throws inside both try blocks.
	 */
	public static final Colours inferPlayerColour(int i, String p) {
		try {
		     // Matches the whole upper-cased string, so "dark_red" finds DARK_RED. "dark red"
		     // fails here because spaces are not turned into underscores.
		     return Colours.valueOf(p.toUpperCase());
		}
		catch (Exception any) {};
		try {
		     // Retries with only the text before the first space, so "Red Team" yields RED. "dark
		     // red" tries DARK, which is not a constant, and falls through.
		     return Colours.valueOf(p.toUpperCase().split(" ")[0]);
		}
		catch (Exception any) {};
		return GRAY;
	}	

	/**
	 * Returns a fresh four-element array in red, green, blue, alpha order, each value 0 to 255.
	 * For example, TRANSLUCENT_50 gives {0, 0, 0, 128}.
	 */
	public int[] asColourArray() {
		int [] array = 
			{ colour.getRed(), colour.getGreen(), colour.getBlue(), colour.getAlpha() };
		return array;				
	}

	/**
	 * The test is strictly greater than 128, so GRAY (brightness 128) is not bright while ORANGE
	 * (151) is.
	 */
	public static boolean isBright(Color clr) {
		return getPerceivedBrightness(clr)>128;
	}
	
	
}

/*
 * Holds the short string labels PieceType uses for board display: single characters written as
 * escapes or built from a code point, and plain two-letter text.
 */
package game.st.cheaoss.pieces;

public class UnicodeConstants {

	public static final String WKING = "\u2654";
	public static final String WQUEEN = "\u2655";
	public static final String WROOK = "\u2656";
	public static final String WBISHOP = "\u2657";
	public static final String WKNIGHT = "\u2658";
	public static final String WPAWN = "\u2659";
	
	/**
	 * Converts a numeric code point into a one-character string.
	 */
	public static final String MOUNTAIN=Character.toString((char)9968);
	public static final String BOW="Am";
	public static final String CRAB="Cr";
	public static final String FROG="Fr";

	private UnicodeConstants() {}

}

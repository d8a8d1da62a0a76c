/*
 * Lists the seven piece colours, each with its drawing colour and a long and a short display name;
 * ordinal plus one is the colour number stored on the board and in the bag counts.
 */
package game.Hyle;

import aiai.core.graphics.Colours;

import java.awt.Color;

public enum HyleColours {
	WHITE(Colours.WHITE.getColour(), "White", "w"), CYAN(Colours.CYAN.getColour(), "Cyan", "c"), MAGENTA(Colours.MAGENTA
			.getColour(), "Magenta", "m"), YELLOW(Colours.YELLOW.getColour(), "Yellow", "y"), RED(Colours.RED.getColour(), "Red", "r"), GREEN
			(Colours.GREEN.getColour(), "Green", "g"), BLUE(Colours.BLUE.getColour(), "Blue", "b");
	final Color colour;
	final String fullName, shortName;

	HyleColours(Color colour, String fullName, String shortName) {
		this.colour = colour;
		this.fullName = fullName;
		this.shortName = shortName;
	}

	/**
	 * idx is 1-based, so 1 gives "White" and 0 would throw.
	 */
	public static String nameFromIndex(int idx) {
		return HyleColours.values()[idx - 1].fullName;
	}
}

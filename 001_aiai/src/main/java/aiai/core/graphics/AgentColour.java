package aiai.core.graphics;

import java.awt.Color;

/**
 * The colour of each agent (player) by its index on the board: index 0 is the neutral owner,
 * index 1 the first player (White), index 2 the second (Black), then Green, Red, Yellow and so on.
 * The callers fix that order: Yavalanchor names colours 3 and 4 "G" and "R" (RED = 4),
 * MurusGallicus names players 3 and 4 Green and Red, KnightLine's third player is GREEN = 3, and
 * LeapFrog and Leaping draw their green, red and yellow pieces with indices 3, 4 and 5.
 */
public enum AgentColour {
	NEUTRAL("Neutral", new Color(160, 160, 160)),
	WHITE("White", new Color(240, 240, 232)),
	BLACK("Black", new Color(40, 40, 40)),
	GREEN("Green", new Color(30, 160, 50)),
	RED("Red", new Color(210, 30, 30)),
	YELLOW("Yellow", new Color(240, 210, 30)),
	BLUE("Blue", new Color(40, 80, 220)),
	ORANGE("Orange", new Color(240, 130, 20)),
	PURPLE("Purple", new Color(140, 40, 170)),
	GREY("Grey", new Color(120, 120, 120));

	public final String displayName;
	/** The owner index on the board; the same as the position in {@link #values()}. */
	public final int boardIndex;
	public final Color pieceColour;
	/** A darker shade of the piece colour, for rims and shadows. */
	public final Color lowlightColour;
	/** A lighter shade of the piece colour, for outlines and gloss. */
	public final Color highlightColour;

	private AgentColour(String displayName, Color pieceColour) {
		this.displayName = displayName;
		// The board index is the ordinal, so inserting or reordering constants shifts every
		// player's colour. The callers named above depend on this order.
		this.boardIndex = ordinal();
		this.pieceColour = pieceColour;
		// Each channel is scaled down: RED (210, 30, 30) becomes (115, 16, 16).
		this.lowlightColour = shade(pieceColour, 0.55);
		// Each channel moves 45% of the way to 255: RED (210, 30, 30) becomes (230, 131, 131).
		this.highlightColour = tint(pieceColour, 0.45);
	}

	/**
	 * @return black or white, whichever reads better on the piece colour.
	 */
	public Color fgColour() {
		return Colours.isBright(pieceColour) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Agents beyond the last colour cycle through the player colours (never the neutral one); a
	 * negative index gives NEUTRAL.
	 */
	public static AgentColour forIndex(int index) {
		AgentColour[] all = values();
		if (index < 0) return NEUTRAL;
		if (index < all.length) return all[index];
		// With ten constants, index 10 gives 1 + 9 % 9 = 1 (WHITE) and index 11 gives BLACK.
		// NEUTRAL is skipped because the cycle starts at 1.
		return all[1 + (index - 1) % (all.length - 1)];
	}

	/**
	 * Looks the colour up by display name or constant name, ignoring case; "Gray" is taken as
	 * GREY. An empty, null or unknown name gives NEUTRAL, whose board index 0 owns nothing.
	 */
	public static AgentColour forName(String name) {
		if (name == null) return NEUTRAL;
		// Surrounding spaces are ignored, so " white " finds WHITE.
		String n = name.trim();
		for (AgentColour ac : values())
			if (ac.displayName.equalsIgnoreCase(n) || ac.name().equalsIgnoreCase(n))
				return ac;
		if (n.equalsIgnoreCase("gray")) return GREY;
		return NEUTRAL;
	}

	private static Color shade(Color c, double f) {
		return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
	}

	private static Color tint(Color c, double f) {
		return new Color(c.getRed() + (int) ((255 - c.getRed()) * f),
				c.getGreen() + (int) ((255 - c.getGreen()) * f),
				c.getBlue() + (int) ((255 - c.getBlue()) * f));
	}
}

package aiai.core.skin;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The optional parts of a picture of a game. Board skins draw the layers whose flag is set; each
 * flag is switched by a boolean setting, named mglName, in the game's .mgl file or the program's
 * settings.
 */
public enum DisplayFlag {
	/** The base surface under the board; always drawn by the skins that have one. */
	TABLE("showTable", true),
	BOARD("showBoard", true),
	GRID("showGrid", true),
	/** A grid of diagonal lines, switched together with the plain grid. */
	DIAMOND_GRID("showGrid", true),
	ADJACENCIES("showAdjacencies", false),
	OUTER_LABELS("showBoardLabels", false),
	INNER_LABELS("showInnerBoardLabels", false),
	HANDICAPS("showHandicapPoints", false),
	SIDES("showPlayerSides", false),
	/** Marks the moves available in the position shown. */
	AVAILABLE_MOVE("highlightAvailableMoves", false);

	/** The name of the boolean setting that switches this flag. */
	public final String mglName;
	/**
	 * Only the table, the board and the two grids are on by default.
	 */
	private final boolean byDefault;

	private DisplayFlag(String mglName, boolean byDefault) {
		this.mglName = mglName;
		this.byDefault = byDefault;
	}

	/**
	 * @return the flags on by default: the table, the board and its grids, without labels,
	 *         adjacencies, handicap points, sides or move marks.
	 */
	public static EnumSet<DisplayFlag> uncluttered() {
		EnumSet<DisplayFlag> flags = EnumSet.noneOf(DisplayFlag.class);
		for (DisplayFlag df : values())
			if (df.byDefault) flags.add(df);
		return flags;
	}

	/**
	 * @return the distinct setting names of all flags, in declaration order.
	 */
	public static String[] mglKeys() {
		Set<String> keys = new LinkedHashSet<>();
		for (DisplayFlag df : values())
			keys.add(df.mglName);
		// Duplicate names collapse, so showGrid appears once and the array has one entry fewer
		// than values().
		return keys.toArray(new String[0]);
	}

	/**
	 * Starts from the uncluttered flags and switches each flag whose setting is in the map on or
	 * off. A missing or null setting keeps the default; a value is read as a Boolean or as the
	 * text "true"/"false".
	 */
	public static EnumSet<DisplayFlag> flagsFromMgl(Map<String, Object> settings) {
		EnumSet<DisplayFlag> flags = uncluttered();
		// A null map yields the defaults.
		if (settings == null) return flags;
		for (DisplayFlag df : values()) {
			Object value = settings.get(df.mglName);
			Boolean show = null;
			if (value instanceof Boolean)
				show = (Boolean) value;
			else if (value instanceof String && !((String) value).isEmpty())
				show = Boolean.valueOf(((String) value).trim());
			if (show == null) continue;
			if (show)
				flags.add(df);
			else
				flags.remove(df);
		}
		return flags;
	}
}

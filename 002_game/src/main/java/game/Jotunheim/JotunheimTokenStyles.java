package game.Jotunheim;

/**
 * How the tokens or owned blocks of a power are drawn on a cell: a power's styleOwnedBlocks()
 * lists the styles its tokens may take (bits 2-3 of a cell's flags pick one).
 */
public enum JotunheimTokenStyles {
	/** A plain coin in the owner's colour. */
	COIN,
	/** A small cube in the owner's colour, standing on the cell's level. */
	CUBE,
	/** A coin marked with an upright cross. */
	COIN_ORTHO,
	/** A coin marked with a diagonal cross. */
	COIN_DIAG,
	/** A square token instead of a round coin. */
	COIN_SQUARE,
	/** A coin with a face on it. */
	COIN_FEMALE,
	/** Every block of the cell is drawn in the owner's colour. */
	ALL_BLOCKS,
	/** Only the top block of the cell is drawn in the owner's colour. */
	TOP_BLOCK
}

/*
 * Describes a Shibumi board of 30 cells in four stacked tiers: 16 cells on the base, then 9, 4 and
 * 1 at the apex. Each cell is both an index 0–29 and a bit in an int bitboard. COORDS and
 * CELL_NAMES map an index to its position and its name. STRUTS and DOWN give the four cells under
 * a cell, while UP and PINS give the cells resting on it. ALL_PINS extends PINS through every tier
 * above. Tier masks and lines group the bits for whole-board tests.
 */
package game.Shibumi;

/**
 * Common constants for the game of Shibumi.
 */
public final class Constants
{
	/**
	 * Only static tables live here, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private Constants()
	{
	}

	/**
	 * Indices 0–15 are the base, 16–24 the second tier, 25–28 the third and 29 the apex, so every
	 * cell fits in a 32-bit int.
	 */
	public static final int CELL_COUNT = 30;
	/**
	 * Colour ids start at 1; ShibumiAddColour uses them directly as indices, as in board[colour].
	 */
	public static final int WHITE = 1;
	public static final int BLACK = 2;
	public static final int RED = 3;

	// Single bit mask for each cell
	public static final int[] BITS =
	{
		1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 10, 1 << 11, 1 << 12, 1 << 13, 1 << 14, 1 << 15, 1 << 16,
		1 << 17, 1 << 18, 1 << 19, 1 << 20, 1 << 21, 1 << 22, 1 << 23, 1 << 24, 1 << 25, 1 << 26, 1 << 27, 1 << 28, 1 << 29
	};

	/**
	 * Each entry is {x, y, tier}, with x running fastest inside a tier, so index = tier offset + y
	 * * width + x; for example cell 20 is {1, 1, 1}, giving 16 + 1*3 + 1 = 20.
	 */
	public static final int[][] COORDS =
	{
		// @formatter:off
		{ 0, 0, 0 },
		{ 1, 0, 0 },
		{ 2, 0, 0 },
		{ 3, 0, 0 },
		{ 0, 1, 0 },
		{ 1, 1, 0 },
		{ 2, 1, 0 },
		{ 3, 1, 0 },
		{ 0, 2, 0 },
		{ 1, 2, 0 },
		{ 2, 2, 0 },
		{ 3, 2, 0 },		
		{ 0, 3, 0 },
		{ 1, 3, 0 },
		{ 2, 3, 0 },
		{ 3, 3, 0 },		
		
		{ 0, 0, 1 },
		{ 1, 0, 1 },
		{ 2, 0, 1 },
		{ 0, 1, 1 },
		{ 1, 1, 1 },
		{ 2, 1, 1 },
		{ 0, 2, 1 },
		{ 1, 2, 1 },
		{ 2, 2, 1 },

		{ 0, 0, 2 },
		{ 1, 0, 2 },
		{ 0, 1, 2 },
		{ 1, 1, 2 },

		{ 0, 0, 3 }

		// @formatter:on
	};

	// Bitboard of the cells in each tier
	public static final int T_BASE  = BITS[16] - 1; // 0x0000ffff
	/**
	 * BITS[25] - 1 sets bits 0–24, and xor with bits 0–15 leaves bits 16–24, the nine second-tier
	 * cells.
	 */
	public static final int T_TWO   = (BITS[25] - 1) ^ (BITS[16] - 1); // 0x01ff0000
	/**
	 * Same construction leaving bits 25–28.
	 */
	public static final int T_THREE = (BITS[29] - 1) ^ (BITS[25] - 1); // 0x1e000000
	public static final int T_FOUR  = BITS[29]; // 0x20000000
	/**
	 * Union of the four tier masks, bits 0 through 29.
	 */
	public static final int ALL = 0x3fffffff;
	/**
	 * Indexed by the tier value in COORDS, so TIERS[COORDS[c][2]] is the mask of c's tier.
	 */
	public static final int[] TIERS = new int[]{ T_BASE, T_TWO, T_THREE, T_FOUR };
	
	// Bitboard of the cells below that support each cell
	public static final int[] STRUTS = new int[CELL_COUNT];
	static {
		// A cell at (x, y) rests on the 2x2 block (x, y), (x+1, y), (x, y+1), (x+1, y+1) of the
		// tier below; with the base row stride of 4, cell 16 at (0,0) sits on 0, 1, 4 and 5. Base
		// cells keep 0, having nothing under them.
		STRUTS[16] = BITS[0] | BITS[1] | BITS[4] | BITS[5]; // a1
		STRUTS[17] = BITS[1] | BITS[2] | BITS[5] | BITS[6];
		STRUTS[18] = BITS[2] | BITS[3] | BITS[6] | BITS[7]; // c1

		STRUTS[19] = BITS[4] | BITS[5] | BITS[8] | BITS[9]; // a2
		STRUTS[20] = BITS[5] | BITS[6] | BITS[9] | BITS[10]; // b2
		STRUTS[21] = BITS[6] | BITS[7] | BITS[10] | BITS[11]; // c2

		STRUTS[22] = BITS[8] | BITS[9] | BITS[12] | BITS[13]; // a3
		STRUTS[23] = BITS[9] | BITS[10] | BITS[13] | BITS[14];
		STRUTS[24] = BITS[10] | BITS[11] | BITS[14] | BITS[15]; // c3
		
		// The second tier has a row stride of 3, so cell 25 at (0,0) sits on 16, 17, 19 and 20.
		STRUTS[25] = BITS[16] | BITS[17] | BITS[19] | BITS[20]; // a1
		STRUTS[26] = BITS[17] | BITS[18] | BITS[20] | BITS[21]; // b1
		STRUTS[27] = BITS[19] | BITS[20] | BITS[22] | BITS[23]; // a2
		STRUTS[28] = BITS[20] | BITS[21] | BITS[23] | BITS[24]; // b2
		// The apex rests on all four third-tier cells, so this equals T_THREE.
		STRUTS[29] = BITS[25] | BITS[26] | BITS[27] | BITS[28];
	}
	
	/** For each cell, the cells in the tier below that support it**/
	public static final int[][] DOWN = new int[CELL_COUNT][];
	static {
		// Same supports as STRUTS, but as index lists for iteration; base entries stay null since
		// they are never assigned.
		DOWN[16] = new int[]{ 0, 1, 4, 5 }; // a1
		DOWN[17] = new int[]{ 1, 2, 5, 6 };
		DOWN[18] = new int[]{ 2, 3, 6, 7 }; // c1
		DOWN[19] = new int[]{ 4, 5, 8, 9 }; // a2
		DOWN[20] = new int[]{ 5, 6, 9, 10 }; // b2
		DOWN[21] = new int[]{ 6, 7, 10, 11 }; // c2
		DOWN[22] = new int[]{ 8, 9, 12, 13 }; // a3
		DOWN[23] = new int[]{ 9, 10, 13, 14 };
		DOWN[24] = new int[]{ 10, 11, 14, 15 }; // c3
		
		DOWN[25] = new int[]{ 16, 17, 19, 20 }; // a1
		DOWN[26] = new int[]{ 17, 18, 20, 21 }; // b1
		DOWN[27] = new int[]{ 19, 20, 22, 23 }; // a2
		DOWN[28] = new int[]{ 20, 21, 23, 24 }; // b2
		DOWN[29] = new int[]{ 25, 26, 27, 28 };
	};

	/** For each cell, the cells in the tier above that rest on it**/
	public static final int[][] UP = new int[][] {
		{ 16 },
		{ 16, 17 },
		{ 17, 18 },
		{ 18 },

		{ 16, 19 }, // a2
		{ 16, 17, 19, 20 },
		{ 17, 18, 20, 21 },
		{ 18, 21 }, // d2

		{ 19, 22 }, // a3
		{ 19, 20, 22, 23 },
		{ 20, 21, 23, 24 },
		{ 21, 24 }, // d3

		{ 22 },
		{ 22, 23 },
		{ 23, 24 },
		{ 24 },

		{ 25 },
		{ 25, 26 },
		{ 26 },

		{ 25, 27 },
		{ 25, 26, 27, 28 },
		{ 26, 28 },

		{ 27 },
		{ 27, 28 },
		{ 28 },

		{ 29 },
		{ 29 },
		{ 29 },
		{ 29 },

		{ }
	};
	
	/** Bitboard of pins for each cell that would fall over if cell removed */
	public static final int[] PINS = new int[CELL_COUNT];
	static {
		// Bitmask form of UP: bit u is set in PINS[c] when c is one of u's four supports. For
		// example, cell 5 lies under 16, 17, 19 and 20. PINS[29] stays 0.
		PINS[0] = BITS[16]; // a1
		PINS[1] = BITS[16] | BITS[17];
		PINS[2] = BITS[17] | BITS[18];
		PINS[3] = BITS[18];

		PINS[4] = BITS[16] | BITS[19]; // a2
		PINS[5] = BITS[16] | BITS[17] | BITS[19] | BITS[20];
		PINS[6] = BITS[17] | BITS[18] | BITS[20] | BITS[21];
		PINS[7] = BITS[18] | BITS[21]; // d2
		
		PINS[8] = BITS[19] | BITS[22]; // a3
		PINS[9] = BITS[19] | BITS[20] | BITS[22] | BITS[23];
		PINS[10] = BITS[20] | BITS[21] | BITS[23] | BITS[24];
		PINS[11] = BITS[21] | BITS[24]; // d3

		PINS[12] = BITS[22];
		PINS[13] = BITS[22] | BITS[23];
		PINS[14] = BITS[23] | BITS[24];
		PINS[15] = BITS[24];
		
		PINS[16] = BITS[25]; // a1
		PINS[17] = BITS[25] | BITS[26];
		PINS[18] = BITS[26]; // c1

		PINS[19] = BITS[25] | BITS[27]; // a2
		PINS[20] = BITS[25] | BITS[26] | BITS[27] | BITS[28];
		PINS[21] = BITS[26] | BITS[28]; // c2

		PINS[22] = BITS[27]; // a3
		PINS[23] = BITS[27] | BITS[28];
		PINS[24] = BITS[28]; // c3
		
		PINS[25] = BITS[29]; // a1
		PINS[26] = BITS[29];
		PINS[27] = BITS[29];
		PINS[28] = BITS[29];
	}

	/** Bitboard of all cells, directly or indirectly resting on each cell, that would fall over if cell removed */
	// @formatter:off
	public static final int P29 = 0;
	/**
	 * Each P refers only to P values declared above it, because a static field cannot read a later
	 * one. Tiers are therefore declared from the apex down.
	 */
	public static final int P28 = BITS[29];
	public static final int P27 = BITS[29];
	public static final int P26 = BITS[29];
	public static final int P25 = BITS[29];
	
	/**
	 * P16 is {25} plus P25 = {29}, giving cells 25 and 29.
	 */
	public static final int P16 = BITS[25] | P25;
	public static final int P17 = BITS[25] | BITS[26] | P25 | P26;
	public static final int P18 = BITS[26] | P26;
	public static final int P19 = BITS[25] | BITS[27] | P25 | P27;
	public static final int P20 = BITS[25] | BITS[26] | BITS[27] | BITS[28] | P25 | P26 | P27 | P28;
	public static final int P21 = BITS[26] | BITS[28] | P26 | P28;
	public static final int P22 = BITS[27] | P27;
	public static final int P23 = BITS[27] | BITS[28] | P27 | P28;
	public static final int P24 = BITS[28] | P28;
	
	/**
	 * Traced: cell 0 supports 16, which supports 25, which supports 29, so P0 = {16, 25, 29}.
	 */
	public static final int P0 = BITS[16] | P16; // a1
	public static final int P1 = BITS[16] | BITS[17] | P16 | P17;
	public static final int P2 = BITS[17] | BITS[18] | P17 | P18;
	public static final int P3 = BITS[18] | P18;
	public static final int P4 = BITS[16] | BITS[19] | P16 | P19;
	/**
	 * A central base cell props up four second-tier cells; their sets add all of 25–28 and 29, so
	 * P5 covers nine cells.
	 */
	public static final int P5 = BITS[16] | BITS[17] | BITS[19] | BITS[20] | P16 | P17 | P19 | P20;
	public static final int P6 = BITS[17] | BITS[18] | BITS[20] | BITS[21] | P17 | P18 | P20 | P21;
	public static final int P7 = BITS[18] | BITS[21] | P18 | P21;
	
	public static final int P8 = BITS[19] | BITS[22] | P19 | P22; // a3
	public static final int P9 = BITS[19] | BITS[20] | BITS[22] | BITS[23] | P19 | P20 | P22 | P23;
	public static final int P10 = BITS[20] | BITS[21] | BITS[23] | BITS[24] | P20 | P21 | P23 | P24;
	public static final int P11 = BITS[21] | BITS[24] | P21 | P24;
	public static final int P12 = BITS[22] | P22;
	public static final int P13 = BITS[22] | BITS[23] | P22 | P23;
	public static final int P14 = BITS[23] | BITS[24] | P23 | P24;
	public static final int P15 = BITS[24] | P24;
	// @formatter:on
	
	public static final int[] ALL_PINS = new int[CELL_COUNT];
	static {
		// Array form of the P values, indexed by cell; index 29 is left at its default 0, matching
		// P29.
		ALL_PINS[0] = P0;
		ALL_PINS[1] = P1;
		ALL_PINS[2] = P2;
		ALL_PINS[3] = P3;
		ALL_PINS[4] = P4;
		ALL_PINS[5] = P5;
		ALL_PINS[6] = P6;
		ALL_PINS[7] = P7;
		ALL_PINS[8] = P8;
		ALL_PINS[9] = P9;
		ALL_PINS[10] = P10;
		ALL_PINS[11] = P11;
		ALL_PINS[12] = P12;
		ALL_PINS[13] = P13;
		ALL_PINS[14] = P14;
		ALL_PINS[15] = P15;
		
		ALL_PINS[16] = P16;
		ALL_PINS[17] = P17;
		ALL_PINS[18] = P18;
		ALL_PINS[19] = P19;
		ALL_PINS[20] = P20;
		ALL_PINS[21] = P21;
		ALL_PINS[22] = P22;
		ALL_PINS[23] = P23;		
		ALL_PINS[24] = P24;
		
		ALL_PINS[25] = P25;
		ALL_PINS[26] = P26;
		ALL_PINS[27] = P27;
		ALL_PINS[28] = P28;
	};

	// Lines across each tier
	// @formatter:off
	public static final int LINES_2D_SIDE_TO_SIDE[] = new int[] {
		// Base layer rows
		BITS[0] | BITS[1] | BITS[2] | BITS[3],
		BITS[4] | BITS[5] | BITS[6] | BITS[7],
		BITS[8] | BITS[9] | BITS[10] | BITS[11],
		BITS[12] | BITS[13] | BITS[14] | BITS[15],

		// Base layer vertical columns
		BITS[0] | BITS[4] | BITS[8] | BITS[12],
		BITS[1] | BITS[5] | BITS[9] | BITS[13],
		BITS[2] | BITS[6] | BITS[10] | BITS[14],
		BITS[3] | BITS[7] | BITS[11] | BITS[15],

		// Base layer diagonals
		BITS[0] | BITS[5] | BITS[10] | BITS[15],
		BITS[3] | BITS[6] | BITS[9] | BITS[12],
		
		// Layer one rows
		BITS[16] | BITS[17] | BITS[18],
		BITS[19] | BITS[20] | BITS[21],
		BITS[22] | BITS[23] | BITS[24],

		// Layer one vertical columns
		BITS[16] | BITS[19] | BITS[22],
		BITS[17] | BITS[20] | BITS[23],
		BITS[18] | BITS[21] | BITS[24],

		// Layer one diagonals
		BITS[16] | BITS[20] | BITS[24],
		BITS[18] | BITS[20] | BITS[22],
		
		// Layer two rows 
		BITS[25] | BITS[26],
		BITS[27] | BITS[28],

		// Layer two vertical columns 
		BITS[25] | BITS[27],
		BITS[26] | BITS[28],

		// Layer two diagonals 
		BITS[25] | BITS[28],
		BITS[26] | BITS[27],

		// Layer 3
		BITS[29],	
	};

	/**
	 * Indexed by cell: the letter is x + 1 and the number is y + 1 within the tier, so cell 20 at
	 * {1, 1, 1} is "Lvl1/b2".
	 */
	public static final String[] CELL_NAMES = new String[] {
		"Base/a1",
		"Base/b1",
		"Base/c1",
		"Base/d1",
		
		"Base/a2",
		"Base/b2",
		"Base/c2",
		"Base/d2",
		
		"Base/a3",
		"Base/b3",
		"Base/c3",
		"Base/d3",
		
		"Base/a4",
		"Base/b4",
		"Base/c4",
		"Base/d4",
		
		"Lvl1/a1",
		"Lvl1/b1",
		"Lvl1/c1",
		"Lvl1/a2",
		"Lvl1/b2",
		"Lvl1/c2",
		"Lvl1/a3",
		"Lvl1/b3",
		"Lvl1/c3",
		
		"Lvl2/a1",
		"Lvl2/b1",
		"Lvl2/a2",
		"Lvl2/b2",
		
		"Apex/a1"
	};
	// @formatter:on
}

/*
 * Holds evaluation weights, each an array of three ints, plus a mode, all filled once in the
 * constructor from JSON. A "level" from 0 to 5 copies that row of every preset table into the
 * weight arrays. Any other level reads each weight from JSON keys through fromJson instead.
 */
package game.cf.storisende;

import aiai.core.utility.json.JSONUtilities;

import java.util.Arrays;

public class Immutables
{
	long[] offCountHash;
	long[] tileCountHash;
	long[] turnTypeHash;
	long[] clockHash;
	long[] repHash;

	final int[] pieceWt = new int[3];
	final int[] heightWt = new int[3];
	final int[] pointsWt = new int[3];
	final int[] onWallWt = new int[3];
	final int[] breederWt = new int[3];
	final int[] groupWt = new int[3];
	final int[] coverageWt = new int[3];
	final int[] attackWt = new int[3];
	final int[] defenseWt = new int[3];

	final int mode;

	/**
	 * Row 0 of this and every other table is 10 in all slots, the same default fromJson falls back
	 * to; rows 1 to 5 are chosen by level.
	 */
	private static final int[][] BREEDER_WT =
	{
		{ 10, 10, 10 },
		{ 57, 241, 238 },
		{ 67, 245, 53	 },
		{ 208, 241, 232 },
		{ 225, 129, 116 },
		{ 191, 245, 190 }
	};
	private static final int[][] PIECE_WT =
	{
		{ 10, 10, 10 },
		{ 102, 68, 112 },
		{ 83, 22, 22 },
		{ 35, 82, 72 },
		{ 71, 27, 201 },
		{ 100, 29, 76 }
	};
	private static final int[][] HEIGHT_WT =
	{
		{ 10, 10, 10 },
		{ 237, 174, 22 },
		{ 37, 144, 157 },
		{ 81, 62, 212 },
		{ 211, 190, 151 },
		{ 213, 148, 30 }
	};
	private static final int[][] ATTACK_WT =
	{
		{ 10, 10, 10 },
		{ 33, 201, 32 },
		{ 137, 52, 87 },
		{ 34, 128, 209 },
		{ 234, 131, 123 },
		{ 234, 136, 247 }
	};
	private static final int[][] DEFENSE_WT =
	{
		{ 10, 10, 10 },
		{ 106, 68, 14 },
		{ 97, 4, 64 },
		{ 131, 38, 141 },
		{ 99, 38, 140 },
		{ 3, 46, 32 }
	};
	private static final int[][] ON_WALL_WT =
	{
		{ 10, 10, 10 },
		{ 228, 236, 254 },
		{ 251, 236, 34 },
		{ 248, 237, 159 },
		{ 241, 155, 154 },
		{ 146, 100, 215 }
	};
	private static final int[][] COVERAGE_WT =
	{
		{ 10, 10, 10 },
		{ 214, 199, 174 },
		{ 247, 239, 215 },
		{ 239, 180, 196 },
		{ 169, 165, 132 },
		{ 185, 190, 133 }
	};
	private static final int[][] GROUP_WT =
	{
		{ 10, 10, 10 },
		{ 31, 40, 231 },
		{ 230, 62, 37 },
		{ 158, 42, 224 },
		{ 63, 56, 228 },
		{ 175, 40, 76 }
	};
	private static final int[][] POINTS_WT =
	{
		{ 10, 10, 10 },
		{ 3, 168, 128 },
		{ 113, 100, 170 },
		{ 31, 162, 130 },
		{ 78, 102, 130 },
		{ 99, 34, 163 }
	};

    Immutables(Object json)
    {
    	// Defaults to 0, so a config with no level gets the all-10 rows.
    	int level = JSONUtilities.findInt(json, "level", 0);

    	// PIECE_WT.length bounds every table, which holds because each has six rows. Level 2 gives
    	// pieceWt {83, 22, 22}, while level -1 or 6 takes this branch.
    	if( level < 0 || level >= PIECE_WT.length)
    	{
	    	fromJson(json, pieceWt, "pieceWt", 10);
	    	fromJson(json, heightWt, "heightWt", 10);
	    	fromJson(json, pointsWt, "pointsWt", 10);
			fromJson(json, onWallWt, "onWallWt", 10);
			fromJson(json, breederWt, "breederWt", 10);
			fromJson(json, groupWt, "groupWt", 10);
			fromJson(json, coverageWt, "coverageWt", 10);
			fromJson(json, attackWt, "attackWt", 10);
			fromJson(json, defenseWt, "defenseWt", 10);
    	}
    	else
    	{
            System.arraycopy(PIECE_WT[level], 0, pieceWt, 0, 3);
            System.arraycopy(HEIGHT_WT[level], 0, heightWt, 0, 3);
            System.arraycopy(POINTS_WT[level], 0, pointsWt, 0, 3);
            System.arraycopy(ON_WALL_WT[level], 0, onWallWt, 0, 3);
            System.arraycopy(BREEDER_WT[level], 0, breederWt, 0, 3);
            System.arraycopy(GROUP_WT[level], 0, groupWt, 0, 3);
            System.arraycopy(COVERAGE_WT[level], 0, coverageWt, 0, 3);
            System.arraycopy(ATTACK_WT[level], 0, attackWt, 0, 3);
            System.arraycopy(DEFENSE_WT[level], 0, defenseWt, 0, 3);

            // Printed on the table branch only, and only for pieceWt.
            System.out.println("PIECE_WT["+level+"]:"+ Arrays.toString(pieceWt));
	    }
	    // Read on both branches, defaulting to 1.
	    mode = JSONUtilities.findInt(json, "mode", 1);
    }

    // each later entry defaults to the one before it
    private static void fromJson(Object json, int[] vals, String key, int def)
    {
	    // The plain key fills slot 0, and key.1 and key.2 fill the rest. With only pieceWt = 40
	    // and pieceWt.2 = 7 present, the result is {40, 40, 7}; with none of them it is {10, 10,
	    // 10}.
	    vals[0] = JSONUtilities.findInt(json, key, def);
	    for(int i = 1; i < vals.length; i++)
	    {
		    vals[i] = JSONUtilities.findInt(json, key + "." + i, vals[i-1]);
	    }
    }
}

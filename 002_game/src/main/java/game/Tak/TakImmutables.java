/*
 * Loads a fixed set of integer evaluation weights from a JSON object, falling back to built-in
 * defaults, and keeps GAME_PHASE_CT values per weight. The constructor fills each array through
 * fromJson. Entry 0 comes from the plain key, and each later entry comes from "key.i", defaulting
 * to the entry before it, so one plain setting covers all three. The constructor does not fill the
 * hash-table arrays.
 */
package game.Tak;

import aiai.core.utility.json.JSONUtilities;

public final class TakImmutables
{
	private static final int GAME_PHASE_CT = 3;

	int[] capOffWt = new int[GAME_PHASE_CT];
	int[] featureWt = new int[GAME_PHASE_CT];
	int[] partialFeatureWt = new int[GAME_PHASE_CT];
	int[] pieceWt = new int[GAME_PHASE_CT];
	int[] stoneOnWt = new int[GAME_PHASE_CT];
	int[] movementWt = new int[GAME_PHASE_CT];
	int[] stackFriendWt = new int[GAME_PHASE_CT];
	int[] trappedPieceWt = new int[GAME_PHASE_CT];
	int[] weakCapPenalty = new int[GAME_PHASE_CT];
	int[] centredCapWt = new int[GAME_PHASE_CT];
	int[] capMovementWt = new int[GAME_PHASE_CT];
	int[] protectedStoneWt = new int[GAME_PHASE_CT];
	int[] threatenedStoneWt = new int[GAME_PHASE_CT];
	int[] influenceWt = new int[GAME_PHASE_CT];
	int[] wallOnWt = new int[GAME_PHASE_CT];
	int[] coverSinglePenalty = new int[GAME_PHASE_CT];

    long[][][] stackHashes;
    long[] contPosHashes, contDirnHashes, contSizeHashes;
    long[][] stoneOffHashes, capOffHashes, typeHashes;
    
	public TakImmutables(Object json)
	{
		fromJson(json, pieceWt, "pieceWt", 1);
		fromJson(json, stackFriendWt, "stackFriendWt", 1);
		fromJson(json, trappedPieceWt, "trappedPieceWt", 1);
		fromJson(json, featureWt, "featureWt", 8);
		// featureWt must already be loaded here, because its first entry sets this default; with
		// the built-in 8 the default is 8 / 5 = 1 by integer division.
		fromJson(json, partialFeatureWt, "partialFeatureWt", featureWt[0]/ 5);
		
		fromJson(json, capOffWt, "capOffWt", 10);
		fromJson(json, stoneOnWt, "stoneOnWt", 1);
		fromJson(json, movementWt, "movementWt", 1);
		fromJson(json, capMovementWt, "capMovementWt", 1);
		fromJson(json, weakCapPenalty, "weakCapPenalty", 100);
		fromJson(json, centredCapWt, "centredCapWt", 10);
		fromJson(json, protectedStoneWt, "protectedStoneWt", 10);
		fromJson(json, threatenedStoneWt, "threatenedStoneWt", 10);
		fromJson(json, influenceWt, "influenceWt", 1);
		fromJson(json, wallOnWt, "wallOnWt", 1);
		fromJson(json, coverSinglePenalty, "coverSinglePenalty", 1);
	}
	
	/**
	 * Example: with {"pieceWt": 3, "pieceWt.2": 5} and default 1 the array becomes {3, 3, 5}; with
	 * neither key present it is {1, 1, 1}.
	 */
	private static final void fromJson(Object json, int[] vals, String key, int def)
	{
		vals[0] = JSONUtilities.findInt(json, key, def);
		for (int i = 1; i < vals.length; ++i)
			vals[i] = JSONUtilities.findInt(json, key + "." + i, vals[i - 1]);
	}

	/**
	 * Loads exactly as fromJson does, then squares each entry in place, so a loaded 4 is stored as
	 * 16.
	 */
	private static final void fromJsonSq(Object json, int[] vals, String key, int def)
	{
		fromJson(json, vals, key, def);
		for (int i = 0; i < vals.length; ++i)
			vals[i] *= vals[i];
	}
}

/*
 * Loads evaluation weights from JSON, three values per weight, one for each of modes 0 to 2. Each
 * accessor picks its value using getMode, which works the mode out from the game's current turn
 * type and history length. Some weights are squared after loading, and the rank bonuses are stored
 * once per player.
 */
package game.ae.acnos;

import aiai.core.utility.json.JSONUtilities;

public class AcnosHeuristics 
{
	public final int [] pieceWt = new int [LIST_LEN], offboardPieceWt = new int [LIST_LEN], prongWt = new int [LIST_LEN], 
			levelWt = new int [LIST_LEN], compoundPieceWt = new int [LIST_LEN];
	public final int [] rankWt = new int [LIST_LEN], colWt = new int [LIST_LEN];
	public final int [] atLeastOneOffWt = new int [LIST_LEN];
	/**
	 * Indexed by player, then rank. Index 0 is empty.
	 */
	public final int [][] rankBonus;
	public final boolean isTest;
	/**
	 * LIST_LEN is a compile-time constant, so the array sizes above can use it even though it is
	 * declared below them.
	 */
	private static final int LIST_LEN = 3;
	
	private int [] neighbourBonus = new int [LIST_LEN];
	
	public AcnosHeuristics(Object json)
	{
		// Weights loaded with the Sq variant are squared, so the default of 10 becomes 100.
		fromJsonSq(json, pieceWt, "pieceWt", 10);
		fromJsonSq(json, offboardPieceWt, "offboardPieceWt", 15);
		fromJson(json, prongWt, "prongWt", 1);
		fromJson(json, levelWt, "levelWt", 20);
		fromJsonSq(json, compoundPieceWt, "compoundPieceWt", 20);
		fromJson(json, rankWt, "rankWt", 1);
		fromJson(json, colWt, "colWt", 1);	
		fromJson(json, neighbourBonus, "neighbourBonus", 1);	
		fromJsonSq(json, atLeastOneOffWt, "atLeastOneOffWt", 10);
		
		// The defaults peak at rank 6 (10) and fall back to 5 at rank 7.
		final int r0 = JSONUtilities.findInt(json, "rankMultiplier.0", 0);
		final int r1 = JSONUtilities.findInt(json, "rankMultiplier.1", 0);
		final int r2 = JSONUtilities.findInt(json, "rankMultiplier.2", 0);
		final int r3 = JSONUtilities.findInt(json, "rankMultiplier.3", 1);
		final int r4 = JSONUtilities.findInt(json, "rankMultiplier.4", 3);
		final int r5 = JSONUtilities.findInt(json, "rankMultiplier.5", 5);
		final int r6 = JSONUtilities.findInt(json, "rankMultiplier.6", 10);
		final int r7 = JSONUtilities.findInt(json, "rankMultiplier.7", 5);
		
		// Player 2 sees the ranks in reverse order
		rankBonus = new int [][] { {}, {r0, r1, r2, r3, r4, r5, r6, r7}, 
			{r7, r6, r5, r4, r3, r2, r1, r0}};
		isTest = JSONUtilities.findBoolean(json, "isTest", false);
	}



	/** Reads key, key.1, key.2 ...; each missing entry defaults to the previous one. */
	private static void fromJson(Object json, final int [] valArray,
			final String key, final int dfltVal)
	{
		// For example, with pieceWt=4, pieceWt.1 missing and pieceWt.2=5, the result is [4,4,5].
		valArray[0] = JSONUtilities.findInt(json, key, dfltVal);
		for (int i = 1; i < valArray.length; i++)
			valArray [i] = JSONUtilities.findInt(json, key + "." + i, valArray [i - 1]);
	}
	private static void fromJsonSq(Object json, final int [] valArray,
			final String key, final int dfltVal)
	{
		// Squaring happens after the fallback, so [4,4,5] becomes [16,16,25].
		fromJson(json, valArray, key, dfltVal);
		for (int i = 0; i < valArray.length; i++)
			valArray [i] *= valArray [i];
	}
	private static int getMode(AcnosGame game)
	{
		// The drop phases give mode 0, ADD_PIECE gives mode 1 and ADD_BLOCKADE gives mode 2. Every
		// other turn type gives mode 1 until the history count goes above 108, and mode 2 after
		// that.
		switch (game.turnType)
		{
		case DROP_GOAL:
		case DROP_DEFENDERS:
			return 0;
		case ADD_BLOCKADE:
			return 2;
		case ADD_PIECE:
			return 1;
		default:
			return game.historyCount() > 108 ? 2 : 1;
		}
	}
	public int pieceWt(AcnosGame game){return pieceWt[getMode(game)];}
	public int offboardPieceWt(AcnosGame game){return offboardPieceWt[getMode(game)];}
	public int prongWt(AcnosGame game){return prongWt[getMode(game)];}
	public int levelWt(AcnosGame game){return levelWt[getMode(game)];}
	public int rankWt(AcnosGame game){return rankWt[getMode(game)];}
	public int colWt(AcnosGame game){return colWt[getMode(game)];}
	public int compoundPieceWt(AcnosGame game) {return compoundPieceWt[getMode(game)];}
	public int neighbourBonus(AcnosGame game) {return neighbourBonus[getMode(game)];}
	public int atLeastOneOffWt(AcnosGame game) {return atLeastOneOffWt[getMode(game)];}
}

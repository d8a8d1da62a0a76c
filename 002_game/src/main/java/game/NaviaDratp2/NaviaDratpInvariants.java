package game.NaviaDratp2;

import aiai.core.utility.json.JSONUtilities;

public class NaviaDratpInvariants {
	/*
	 * This the set of random numbers used to hash the game layout into a long
	 */
	public long[][] stateHashes; // XOR of thes to produce a board's hash
	public long[] selectionHashes;
	public long[] taguHashes;
	public long[] effectHashes;
	public long[] eotcHashes;
	/*
	 * These are used to enforce the ko rule.
	 */
	public long[][] repetitionHashes;
	public long[][] gyullasHashes; // has a random value for both sides if a gyullas is in a given place
	public long checkHash; // the total value xored together of all the gyullas in play
	/*
	 * some scalars, overridable by the json configuration
	 */
	public final int gyullasWt;
	public final int movementWt;
	public final int boardCostWt;
	public final int keepCostWt;
	public final int graveCostPenalty;
	public final int gulledLineOverCt;
	public final int movesInKeepCt;
	public final int guardMovesInKeepCt;
	public final int twoOrMoreInPlayWt;
	public final int guardInKeepWt;
	/*
	 * values of winning/losing for a moveId
	 */
	public final int[][][][] baseScores;
	/*
	 * modes
	 * 
	 * 1 = standard NaviaDratp, anything else is a special mode
	 */
	public final int mode;
	public final int overspendPenalty;
	public final int potentialCaptureDivisor;
	/*
	 * if graveyard < this you are in the midgame
	 */
	public final int endgameGraveyardThreshhold;
	public final int midgameGraveyardThreshhold;
	public final int jumperWt;
	public final int goodEarnerWt;
	public final int naviaMovedPenalty;
	public final int naviaLineoverWt;
	public final int attackWt;
	public final int openSummonWt;
	/*
	 * if you gull/capture a piece on this turn score this many points for it.
	 * (multiply by it's cost)
	 */
	public final int killedMaseitaiWt;
	public final int killedGulledWt;
	/*
	 * if you are in check on this turn subtract this.
	 */
	public final int inCheckPenalty;
	/*
	 * table of weights to get from (piecestate, PieceDefinition) to score versus
	 * the cost of the piece
	 */
	public final int[][] statePieceWeights;

	public NaviaDratpInvariants(Object json, PieceDetails pieceDetails[], int boardLength) {
		// Integer division keeps only the sixteenths, so any value below 16 leaves the weight at
		// 1, and 32 gives 3.
		gyullasWt = 1 + JSONUtilities.findInt(json, "gyullasWt", 0) / 16;
		movementWt = JSONUtilities.findInt(json, "movementWt", 0);
		// This reads the key "movesInKeepCWt", which differs from the field name.
		movesInKeepCt = JSONUtilities.findInt(json, "movesInKeepCWt", 6);
		guardMovesInKeepCt = JSONUtilities.findInt(json, "guardMovesInKeepCt", 3);
		boardCostWt = JSONUtilities.findInt(json, "boardCostWt", 1);
		keepCostWt = JSONUtilities.findInt(json, "keepCostWt", 1);
		graveCostPenalty = JSONUtilities.findInt(json, "graveCostPenalty", 0);
		gulledLineOverCt = JSONUtilities.findInt(json, "gulledLineOverCt", 8);
		guardInKeepWt = JSONUtilities.findInt(json, "guardInKeepWt", 8);
		twoOrMoreInPlayWt = JSONUtilities.findInt(json, "twoOrMoreInPlayWt", 0);
		this.mode = JSONUtilities.findInt(json, "mode", 1);
		// Any mode other than 1 is only reported here; nothing else in this constructor changes
		// with it.
		if (mode != 1)
			System.out.println("Special mode: " + mode);
		overspendPenalty = JSONUtilities.findInt(json, "overspendPenalty", 0);
		// The configured value is divided by 5, so the default 15 gives 3, and values below 5 give
		// 0.
		potentialCaptureDivisor = JSONUtilities.findInt(json, "potentialCaptureDivisor", 15) / 5;
		jumperWt = JSONUtilities.findInt(json, "jumperWt", 2);
		goodEarnerWt = JSONUtilities.findInt(json, "goodEarnerWt", 30);
		naviaLineoverWt = JSONUtilities.findInt(json, "naviaLineoverWt", 10);
		attackWt = JSONUtilities.findInt(json, "attackWt", 10);
		killedMaseitaiWt = JSONUtilities.findInt(json, "killedMaseitaiWt", 100);
		// This reads the key "killedPieceWt", not one named after the field.
		killedGulledWt = JSONUtilities.findInt(json, "killedPieceWt", 100);
		inCheckPenalty = JSONUtilities.findInt(json, "inCheckPenalty", 255);
		midgameGraveyardThreshhold = JSONUtilities.findInt(json, "midgameGraveyardThreshhold", 13);
		// The endgame threshold is relative to the midgame one: with defaults 13 + 128 / 16 = 21.
		endgameGraveyardThreshhold = midgameGraveyardThreshhold
				+ JSONUtilities.findInt(json, "endgameGraveyardThreshhold", 128) / 16;
		openSummonWt = JSONUtilities.findInt(json, "openSummonWt", 0);
		naviaMovedPenalty = JSONUtilities.findInt(json, "naviaMovedPenalty", 0);

		// Indexed as [3][side][piece detail][board position]; every entry starts at zero here.
		baseScores = new int[3][2][pieceDetails.length][boardLength];

		PieceState[] states = PieceState.values();
		PieceDefinitions[] pieces = PieceDefinitions.values();
		// Rows are PieceState ordinals and columns are PieceDefinitions ordinals, so reordering
		// either enum moves the weights.
		statePieceWeights = new int[states.length][pieces.length];
		for (PieceState s : states) {
			for (PieceDefinitions piece : pieces) {
				// default weight
				switch (s) {
				case KEEP:
					statePieceWeights[s.ordinal()][piece.ordinal()] = keepCostWt;
					break;
				case BATTLEFIELD:
				case DRATPED:
					statePieceWeights[s.ordinal()][piece.ordinal()] = boardCostWt;
					break;
				case GRAVEYARD:
					statePieceWeights[s.ordinal()][piece.ordinal()] = graveCostPenalty;
					break;
				// States not listed keep 0 unless the json overrides them.
				default:
					break;
				}
				// get override if available
				String key = (piece.sno + "." + s.keyName);
				// The override, or else the state default, is multiplied by dratpCost once.
				// Example: cost 3, keepCostWt 1, no key: 3 * 1 = 3.
				statePieceWeights[s.ordinal()][piece.ordinal()] = piece.dratpCost
						* JSONUtilities.findInt(json, key, statePieceWeights[s.ordinal()][piece.ordinal()]);
			}
		}

	}

}

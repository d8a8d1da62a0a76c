package game.crespo.herooj;

import aiai.core.utility.json.JSONUtilities;

/**
 * Evaluation weights for the Herooj game, read from JSON.
 */
public final class HeroojImmutables
{
	final int pawnWeight;
	final int masterWeight;
	final int herooWeight;
	final int supportedPawnWeight;
	final int[] pawnRankWeight;
	final int[] herooRankWeight;
	final int[] masterRankWeight;
	final int[] cellWeight;

	/**
	 * Reads the weights from the JSON object, using defaults for the scalar weights.
	 * @param resolver object used to resolve any items with "$ref" tags
	 * @param json object holding the weights
	 */
	public HeroojImmutables(Object resolver, Object json)
	{
		this.pawnWeight = JSONUtilities.findInt(json, "pawnWeight", 0xF);
		this.masterWeight = JSONUtilities.findInt(json, "masterWeight", 45);
		this.herooWeight = JSONUtilities.findInt(json, "herooWeight", 25);
		this.supportedPawnWeight = JSONUtilities.findInt(json, "supportedPawnWeight", 0x1);
		// The arrays have no defaults; pawnRankWeight and masterRankWeight are indexed by rank 0
		// to 7 and cellWeight by cell, so each must be present and long enough.
		this.pawnRankWeight = JSONUtilities.findIntArray(json, "pawnRankWeight");
		this.herooRankWeight = JSONUtilities.findIntArray(json, "herooRankWeight");
		this.masterRankWeight = JSONUtilities.findIntArray(json, "masterRankWeight");
		this.cellWeight = JSONUtilities.findIntArray(json, "cellWeight");
	}
}

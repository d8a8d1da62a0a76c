/*
 * Holds game options read once from the JSON configuration, each falling back to a default when
 * its key is absent: maxTile is 6, extraStones and customTileSets are 0, and every boolean option
 * is false. All fields are final, so once the constructor has run the values stay fixed for the
 * life of the object and can be shared freely.
 */
package game.asmv;

import aiai.core.utility.json.JSONUtilities;

/** Immutable game state */
final class Immutables
{
	final int 		maxTile;
	final int 		extraStones;
	final boolean 	allowKill;
	final boolean	balancedDiscs;
	final boolean 	continueAfterPass;
	final boolean 	randomChipDraw;
	final boolean	squareWorld;
	final boolean	customDiscs;
	final int		customTileSets;
	final boolean	teamMode;

	Immutables(final ActualSizeMayVary game, final Object json)
	{
		maxTile  		  = JSONUtilities.findInt(json,"maxTile",6);
		extraStones		  = JSONUtilities.findInt(json,"extraStones",0);
		allowKill		  = JSONUtilities.findBoolean(json,"allowKill",false);
		balancedDiscs	  = JSONUtilities.findBoolean(json,"balancedDiscs",false);
		continueAfterPass = JSONUtilities.findBoolean(json,"continueAfterPass",false);
		randomChipDraw	  = JSONUtilities.findBoolean(json,"randomChipDraw",false);
		squareWorld		  = JSONUtilities.findBoolean(json,"squareWorld",false);
		customDiscs		  = JSONUtilities.findBoolean(json,"customDiscs",false);
		customTileSets    = JSONUtilities.findInt(json,"customTileSets",0);
		teamMode		  = JSONUtilities.findBoolean(json,"teamMode",false);
	}
}

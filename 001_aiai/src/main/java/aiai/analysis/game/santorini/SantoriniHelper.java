package aiai.analysis.game.santorini;

import aiai.core.domain.game.Game;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONResolver;
import aiai.core.utility.json.JSONUtilities;

import game.Santorini.SantoriniConstants;
import game.Santorini.SantoriniGame;
import game.Santorini.SantoriniGraphicsUtils;
import game.Santorini.SantoriniPowerSelection;
import game.Santorini.SantoriniPowers;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Convenience operations for setting up Santorini games with powers.
 */
public class SantoriniHelper {

	private static final String BASE_MGL = "mgl/Santorini/SantoriniNamedGods.mgl";
	
	private SantoriniHelper() 
	{
		//Can't instantiate
	}

	public static Map<String, Object> powerGameDef(String... powers)
	throws Exception
	{
		String mglDefinitionString = FileUtils.loadResFile(BASE_MGL);			
		Map<String, Object> gameDef = JSONUtilities.stringToMap(mglDefinitionString);
		gameDef = JSONResolver.resolveDependencies(gameDef);
		
		// Replace the placeholder in the gamedef with the actual powers we want to play
		JSONUtilities.setParameter(gameDef, "numPlayers", powers.length);
		// The named-gods list is cleared and refilled in place, so only the powers passed here
		// remain in the definition.
		List<String> gods = JSONUtilities.findList(gameDef, "namedGods", null);
		gods.clear();
		for(String p : powers)
			gods.add(p);
		return gameDef;
	}
	
	public static Game powerGame(String power1, String power2)
	throws Exception
	{
		SantoriniGame dom = new SantoriniGame();
		dom.init(null, powerGameDef(power1,power2));
		return dom;
	}
	
	public static Game powerGame(Map<String, Object> overrides, String power1, String power2)
	throws Exception
	{
		SantoriniGame dom = new SantoriniGame();
		Map<String, Object> gameDef = powerGameDef(power1,power2);
		// The overrides are merged after the powers are set, so an override may replace any
		// resolved field.
		dom.init(null, JSONUtilities.merge(gameDef,  overrides));
		return dom;
	}
	
	/**
	 * Randomly sample powers until a valid set is found.
	 * @param numPlayers
	 * @return A randomly-generated and valid Santorini game
	 */
	public static Game randomPowerGame(int numPlayers)
	throws Exception
	{
		SantoriniGame dom = new SantoriniGame();
		String [] powers = powerList(numPlayers, false, "");
		String [] randomPowers = new String[numPlayers];
		
		boolean valid = false;
		while(!valid) {
			for(int p = 0; p < numPlayers; p++) {
				// skip the first entry of the list
				randomPowers[p] = powers[ThreadLocalRandom.current().nextInt(powers.length-1)+1];
			}
			// An empty validation message means the combination is accepted; otherwise the loop
			// draws again with no limit on attempts.
			valid = validateCombination(randomPowers).isEmpty();
		}
		
		dom.init(null, powerGameDef(randomPowers));
		return dom;
	}
	
	/**
	 * Randomly sample powers until a valid set is found.
	 * @param numPlayers
	 * @return A randomly-generated and valid Santorini game
	 */
	public static Game randomPowerGame(int numPlayers, String filter, Map<String, Object> overrides)
	throws Exception
	{
		SantoriniGame dom = new SantoriniGame();
		String [] powers = powerList(numPlayers, false, filter);
		String [] randomPowers = new String[numPlayers];
		
		boolean valid = false;
		while(!valid) {
			for(int p = 0; p < numPlayers; p++) {
				// skip the first entry of the list
				randomPowers[p] = powers[ThreadLocalRandom.current().nextInt(powers.length-1)+1];
			}
			valid = validateCombination(randomPowers).isEmpty();
		}
		
		Map<String,Object> gameDef = powerGameDef(randomPowers);
		if(overrides != null) {
			// The merge result is ignored here, so this relies on the merge changing gameDef in
			// place.
			JSONUtilities.merge(gameDef, overrides);
		}
		dom.init(null, gameDef);
		return dom;
	}
	
	/**
	 * Return a Map of powers in the form name -> selected
	 * @return A Map used for the power selection stage
	 */
	public static Map<String, Object> powerSelectionMap()
	{		
		Map<String,Object> powers = new HashMap<>();
		// Two players are passed so the query carries no player-count prefix; experimental cards
		// are included.
		for(String power : powerList(2, true, "")) {
			powers.put(power, false);
		}
		return powers;
	}
	
	/**
	 * Returns the appropriate list of powers based on how many players and conditions it must meet.
	 * @param numPlayers
	 * @param showExperimental If true, don't filter out -Experimental cards
	 * @return An appropriate list of card to use in some selection mechanism
	 */
	public static String[] powerList(int numPlayers, boolean showExperimental, String filter)
	{
		// The query is built from optional parts; for example, three players without experimental
		// cards and filter X gives "3P -Experimental PLAYABLE (X)".
		return SantoriniPowerSelection.powerList((numPlayers > 2 ? numPlayers + "P " : "") + (showExperimental ? "" : "-Experimental ") + "PLAYABLE (" + filter + ")");
	}
	
	/**
	 * Randomly selects powers based on statistics. Three powers are chosen and the first two are returned.
	 * @param showExperimental If true, don't filter out -Experimental cards
	 * @param filter
	 */
	public static String[] chooseFromStats(boolean showExperimental, String filter)
	{
		String[] powers = SantoriniPowerSelection.chooseFromStats((showExperimental ? "" : "-Experimental ") + "PLAYABLE (" + filter + ")", 0, 0.15, ThreadLocalRandom.current().nextLong());

		// Only a result of exactly three names is trimmed to its first two; any other length falls
		// back to a fixed pair.
		if(powers.length == 3) {
			return Arrays.copyOf(powers, 2);
		}
		else {
			// Something went really wrong. We'll just return a fallback
			return new String[]{"Man","Man"};
		}
	}
	
	public static String validateCombination(String... powerNames)
	{
		return SantoriniPowerSelection.validateCombination(powerNames);
	}
	
	

	/**
	 * Convenience method for getting an image of a power
	 */
	public static BufferedImage powerImage(String string, int index) {
		// The index chooses the card colours and must lie within the bounds of all three colour
		// arrays.
		SantoriniPowers power = SantoriniPowers.toPower(string);
		BufferedImage img = SantoriniGraphicsUtils.powerToImage(null, power, power, -1, 192, 334,
				SantoriniConstants.CARD_BG_COLOURS[index], SantoriniConstants.CARD_TITLE_COLOURS[index], SantoriniConstants.CARD_TEXT_COLOURS[index]);
		return img;
	}

}

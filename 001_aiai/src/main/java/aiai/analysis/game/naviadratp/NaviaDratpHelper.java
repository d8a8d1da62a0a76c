package aiai.analysis.game.naviadratp;

import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONResolver;
import aiai.core.utility.json.JSONUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds Navia Dratp game definitions: the base game with its start section set to the chosen
 * Navias and armies, or to a random draw of armies within a cost range.
 */
public final class NaviaDratpHelper
{
	private static final String BASE_MGL = "mgl/NaviaDratp/NaviaDratp.mgl";
	private static final String START = "start";

	private NaviaDratpHelper()
	{
		// Static helpers only.
	}

	/**
	 * @return the base definition with its start section replaced by the given one
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> withStart(Map<String, Object> start) throws Exception
	{
		// The base file is read and parsed on every call.
		String mglDefinitionString = FileUtils.loadResFile(BASE_MGL);
		Map<String, Object> gameDef = JSONUtilities.stringToMap(mglDefinitionString);
		gameDef = JSONResolver.resolveDependencies(gameDef);
		// The game reads the first start section it finds, so that one is refilled in place.
		Object existing = JSONUtilities.searchValueForKey(gameDef, START);
		// If there is no start section holding a map, a new one is put at the top level.
		if (existing instanceof Map)
		{
			((Map<String, Object>) existing).clear();
			((Map<String, Object>) existing).putAll(start);
		}
		else
		{
			gameDef.put(START, start);
		}
		return gameDef;
	}

	/**
	 * @param navia1 first player's Navia
	 * @param navia2 second player's Navia
	 * @param army1  first player's Maseitai
	 * @param army2  second player's Maseitai
	 * @return a game definition with the chosen pieces
	 */
	public static Map<String, Object> getGameConf(String navia1, String navia2, List<String> army1, List<String> army2) throws Exception
	{
		// Keys p1 and p2 each hold one side's Navia and its list of Maseitai.
		Map<String, Object> start = new HashMap<>();
		start.put("p1", side(navia1, army1));
		start.put("p2", side(navia2, army2));
		return withStart(start);
	}

	private static Map<String, Object> side(String navia, List<String> army)
	{
		Map<String, Object> side = new HashMap<>();
		side.put("navia", navia);
		// The army goes into a new list, so later changes to the caller's list do not reach the
		// definition.
		side.put("maseitai", new ArrayList<Object>(army));
		return side;
	}

	/**
	 * @param uniqueness "global" (no Maseitai twice in the game), "army" (none twice in one army) or
	 *                   "off"
	 * @param ll         lowest total Dratp cost of an army
	 * @param ul         highest total Dratp cost of an army
	 * @return a game definition whose Navias and armies are drawn at random by the game
	 */
	public static Map<String, Object> getRandomGameConf(String uniqueness, int ll, int ul) throws Exception
	{
		Map<String, Object> start = new HashMap<>();
		start.put("mode", "random");
		start.put("uniqueness", uniqueness);
		// The bounds are put in order here, so ll and ul may come either way round: 12 and 8 give
		// minVal 8 and maxVal 12.
		start.put("minVal", Math.min(ll, ul));
		start.put("maxVal", Math.max(ll, ul));
		return withStart(start);
	}
}

/*
 * Builds Jotunheim game definitions and game instances for chosen or random sets of god powers,
 * and lists, selects, validates and draws those powers. powerGameDef loads the bundled MGL (JSON)
 * definition and writes in the player count and god names. powerGame and randomPowerGame pass that
 * definition to a new JotunheimGame. The listing, selection and validation methods build query
 * strings for JotunheimPowerSelection and hand the work to it.
 */
package aiai.analysis.game.jotunheim;

import aiai.core.domain.game.Game;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONResolver;
import aiai.core.utility.json.JSONUtilities;

import game.Jotunheim.JotunheimConstants;
import game.Jotunheim.JotunheimGame;
import game.Jotunheim.JotunheimGraphicsUtils;
import game.Jotunheim.JotunheimPowerSelection;
import game.Jotunheim.JotunheimPowers;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class JotunheimHelper 
{
    private static final String BASE_MGL = "mgl/Combinatorial2018/Jotunheim.mgl";

    private JotunheimHelper() {} // Prevent instantiation
    
    /**
     * Each call reloads the resource and resolves dependencies, so callers get a new map to
     * change. numPlayers is set to the number of gods given, and the existing namedGods list is
     * emptied and refilled in order. That list must therefore exist and accept changes.
     */
    public static Map<String,Object> powerGameDef(String... gods) throws Exception
    {
        String mglDefinitionString = FileUtils.loadResFile(BASE_MGL);
        Map<String,Object> gameDef = JSONUtilities.stringToMap(mglDefinitionString);
        gameDef = JSONResolver.resolveDependencies(gameDef);
        JSONUtilities.setParameter(gameDef, "numPlayers", gods.length);
        List<String> gods2 = JSONUtilities.findList(gameDef, "namedGods", null);
        gods2.clear();
        for(String god:gods)
        {
            gods2.add(god);
        }
        return gameDef;
    }

    public static Game powerGame(String power1, String power2) throws Exception 
    {
        JotunheimGame dom = new JotunheimGame();
        Map<String, Object> powerGameDef = powerGameDef(power1, power2);
        dom.init(null, powerGameDef);
        return dom;
    }

    public static Game randomPowerGame(int numPlayers) throws Exception 
    {
        JotunheimGame dom = new JotunheimGame();
        
        String[] powerList = powerList(numPlayers, false, "");
        String[] randCombo = new String[numPlayers];
        boolean validOption = false;
        while(!validOption)
        {
            for(int p=0;p<numPlayers;p++)
                randCombo[p] = powerList[ThreadLocalRandom.current().nextInt(powerList.length-1) + 1];
            // An empty string from validateCombination means the combination is allowed. Any other
            // result starts a new random draw.
            validOption = validateCombination(randCombo).isEmpty();
        }
        Map<String, Object> powerGameDef = powerGameDef(randCombo);
        dom.init(null, powerGameDef);
        return dom;
    }
    
    /**
     * Lists every two-player power, including experimental ones, with each value set to false.
     */
    public static Map<String, Object> powerSelectionMap()
    {
        Map<String, Object> powers = new HashMap<String, Object>();
        for(String power:powerList(2, true, ""))
            powers.put(power, false);
        return powers;
    }
    
    public static String[] powerList(int numPlayers, boolean showExperimental, String filter)
    {
        // For numPlayers 3, showExperimental false and filter "x", the query is "3P -Experimental
        // PLAYABLE (x)". For two players no player-count prefix is added.
        return JotunheimPowerSelection.powerList(
                ((numPlayers>2) ? (numPlayers + "P ") : "") +
                (showExperimental ? "" : "-Experimental ") + 
                "PLAYABLE (" + filter + ")");
    }
    
    public static String[] chooseFromStats(boolean showExperimental, String filter)
    {
        String[] chooseFromStats = JotunheimPowerSelection.chooseFromStats(
                (showExperimental ? "" : "-Experimental ") + 
                "PLAYABLE (" + filter + ")", 0.0, 0.15, ThreadLocalRandom.current().nextLong());
        // The first two names are used only when exactly three are returned. Otherwise the result
        // falls back to a fixed pair.
        if (chooseFromStats.length == 3)
            return Arrays.copyOf(chooseFromStats, 2);
        return new String[] {"Man","Man"};
    }
    
    public static String validateCombination(String ...combination)
    {
        return JotunheimPowerSelection.validateCombination(combination);
    }
    
    public static BufferedImage powerImage(String gameDef, int i)
    {
        // i picks one colour set from each of the three card colour arrays, so it must be a valid
        // index into all of them. The card is drawn at 192 by 334.
        JotunheimPowers power = JotunheimPowers.toPower(gameDef);
        BufferedImage img = JotunheimGraphicsUtils.powerToImage(null, power, power, -1, 
                192, 334, JotunheimConstants.CARD_BG_COLOURS[i], JotunheimConstants.CARD_TITLE_COLOURS[i], 
                JotunheimConstants.CARD_TEXT_COLOURS[i]);
        return img;
    }

}

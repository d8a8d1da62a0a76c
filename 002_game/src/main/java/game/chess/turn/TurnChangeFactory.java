/*
 * Builds the TurnChanger named by the JSON "changer" string. Case is ignored, and a missing, empty
 * or unknown value falls through to SingleMove.
 */
package game.chess.turn;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

public final class TurnChangeFactory
{
    public static TurnChanger changer(Object json, Topology topology)
    {
        // The "" default sends a missing key to the default branch.
        String changer = JSONUtilities.findString(json, "changer", "");
        switch(changer.toLowerCase())
        {
            case "progressive": return new Progressive(json, topology);
            case "chessplus": return new ChessPlus(json, topology);
            case "double": return new DoubleMove(json, topology);
            case "single":
            default: return new SingleMove(json, topology);
        }
    }
}

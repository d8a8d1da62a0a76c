package game.chess.end;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

/**
 * Factory to translate JSON object or string description of a condition to the actual end
 * condition implementation.
 */
public final class EndConditionFactory
{

    /**
     * Factory.
     * 
     * @param json JSON for a single condition.
     * @param topology Topology of play.
     * @return End condition for given board and description.
     */
    public static EndCondition endCondition(final Object json, final Topology topology)
    {
        // Matching ignores case. A missing "condition" gives the empty string, which matches no
        // case and raises the exception.
        final String endType = JSONUtilities.findString(json, "condition", "");
        switch (endType.toLowerCase())
        {
            // "Checkmated"
            case "checkmated":
                return new Checkmated(json, topology);

            // "Stalemated"
            case "stalemated":
                return new Stalemated(json, topology);

            // "Repetition"
            case "repetition":
                return new Repetition(json, topology);

            // "InsufficientMaterial", not enough left to mate
            case "insufficientmaterial":
                return new InsufficientMaterial(json, topology);

            // "NoRoyals", royals gone
            case "noroyals":
                return new NoRoyals(json, topology);

            // "Boredom"
            case "boredom":
                return new Boredom(json, topology);

            // "OnlyKingMoves"
            case "onlykingmoves":
                return new OnlyKingMoves(json, topology);

            // "BackRankPawn" reached opposite back rank
            case "backrankpawn":
                return new BackRankPawn(json, topology);

            // "Elimination", pieces are gone
            case "elimination":
                return new Elimination(json, topology);

            // "Extinction", all pieces of type(s) gone
            case "extinction":
                return new Extinction(json, topology);

            // "BareKing"
            case "bareking":
                return new BareKing(json, topology);

            // "ThreeCheck" win by given number of checks
            case "threecheck":
                return new ThreeChecks(json, topology);

            // "Yavamate"
            case "yavamate":
                return new Yavamate(json, topology);
            // Unknown names fall through to the exception below and never return null.
            default:
        }

        throw new UnsupportedOperationException("Definition does not contain a valid end condition: " + json);
    }

}

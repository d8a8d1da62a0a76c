/*
 * Oracle whose persistent goal is met once the turn notes carry bit value 2; it also overrides
 * per-power search depth, forcing shallower searches for several powers.
 */
package game.Santorini;

public class PersephoneOracle extends SantoriniOracle
{
    PersephoneOracle(SantoriniGame game, int player)
    {
        super(game, player);
    }

    /**
     * Returning false marks this goal as not ephemeral, unlike the base behaviour this overrides.
     */
    @Override boolean ephemeralGoal() {
        return false;
    }

    @Override boolean goalAchieved(SantoriniGame game) {
        if ((game.turnNotes & 2) != 0)
        {
            return true;
        }
        return false;
    }

    @Override
    OracleDepth getDepth(SantoriniPowers power)
    {
        switch (power)
        {
            case OREADS:
            case ANTAEUS_OTHER:
                return OracleDepth.END_OF_TURN;
            case PROMETHEUS:
            case HERMES:
                return OracleDepth.ONE;
            default:
                OracleDepth depth = super.getDepth(power);
                switch (depth)
                {
                    // Either end-of-turn depth from the base oracle is cut to ONE; any other depth
                    // passes through unchanged.
                    case END_OF_TURN_PRUNABLE:
                    case END_OF_TURN:
                        return OracleDepth.ONE;
                    default:
                        return depth;
                }
        }
    }
}

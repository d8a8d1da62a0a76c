package game.chess.end;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessUtils;

/**
 * Base class for common tasks implementing end conditions.
 */
public abstract class BaseEndCondition implements EndCondition
{

    /** Outcome of condition. */
    final int outcome;

    /**
     * Which agent the condition applies to.
     * <p>
     * negative = all agents
     * <p>
     * otherwise, specific owning agent
     */
    final int who;

    /**
     * Constructor.
     * 
     * @param json JSON object for initializing the condition
     * @param topology Topology for play
     */
    protected BaseEndCondition(final Object json, final Topology topology)
    {
        // The outcome is -1 for a loss, 0 for a draw and 1 for a win, all for the current owner;
        // if "result" is missing, the default is a draw.
        this.outcome = ChessUtils.descriptionToMcValue(JSONUtilities.findString(json, "result", "draw"));
        // When "who" is missing it defaults to "all", which resolvePlayer is expected to turn into
        // a negative value.
        this.who = ChessUtils.resolvePlayer(JSONUtilities.findString(json, "who", "all"));
    }

    /**
     * Apply the configured outcome for the current owner.
     * 
     * @param game Game to update.
     */
    protected void applyOutcome(final ChessEngine game)
    {
        // Any other outcome value falls through and sets no result.
        switch (this.outcome)
        {
            case -1:
                game.setResultLoss(game.getOwner());
                break;
            case 0:
                game.setResultDraw();
                break;
            case 1:
                game.setResultWin(game.getOwner());
                break;
        }
    }

    /**
     * @param whom Player to check.
     * @return <i>true</i> if the given player is subject to this playout
     *         condition. <i>false</i> otherwise
     */
    protected final boolean validPlayer(final int whom)
    {
        // A negative who matches every player; otherwise only the exact owner matches.
        if ((0 <= this.who) && (this.who != whom)) return false;
        return true;
    }

    @Override
    public boolean isCheck(final ChessEngine game, final int whom)
    {
        // By default a condition never reports check; only royal-based conditions override this.
        return false;
    }

    @Override
    public final String toString()
    {
        return (getClass().getName() + "(who=" + this.who + ", outcome=" + this.outcome + ")");
    }

}

package lorderix.agent;

/**
 * Whether an agent is still playing and, once it is not, how its game ended: the Monte Carlo
 * score of the outcome and the text shown after the agent's name.
 */
public enum AgentStates
{
    /**
     * mcValue is +1 for a win, -1 for a loss and 0 for every other state, including still playing.
     */
    ACTIVE(0, " to play"),
    INACTIVE_WIN(1, " wins"),
    INACTIVE_LOSS(-1, " loses"),
    INACTIVE_DRAW(0, " draws"),
    INACTIVE_TIED(0, " ties"),
    INACTIVE_TOO_LONG(0, " ran out of time"),
    INACTIVE_NO_MOVES(0, " has no moves");

    public final int mcValue;
    public final String description;

    AgentStates(int mcValue, String description)
    {
        this.mcValue = mcValue;
        this.description = description;
    }
}

package lorderix.game;

import aiai.core.domain.game.Game;

import java.util.List;

import lorderix.action.ActionGenerator;
import lorderix.agent.Agent;
import lorderix.world.board.MglBoard;

/**
 * A game defined by MGL rules: what the rules, pieces and boards of lorderix read and change.
 */
public interface MglGame extends Game
{
    /**
     * @return the agent who moves after the current one; with apply, that agent becomes the mover.
     */
    int nextAgent(boolean apply);

    /**
     * Runs the end rules and move limits, marking the agents' states when the game is over.
     *
     * @return true if the game is over.
     */
    boolean checkWin();

    /**
     * Plays the game out at random.
     *
     * @return the Monte Carlo score for the agent who was to move.
     */
    int randomPlayout();

    MglBoard board();

    /**
     * Player number, counted from 1 like the entries of agents().
     */
    int currentAgent();

    int numActiveAgents();

    /**
     * Setting this to 0 is how an end rule marks the game finished, as NoMoves does.
     */
    void setNumActiveAgents(int numActivePlayers);

    /**
     * @return the agents, with null at index 0 so that player numbers start at 1.
     */
    List<Agent> agents();

    /**
     * @return the most moves a random playout makes, or a negative value for no limit.
     */
    int maxMoves();

    int consecutivePasses();

    void setConsecutivePasses(int value);

    Object getProperty(String key);

    void setProperty(String key, Object value);

    /**
     * Clears the generated actions and counts one more move in the history.
     */
    void incActions();

    /**
     * @return the agent who moved before the current one.
     */
    int lastAgent();

    /**
     * @return the board pieces and static pieces of the player that generate actions (player -1 for
     * all).
     */
    List<ActionGenerator> generators(int player);

    /**
     * @return the hash of each position reached, in move order.
     */
    long[] hashHistory();
}

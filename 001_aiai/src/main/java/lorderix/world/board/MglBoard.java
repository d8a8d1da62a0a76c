package lorderix.world.board;

import aiai.core.MglCompliant;
import aiai.core.graphics.drawable.Drawable;

import java.util.List;

import lorderix.Stateful;
import lorderix.action.ActionGenerator;
import lorderix.action.Actor;

/**
 * The board of an MGL game: a Board built from MGL that applies and hashes the board actions, and
 * tracks groups, captures and board-wide properties.
 */
public interface MglBoard extends Board, MglCompliant, Stateful, Actor, Drawable
{
    /**
     * @return the class name of the topology used when the definition names none.
     */
    String defaultTopology();

    /**
     * Empties every cell.
     */
    void clear();

    /**
     * Board-wide properties are read and written by key.
     */
    Object getProperty(String key);

    /**
     * The apply flag and the returned long are passed to the implementation; this interface sets
     * no meaning for them.
     */
    long setProperty(String key, Object value, boolean apply);

    /**
     * @return the pieces on the board that generate actions for the player (-1 for all).
     */
    List<ActionGenerator> generators(int player);

    Groups groups();

    Empties empties();

    /**
     * @return the number of pieces of each owner that have been captured, indexed by owner.
     */
    int[] captured();
}

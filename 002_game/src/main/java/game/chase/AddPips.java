/*
 * An Add action on one target cell, tagged with its own index for dispatch.
 */
package game.chase;

import aiai.core.action.hashless.Add;

/**
 * add a pip or pips ...
 *
 */
public class AddPips extends Add
    {
    final static public int IDX = 10011 ;


    public AddPips(final int toCell) {
        super(toCell);
    }

    @Override
    public int idx() {
        return IDX ;
    }

    }

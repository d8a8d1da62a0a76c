package lorderix.world.board;

import aiai.core.domain.Domain;
import aiai.core.utility.json.JSONUtilities;

/**
 * The plain board of an MGL game, keeping one owner value per cell as BaseBoard does; it is the
 * board MglGameImplementation builds when "world.board" names no class.
 */
public class IntArray extends BaseBoard
{
    /**
     * Makes an empty board; BaseBoard decides its starting state.
     */
    public IntArray()
    {
    }

    public IntArray(IntArray other)
    {
        super(other);
    }

    /**
     * Board actions carry cell ids as their parameters.
     */
    @Override
    public int displayCellId(Domain resolver, int cellId)
    {
        // The parameter is already the cell, so it is shown unchanged.
        return cellId;
    }

    @Override
    public String describeMe()
    {
        // The JSON names the runtime class, so a subclass reports its own name here.
        return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "board"),
                JSONUtilities.stringKV("name", this.getClass().getCanonicalName()),
                JSONUtilities.stringKV("initParams", JSONUtilities.objectDetail(mglDefaults())));
    }
}

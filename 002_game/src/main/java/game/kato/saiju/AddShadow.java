/*
 * An add action that takes the pending shadow piece from the offboard cell SaijuGame maps to its
 * index and places it on the cell given at construction. IDX 101 identifies this action kind.
 */
package game.kato.saiju;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

/**
 * Places the pending shadow piece, taken from its offboard cell, onto the given cell.
 */

public class AddShadow extends Add
{
    public static final int IDX = 101;
    public AddShadow(int cell)
    {
        super(cell);
    }

    @Override
    public int fromCell(Domain resolver)
    {
        // The resolver must be a SaijuGame, or the cast throws ClassCastException.
        SaijuGame game = (SaijuGame) resolver;
        int idx = game.getIdxForPendingShadowPiece();
        int cell = game.getCellForOffboardSymbol(idx);
        return cell;
    }

    @Override
    public String notation(Domain resolver)
    {
        SaijuGame game = (SaijuGame) resolver;
        return game.topology().cellToDescription(toCell(resolver));
    }

    @Override
    public int idx()
    {
        return IDX;
    }
}

/*
 * An add action for one symbol piece, whose source and target cells are both looked up from
 * SaijuGame when it is resolved, so the cell handed to Add is never used.
 */
package game.kato.saiju;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

/**
 * Moves an offboard symbol onto the cell of its shadow.
 */
public class AddSymbol extends Add
{
    final int piece;
    public static final int IDX = 100;

    public AddSymbol(int piece)
    {
        super(-1);  // dummy
        this.piece = piece;
    }

    @Override
    public int fromCell(Domain resolver)
    {
        return ((SaijuGame) resolver).getCellForOffboardSymbol(piece);
    }

    @Override
    public int toCell(Domain resolver)
    {
        // The target is the cell where this piece's shadow sits, so notation names the shadow's
        // cell together with the piece's colour.
        return ((SaijuGame) resolver).getCellForShadowSymbol(piece);
    }

    @Override
    public String notation(Domain resolver)
    {
        SaijuGame game = ((SaijuGame) resolver);
        return SaijuGame.colourName(piece) + " " + game.topology().cellToDescription(toCell(resolver));
    }

    @Override
    public int idx()
    {
        return IDX;
    }
}

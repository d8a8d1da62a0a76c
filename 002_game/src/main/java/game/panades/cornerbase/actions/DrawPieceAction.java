/*
 * Option action that sets piece pidx of owner to location 26 and passes the turn. Unlike
 * DiscardPieceAction it has no fromCell override.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class DrawPieceAction extends Option implements CornerbaseAction
{
    final int      owner;

    final int      pidx;

    public DrawPieceAction(final int owner, final int pidx)
    {
        super(pidx, null);
        this.pidx = pidx;
        this.owner = owner;
    }

    @Override
    public String notation(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // The notation is a plus sign and the piece name, matching the minus sign
        // DiscardPieceAction uses.
        return "+" + game.pieceMapping[this.pidx].name();
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        // The old location's key is XORed out before the assignment and the new location's key in
        // after it.
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = 26;
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        // No captures or win check run, and -1 is passed as the cause.
        game.advanceTurn(-1);
    }

    @Override
    public int pieceIndex()
    {
        return this.pidx;
    }

    @Override
    public String decoratedNotation(final CornerbaseGame game, final String notation)
    {
        return notation;
    }

    @Override
    public int rootCause()
    {
        return this.pidx;
    }
}

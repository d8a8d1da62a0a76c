/*
 * Option action that sets piece pidx of owner to location 25 and passes the turn. No captures or
 * win check run.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Option;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class DiscardPieceAction extends Option implements CornerbaseAction
{
    final int      owner;

    final int      pidx;

    public DiscardPieceAction(final int owner, final int pidx)
    {
        // The piece index goes to the Option base with a null second argument.
        super(pidx, null);
        this.pidx = pidx;
        this.owner = owner;
    }

    @Override
    public String notation(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // The notation is a minus sign and the piece name. fromCell reports the piece's offboard
        // display cell as the origin.
        return "-" + game.pieceMapping[this.pidx].name();
    }

    @Override
    public int fromCell(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        return game.offboardDisplayCell(this.pidx);
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        // Location 25 is the value Suicide stores, and PushMove stores it for a negative target.
        // The hash is updated out-then-in around the assignment.
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = 25;
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        // Passes -1 to advanceTurn instead of rootCause, unlike the board moves.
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

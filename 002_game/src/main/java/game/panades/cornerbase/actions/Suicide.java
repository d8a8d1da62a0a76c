/*
 * Remove action in which piece pidx of owner leaves its cell for location 25. The turn then passes
 * with the piece as cause, and no captures or win check run.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Remove;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class Suicide extends Remove implements CornerbaseAction
{
    final int      owner;

    final int      pidx;

    public Suicide(final int owner, final int pidx, final int cell)
    {
        super(cell);
        this.owner = owner;
        this.pidx = pidx;
    }

    @Override
    public String notation(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // The notation is the full piece name, the cell description and a trailing X.
        // decoratedNotation leaves it unchanged.
        return decoratedNotation(game, game.pieceMapping[this.pidx].name() + game.topology().cellToDescription(cell()) + "X");
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        // The old location's key is XORed out, the location becomes 25, and that location's key is
        // XORed in.
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = 25;
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        // Unlike DiscardPieceAction, which passes -1, this passes rootCause, which is its own
        // index.
        game.advanceTurn(rootCause());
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

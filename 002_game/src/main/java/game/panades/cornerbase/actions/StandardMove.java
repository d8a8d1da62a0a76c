/*
 * Plain move of piece pidx of owner from one cell to another, with no parent chain. Its notation
 * is undecorated, and rootCause always returns its own index.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class StandardMove extends Translate implements CornerbaseAction
{
    final int      owner;

    final int      pidx;

    public StandardMove(final int owner, final int pidx, final int from, final int to)
    {
        super(from, to);
        this.owner = owner;
        this.pidx = pidx;
    }

    @Override
    public String notation(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // decoratedNotation returns its input here, so the text is just pd, a dash and the target
        // cell.
        return decoratedNotation(game, game.pd(this.owner, this.pidx) + "-" + game.topology().cellToDescription(getTo()));
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        // The old location's key is XORed out before the assignment and the new one in after it.
        // Reversing the order would hash the wrong state.
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = getTo();
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        // Captures run first, then the win check sees the result, then the turn advances with this
        // piece as cause.
        game.killSurroundedEnemies();
        game.checkWin();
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

/*
 * Moves piece pidx of owner between two cells. An optional chain of parent actions prefixes the
 * notation and supplies the root piece index that advanceTurn receives.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class DiagonalMove extends Translate implements CornerbaseAction
{
    final int      owner;

    final int      pidx;

    final CornerbaseAction parent;

    public DiagonalMove(final int owner, final int pidx, final int from, final int to, final CornerbaseAction parent)
    {
        super(from, to);
        this.owner = owner;
        this.pidx = pidx;
        this.parent = parent;
    }

    @Override
    public String notation(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // The base text is the piece's pd string, a dash and the target cell. decoratedNotation
        // then lets each parent in the chain prefix it.
        return decoratedNotation(game, game.pd(this.owner, this.pidx) + "-" + game.topology().cellToDescription(getTo()));
    }

    @Override
    public int[] keyCells(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // With a parent, a third key cell is added: the current location of the mover's piece at
        // the root index.
        if (this.parent != null)
            return new int[] { getFrom(), getTo(), game.pieceLocations[game.mover][rootCause()] };
        return new int[] { getFrom(), getTo() };
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        // The old location's key is XORed out before the assignment and the new location's key in
        // after it, so the hash tracks the move.
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = getTo();
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        // Captures, then the win check, then the turn advance, with the chain's root piece as
        // cause.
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
        // Without a parent the text passes through unchanged. Otherwise the parent chain builds
        // the final string.
        if (this.parent == null)
            return notation;
        return this.parent.decoratedNotation(game, notation);
    }

    @Override
    public int rootCause()
    {
        // Follows parents to the top of the chain and returns that action's piece index.
        if (this.parent == null)
            return pidx;
        return this.parent.rootCause();
    }
}

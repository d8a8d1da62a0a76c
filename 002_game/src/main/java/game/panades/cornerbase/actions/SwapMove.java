/*
 * Exchanges acting piece pidx of owner with the piece on to. The actor moves to to and the
 * occupant moves to from, each with its own hash update. A parent chain decorates the notation and
 * gives the root cause.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class SwapMove extends Translate implements CornerbaseAction
{
    final int owner;

    final int pidx;

    final CornerbaseAction parent;

    public SwapMove(final int owner, final int pidx, final int from, final int to, final CornerbaseAction parent)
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
        final int victim = game.pieceIndex(getTo());
        final int vowner = game.cellOwner(getTo());
        // The occupant of to is read at call time. The text is the actor's pd followed by the
        // occupant's pd, with no cell or dash.
        return decoratedNotation(game, game.pd(this.owner, this.pidx) + game.pd(vowner, victim));
    }

    @Override
    public int[] keyCells(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // Only the two cells are key cells, plus the mover's root piece location when a parent
        // exists.
        if (this.parent != null)
            return new int[] { getFrom(), getTo(), game.pieceLocations[game.mover][rootCause()] };
        return new int[] { getFrom(), getTo() };
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        final int to = getTo();
        final int from = getFrom();
        // The occupant of to is identified before anything moves, so these still name the piece
        // being displaced.
        final int sowner = game.cellOwner(to);
        final int sindex = game.pieceIndex(to);
        // The actor's key at its old location is XORed out, the actor is placed on to, and its new
        // key is XORed in.
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = to;
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        // The occupant's entry still holds to at this point, so its old key is removed before its
        // location becomes from.
        game.hash ^= game.pieceStateHashes[sowner][sindex][game.pieceLocations[sowner][sindex]];
        game.pieceLocations[sowner][sindex] = from;
        game.hash ^= game.pieceStateHashes[sowner][sindex][game.pieceLocations[sowner][sindex]];

        // Captures run only after both pieces have moved. Then the win check runs and the turn
        // advances with the root piece as cause.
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
        if (this.parent == null)
            return notation;
        return this.parent.decoratedNotation(game, notation);
    }

    @Override
    public int rootCause()
    {
        if (this.parent == null)
            return this.pidx;
        return this.parent.rootCause();
    }
}

/*
 * Moves the piece standing on from to to, for acting piece pidx of owner. The moved piece is found
 * on the board, so it may belong to either side. A parent chain decorates the notation and
 * supplies the root cause.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class PushMove extends Translate implements CornerbaseAction
{
    final int owner;

    final int pidx;

    final CornerbaseAction parent;

    public PushMove(final int owner, final int pidx, final int from, final int to, final CornerbaseAction parent)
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
        final int victim = game.pieceIndex(getFrom());
        final int vowner = game.cellOwner(getFrom());
        // The victim is read from from at call time. The text is actor pd, victim pd, a dash and
        // the target description.
        return decoratedNotation(game, game.pd(this.owner, this.pidx) + game.pd(vowner, victim) + "-" + game.topology().cellToDescription(getTo()));
    }

    @Override
    public int[] keyCells(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // The key cells are both move cells and the actor's location, plus the mover's root piece
        // location when a parent exists.
        if (this.parent != null)
            return new int[] { getFrom(), getTo(), game.pieceLocations[this.owner][this.pidx], game.pieceLocations[game.mover][rootCause()] };
        return new int[] { getFrom(), getTo(), game.pieceLocations[this.owner][this.pidx] };
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        final int from = getFrom();
        final int to = getTo();
        // The pushed piece's owner and index are read before its location is overwritten.
        final int sowner = game.cellOwner(from);
        final int sindex = game.pieceIndex(from);
        // XOR out the pushed piece's key for its current location first, while the old value is
        // still stored.
        game.hash ^= game.pieceStateHashes[sowner][sindex][game.pieceLocations[sowner][sindex]];
        // a negative target pushes the piece off the board
        game.pieceLocations[sowner][sindex] = (to >= 0) ? to : 25;
        // The new key is indexed by the stored location, not by to. For example, to = -1 stores
        // 25, and the key at index 25 is XORed in.
        game.hash ^= game.pieceStateHashes[sowner][sindex][game.pieceLocations[sowner][sindex]];
        // Captures, then the win check, then the turn advance with the root piece as cause.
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

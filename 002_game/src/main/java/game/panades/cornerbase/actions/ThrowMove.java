/*
 * Moves the piece on from to to, acting for piece pidx of owner. The moved piece's owner and index
 * come from the board. The actor's location is read only for key cells.
 */
package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

public class ThrowMove extends Translate implements CornerbaseAction
{
    final int      owner;

    final int      pidx;

    final CornerbaseAction parent;

    public ThrowMove(final int owner, final int pidx, final int from, final int to, final CornerbaseAction parent)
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
        // the target description, prefixed by any parents.
        return decoratedNotation(game, game.pd(this.owner, this.pidx) + game.pd(vowner, victim) + "-" + game.topology().cellToDescription(getTo()));
    }

    @Override
    public int[] keyCells(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // The key cells are both move cells and the actor's location, plus the mover's root piece
        // location when there is a parent.
        if (this.parent != null)
            return new int[] { getFrom(), getTo(), game.pieceLocations[this.owner][this.pidx], game.pieceLocations[game.mover][rootCause()] };
        return new int[] { getFrom(), getTo(), game.pieceLocations[this.owner][this.pidx] };
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        final int from = getFrom();
        final int to = getTo();
        // The thrown piece is identified before its location is overwritten. Afterwards the from
        // cell would no longer report it.
        final int sowner = game.cellOwner(from);
        final int sindex = game.pieceIndex(from);
        // The old key is XORed out, the location is set to to, and the new key is XORed in, all
        // for the thrown piece.
        game.hash ^= game.pieceStateHashes[sowner][sindex][game.pieceLocations[sowner][sindex]];
        game.pieceLocations[sowner][sindex] = to;
        game.hash ^= game.pieceStateHashes[sowner][sindex][game.pieceLocations[sowner][sindex]];
        // Captures, then the win check, then the turn advance with the chain's root piece as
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
        // Without a parent the text is returned as is. Otherwise each parent prefixes its part on
        // the way up.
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

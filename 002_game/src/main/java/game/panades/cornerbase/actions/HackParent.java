/*
 * Parent link that lets a chained move carry the triggering piece's label and index.
 */
package game.panades.cornerbase.actions;

import game.panades.cornerbase.CornerbaseGame;

/**
 * Notation-only parent: prefixes the piece's notation and passes it up the parent chain.
 * Applying it does nothing.
 */
public class HackParent implements CornerbaseAction
{
    final int owner;

    final int pidx;

    final CornerbaseAction parent;

    public HackParent(final int owner, final int pidx, final CornerbaseAction parent)
    {
        this.owner = owner;
        this.pidx = pidx;
        this.parent = parent;
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
    }

    @Override
    public int pieceIndex()
    {
        return this.pidx;
    }

    @Override
    public String decoratedNotation(final CornerbaseGame game, final String notation)
    {
        // Each link prefixes its own pd text and passes the result upward, so the topmost link
        // ends up leftmost. For example, move M under A under B reads B A M.
        final String decorated = game.pd(this.owner, this.pidx) + notation;
        if (this.parent == null)
            return decorated;
        return this.parent.decoratedNotation(game, decorated);
    }

    @Override
    public int rootCause()
    {
        // Returns the topmost link's piece index by recursion, matching what the child moves pass
        // to advanceTurn.
        if (this.parent == null)
            return this.pidx;
        return this.parent.rootCause();
    }
}

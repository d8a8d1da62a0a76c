/*
 * Parent link that records a copied cell. Its applyMe is empty, so the child move makes all state
 * changes. The link only shapes the notation and the root piece.
 */
package game.panades.cornerbase.actions;

import game.panades.cornerbase.CornerbaseGame;

public class MimeParent implements CornerbaseAction
{
    final int owner;

    final int pidx;

    final CornerbaseAction parent;

    final int copyCell;

    public MimeParent(final int owner, final int pidx, final int copyCell, final CornerbaseAction parent)
    {
        this.owner = owner;
        this.pidx = pidx;
        this.parent = parent;
        this.copyCell = copyCell;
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
        // Looks up the piece currently on copyCell, so the text depends on the board at the moment
        // notation is built.
        final int cindex = game.pieceIndex(this.copyCell);
        final String ccell = game.topology().cellToDescription(this.copyCell);
        final String cpiece = game.pieceMapping[cindex].name().substring(0, 1);
        // Example: with pd text P, a copied piece whose name starts with K on a cell described c3,
        // and child text T, the result is P(Kc3)T, before any higher parent prefixes it.
        final String decorated = game.pd(this.owner, this.pidx) + "(" + cpiece + ccell + ")" + notation;
        if (this.parent == null)
            return decorated;
        return this.parent.decoratedNotation(game, decorated);
    }

    @Override
    public int rootCause()
    {
        // Like other links, returns the topmost piece index.
        if (this.parent == null)
            return this.pidx;
        return this.parent.rootCause();
    }
}

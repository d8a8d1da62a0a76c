package game.panades.cornerbase.actions;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;

import game.panades.cornerbase.CornerbaseGame;

/**
 * Jump to a cell. Hashing, capture and win order are identical to StandardMove, with notation and
 * root cause taken from the optional parent chain.
 */
public class JumpMove extends Translate implements CornerbaseAction
{
    final int        owner;

    final int        pidx;

    final CornerbaseAction parent;

    public JumpMove(final int owner, final int pidx, final int from, final int to, final CornerbaseAction parent)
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
        return decoratedNotation(game, game.pd(this.owner, this.pidx) + "-" + game.topology().cellToDescription(getTo()));
    }

    @Override
    public int[] keyCells(final Domain resolver)
    {
        final CornerbaseGame game = (CornerbaseGame)resolver;
        // With a parent, the root-cause piece's cell under game.mover is added as a third
        // highlighted cell.
        if (this.parent != null)
            return new int[] { getFrom(), getTo(), game.pieceLocations[game.mover][rootCause()] };
        return new int[] { getFrom(), getTo() };
    }

    @Override
    public void applyMe(final CornerbaseGame game)
    {
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
        game.pieceLocations[this.owner][this.pidx] = getTo();
        game.hash ^= game.pieceStateHashes[this.owner][this.pidx][game.pieceLocations[this.owner][this.pidx]];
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

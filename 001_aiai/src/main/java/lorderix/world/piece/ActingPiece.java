package lorderix.world.piece;

import aiai.core.domain.Domain;

import lorderix.action.Actor;

/**
 * A piece that generates its own actions and applies them itself; its action parameters are not
 * cells, so the piece's cell is where they are shown.
 */
public abstract class ActingPiece extends BasePiece implements Actor
{
    public ActingPiece(String newName)
    {
        super(newName);
    }

    public ActingPiece(ActingPiece other)
    {
        super(other);
    }

    @Override
    public int displayCellId(Domain resolver, int param)
    {
        // The parameter is ignored: every action of the piece is shown at the piece's current
        // cell.
        return cell;
    }
}

/*
 * Replaces a piece on its cell with a different piece. A drag selects it when it runs from the
 * bank slot of the replacement to the old piece's own position, and it is displayed as a
 * translation.
 */
package game.cooperj.homeworlds;

import aiai.core.action.ActionDisplayType;
import aiai.core.action.hashless.Modify;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class Trade extends Modify {
    
    final Piece oldPiece, newPiece;
    public static final int IDX = 3;
    
    public Trade(final Piece oldPiece, final Piece newPiece) {
        super(oldPiece.cell);
        this.oldPiece = oldPiece;
        this.newPiece = newPiece;
    }

    @Override
    public int fromCell(final Domain resolver) {
        // The bank slot is looked up from the old piece's type together with the new piece's
        // colour and size.
        return ((HomeworldsGame)resolver).offCell(oldPiece.type, newPiece.colour, newPiece.size);
    }

    @Override
    public int toCell(final Domain resolver) {
        return ((HomeworldsGame)resolver).targetCell(oldPiece);
    }

    @Override
    public String notation(final Domain resolver) {
        return "[BLUE/TRADE] " +
            Utils.pieceName(oldPiece) +
            "@" +
            ((Game)resolver).topology().cellToDescription(cell()) +
            "->" +
            Utils.pieceName(newPiece);
    }

    @Override
    public ActionDisplayType displayType() {
        return ActionDisplayType.TRANSLATE;
    }

    @Override
    public int idx() {
        return IDX;
    }

}

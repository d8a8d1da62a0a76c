/*
 * Removal action for sacrificing a piece; its notation reports the piece's size as the number of
 * follow-up actions. Both endpoints resolve to the piece's own position, so the action is selected
 * by pressing and releasing on that piece.
 */
package game.cooperj.homeworlds;

import aiai.core.action.hashless.Remove;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;

public class Sacrifice extends Remove {
    
    final Piece piece;
    public static final int IDX = 5;

    public Sacrifice(final Piece piece) {
        super(piece.cell);
        this.piece = piece;
    }
    
    @Override
    public int fromCell(final Domain resolver) {
        return ((HomeworldsGame)resolver).targetCell(piece);
    }

    @Override
    public int toCell(final Domain resolver) {
        return ((HomeworldsGame)resolver).targetCell(piece);
    }

    @Override
    public String notation(final Domain resolver) {
        return "[SACRIFICE] " +
            Utils.pieceName(piece) +
            "@" +
            ((Game)resolver).topology().cellToDescription(cell()) +
            " -> " +
            piece.size +
            " actions";
    }

    @Override
    public int idx() {
        return IDX;
    }


}

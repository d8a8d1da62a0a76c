/*
 * Moves a piece from its cell to another cell. A drag selects it when it runs from the piece's own
 * position to the destination's centre; the controller finds that centre by reducing positions
 * modulo its block size.
 */
package game.cooperj.homeworlds;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.world.topology.Topology;

public class Travel extends Translate {
    
    final Piece piece;
    public static final int IDX = 6;
    
    public Travel(final Piece piece, final int to) {
        super(piece.cell, to);
        this.piece = piece;
    }
    
    @Override
    public String notation(final Domain resolver) {
        final Topology t = ((Game)resolver).topology();
        return "[YELLOW/TRAVEL] " +
            Utils.pieceName(piece) +
            "@" +
            t.cellToDescription(getFrom()) +
            "-" +
            t.cellToDescription(getTo());
    }

    @Override
    public int fromCell(final Domain resolver) {
        return ((HomeworldsGame)resolver).targetCell(piece);
    }

    @Override
    public int toCell(final Domain resolver) {
        return ((HomeworldsGame)resolver).centreCell(getTo());
    }

    @Override
    public int idx() {
        return IDX;
    }

}

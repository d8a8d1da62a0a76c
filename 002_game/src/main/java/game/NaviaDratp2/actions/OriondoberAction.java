/*
 * Moves one piece to a target cell as a paid dratp. The controller's gyullas pool drops by
 * calcInvokeCost, worked out from the piece's starting cell and its dratpCost. The piece is then
 * moved, marked DRATPED and set as the active effect, and notation prints the piece descriptor and
 * the destination.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.NaviaDratpGame;
import game.NaviaDratp2.PieceDetails;
import game.NaviaDratp2.PieceState;

public class OriondoberAction extends NDTranslate {
    public OriondoberAction(final int pidx, final int to) {
        super(pidx, to);
    }

    @Override
    public String notation(final Domain resolver) {
        final NaviaDratpGame game = (NaviaDratpGame)resolver;
        final Topology topology = game.topology();

        return game.pieceDescriptor(getPieceIndex()) + " >> " + topology.cellToDescription(this.toCell(resolver));
    }

    @Override
    public void apply(final NaviaDratpGame game) {
        game.consecutivePasses = 0;

        final PieceDetails detail = game.pieceDetails[pidx];
        // The start cell is saved before movePiece, so the cost is worked out from where the piece
        // begins.
        final int from = detail.cell;

        game.updateGyullasPool(detail.controller, -game.calcInvokeCost(from, detail.piece.dratpCost));

        game.movePiece(from, to);
        game.setPieceState(pidx, PieceState.DRATPED);

        game.setActiveEffect(pidx);
    }
}

/*
 * Lets an instigator piece bring one of the mover's dead pieces back to a target cell, then
 * destroys the instigator. No gyullas are charged. The graveyard cell the piece leaves from is not
 * stored; it is worked out from how many dead pieces come before the target in the mover's
 * Constants.I_BP list.
 */
package game.NaviaDratp2.actions;

import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

import game.NaviaDratp2.Constants;
import game.NaviaDratp2.NaviaDratpGame;

/**
 * Resurrects a dead piece from the graveyard onto a cell of the board,
 * destroying the instigating piece
 */
public class GulledResurrectAction extends NDTranslate {

    final int instigator;

    public GulledResurrectAction(int instigator, int pidx, int to) {
        super(pidx, to);
        this.instigator = instigator;
    }

    @Override
    public int fromCell(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame)resolver;
        // Counts the dead pieces listed before the target. For example, if I_BP[mover] is a, b, c,
        // the target is c, a is dead and b is not, then idx ends at 1 and the source is
        // GRAVEYARD_CELLS[mover][1]. If the target is not in the list, idx ends up counting every
        // dead piece in it.
        int idx = 0;
        for(int p : Constants.I_BP[game.mover]) {
            if(p == getPieceIndex())
                break;
            if(game.pieceDetails[p].isDead())
                idx++;
        }
        return Constants.GRAVEYARD_CELLS[game.mover][idx];
    }

    @Override
    public int[] keyCells(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        // The key cells are the graveyard source, the destination and the instigator's current
        // cell, so all three are highlighted together.
        return new int[]{fromCell(resolver), to, game.pieceDetails[instigator].cell};
    }

    @Override
    public String notation(Domain resolver) {
        NaviaDratpGame game = (NaviaDratpGame) resolver;
        Topology t =  game.topology();
        // The resurrected piece is named by its definition's name() rather than by
        // pieceDescriptor, while the instigator still uses pieceDescriptor.
        return game.pieceDescriptor(instigator)
                      +  " resurrects "
                      +  game.pieceDetails[getPieceIndex()].piece.name()
                      +  " to "
                      +  t.cellToDescription(toCell(resolver));
    }

    /**
     * The resurrection happens first. The instigator's cell is then read afresh just before it is
     * destroyed.
     */
    @Override
    public void apply(NaviaDratpGame game) {
        //reset no-dratp pass constraint
        game.consecutivePasses = 0;

        //resurrect piece
        game.resurrect(getPieceIndex(), to);
        //scrap the source piece
        game.destroy(game.pieceDetails[instigator].cell);
    }

    @Override
    public NDActionType actionType() {
        return NDActionType.OTHER;
    }

    @Override
    public boolean isCapture() {
        return false;
    }
}

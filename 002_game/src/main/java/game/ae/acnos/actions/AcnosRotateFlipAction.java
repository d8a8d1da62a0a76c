/*
 * Rotates or flips the piece on one cell according to an AcnosRotateFlip value. apply hashes the
 * old piece out and replaces it with the result of perturb, then hashes the new piece in. It then
 * marks the cell as last moved and advances the turn type. The image key is found by applying the
 * action to a deep copy.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Modify;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosRotateFlip;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosRotateFlipAction extends Modify implements AcnosAction, ActionResolvesGraphically {
    final AcnosRotateFlip action;

    public static final int IDX = 10003;
    public AcnosRotateFlipAction(int cell, AcnosRotateFlip action) {
        super(-1L, cell);
        this.action = action;
    }

    @Override
    public <T extends Domain> String notation(T resolver) {
        return ((AcnosGame)resolver).topology().cellToDescription(cell())+" "+action.shortName();
    }

    @Override
    public void apply(AcnosGame game) {
        AcnosPiece p = game.board[cell()];
        game.hash ^= p.getHash(game,cell());
        // perturb's result replaces the board entry, so this hash is taken from the stored piece
        // and not from p.
        game.board[cell()] = p.perturb(game, action);
        game.hash ^= game.board[cell()].getHash(game,cell());
        game.setLastCell(cell());
        game.advanceTurn(AcnosConstants.TURN_PROGRESSION.get(game.turnType));
    }

    @Override
    public int idx() {
        return IDX;
    }

    @Override
    public AcnosPiece getPiece(AcnosGame game) {
        return game.board[cell()];
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        AcnosGame game = (AcnosGame)resolver.deepCopy();
        apply(game);
        AcnosPiece piece = game.board[cell()];
        String key = piece.getKey();
        if(!drawer.containsKey(key)) {
            piece.render(drawer);
        }
        return key;
    }
}

/*
 * Acnos actions that change an AcnosGame in apply and report their acting piece.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionInstance;

import game.ae.acnos.AcnosGame;
import game.ae.acnos.piece.AcnosPiece;

public interface AcnosAction extends ActionInstance {
    void apply(AcnosGame game);

    AcnosPiece getPiece(AcnosGame game);

}

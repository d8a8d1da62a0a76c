/*
 * Merges the piece on the from cell into the piece on the to cell as a compound piece. apply
 * hashes out both pieces, clears the source and builds an AcnosCompoundPiece, then hashes the
 * result in. It then resets any last-moved or last-added marker that points at the target, ends
 * the merge turn and advances the turn type. destinationImageKey previews the result on a deep
 * copy, so the real game does not change.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.Translate;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.world.topology.Topology;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.piece.AcnosCompoundPiece;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosMergeAction extends Translate implements AcnosAction , ActionResolvesGraphically{
    final boolean isWrap;

    public static final int IDX=10005;

    public AcnosMergeAction(int from, int to, boolean isWrap) {
        super(-1L, from, to);
        this.isWrap = isWrap;
    }

    @Override
    public String notation(Domain resolver) {
        Topology t = ((Game) resolver).topology();
        return t.cellToDescription(fromCell(resolver)) + "+" + t.cellToDescription(toCell(resolver));
    }

    @Override
    public void apply(AcnosGame game) {
        AcnosPiece ap = game.board[getFrom()];
        AcnosPiece cp = game.board[getTo()];
        game.hash ^= ap.getHash(game, getFrom());
        game.board[getFrom()] = null;
        game.hash ^= cp.getHash(game, getTo());
        // The level comes from the moving piece: level 2 becomes 3 on a wrapping merge and stays 2
        // otherwise.
        game.board[getTo()] = new AcnosCompoundPiece(game, ap, cp, isWrap?ap.getLevel()+1:ap.getLevel());
        game.hash ^= game.board[getTo()].getHash(game, getTo());
        // The target now holds a newly built piece, so markers that name it are reset to -1.
        if(game.lastMovedCell==getTo()) {
            game.setLastCell(-1);
        }
        if(game.lastAddedCell==getTo()) {
            game.setLastAdded(-1);
        }
        game.setMergeTurn(false);
        game.advanceTurn(AcnosConstants.TURN_PROGRESSION.get(game.turnType));
    }

    @Override
    public int idx() {
        return IDX;
    }

    @Override
    public AcnosPiece getPiece(AcnosGame game) {
        return game.board[getFrom()];
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        AcnosGame game = (AcnosGame)resolver.deepCopy();
        apply(game);
        AcnosPiece piece = game.board[getTo()];
        String key = piece.getKey();
        if(!drawer.containsKey(key)) {
            piece.render(drawer);
        }
        return key;
    }
}

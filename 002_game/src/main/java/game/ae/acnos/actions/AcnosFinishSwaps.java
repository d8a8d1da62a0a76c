/*
 * Ends the swap phase as a voluntary pass and decides who moves next. When mover is 1 the game
 * goes to DROP_GOAL and play passes to the other player. Otherwise the game enters SPECIAL_TURN,
 * and play passes only when the mover has played more arrows than the opponent.
 */
package game.ae.acnos.actions;

import aiai.core.action.ActionResolvesGraphically;
import aiai.core.action.standard.VoluntaryPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosTurnType;
import game.ae.acnos.piece.AcnosPiece;

public class AcnosFinishSwaps extends VoluntaryPass implements AcnosAction, ActionResolvesGraphically {
    public AcnosFinishSwaps() {
        super(-1L);
    }

    @Override
    public void apply(AcnosGame game) {
        if(game.mover==1) {
            game.advanceTurn(AcnosTurnType.DROP_GOAL);
            game.advancePlayer();
        } else {
            // Equal arrow counts keep the same mover: 2 against 2 does not advance the player.
            game.advanceTurn(AcnosTurnType.SPECIAL_TURN);
            // mover ^ 3 is the opposing player
            if(game.arrowsPlayed[game.mover]>game.arrowsPlayed[game.mover^3]) {
                game.advancePlayer();
            }
        }
    }

    @Override
    public AcnosPiece getPiece(AcnosGame game) {
        return null;
    }

    @Override
    public String destinationImageKey(Drawer drawer, Domain resolver, boolean isFlip) {
        return "Pass";
    }
}

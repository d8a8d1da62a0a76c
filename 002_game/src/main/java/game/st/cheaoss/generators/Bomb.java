/*
 * Move generator for a piece whose only action is a Detonate on its own cell, and whose position
 * is rated by the capturable pieces next to it.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.moves.Detonate;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

/**
 * Detonates in place; scored by the capturable pieces around it,
 * enemies counting for and friends against.
 *
 */
public class Bomb implements Generator {

    @Override
    public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
        acts.add(new Detonate(piece.getCell()));
    }

    @Override
    public int cellScore(CheaossGame game, PieceState piece) {
        // Starts at -1 so a lone capturable enemy scores 0: two enemies and no friends give (-1+2)
        // times attackScore, and each capturable friend cancels an enemy.
        int captureCount = -1;
        
        for(int ncell:game.topology().neighbours()[piece.getCell()]) {
            if(game.board[ncell] != 0) {
                // Board values hold piece index plus one, with 0 meaning empty.
                int pieceIdx = game.board[ncell]-1;
                PieceState potentialVictim = game.pieces[pieceIdx];
                if(potentialVictim.getType().canBeCaptured(game, potentialVictim, piece)) {
                    captureCount += piece.getOwner() == potentialVictim.getOwner()?-1:1;
                }
            }
        }
        
        return captureCount*game.attackScore;
    }

    @Override
    public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
        return false;
    }

}

/*
 * Wraps another generator and applies it to the piece and to each neighbouring piece of the same
 * owner, passing the neighbour's own state, so friends get moves and scores as if they had the
 * wrapped type. generate appends everything to the shared list, cellScore adds the parts up, and
 * canBeCaptured asks the wrapped generator.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

/**
 * Delegates to another generator for the piece and for
 * the friendly pieces around it
 *
 */
public class Delegator implements Generator {
    
    private final Generator generator;

    public Delegator(Generator generator) {
        this.generator = generator;
    }



    @Override
    public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
        generator.generate(game, acts, piece);
        for(int ncell:game.topology().neighbours()[piece.getCell()]) {
            int value = game.board[ncell];
            if(value!=0) {
                // Board values hold piece index plus one.
                int npc = value-1;
                // Only friendly neighbours are run through the wrapped generator; enemies and
                // empty cells add nothing.
                if(game.pieces[npc].getOwner() == piece.getOwner()) {
                    generator.generate(game, acts, game.pieces[npc]);
                }
            }
        }
    }

    @Override
    public int cellScore(CheaossGame game, PieceState piece) {
        int score = 0;
        score += generator.cellScore(game, piece);
        for(int ncell:game.topology().neighbours()[piece.getCell()]) {
            int value = game.board[ncell];
            if(value!=0) {
                int npc = value-1;
                if(game.pieces[npc].getOwner() == piece.getOwner()) {
                    score += generator.cellScore(game, game.pieces[npc]);
                }
            }
        }
        return score;
    }

    @Override
    public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
        return generator.canBeCaptured(game, me, enemy);
    }

}

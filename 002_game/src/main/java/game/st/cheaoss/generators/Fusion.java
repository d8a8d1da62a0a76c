/*
 * Runs a fixed array of generators as one: each appends its actions to the same list in array
 * order, and their cell scores are summed.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

/**
 * Combines several move generators in one.
 *
 */
public class Fusion implements Generator {
    
    private final Generator[] generators;

    /**
     * Keeps the varargs array as given; an empty array generates nothing and scores 0.
     */
    public Fusion(Generator... generators) {
        this.generators = generators;
    }

    @Override
    public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece) {
        for(Generator g:generators) {
            g.generate(game, acts, piece);
        }
    }

    @Override
    public int cellScore(CheaossGame game, PieceState piece) {
        int score =0;
        for(Generator g:generators) {
            score += g.cellScore(game,piece);
        }
        return score;
    }

    @Override
    public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy) {
        // Always capturable, whatever the combined generators would answer.
        return true;
    }
    

}

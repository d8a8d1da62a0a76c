/*
 * Contract for a piece type's moves: generate appends actions to a list, cellScore rates the
 * piece's square, and the victim's generator answers canBeCaptured.
 */
package game.st.cheaoss.generators;

import aiai.core.action.ActionInstance;

import game.st.cheaoss.CheaossGame;
import game.st.cheaoss.pieces.PieceState;

import java.util.List;

/**
 * Generates and scores the moves of a piece type
 *
 */
public interface Generator {

    public void generate(CheaossGame game, List<ActionInstance> acts, PieceState piece);

    public int cellScore(CheaossGame game, PieceState piece);
    
    public boolean canBeCaptured(CheaossGame game, PieceState me, PieceState enemy);
}

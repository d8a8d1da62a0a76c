package game.chess.end;

import game.chess.ChessEngine;
import game.chess.eval.SearchtimeEvaluator;

/**
 * Interface for conditions for ending a game.
 */
public interface EndCondition extends SearchtimeEvaluator
{

    /**
     * Apply result if condition has been reached.
     * 
     * @param game Game to review.
     */
    void apply(ChessEngine game);

    /**
     * see if a player is in check
     * @param game game to check status in
     * @param who subject the check
     * @return true if the player is in check
     */
    boolean isCheck(ChessEngine game, int who);

}

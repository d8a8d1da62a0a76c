/*
 * Game-side action contract: apply to the game, piece index, notation decoration, root piece.
 */
package game.panades.cornerbase.actions;

import game.panades.cornerbase.CornerbaseGame;

public interface CornerbaseAction
{
    void applyMe(CornerbaseGame game);
    public int pieceIndex();
    String decoratedNotation(CornerbaseGame game, String notation);
    int rootCause();
}

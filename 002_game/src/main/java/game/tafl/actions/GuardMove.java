/*
 * Moves a piece from its source cell to its target and never triggers captures, so apply always
 * returns false.
 */
package game.tafl.actions;

import aiai.core.action.hashless.Translate;

import game.tafl.TaflGames;

public class GuardMove extends Translate implements TaflAction
{
    public GuardMove(int from, int to)
    {
        super(from,to);
    }

    @Override
    public boolean apply(TaflGames g)
    {
        g.movePiece(getFrom(),getTo());
        return false;
    }
}

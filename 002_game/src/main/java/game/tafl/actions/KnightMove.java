/*
 * Moves a piece from its source cell to its target, then returns whatever performCaptures reports
 * for the target with argument 7.
 */
package game.tafl.actions;

import aiai.core.action.hashless.Translate;

import game.tafl.TaflGames;

public class KnightMove extends Translate implements TaflAction
{
    public KnightMove(int from, int to)
    {
        super(from,to);
    }

    @Override
    public boolean apply(TaflGames g)
    {
        g.movePiece(getFrom(),getTo());
        return g.performCaptures(getTo(),7);
    }
}

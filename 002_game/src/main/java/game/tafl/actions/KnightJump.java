/*
 * Moves a piece from its source to its target, removes the piece on the via cell, and runs
 * captures with argument 7. apply returns true whatever those captures report.
 */
package game.tafl.actions;

import aiai.core.action.hashless.Translate;

import game.tafl.TaflGames;

public class KnightJump extends Translate implements TaflAction
{
    final int via;

    public KnightJump(int from, int via, int to)
    {
        super(from,to);
        this.via = via;
    }

    @Override
    public boolean apply(TaflGames g)
    {
        g.movePiece(getFrom(),getTo());
        g.removePiece(via);
        g.performCaptures(getTo(),7);
        return true;
    }
}

/*
 * Moves the king, records its new cell in the game's king field and claims victory on an escape
 * cell. Captures with argument 1 still run after an escape, but only when kingCanCapture is set;
 * otherwise apply returns false.
 */
package game.tafl.actions;

import aiai.core.action.hashless.Translate;

import game.tafl.TaflGames;

public class KingMove extends Translate implements TaflAction
{
    public KingMove(int from, int to)
    {
        super(from,to);
    }

    @Override
    public boolean apply(TaflGames g)
    {
        g.movePiece(getFrom(),getTo());
        g.king = getTo();
        if ( g.data.escapeCells[getTo()] )
        {
            g.claimVictory("The King has escaped.");
        }
        if ( g.data.kingCanCapture )
        {
            return g.performCaptures(getTo(),1);
        }
        return false;
    }
}

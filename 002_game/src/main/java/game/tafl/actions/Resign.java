/*
 * Forced pass that forfeits the game with a no-legal-moves message when applied, then returns
 * false.
 */
package game.tafl.actions;

import aiai.core.action.hashless.ForcedPass;

import game.tafl.TaflGames;

public class Resign extends ForcedPass implements TaflAction
{
    @Override
    public boolean apply(TaflGames g)
    {
        g.forfeitGame("Player has no legal moves.");
        return false;
    }
}

/*
 * Voluntary pass: applying it leaves the tafl game untouched and returns false.
 */
package game.tafl.actions;

import aiai.core.action.hashless.VoluntaryPass;

import game.tafl.TaflGames;

public class Pass extends VoluntaryPass implements TaflAction
{
    @Override
    public boolean apply(TaflGames g)
    {
        return false;
    }
}

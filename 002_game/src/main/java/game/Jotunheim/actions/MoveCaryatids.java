/*
 * Plain translation from one cell to another that carries the caller-supplied next state; only its
 * type code, 1018, sets it apart from MoveTalus.
 */
package game.Jotunheim.actions;

import aiai.core.action.standard.Translate;

import game.Jotunheim.state.JotunheimState;

public class MoveCaryatids extends Translate
{

    public final JotunheimState nextState;
    
    public static final int IDX = 1018;
    public MoveCaryatids(long relhash, int from, int to, JotunheimState nextState)
    {
        super(relhash, from, to);
        this.nextState = nextState;
    }
    public int idx() { return IDX; }
    
}

/*
 * Groups several ActionInstances into one composite action through a mutable Builder. Callers add
 * sub-actions and may set key cells, notation, a join string and a last marker, then call Build
 * with the hash, the endpoints and the next state. The composite keeps the next state and last
 * value itself and passes everything else to CompositeAction.
 */
package game.Jotunheim.actions;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.CompositeAction;

import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;

public class JotunheimCompositeAction extends CompositeAction
{
public final JotunheimState nextState;
public final int last;

public static final int IDX = 1009;

public static class Builder
{
    private ArrayList<ActionInstance> actions;
    private int last;
    private String notation;
    private int[] keyCells;
    private String joiner;

    public Builder()
    {
        actions = new ArrayList<ActionInstance>();
        // last stays at -2 unless setLast is called, and whatever it holds is copied into the
        // composite's last field by Build.
        last = -2;
        notation = null;
        keyCells = null;
        joiner = ",";
    }

    public void addAction(ActionInstance action)
    {
        actions.add(action);
    }

    public void setLast(int last)
    {
        this.last = last;
    }

    public void expandKeyCells()
    {
        // CompositeAction then receives an empty array instead of the null default; a later
        // setKeyCells call still replaces it.
        this.keyCells = new int[0];
    }
    
    public void setKeyCells(final int[] newKeyCells)
    {
        this.keyCells = newKeyCells;
    }

    public void setNotation(String notation)
    {
        this.notation = notation;
    }

    public void setJoinCharacter(String joinChar)
    {
        this.joiner = joinChar;
    }

    public JotunheimCompositeAction Build(long relhash, int from, int to, JotunheimState nextState)
    {
        return new JotunheimCompositeAction(relhash, this.actions, this.keyCells, from, to, this.last, this.notation,
                this.joiner, nextState);
    }
};


public JotunheimCompositeAction(final long relhash, ArrayList<ActionInstance> actions, int[] keyCells, int from,
        int to, int last, String notation, String joinCharacter, JotunheimState nextState)
{
    super(relhash, actions, keyCells, from, to, notation, joinCharacter);
    this.nextState = nextState;
    this.last = last;
    
}

public int idx() { return IDX; }

}

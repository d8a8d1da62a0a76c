/*
 * A Step that also stores origTo and a direction, overriding the values Step derives from its
 * endpoints, and reports key cells that include origTo when the step ended elsewhere.
 */
package game.Jotunheim.actions;

import aiai.core.domain.Domain;

import game.Jotunheim.state.JotunheimState;

public class CustomStep extends Step
{
    private final int origTo;
    private final int direction;
    private final int[] keyCells;
    public CustomStep(long relhash, int from, int to, boolean isPrizeFirstMove,
            boolean forced, int origTo, 
            int direction, JotunheimState nextState)
    {
        super(relhash, from, to, isPrizeFirstMove, forced, nextState);
        this.origTo = origTo;
        this.direction = direction;
        // Built once at construction: from 4, to 9 and origTo 6 give {4, 6, 9}; when to equals
        // origTo, only {from, to} remains.
        this.keyCells = (to == origTo)
                ? new int[] { from, to } : new int[] { from, origTo, to };

    }
    public int origTo() { return origTo; }
    public int direction() { return direction; }
    @Override
    public int[] keyCells(Domain resolver) { return keyCells; }

}

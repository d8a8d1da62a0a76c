/*
 * Action that lifts a whole stack off one cell, shown with a Pick Up prefix in notation.
 */
package game.jga.pilare;

import aiai.core.action.hashless.Remove;
import aiai.core.domain.Domain;

public class PickUp extends Remove
{
    public PickUp(int cell)
    {
        super(cell);
    }

    @Override
    public String notation(Domain resolver)
    {
        return "Pick Up "+super.notation(resolver);
    }
}

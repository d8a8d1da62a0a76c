/*
 * Action that drops one carried piece onto a neighbouring cell, shown with a Sow prefix.
 */
package game.jga.pilare;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class Sow extends Add
{
    public Sow(int cell)
    {
        super(cell);
    }

    @Override
    public String notation(Domain resolver)
    {
        return "Sow "+super.notation(resolver);
    }
}

/*
 * Placement action that also records the piece's sign, plus (1) or minus (0), so that its source
 * is the mover's matching reserve cell.
 */
package game.plusminus;

import aiai.core.domain.Domain;

/** 
 * Plus Minus Add.
 */
@SuppressWarnings("serial")
public class Add extends aiai.core.action.hashless.Add
{
    final int sign;
    
    public Add(int cell, int sign)
    {
        super(cell);
        this.sign = sign;
    }

    @Override
    public int fromCell(Domain resolver)
    {
        // The resolver must be a PlusMinus; the source returned is an off-board reserve cell.
        return ((PlusMinus)resolver).getOffCell(sign);
    }

    @Override
    public String notation(Domain resolver)
    {
        // Sign 1 is written as '+', and any other value as '-'.
        return (sign == 1 ? "+" : "-") + super.notation(resolver);
    }

}

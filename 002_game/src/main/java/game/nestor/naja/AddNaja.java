/*
 * A move that places one naja shape at a vertex. Its notation puts the shape's name before the
 * base notation, and its source cell is that shape's palette cell on the Naja domain.
 */
package game.nestor.naja;

import aiai.core.action.hashless.Add;
import aiai.core.domain.Domain;

public class AddNaja extends Add {

    final int najaIdx;

    
    public AddNaja(int cell, int najaIdx) {
        super(cell);
        this.najaIdx = najaIdx;
    }

    @Override
    public String notation(Domain resolver) {
        return NajaConstants.NAJA_NAME[najaIdx] + " " + super.notation(resolver);
    }    
    @Override
    public int fromCell(Domain resolver) {
        // The resolver must be a Naja, because the cast fails for any other domain.
        return ((Naja) resolver).getCellForNajaIndex(najaIdx);
    }

    
}

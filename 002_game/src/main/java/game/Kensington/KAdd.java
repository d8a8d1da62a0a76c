/*
 * A placement action whose stored target is an index into the game's empties array.
 */
package game.Kensington;

import aiai.core.action.standard.Add;
import aiai.core.domain.Domain;

/*
 * Adds a counter to a cell.
 */

public class KAdd extends Add {

    public KAdd(long relhash, int to) {
        super(relhash, to);
    }

    @Override
    public int toCell(Domain resolver) {
        final KensingtonGame game = (KensingtonGame) resolver;
        // The stored value is not a cell id. It is mapped through empties to find one.
        return game.empties[cell()];
    }

}

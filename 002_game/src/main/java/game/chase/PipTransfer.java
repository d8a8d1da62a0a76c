/*
 * Moves pips between two cells as a Translate action; notation() casts the domain to ChaseGame and
 * shows each cell with the mover's pip count after the transfer.
 */
package game.chase;

import aiai.core.action.hashless.Translate;
import aiai.core.domain.Domain;
import aiai.core.world.topology.Topology;

/** Transfers pips onto a cell.
 */
public class PipTransfer extends Translate
{
   final int pips;
   public PipTransfer(int from, int to, int dirn)
   {
      super(from,to);
      // The dirn argument is stored as the number of pips moved.
      pips = dirn;
   }

   @Override public String notation(Domain resolver)
   {
      ChaseGame game = (ChaseGame)resolver;
      Topology topology = game.topology();
      // The low four bits of a board entry index the mover's pips row; the source shows its count
      // minus pips and the destination its count plus pips.
      return topology.cellToDescription(fromCell(resolver)) + ":" + (game.pips[game.mover][game.board[getFrom()] & 0xf] - pips)+ "," + topology.cellToDescription(toCell(resolver)) + ":" + (game.pips[game.mover][game.board[getTo()] & 0xf] + pips);
   }

   @Override
   public int idx() {
      return IDX;
   }
  public static final int IDX = 10014;

}

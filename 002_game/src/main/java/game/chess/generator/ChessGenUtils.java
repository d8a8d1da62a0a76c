package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.piece.PieceState;

public final class ChessGenUtils {

   /** Moves a cell to the same row in the opposite file by cutting the columns in half and swapping whichever half they were already in. */
   public static int aliceShift(final Topology t, final int cell) {

      // Half the width, rounded down: on 8 files columns 0 to 3 map to 4 to 7 and back, e.g.
      // column 1 becomes 5 and column 6 becomes 2.
      final int cols = t.dimensions()[0] >> 1;   // 8 columns becomes 4
      final int[] coords = t.getCell(cell).gridPos;
      final int newX;
      if (coords[0] >= cols) newX = coords[0] - cols;
      else newX = coords[0] + cols;
      return t.calcCellId(newX, coords[1]);
   }


   /** Returns a new BitBoard2D with the cells that can be reached in the given number of steps, stopping at occupied cells. */
   public static final IBitBoard2D steppingDestinations(final ChessEngine g, final PieceState p
         , final IBitBoard2D enemy, final int numSteps) {

      // The start cell is marked first, so no search can step back onto it.
      final IBitBoard2D results = g.data.bbContext.createBitBoard2D(p.cell);   // Temp bitboard

      // The queue holds 49 cells, so more than 48 reachable empty cells would run past the end of
      // the array.
      final int[] arr = new int[49];
      int pos = 0;
      arr[pos++] = p.cell;
      // Breadth-first by rings: cells between bot and top are the frontier for this step, and
      // anything appended goes into the next ring.
      int bot = 0;

      for (int len = 0; len < numSteps; len++) {
         final int top = pos;
         for (int ptr = bot; ptr < top; ptr++) {
            for (int ncell : g.topology().neighbours()[arr[ptr]]) {
               if (!results.get(ncell)) {
                  results.set(ncell);
                  // Enemy cells are reachable but never expanded, so the search stops on them
                  // without moving through them.
                  if (!enemy.get(ncell)) {
                     arr[pos++] = ncell;
                  }
               }
            }
         }
         bot = top;
      }
      return results;
   }


   public static final IBitBoard2D steppingDestinations(final ChessEngine g, final PieceState p
         , final IBitBoard2D enemy, final int[] dirns, final int numSteps) {

      final IBitBoard2D results = g.data.bbContext.createBitBoard2D(p.cell);   // Temp bitboard

      final int[] arr = new int[49];
      int pos = 0;
      arr[pos++] = p.cell;
      int ptr, top, bot = 0;

      for (int len = 0; len < numSteps; len++) {
         top = pos;
         for (ptr = bot; ptr < top; ptr++) {
            for (int dirn : dirns) {
               // Unlike neighbours(), adjacency entries can be negative off the board, so those
               // are skipped before results.get.
               final int ncell = g.topology().adjacencies()[arr[ptr]][dirn];
               if (ncell < 0) continue;
               if (!results.get(ncell)) {
                  results.set(ncell);
                  if (!enemy.get(ncell)) {
                     arr[pos++] = ncell;
                  }
               }
            }
         }
         bot = top;
      }
      return results;
   }
}

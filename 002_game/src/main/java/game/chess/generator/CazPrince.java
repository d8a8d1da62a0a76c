package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Defines the move-set for a Prince piece.
 * <p> Moves like a non-Royal King, also has two-step pawn moves.
 *
 */
public final class CazPrince implements Generator {

   /**
    * This holds one direction per owner, indexed by owner minus one, and is used only for the
    * double step.
    */
   final int[] stepDirection;

   public CazPrince(final int[] stepDirection) {

      this.stepDirection = stepDirection;
   }


   @Override
   public void modifyRules(final ChessImmutables data) {

      // No rules need to be modified
   }


   @Override
   public final void init(final ChessImmutables data, final Topology t) {

      // No initialisation needed
   }


   @Override
   public final void generate(final ChessEngine g, final PieceState p, final boolean kingInCheck, final boolean justOne) {

      final int from = p.cell;
      final int who = p.owner;

      // Look up the Double-Move Zone for this kind of piece
      final IBitBoard2D dmz = g.data.pieceDMZ.get(who).get(p.pieceType);

      // Generate 1-step moves in each direction
      for (int to : g.data.topology.neighbours()[from]){

         // A neighbour can be checked both as a capture and as a quiet move, so each one is tested
         // for both.
         if (g.canCapture(p, to)) {
            g.addCapture(p, from, to);
         }

         if (g.isLegalPassiveEndpoint(p, to)) {
            g.addTranslate(p, from, to);
         }
      }

      // Generate pawn-like 2-step move if currently on Double-Move Zone
      if (dmz.get(from)) {

         final int[] ray = g.data.topology.radials()[from][stepDirection[who - 1]];
         // The double step needs the first cell passable and the second a legal quiet endpoint,
         // and it is recorded with the first cell as its via cell.
         if (ray.length >= 2 && g.isPassable(p, ray[0]) && g.isLegalPassiveEndpoint(p, ray[1])) {

            // Double-step with single point of vulnerability if path is clear
            g.addMultiPawnMove(from, new int[]{ray[0]}, ray[1]);
         }
      }
   }


   @Override
   public final void threaten(final ChessEngine g, final PieceState p, final ThreatMap threats) {

      final int from = p.cell;
      final int who = p.owner;

      // Look up the Double-Move Zone for this kind of piece
      final IBitBoard2D dmz = g.data.pieceDMZ.get(who).get(p.pieceType);

      threats.piecePresent(p);

      // Generate 1-step moves in each direction
      for (int to : g.data.topology.neighbours()[from]){

         // Every neighbour is attacked whatever it holds, so defended friendly cells count as
         // threatened too.
         threats.attack(p, to);

         if (g.isLegalPassiveEndpoint(p, to)) {
            threats.moveTo(p, to);
         }
      }

      // Generate pawn-like 2-step move if currently on Double-Move Zone
      if (dmz.get(from)) {

         final int[] ray = g.data.topology.radials()[from][stepDirection[who - 1]];
         if (ray.length >= 2 && g.isPassable(p, ray[0]) && g.isLegalPassiveEndpoint(p, ray[1])) {
            threats.moveTo(p, ray[1]);
         }
      }
   }


   /** Determines the cells this Prince piece can reach from the given cell. */
   @Override
   public IBitBoard2D movesFrom(final ChessEngine g, final Piece type, final int who, final int fromCell, final boolean checkSafety) {

      // Start from the cell itself
      IBitBoard2D results = g.data.bbContext.createBitBoard2D(fromCell);

      // All adjacent cells
      results = results.allAdjacent(g.data.bbContext);

      // The double-step cell is added only when checkSafety is false, so a safety query gets
      // adjacency alone.
      if (!checkSafety) {

         // Look up the Double-Move Zone for this kind of piece
         final IBitBoard2D dmz = g.data.pieceDMZ.get(who).get(type);
         if (dmz.get(fromCell)) {

            final int[] ray = g.data.topology.radials()[fromCell][stepDirection[who - 1]];

            // Non-capturing double-step if currently on Double-Move Zone
            if (ray.length >= 2) {
               results.set(ray[1]);
            }
         }
      }
      return results;
   }


   /** Describes the moves for the Prince chess piece. */
   @Override
   public final void describeMoves(final ChessEngine game, final Piece piece, final int who
         , final StringBuilder description) {

      description.append("Moves and captures as a non-Royal King, may make double-steps like a Pawn (and be taken en passant).  ");
      description.append("Additional steps (non-capturing):");
      description.append(game.topology().directionName(stepDirection[who - 1]));

      // Describe locations where two moves are permitted
      final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece);  // Locate the double-move zone for this kind of piece
      if (dmz != null && !dmz.isEmpty()) {
         description.append("<br/>Double move zone :");
         for (int cell = dmz.nextSetBit(0); cell >= 0; cell = dmz.nextSetBit(cell+1)) {
            if (cell != dmz.nextSetBit(0)) {
               description.append(",");
            }
            description.append(game.topology().cellToDescription(cell));
         }
      }
   }
}

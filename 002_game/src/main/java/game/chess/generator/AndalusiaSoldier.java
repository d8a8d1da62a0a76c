package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Defines the movement of a soldier unit in Andalusian Chess.
 */
public final class AndalusiaSoldier implements Generator, DirectionProvider {

   /**
    * Both arrays are indexed by owner minus one, so owner 1 reads row 0 and owner 2 reads row 1;
    * each row holds direction indices into the topology's adjacency and radial tables.
    */
   private final int[][] stepDirections, captureDirections;
   private final boolean generateThirdStep;

   public AndalusiaSoldier(final int[][] stepDirections, final int[][] captureDirections) {

      this(stepDirections, captureDirections, false);
   }

   /**
    * When generateThirdStep is false, soldiers in the Double-Move Zone get at most a two-cell
    * advance; the two-argument constructor always passes false.
    */
   public AndalusiaSoldier(final int[][] stepDirections, final int[][] captureDirections, final boolean generateThirdStep) {

      this.stepDirections = stepDirections;
      this.captureDirections = captureDirections;
      this.generateThirdStep = generateThirdStep;
   }


   @Override
   public final int[] stepDirections(final int who) {

      return stepDirections[who -1];
   }


   @Override
   public final int[] captureDirections(final int who) {

      return captureDirections[who -1];
   }


   /**
    * Dash directions are the step directions, so any multi-cell dash follows the same lines as
    * ordinary non-capturing steps.
    */
   @Override
   public final int[] dashDirections(final int who) {

      return stepDirections[who - 1];
   }


   @Override
   public void modifyRules(final ChessImmutables data) {

      // No changed rules
   }


   /**
    * Generates moves for an Andalusian Soldier whether or not the Soldier's King is in check.
    * <p>Soldiers have complex effects based on their starting rank (or other designated area).
    * <li> - Capturing moves allowed in the capture directions
    * <li> - Non-capturing moves asymmetrically allowed in the step directions.
    * <li> - From the Double-Move Zone, additional non-capturing moves of two (or three) free spaces.
    */
   @Override
   public final void generate(final ChessEngine game, final PieceState piece
                        , final boolean kingInCheck, final boolean firstOnly) {

      final int from = piece.cell;
      final int who = piece.owner;
      // The zone may be null for a piece type with no zone, and every use below checks for null
      // before reading it.
      final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece.pieceType);  // Get the Double-Move Zone for this piece

      // Generate all available captures
      for (int dirn : captureDirections[who - 1]) {

         // An adjacency entry below zero means the direction leaves the board, so only
         // non-negative cells are tried.
         int to = game.data.topology.adjacencies()[from][dirn];
         if (to >= 0 && game.canCapture(piece, to)) {
            game.addCapture(piece, from, to);
         }
      }

      // Generate all standard non-capturing moves
      for (int dirn : stepDirections[who-1]) {

         final int[] path = game.data.topology.radials()[from][dirn];  // get all cells in this direction up to the board edge

         // Ordinary single-step non-capturing move
         if (path.length > 0 && game.isLegalPassiveEndpoint(piece, path[0])) {
            game.addTranslate(piece, from, path[0]);
         }

         // Special double-step if currently on Double-Move Zone
         if (dmz != null && dmz.get(from) && path.length >= 2) {

            // The first cell must be passable or neither the double nor the triple step is
            // produced, so no jump over a blocker is possible.
            if (game.isPassable(piece, path[0])) {

               // Double-step with single point of vulnerability
               int to = path[1];
               if (game.isLegalPassiveEndpoint(piece, to)) {
                  // The passed-over cell is recorded as a via cell so it can be reported as the
                  // point of vulnerability for the multi-step move.
                  game.addMultiPawnMove(from, new int[]{path[0]}, to);
               }

               // Triple-step with two points of vulnerability
               if (generateThirdStep && path.length >= 3 && game.isPassable(piece, path[1])) {

                  to = path[2];
                  if (game.isLegalPassiveEndpoint(piece, to)) {
                     game.addMultiPawnMove(from, new int[]{path[0], path[1]}, to);
                  }
               }
            }
         }
      }
   }


   /** Determines all moves for an Andalusian Soldier from the given square, whether or not the soldier's King can legally move. */
   @Override
   public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who
                                                               , final int fromCell, final boolean isAttacksOnly) {

      // This ignores board contents: only geometry and the zone decide which cells are set, with
      // no occupancy or legality checks.
      final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();  // Temporary BitBoard for calculations
      final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pieceType);    // Look if the square is in this soldier's Double-Move Zone

      // Capturing moves (only on the first step only)
      if (isAttacksOnly) {
         for (int dirn : captureDirections[who - 1]) {

            int to = game.data.topology.adjacencies()[fromCell][dirn];
            if (to >= 0) {
               temp.set(to);
            }
         }
      }

      // Non-capturing moves
      if (!isAttacksOnly) {
         for (int dirn : stepDirections[who - 1]) {

            final int[] path = game.data.topology.radials()[fromCell][dirn];  // get all cells in this direction up to the board edge
            if (path.length > 0) {
               temp.set(path[0]);
            }

            // Double step from the Double-Move Zone
            if (dmz != null && dmz.get(fromCell) && path.length > 1) {
               // Both far cells are set whether or not the nearer cells are occupied.
               temp.set(path[1]);

               // Triple step
               if (generateThirdStep && dmz != null && dmz.get(fromCell) && path.length > 2) {
                  temp.set(path[2]);
               }
            }
         }
      }

      return temp;
   }


   /** Identifies all possible threats from pawn to neighbouring squares - whether or not the King has a legal move. */
   @Override
   public final void threaten(final ChessEngine game, final PieceState pawn, final ThreatMap threatMap) {

      final int from = pawn.cell;
      final int who = pawn.owner;
      final Topology t = game.topology();
      final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pawn.pieceType);  // Locate the double-move zone for this kind of piece

      // Add pawn to threat map
      threatMap.pawnPresent(pawn, t.getCell(from).gridPos[0]);

      // Generate all available captures
      for (int dirn : captureDirections[who - 1]) {

         int to = game.data.topology.adjacencies()[from][dirn];
         // Every on-board capture cell is recorded without checking its occupant, so friend or foe
         // is decided later.
         if (to >= 0) {

            // Note:  captures will not discriminate between friend or foe,  which will need to be checked dynamically later
            threatMap.pawnAttack(pawn, to);

         } else if (to >= 0 && game.lastMoveWasMultiPawn() && game.isLastVia(to) && game.stepCount() == 0) {

            // Additional vulnerability from multi-pawn move
            threatMap.attack(pawn, game.lastTo());
         }
      }


      // Generate all standard non-capturing moves
      for (int dirn : stepDirections[who-1]) {

         final int[] path = game.data.topology.radials()[from][dirn];  // get all cells in this direction up to the board edge

         // Ordinary single-step non-capturing move
         if (path.length > 0 && game.isLegalPassiveEndpoint(pawn, path[0])) {
            threatMap.moveTo(pawn, path[0]);
         }

         // Special double-step if currently on Double-Move Zone
         if (dmz != null && dmz.get(from) && path.length >= 2) {

            if (game.isPassable(pawn, path[0])) {

               // Double-step with single point of vulnerability
               int to = path[1];
               if (game.isLegalPassiveEndpoint(pawn, to)) {
                  threatMap.moveTo(pawn, to);
               }

               // Triple-step with two points of vulnerability
               if (generateThirdStep && path.length >= 3 && game.isPassable(pawn, path[1])) {

                  to = path[2];
                  if (game.isLegalPassiveEndpoint(pawn, to)) {
                     threatMap.moveTo(pawn, to);
                  }
               }
            }
         }
      }
   }


   @Override
   public final void init(final ChessImmutables data, final Topology t) {

      // No initialisation required
   }


   /** Describes the moves for an Andalusian Soldier piece. */
   @Override
   public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description) {

      // Describe non-capturing moves
      description.append("Moves (without capturing):");
      for (int dirn : stepDirections[who - 1]) {
         // A comma goes before every direction that differs from the first, so a repeated first
         // direction would lose its separator.
         if (dirn != stepDirections[who - 1][0]) {
            description.append(",");
         }
         description.append(game.topology().directionName(dirn));
      }

      // Describe capturing moves
      description.append("<br/>Captures:");
      for (int dirn : captureDirections[who - 1]) {
         if (dirn != captureDirections[who - 1][0]) {
            description.append(",");
         }
         description.append(game.topology().directionName(dirn));
      }

      // Describe locations where two moves are permitted
      final IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece);  // Locate the double-move zone for this kind of piece
      if (dmz != null && !dmz.isEmpty()) {
         description.append("<br/>Double move zone :");
         for (int cell = dmz.nextSetBit(0); cell >= 0; cell = dmz.nextSetBit(cell+1)) {
            // Only the lowest set cell is written without a leading comma, giving a
            // comma-separated list of cell descriptions.
            if (cell != dmz.nextSetBit(0)) {
               description.append(",");
            }
            description.append(game.topology().cellToDescription(cell));
         }
      }
   }
}

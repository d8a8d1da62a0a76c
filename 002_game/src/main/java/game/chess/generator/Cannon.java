package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.ChessConstants;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Generates the move-set for a Cannon piece, which slides and captures only after jumping exactly one screen piece.
 */
public final class Cannon implements Generator {

   private final int[][] directions;
   /**
    * When true, the cannon may stop on empty cells before the screen; when false, it may stop only
    * on empty cells after the screen.
    */
   private final boolean movesBeforeScreen;


   public Cannon(final int[][] directions, final boolean movesBeforeScreen) {

      this.directions = directions;
      this.movesBeforeScreen = movesBeforeScreen;
   }

   @Override
   public void modifyRules(final ChessImmutables data) {

      // Adding a cannon turns off the in-check move restriction for the whole rule set, not only
      // for this piece.
      data.restrictMovesWhenInCheck = false;
   }


   @Override
   public final void generate(final ChessEngine game, final PieceState cannon
                              , final boolean kingInCheck, final boolean firstOnly) {

      final int from = cannon.cell;

      // All possible piece slide moves that don't "stop" at the first blocker cell
      for (final int dirn : directions[cannon.owner - 1]) {

         boolean isFlying = false;  // Not flying yet

         for (final int to : game.topology().radials()[from][dirn]) {

            // Before the first blocker the cannon cannot capture; the blocker cell itself turns
            // into the screen that has to be jumped.
            if (!isFlying) {

               // XCannon can make a non-capturing move to any empty cell before the screen
               if (movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to)) {
                  game.addTranslate(cannon, from, to);
               }

               // Stop at first non-empty cell
               if (!game.isPassable(cannon, to)) {
                  isFlying = true;   // jump over this cell before the next cell in sequence
               }

            } else {
               // Flying

               // Cannon can make a non-capturing move to any empty cell after the screen
               if (!movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to)) {
                  game.addTranslate(cannon, from, to);
               }

               if (game.canCapture(cannon, to)) {
                  game.addCapture(cannon, from, to);
               }

               // The first blocked cell after the screen is the capture target and always ends
               // this direction's scan.
               if (!game.isPassable(cannon, to)) {
                  break;   // This piece's moves are all done for this direction
               }
            }

            // The check runs after every cell, so with firstOnly set the scan ends as soon as any
            // move has been added.
            if (firstOnly && !game.isEmptyActionsList()) {
               return;   // return immediately if early exit
            }
         }
      }
    }


   @Override
   public final void threaten(final ChessEngine game, final PieceState cannon, final ThreatMap threats) {

      final int from = cannon.cell;

      // Register the current presence of this piece
      threats.piecePresent(cannon);

      // All possible piece slide moves that don't "stop" at the first blocker cell
      for (final int dirn : directions[cannon.owner - 1]) {

         // screens counts blockers met: 0 before the screen, 1 in the capture zone, 2 past the
         // first piece beyond the screen.
         int screens = 0; // not flying yet

         for (final int to : game.topology().radials()[from][dirn]) {

            // Cells up to and including the screen are only threatened, because a cannon cannot
            // capture there.
            if (screens == 0) {   // not yet hit the first obstacle

               // Immediate threats without moving
               threats.threaten(cannon, to);

               // Cannon can make a non-capturing move to any empty cell before the screen
               if (movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to)) {
                  threats.moveTo(cannon, to);
               }

               // A blocking piece becomes the screen
               if (!game.isPassable(cannon, to)) {
                  screens++;   // pretend to jump over this cell before the next cell in sequence
               }

            }
            else if (screens == 1) {

               // Cannon can make a non-capturing move to any empty cell after the screen
               if (!movesBeforeScreen && game.isLegalPassiveEndpoint(cannon, to)) {
                  threats.moveTo(cannon, to);
               }

               // Cannon capturing moves allowed when exactly 1 piece blocks the line of attack
               threats.attack(cannon, to);

               // A second blocking piece ends the attacks in this direction
               if (!game.isPassable(cannon, to)) {
                  screens++;
               }

            } else if (screens == 2) {

               // Cells beyond the second blocking piece are only threatened
               threats.threaten(cannon, to);

               // Stop at the next blocking piece
               if (!game.isPassable(cannon, to)) {
                  break;
               }
            }
         }
      }
   }


   /** Determines all moves for this cannon piece from the given square. */
   @Override
   public final IBitBoard2D movesFrom(final ChessEngine game, final Piece type, final int who
                                      , final int fromCell, final boolean includeOnlyCaptures) {

      final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();  // Temporary BitBoard for moves

      if (includeOnlyCaptures) {

         // The cell just beyond an adjacent screen in each direction
         for (final int dirn : directions[who - 1]) {
            final int[] path = game.topology().radials()[fromCell][dirn];
            // In capture-only mode this marks just the cell directly behind an adjacent cell; it
            // does not follow longer jumps.
            if (path.length > 1) {
               temp.set(path[1]);
            }
         }

      } else {

         // All cells along each sliding direction
         for (final int dirn : directions[who - 1]) {
            for (final int cell : game.topology().radials()[fromCell][dirn]) {
               temp.set(cell);
            }
         }
      }

      return temp;
   }


   @Override
   public final void init(final ChessImmutables data, final Topology topology) {

      // No initialisation required.
   }


   @Override
   public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description) {

      description.append("Slides any distance ");
      // These are reference comparisons, so only the shared constant arrays themselves produce the
      // short wording.
      if (directions == ChessConstants.ORTHOGONALS) description.append(" orthogonally");
      else if (directions == ChessConstants.DIAGONALS) description.append(" diagonally");
      else if (directions == ChessConstants.ALL_DIRECTIONS) description.append(" in any direction");
      else {
         for (final int dirn : directions[who - 1]) {
            if (dirn != directions[who - 1][0]) {
               description.append(",");
            }
            // The last position is taken from the length of row 0, so " or " goes before the
            // direction matching that slot in this owner's row.
            if (dirn == directions[who-1][directions[0].length - 1])  {
               description.append(" or ");
            }
            description.append(game.topology().directionName(dirn));
         }
      }

      description.append("<br/>Can only capture after jumping exactly one piece.");
      if (!movesBeforeScreen) {
         description.append("<br/>Cannot stop before jumping.");
      }
   }

}

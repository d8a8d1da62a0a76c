/*
 * Merges several move generators into one piece's move-set by passing each call to every wrapped
 * generator in array order. The generate method stops early once a justOne request has produced
 * any action. The threaten, init and modifyRules methods reach all generators. The movesFrom
 * method unions each generator's reachable cells into one fresh bitboard, and describeMoves joins
 * their descriptions with line breaks.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Combines multiple piece-generators into a single move-set.
 */
public final class Compound implements Generator {

   /**
    * The order of this array sets the order in which every call is passed on.
    */
   private final Generator[] generators;


   public Compound(final Generator...generators) {

      this.generators = generators;
   }


   @Override
   public void modifyRules(final ChessImmutables data) {

      for (Generator g : generators) {
         g.modifyRules(data);
      }
   }


   @Override
   public final void generate(final ChessEngine g, final PieceState p, final boolean kingInCheck, final boolean justOne) {

      for (Generator gen : generators) {
         gen.generate(g, p, kingInCheck, justOne);

         // This check runs after each generator, so an earlier one that found nothing still lets
         // later ones try.
         if (justOne && !g.isEmptyActionsList()) {
            return;
         }
      }
   }


   @Override
   public final void threaten(final ChessEngine g, final PieceState p, final ThreatMap threats) {

      for (Generator gen : generators) {
         gen.threaten(g, p, threats);
      }
   }


   @Override
   public final void init(final ChessImmutables data, final Topology topology) {

      for (Generator gen : generators) {
         gen.init(data, topology);
      }
   }


   @Override
   public final IBitBoard2D movesFrom(final ChessEngine g, final Piece type, final int who
         , final int fromCell, final boolean checkSafety) {

      // Starts empty, so an empty generators array yields no reachable cells.
      final IBitBoard2D cellsUsed = g.data.bbContext.createBitBoard2D();

      for (Generator gen : generators) {
         cellsUsed.or(gen.movesFrom(g, type, who, fromCell, checkSafety));
      }
      return cellsUsed;
   }


   @Override
   public final void describeMoves(final ChessEngine game, final Piece piece, final int who
                                     , final StringBuilder description) {

      description.append("Compound Move:  <br/>");
      for (Generator gen : generators) {
         gen.describeMoves(game, piece, who, description);
         description.append("<br/>");
      }
   }
}

package game.chess;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.eval.PieceEvaluator;
import game.chess.generator.Generator;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import java.util.Arrays;
import java.util.BitSet;

/** Base value analysis for a particular piece type. Defines parameters which can be used to generate a piece's precise positional value.
 */
public final class BasePieceValues
{
   // Tuning parameters.
   private static final double CENTIPAWN_SCALE_FACTOR = 31;
   private static final double JUMPER_SCALE_FACTOR = 1.1;
   private static final double RESTRICTED_SCALE_FACTOR = 0.9;

   /** Centipawn position weights, dependent on the side to move. */
   public final double [] midgameCellWeights,endgameCellWeights;
   public double baseMidValue,baseEndValue;

   /** Constructor. All parameters should be calculated upstream.
    */
   private BasePieceValues(Piece pieceType, int [] moveValues, int [] attackValues, int [] attacksOnFull, boolean isRestricted,
                           double meanCoverage, double meanDistance, int maxDistance, ChessImmutables data)
   {
      final double meanMoveValue = meanOf(moveValues);
      // Scales mobility by the square root of coverage over one plus the greatest step distance.
      // Example: coverage 1.0 with maxDistance 3 gives meanMoveValue times 0.5.
      final double weightedMoveValue  = meanMoveValue * Math.sqrt(meanCoverage / (1+maxDistance));
      final double meanEndAttackValue = meanOf(attackValues);
      final double meanMidAttackValue = meanOf(attacksOnFull);
      
      baseMidValue = CENTIPAWN_SCALE_FACTOR * (meanMidAttackValue + weightedMoveValue);
      baseEndValue = CENTIPAWN_SCALE_FACTOR * (meanEndAttackValue + weightedMoveValue);
      if (pieceType.isJumper()) baseMidValue *= JUMPER_SCALE_FACTOR; // Jumpers gain power on a crowded board.
      if (isRestricted)         baseEndValue *= RESTRICTED_SCALE_FACTOR;     // Restricted pieces lose power on an empty board.

      // Move the midgame and endgame values a third of the way towards each other.
      final double delta = (baseEndValue - baseMidValue) / 3;
      baseEndValue -= delta;
      baseMidValue += delta;

      midgameCellWeights = new double [data.topology.cellCount()];
      endgameCellWeights = new double [data.topology.cellCount()];
      // Only live cells get a weight, so other cells stay at zero until finalise adds the tables
      // and the promotion value to every index.
      for (int cell : data.topology.liveCells())
      {
         midgameCellWeights[cell] += baseMidValue + attacksOnFull[cell] * data.attackWt + moveValues[cell] * data.moveWt;
         endgameCellWeights[cell] += baseEndValue + attackValues[cell] * data.attackWt + moveValues[cell] * data.moveWt;
      }

      if (data.trace)
         System.out.println(pieceType.getClass().getSimpleName()+"."+pieceType.name() + ": meanCoverage=" + meanCoverage + ", meanDistance=" + meanDistance + ", maxDistance=" + maxDistance + ", moves(empty)=" + meanMoveValue + ", attacks(full)=" + meanMidAttackValue + ", attacks(empty)=" + meanEndAttackValue + ", isRestricted=" + isRestricted + ", isJumper=" + pieceType.isJumper() + ", value=" + baseMidValue+ "/" + baseEndValue);
   }

   /** Complete the piece-value by adding the promotion value
    */
   private void finalise(ChessImmutables data, Piece pieceType, double [] midPST, double [] endPST, double promotionValue)
   {
      final double midPromotionValue = promotionValue;
      final double endPromotionValue = promotionValue;

      // Both loops run to midPST.length, so the endgame table is assumed to be at least as long as
      // the midgame one.
      for (int cell=0 ; cell<midPST.length ; cell++)
         midgameCellWeights[cell] += midPST[cell] + midPromotionValue;
      for (int cell=0 ; cell<midPST.length ; cell++)
         endgameCellWeights[cell] += endPST[cell] + endPromotionValue;
      // Modify as indicated by the piece type's overrides.
      baseMidValue = pieceType.modifyBaseValue(data, baseMidValue + midPromotionValue, false);
      baseEndValue = pieceType.modifyBaseValue(data, baseEndValue + endPromotionValue, true);
      if (data.trace)
         System.out.println("... promotionValue: " + promotionValue + "\n...midPST: " + Arrays.toString(midgameCellWeights) + "\n...enddPST: " + Arrays.toString(endgameCellWeights));
   }

   /** Construct a new-made BasePieceValues from an existing template
    */
   private BasePieceValues(double [] midgameCellWeights, double [] endgameCellWeights, double baseMidValue, double baseEndValue)
   {
      this.midgameCellWeights = midgameCellWeights;
      this.endgameCellWeights = endgameCellWeights;
      this.baseMidValue = baseMidValue;
      this.baseEndValue = baseEndValue;
   }

   /** Produce a new instance by rotating this one by 180-degrees. */
   public BasePieceValues rotate180()
   {
      return new BasePieceValues(invert(midgameCellWeights), invert(endgameCellWeights), baseMidValue, baseEndValue);
   }

   /** Invert a list, i.e. row0 becomes transposed to the last row on the board.
    */
   private static final double [] invert(double [] list)
   {
      double [] result = new double [list.length];
      for (int idx=0 ; idx<list.length ; idx++)
         result[idx] = list[list.length-1-idx];
      return result;
   }

   /** Produce a new instance by mirroring this one in the X axis. */
   public BasePieceValues mirrorX(Topology topology)
   {
      return new BasePieceValues(mirrorX(topology, midgameCellWeights), mirrorX(topology, endgameCellWeights), baseMidValue, baseEndValue);
   }

   /** Reverse a dimension in a list, i.e. each row is reversed.
    */
   private static final double [] mirrorX(Topology topology, double [] list)
   {
      double [] result = new double [list.length];
      for (int idx=0 ; idx<list.length ; idx++)
      {
         int [] coords = topology.getCell(idx).gridPos;
         // Each cell takes its value from the cell with the same first coordinate and the second
         // coordinate reflected.
         int target = topology.calcCellId(coords[0],topology.dimensions()[1]-1-coords[1]);
         result[idx] = list[target];
      }
      return result;
   }

   
   /** Produce a new instance by mirroring this one in the Y axis. */
   public BasePieceValues mirrorY(Topology topology)
   {
      return new BasePieceValues(mirrorY(topology, midgameCellWeights), mirrorY(topology, endgameCellWeights), baseMidValue, baseEndValue);
   }

   /** Reverse a dimension in a list, i.e. each column is reversed.
    */
   private static final double [] mirrorY(Topology topology, double [] list)
   {
      double[] result = new double [list.length];
      for (int idx=0 ; idx<list.length ; idx++)
      {
         int [] coords = topology.getCell(idx).gridPos;
         // Each cell takes its value from the cell with the first coordinate reflected and the
         // same second coordinate.
         int target = topology.calcCellId(topology.dimensions()[0]-1-coords[0],coords[1]);
         result[idx] = list[target];
      }
      return result;
   }

   /** Determine the mean of a list of values. */
   private static final double meanOf(int[] list)
   {
      int sumMV = 0;
      for (int moveValue : list) sumMV += moveValue;
      // An empty array gives 0/0, which is NaN.
      return (double)sumMV / list.length;
   }

   public String toString()
   {
      return ", base value (mid)=" + baseMidValue + ", base value (end)=" + baseEndValue;
   }

   /** Calculate the base value and positional quality of a piece type for a particular player
    * @param game The game engine supplying topology and move generation.
    * @param pieceType The relevant piece type.
    * @param who The player to which this BasePieceValues applies.
    */
   public static BasePieceValues calcBasePieceValue(ChessEngine game, Piece pieceType, int who)
   {
      final Generator generator = pieceType.generator();
      final Topology topology = game.data.topology;
      final int cellCount = topology.cellCount();
      
      // Exploration for distance traversed, limits of the piece's mobility, and the average distances between cells
      int coverage = 0; boolean isRestricted = false; int maxDistance = 0;
      int sumDs = 0;
      final int [] stack = new int[cellCount];
      // Player 1 starts from the lower of the two middle cells on an even dimension and player 0
      // from the upper, so for the same piece on an even board the sides search from different
      // cells.
      final int centre = who==1
                            ? topology.calcCellId((topology.dimensions()[0]+1)/2-1,(topology.dimensions()[1]+1)/2-1)
                            : topology.calcCellId(topology.dimensions()[0]/2,       topology.dimensions()[1]/2);
      final BitSet visited = new BitSet(cellCount); int [] distance = new int[cellCount];
      // Breadth-first search over an array used as a queue. Each cell is marked visited when it is
      // queued, so it enters at most once, the array of cellCount entries never overflows, and its
      // distance is the fewest moves from the centre.
      int top = 0; stack[top++] = centre; visited.set(centre);
      for (int pos=0 ; pos<top ; pos++)
      {
         final int cell = stack[pos]; final int d = distance[cell];
         sumDs += d; maxDistance = Math.max(maxDistance, d);
         // Moves are generated on an empty board, so this measures where the piece can travel, not
         // what blocks it.
         final IBitBoard2D movesFrom = generator.movesFrom(game, pieceType, who, cell, false);
         for (int mvCell=movesFrom.nextSetBit(0) ; mvCell>=0 ; mvCell=movesFrom.nextSetBit(mvCell+1))
            if (!visited.get(mvCell))
            {
               stack[top++] = mvCell;
               visited.set(mvCell);
               distance[mvCell] = d + 1;
            }
      }
      final int cellsVisited = visited.cardinality();
         coverage += cellsVisited;
         // A piece counts as restricted when it cannot reach every cell from the centre, and this
         // lowers its endgame value.
         if (cellsVisited < cellCount)
            isRestricted = true;

      // Determine the moves and attacked-square values.
      final int attacks [] = new int[cellCount];
      final int moves [] = new int[cellCount];
      final int attacksOnFull [] = new int[cellCount];
      for (int cell : topology.liveCells())
      {
         final PieceState state = new PieceState(pieceType, cell, who, false, 0);
         final ThreatMap cellThreats = new ThreatMap(game, who);
         generator.threaten(game, state, cellThreats);
         moves[cell] = cellThreats.reachableCells.cardinality();
         attacks[cell] = cellThreats.attackedCellsAll.cardinality();
         // Attacks on a full board feed the midgame value, and threats on an empty board feed the
         // endgame value.
         attacksOnFull[cell] = generator.movesFrom(game, pieceType, who, cell, true).cardinality();
         
         if ( game.data.debug )
            for (int tcell : topology.liveCells())
               if (cellThreats.moveCounts[tcell] > 1)
                  System.out.println("Overlapping moves found for piece " + pieceType.name() + ". From: " + topology.cellToDescription(cell) + ", to: " + topology.cellToDescription(tcell));
      }

      final BasePieceValues bpv = new BasePieceValues(pieceType, moves, attacks, attacksOnFull, isRestricted,
                                                      (double)coverage / cellCount,
                                                      (double)sumDs / cellCount, maxDistance, game.data);

      return bpv;
   }

   public void finalise(ChessEngine game, Piece pieceType, int who, double [] pieceScores)
   {
      // Add a promotion allowance based on the most valuable piece type this one can promote to.
      final PieceEvaluator gen = pieceType.pieceEvaluationGenerator();
      double score = 0;
      // In games with drops, no promotion allowance is added, so score stays 0.
      if ( !game.data.hasDrops )
         for (Piece p : game.data.promotionRule.promotionsForPiece(game, who, pieceType))
            score = Math.max(score, pieceScores[p.ordinal()]);
      System.out.println(game.data.hasDrops
            ? "Promotions ignored - game has drops."
            : pieceType.name()+": promotion value = " + score);
      // A fifth of a percent of the best promotion target's score is added, for example 900 gives
      // 45.
      finalise(game.data, pieceType, gen.midgamePST(game, pieceType, who,pieceScores), gen.endgamePST(game, pieceType, who, pieceScores), score/20);
   
   }
}

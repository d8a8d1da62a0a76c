/*
 * Generates moves for a piece that combines one or two King steps with moves of up to three steps
 * along a ray, all added to the engine as multi-moves. generate works through three stages, and in
 * the first a dedup bitboard ensures each single-cell destination is added once. threaten and
 * movesFrom both use jumpsFrom, a lazily filled per-cell cache of the cells within two steps plus
 * the third cell of each ray. init must run before them, as it stores that cache and a direction
 * lookup table in the engine's extras map under this instance's keys.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

import java.util.Arrays;

/**
 * Moves as a Lion or as a Lion-Dog.
 */
public final class FuriousFiend implements Generator
{
  private final Object JUMPS = new Object();
  private final Object DIRECTIONS = new Object();
  /**
   * Length of the ray move, and the number of ray cells recorded per direction in init.
   */
  private final static int MAX_STEPS = 3;
      
  @Override
  public final void generate
  (
    final ChessEngine game,
    final PieceState piece,
    final boolean isInCheck,
    final boolean justOne
  )
  {
    final Topology t = game.data.topology;
    final int from = piece.cell;

    // Destinations already added as single-cell moves.
    final IBitBoard2D dedup = game.data.bbContext.createBitBoard2D();

    // 1. Lion moves: one or two King steps.
    for (final int first : t.neighbours()[from])
    {
      // If the first cell cannot be entered, its neighbours are still offered as single-cell
      // leaps, but no path stops on it.
      if (!game.isLegalPassiveEndpoint(piece, first) && !game.canCapture(piece, first))
      {
        for (final int second : t.neighbours()[first])
        {
          if ((game.isLegalPassiveEndpoint(piece, second) || game.canCapture(piece, second))
            && !dedup.get(second))
          {
            game.addMultiMove(piece, from, new int[] {second});
            dedup.set(second);
          }
        }
      }
      else
      {
        if (!dedup.get(first))
        {
          game.addMultiMove(piece, from, new int[] {first});
          dedup.set(first);
        }
        for (final int second : t.neighbours()[first])
        {
          // second == from gives the out-and-back move, accepted without the endpoint checks.
          if (second == from || game.isLegalPassiveEndpoint(piece, second)
            || game.canCapture(piece, second))
          {
            game.addMultiMove(piece, from, new int[] {first, second});
            if (second != from && !dedup.get(second))
            {
              game.addMultiMove(piece, from, new int[] {second});
              dedup.set(second);
            }
          }
        }
      }
    }
    // 2. Three steps along a ray, stopping on each intermediate cell
    // that can be entered.
    final int[] cells = new int[MAX_STEPS];
    for (final int[] ray : t.radials()[from])
    {
      // The final cell must be enterable.
      if (ray.length >= MAX_STEPS
        && (game.isLegalPassiveEndpoint(piece, ray[2])
          || game.canCapture(piece, ray[2])))
      {
        int count = 0;
        if (game.isLegalPassiveEndpoint(piece, ray[0])
          || game.canCapture(piece, ray[0]))
        {
          cells[count++] = ray[0];
        }
        if (game.isLegalPassiveEndpoint(piece, ray[1])
          || game.canCapture(piece, ray[1]))
        {
          cells[count++] = ray[1];
        }
        cells[count++] = ray[2];
        game.addMultiMove(piece, from, Arrays.copyOf(cells, count));
      }
    }
    // 3. If both of the first two cells along a ray can be entered,
    // we can move to the second location and back to the first.
    for (final int[] ray : t.radials()[from])
    {
      if (ray.length >= 2
        && (game.isLegalPassiveEndpoint(piece, ray[1])
          || game.canCapture(piece, ray[1])))
      {
        if ((game.isLegalPassiveEndpoint(piece, ray[0])
          || game.canCapture(piece, ray[0])))
        {
          // The path stops first on ray[1] and ends back on ray[0].
          game.addMultiMove(piece, from, new int[]
            {ray[1], ray[0]});
        }
      }
    }
  }

  @Override
  public final void threaten
  (
    final ChessEngine game,
    final PieceState piece,
    final ThreatMap threatMap
  )
  {
    threatMap.piecePresent(piece);

    final IBitBoard2D jumps = jumpsFrom(game, piece.cell);
    for (int to = jumps.nextSetBit(0); to >= 0; to = jumps.nextSetBit(to + 1))
    {
      // The piece's own cell is never marked.
      if (to == piece.cell)
      {
        continue;
      }
      threaten(game, piece, threatMap, to);
    }
  }
  
  private final static void threaten
  (
    final ChessEngine game,
    final PieceState stepper,
    final ThreatMap threatMap,
    final int to
  )
  {
    // moveTo marks only cells the piece could move to, while every non-negative cell passed in is
    // attacked.
    if (to >= 0 && game.isLegalPassiveEndpoint(stepper, to))
    {
      threatMap.moveTo(stepper, to);
    }
    if (to >= 0)
    {
      threatMap.attack(stepper, to);
    }
  }

  @Override
  public final IBitBoard2D movesFrom
  (
    final ChessEngine game,
    final Piece pieceType,
    final int who,
    final int from,
    final boolean isAttacks
  )
  {
    // who, pieceType and isAttacks make no difference here; moves and attacks share one area.
    return jumpsFrom(game, from);
  }
  
  private final IBitBoard2D jumpsFrom(final ChessEngine game, final int from)
  {
    // One board per cell, shared by all players and filled on first use.
    final IBitBoard2D[] jumpMap = (IBitBoard2D[]) game.data.extras.get(JUMPS);
    if (jumpMap[from] == null)
    {
      final IBitBoard2D seed = game.data.bbContext.createBitBoard2D(from);
      final IBitBoard2D one = seed.allAdjacentInclusive(game.data.bbContext);
      final IBitBoard2D two = one.allAdjacentInclusive(game.data.bbContext);
      // Exclude the starting cell.
      two.andNot(seed);
      jumpMap[from] = two;
      // Add the third cell along each ray.
      for (int[] ray: game.topology().radials()[from])
      {
        // With MAX_STEPS 3, only ray[2] is added by this loop.
        for (int ridx = 2; ridx < ray.length && ridx < MAX_STEPS; ridx++)
        {
          jumpMap[from].set(ray[ridx]);
        }
      }
    }
    // Callers get the deepCopy result, not the cached board itself.
    return jumpMap[from].deepCopy();
  }

  @Override
  public final void init
  (
    final ChessImmutables data,
    final Topology t
  )
  {
    final IBitBoard2D[] jumpMap = new IBitBoard2D[t.cellCount()];
    data.extras.put(JUMPS, jumpMap);
    // A cellCount by cellCount table, where -1 means no direction links the two cells within three
    // ray steps.
    final int[][] directionLookup = new int[t.cellCount()][t.cellCount()];
    for (int cell = 0; cell < t.cellCount(); cell++)
    {
      Arrays.fill(directionLookup[cell], -1);
    }
    // Only live cells get entries; rows for other cells stay all -1.
    for (final int from : t.liveCells())
    {
      for (int dirn = 0; dirn < t.numDirections(); dirn++)
      {
        final int[] ray = t.radials()[from][dirn];
        // If two directions reach the same cell, the later direction index is kept.
        for (int idx = 0; idx < ray.length && idx < MAX_STEPS; idx++)
        {
          // When moving from from to ray[idx], we're moving in direction dirn.
          directionLookup[from][ray[idx]] = dirn;
        }
      }
    }
    data.extras.put(DIRECTIONS, directionLookup);
  }
  
  @Override
  public final void describeMoves
  (
    final ChessEngine game,
    final Piece piece,
    final int who,
    final StringBuilder description
  )
  {
    // The text is the same whatever who is.
    description.append("May move as a Lion or as a Lion-Dog.");
  }
  
  @Override
  public void modifyRules(final ChessImmutables data)
  {
  }
}

/*
 * Generates moves for a piece with Lion-style double moves along an allowed set of directions,
 * then hands over to a secondary generator for its other moves. generate tries one step along each
 * allowed direction and, from there, a second step along each allowed direction. Single-cell moves
 * are added once each through a dedup bitboard, and two-step paths are added as multi-moves.
 * threaten marks cells one and two steps away before deferring to the secondary generator, while
 * movesFrom returns a cached two-step area per player and cell merged with the secondary's cells.
 * init must run first, since it creates the cache that movesFrom reads from the engine's extras
 * map.
 */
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
 * Lion-like double moves along the given directions, combined with
 * the moves of a secondary generator.
 */
public final class FreeEagle implements Generator
{
  /**
   * Per-instance key into data.extras for the cache created in init, so two FreeEagle generators
   * keep separate caches.
   */
  private final Object JUMPS = new Object();

  /** Only movement along these directions is subject to double-moves. */
  private final int[][] directions;
  
  /** Generator for the piece's other moves. */
  private final Generator secondary;
  
  public FreeEagle
  (
    final int[][] directions,
    final Generator secondary
  )
  {
    // directions is indexed by owner - 1, each row holding direction indexes into the topology's
    // adjacency table.
    this.directions = directions;
    this.secondary = secondary;
  }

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
    
    // Directions come from the owner's own row, so players can have different double-move
    // directions.
    for (final int dirn : directions[piece.owner - 1])
    {
      // First move.
      final int mid = t.adjacencies()[from][dirn];
      // A negative adjacency means no cell lies that way.
      if (mid >= 0)
      {
        // If the first step is a legal capture or passive destination,
        // we can stop there or take a second step (including back home).
        if (game.isLegalPassiveEndpoint(piece, mid) || game.canCapture(piece, mid))
        {
          // dedup stops a single-cell destination being added twice when several paths reach it.
          if (!dedup.get(mid))
          {
            game.addMultiMove(piece, from, new int[] {mid});
            dedup.set(mid);
          }
          for (final int dirn2 : directions[piece.owner - 1])
          {
            final int end = t.adjacencies()[mid][dirn2];
            // end == from is accepted without the endpoint checks, giving a move out to mid and
            // back home.
            if (end >= 0 && (end == from || game.isLegalPassiveEndpoint(piece, end)
                  || game.canCapture(piece, end)))
            {
              // The two-step path is added for each qualifying end without dedup, since paths
              // through different mid cells are different moves.
              game.addMultiMove(piece, from, new int[] {mid, end});
              if (end != from && !dedup.get(end))
              {
                // The same end is also offered as a single-cell leap, once only.
                game.addMultiMove(piece, from, new int[] {end});
                dedup.set(end);
              }
            }
          }
        }
        else
        {
          // The first step can't end there, but we may still leap to the second cell.
          for (final int dirn2 : directions[piece.owner - 1])
          {
            // With mid not enterable, only a direct leap to end is added; no path stops on mid.
            final int end = t.adjacencies()[mid][dirn2];
            if (end >= 0 && (game.isLegalPassiveEndpoint(piece, end)
                  || game.canCapture(piece, end)))
            {
              if (!dedup.get(end))
              {
                game.addMultiMove(piece, from, new int[] {end});
                dedup.set(end);
              }
            }
          }
        }
      }
    }
    // Consider non-double-moves
    secondary.generate(game, piece, isInCheck, justOne);
  }


  @Override
  public final void threaten
  (
    final ChessEngine game,
    final PieceState piece,
    final ThreatMap threatMap
  )
  {
    final Topology t = game.data.topology;
    threatMap.piecePresent(piece);

    // The cells reached by two steps along the double-move directions.
    for (final int dirn : directions[piece.owner - 1])
    {
      // Two-step cells are marked first; end may be negative here, which the helper ignores.
      final int mid = t.adjacencies()[piece.cell][dirn];
      if (mid >= 0)
      {
        for (final int dirn2 : directions[piece.owner - 1])
        {
          final int end = t.adjacencies()[mid][dirn2];
          // Stepping back to the piece's own cell is not marked.
          if (end != piece.cell)
          {
            threaten(game, piece, threatMap, end);
          }
        }
      }
    }
    // The first cell along each double-move direction.
    for (final int dirn : directions[piece.owner - 1])
    {
      // The first cell of the ray in each direction is marked; an empty ray is skipped.
      final int[] rayFirst = t.radials()[piece.cell][dirn];
      if (rayFirst.length > 0)
      {
        threaten(game, piece, threatMap, rayFirst[0]);
      }
    }
    
    // Consider non-double-moves
    secondary.threaten(game, piece, threatMap);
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
    // Cached per player and cell, and filled on first request.
    IBitBoard2D[][] jumpMap = (IBitBoard2D[][]) game.data.extras.get(JUMPS);
    if (jumpMap[who][from] == null)
    {
      jumpMap[who][from] = game.data.bbContext.createBitBoard2D(from);
      // Add in all cells that are within two adjacency steps.
      jumpMap[who][from] =
        jumpMap[who][from].allDiagAdjacentInclusive(game.data.bbContext);
      jumpMap[who][from] =
        jumpMap[who][from].allDiagAdjacentInclusive(game.data.bbContext);
    }
    // The OR below goes into the deepCopy result, not into jumpMap itself.
    final IBitBoard2D result = jumpMap[who][from].deepCopy();
    result.or(secondary.movesFrom(game, pieceType, who, from, isAttacks));
    return result;
  }

  @Override
  public final void init(final ChessImmutables data, final Topology t)
  {
    // One row per player number up to numPlayers, indexed directly by who in movesFrom; entries
    // stay null until first asked for.
    final IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers+1][t.cellCount()];
    data.extras.put(JUMPS, jumpMap);
    // The secondary generator is initialised along with this one.
    secondary.init(data, t);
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
    description.append("May use the double-moving powers of the Lion in the ");
    // Directions are compared by reference with the shared constants; an equal but separate array
    // falls through to the listing branch.
    if (directions == ChessConstants.ORTHOGONALS)
    { 
      description.append(" orthogonal directions.");
    }
    else if (directions == ChessConstants.DIAGONALS)
    { 
      description.append(" diagonal directions.");
    }
    else if (directions == ChessConstants.ALL_DIRECTIONS)
    {
      description.append(" orthogonal and diagonal directions.");
    }
    else
    {
      // Names are joined with commas, with " or " before the last; directions named a, b and c
      // give "a,b, or c".
      for (final int dirn : directions[who-1])
      {
        if (dirn != directions[who-1][0])
        {
          description.append(",");
        }
        if (dirn == directions[who-1][directions[0].length - 1])
        {
          description.append(" or ");
        }
        description.append(game.topology().directionName(dirn));
      }
    }

    // The secondary's description follows straight after, with no separator.
    secondary.describeMoves(game, piece, who, description);
  }
  
  @Override
  public void modifyRules(final ChessImmutables data)
  {
  }

}

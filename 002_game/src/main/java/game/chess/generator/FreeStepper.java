/*
 * Generates moves for a piece that makes a number of King-like steps, with its reachable cells
 * computed by ChessGenUtils.steppingDestinations from the occupied cells and that step count.
 * generate turns each reachable cell into a capture, a plain move, or both. threaten attacks
 * reachable cells and threatens the rest of a fixed two-step area, and movesFrom returns that
 * two-step area alone.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/** Makes a move not unlike a King's in any direction. */
public final class FreeStepper implements Generator
{
  /**
   * Step count passed to steppingDestinations; threaten and movesFrom use a fixed two-step area
   * whatever its value.
   */
  private final int radius;
  
  public FreeStepper(final int radius)
  {
    this.radius = radius;
  }

  @Override
  public final void generate
  (
    final ChessEngine game,
    final PieceState slider,
    final boolean isInCheck,
    final boolean justOne
  )
  {
    final int from = slider.cell;
    // Occupancy is taken from both players' threat maps, as seen from the slider's owner.
    final ThreatMap myThreats = game.threatMaps.myThreatMap(slider.owner);
    final ThreatMap enemyThreats = game.threatMaps.enemyThreatMap(slider.owner);
    
    // Occupied cells are those occupied by either side.
    IBitBoard2D occupied = myThreats.occupiedCells.deepCopy();
    occupied.or(enemyThreats.occupiedCells);
    
    // Compute all legal destinations.
    final IBitBoard2D reachable = ChessGenUtils.steppingDestinations
    (
      game,
      slider,
      occupied,
      radius
    );
    
    // Now determine captures and passive moves.
    for (int to = reachable.nextSetBit(0); to >= 0;
        to = reachable.nextSetBit(to + 1))
    {
      // A cell can yield both a capture and a plain move if the engine allows both there.
      if (game.canCapture(slider, to))
      {
        game.addCapture(slider, from, to);
      }
      if (game.isLegalPassiveEndpoint(slider, to))
      {
        game.addTranslate(slider, from, to);
      }
    }
  }


  @Override
  public final void threaten
  (
    final ChessEngine game,
    final PieceState slider,
    final ThreatMap threatMap
  )
  {
    final int from = slider.cell;
    threatMap.piecePresent(slider);
    
    // All cells within two adjacency steps.
    IBitBoard2D extent = game.data.bbContext.createBitBoard2D(from);
    extent = extent.allAdjacentInclusive(game.data.bbContext);
    extent = extent.allAdjacentInclusive(game.data.bbContext);
    
    // We ignore all players' perspectives - we're just checking occupiedness.
    IBitBoard2D occupied = game.data.bbContext.createBitBoard2D();
    // Occupancy is rebuilt here from the piece lists of players 1 and 2, not from the threat maps.
    for (int who = 1; who <= 2; who++)
    {
      for (final PieceState p : game.pieceStates[who])
      {
        occupied.set(p.cell);
      }
    }
    
    // Compute all legal destinations.
    final IBitBoard2D reachable = ChessGenUtils.steppingDestinations
    (
      game,
      slider,
      occupied,
      radius
    );
    
    for (int to = extent.nextSetBit(0); to >= 0;
        to = extent.nextSetBit(to + 1))
    {
      if (from == to)
      {
        // Skip the piece's own cell.
        continue;
      }
      
      // Reachable cells are attacked; the rest of the extent is only threatened.
      if (reachable.get(to))
      {
        threatMap.attack(slider, to);
      }
      else
      {
        threatMap.threaten(slider, to);
      }
      // moveTo is marked for any legal passive endpoint in the area, reachable or not.
      if (game.isLegalPassiveEndpoint(slider, to))
      {
        threatMap.moveTo(slider, to);
      }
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
    // The area depends only on from: radius, who and isAttacks do not change it, and the from cell
    // itself is the seed.
    IBitBoard2D lionIsland = game.data.bbContext.createBitBoard2D(from);
    lionIsland = lionIsland.allAdjacentInclusive(game.data.bbContext);
    lionIsland = lionIsland.allAdjacentInclusive(game.data.bbContext);
    
    return lionIsland;
  }

  @Override
  public final void init(ChessImmutables data, Topology topology)
  {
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
    // With radius 2 this reads "May make 2 consecutive King steps in any direction, but may only
    // capture once."
    description.append(new StringBuilder("May make ")
      .append(radius)
      .append(" consecutive King steps in any direction, but may only capture once.")
    .toString());
  }
  
  @Override
  public void modifyRules(final ChessImmutables data)
  {
  }
}

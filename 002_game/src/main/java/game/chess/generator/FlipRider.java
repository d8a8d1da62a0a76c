/*
 * Generates moves and threats for a piece that rides by alternating two leaps. From its cell it
 * takes the first leap of a pair, then the second, then the first again, and so on. It stops when
 * it leaves the board, meets a cell it cannot pass, or reaches its distance limit. generate walks
 * each pair and reports captures and plain moves to the engine, and threaten marks the same paths
 * in a ThreatMap, using threaten instead of attack for cells beyond the first blocker. movesFrom
 * returns a bitboard of cells along the paths. Leap offsets are turned into each owner's
 * orientation by transformX and transformY, and all three walks share tooFar while counting
 * distance in their own way.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/** Makes any number of non-capturing or capturing jumps, alternating between two leaps. */
public final class FlipRider implements Generator
{
  /**
   * Each entry is a pair of alternating leaps, each given as the offsets
   * in x and y from one location to the next.
   */
  private final int[][][] shifts;
  /**
   * Ride limit read by tooFar: a positive value caps the count, zero means half the board width,
   * and a negative value means no limit.
   */
  private final int maxDistance;
  /**
   * When true the rider never captures: generate skips capture checks, threaten marks nothing, and
   * movesFrom returns no attack cells.
   */
  private final boolean isPassive;
  
  public FlipRider(final int[][][] shifts, final int maxDistance, final boolean isPassive)
  {
    this.shifts = shifts;
    this.maxDistance = maxDistance;
    this.isPassive = isPassive;
  }

  public FlipRider(final int[][][] shifts)
  {
    // -1 selects the no-limit case in tooFar, and the rider may capture.
    this(shifts, -1, false);
  }

  /**
   * Must the piece stop riding?
   * (If we have a positive maximum distance, have we reached it?
   *  Or if the maximum distance is zero, are we
   *  half-way across the board?)
   */
  private final boolean tooFar(final int distance, final int boardLength)
  {
    // Example: with maxDistance 0 on a board 8 wide, the fourth completed pair (distance 4 >= 8 >> 1
    // = 4) is the last.
    if (maxDistance > 0 && distance >= maxDistance
     || maxDistance == 0 && distance >= boardLength >> 1)
    {
      return true;
    }
    // A negative maximum distance means no limit.
    return false;
  }

  @Override
  public final void generate(final ChessEngine game, final PieceState rider,
    final boolean isInCheck, final boolean justOne)
  {
    final int from = rider.cell;
    final Topology t = game.topology();

    // gridPos gives the (x, y) grid coordinates that the leap offsets are added to.
    final int[] pos = t.getCell(from).gridPos;

    // Each pair is ridden separately from the starting cell, so a blocker on one path does not
    // shorten another.
    for (final int[][] shift : shifts)
    {
      int distance = 0;
      // Grid position of the cell we're going to next.
      int x = pos[0];
      int y = pos[1];
      // Each pass makes one first leap and, if that stayed on the board, one second leap.
      while (t.onBoard(x, y))
      {
        // Offsets are mapped into the owner's orientation; for owner 2, a leap of (1, 2) becomes
        // (-1, -2).
        x += transformX(rider.owner, shift[0][0], shift[0][1]);
        y += transformY(rider.owner, shift[0][0], shift[0][1]);
        // The id is used only after the onBoard check below succeeds.
        final int to = t.calcCellId(x, y);
        if (t.onBoard(x, y))
        {
          // The capture is recorded before the passability check, so the rider can capture on a
          // cell it cannot ride beyond.
          if (!isPassive && game.canCapture(rider, to))
          {
            game.addCapture(rider, from, to);
            // With justOne, the search ends as soon as the engine's action list is non-empty.
            if (justOne && !game.isEmptyActionsList())
            {
              return;
            }
          }
          // We can't continue beyond a cell that isn't passable.
          if (!game.isPassable(rider, to))
          {
            break;
          }
          else if (game.isLegalPassiveEndpoint(rider, to))
          {
            game.addTranslate(rider, from, to);
            if (justOne && !game.isEmptyActionsList())
            {
              return;
            }
          }
        }
        // The second leap is only taken when the first landed on the board.
        if (!t.onBoard(x, y))
        {
          break;
        }
        // The second leap starts from where the first landed, not from the starting cell.
        x += transformX(rider.owner, shift[1][0], shift[1][1]);
        y += transformY(rider.owner, shift[1][0], shift[1][1]);
        final int toTwo = t.calcCellId(x, y);
        if (t.onBoard(x, y))
        {
          if (!isPassive && game.canCapture(rider, toTwo))
          {
            game.addCapture(rider, from, toTwo);
            if (justOne && !game.isEmptyActionsList())
            {
              return;
            }
          }
          if (!game.isPassable(rider, toTwo))
          {
            break;
          }
          else if (game.isLegalPassiveEndpoint(rider, toTwo))
          {
            game.addTranslate(rider, from, toTwo);
            if (justOne && !game.isEmptyActionsList())
            {
              return;
            }
          }
          // distance counts completed pairs and rises only when the second leap lands on the
          // board; a second leap off the board ends the loop through its condition.
          distance++;
          // Checked only after a full pair, so a limit of 1 still allows both leaps of the first
          // pair.
          if (tooFar(distance, t.dimensions()[0]))
          {
            break;
          }
        }
      }
    }
  }

  @Override
  public final void threaten(final ChessEngine game, final PieceState rider,
    final ThreatMap threatMap)
  {
    // A passive rider does not even register its presence with piecePresent.
    if (isPassive)
    {
      return;
    }
    final int from = rider.cell;
    final Topology t = game.topology();
    
    final int[] pos = t.getCell(from).gridPos;

    threatMap.piecePresent(rider);

    final int[] ray = new int[Math.max(t.dimensions()[0], t.dimensions()[1])];

    for (final int[][] shift : shifts)
    {
      // rcount rises once per pass, that is once per pair, and is the count given to tooFar.
      int rcount = 0;
      // Are we blocked by a non-passable cell?
      int skipped = 0;
      // Grid position of the cell we're going to next.
      int x = pos[0];
      int y = pos[1];
      while (t.onBoard(x, y))
      {
        x += transformX(rider.owner, shift[0][0], shift[0][1]);
        y += transformY(rider.owner, shift[0][0], shift[0][1]);
        final int to = t.calcCellId(x, y);
        ray[rcount++] = to;
        // Before any blocker, a cell is attacked, and also marked as a move target when passable;
        // the first impassable cell is still attacked, then sends later cells to the branch below.
        if (skipped == 0 && t.onBoard(x, y))
        {
          threatMap.attack(rider, to);
          if (game.isPassable(rider, to))
          {
            threatMap.moveTo(rider, to);
          }
          else
          {
            skipped ++;
          }
        }
        else if (t.onBoard(x, y))
        {
          // Past the first blocker, cells get only threaten, up to and including the next
          // impassable cell, where the path ends.
          threatMap.threaten(rider, to);
          if (!game.isPassable(rider, to))
          {
            break;
          }
        }
        else
        {
          break;
        }
        x += transformX(rider.owner, shift[1][0], shift[1][1]);
        y += transformY(rider.owner, shift[1][0], shift[1][1]);
        final int toTwo = t.calcCellId(x, y);
        if (skipped == 0 && t.onBoard(x, y))
        {
          threatMap.attack(rider, toTwo);
          if (game.isPassable(rider, toTwo))
          {
            threatMap.moveTo(rider, toTwo);
          }
          else
          {
            skipped ++;
          }
        }
        else if (t.onBoard(x, y))
        {
          threatMap.threaten(rider, toTwo);
          if (!game.isPassable(rider, toTwo))
          {
            break;
          }
        }
        else
        {
          break;
        }

        // Reached only when both leaps landed on the board, so as in generate the limit counts
        // whole pairs.
        if (tooFar(rcount, t.dimensions()[0]))
        {
          break;
        }
      }
    }
  }

  @Override
  public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType,
    final int who, final int from, final boolean isAttacks)
  {
    final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
    final Topology t = game.topology();
    final int[] pos = t.getCell(from).gridPos;
    
    // Without isAttacks, every cell along each path is marked whether blocked or not, since board
    // contents are never consulted.
    if (!isAttacks)
    {
      for (final int[][] shift : shifts)
      {
        int count = 0;
        int x = pos[0];
        int y = pos[1];
        // Attempt to move twice.
        while (t.onBoard(x, y))
        {
          // The starting cell is marked too, on the first pass.
          temp.set(t.calcCellId(x, y));
          x += transformX(who, shift[0][0], shift[0][1]);
          y += transformY(who, shift[0][0], shift[0][1]);
          // count rises once per leap, twice per pair, so a limit is reached in half as many pairs
          // as in generate: with maxDistance 4 the loop stops after 2 pairs.
          count++;
          if (t.onBoard(x, y))
          {
            temp.set(t.calcCellId(x, y));
          }
          else
          {
            break;
          }
          x += transformX(who, shift[1][0], shift[1][1]);
          y += transformY(who, shift[1][0], shift[1][1]);
          // A second leap off the board is not marked, and the loop condition then ends this path.
          if (t.onBoard(x, y))
          {
            temp.set(t.calcCellId(x, y));
          }
          count++;
          if (tooFar(count, t.dimensions()[0]))
          {
            break;
          }
        }

      }
      return temp;
    }
    else if (!isPassive)
    {
      for (final int[][] shift : shifts)
      {
        // Attack cells are only the first leap of each pair from the start cell, not the whole
        // ride.
        int x = pos[0] + transformX(who, shift[0][0], shift[0][1]);
        int y = pos[1] + transformY(who, shift[0][0], shift[0][1]);
        if (t.onBoard(x, y))
        {
          temp.set(t.calcCellId(x, y));
        }
      }
      return temp;
    }
    // A passive rider has no attacks.
    else return temp;
  }

  /**
   * Nothing is precomputed; every walk reads the topology at call time.
   */
  @Override
  public final void init(final ChessImmutables data, final Topology topology)
  {
  }
  
  /**
   * Maps a leap given from player 1's view into player who's orientation: 1 keeps (dx, dy), 2
   * gives (-dx, -dy), 3 swaps to (dy, dx), and 4 gives (-dy, -dx); this returns the x part.
   */
  private final static int transformX(final int who, final int dx, final int dy)
  {
    switch (who)
    {
      case 1:
        return dx;
      case 2:
        return -dx;
      case 3:
        return dy;
      case 4:
        return -dy;
      default:
        return dx;
    }
  }
  
  /**
   * Y part of the same mapping; for example, owner 3 turns the leap (1, 2) into (2, 1).
   */
  private final static int transformY(final int who, final int dx, final int dy)
  {
    switch (who)
    {
      case 1:
        return dy;
      case 2:
        return -dy;
      case 3:
        return dx;
      case 4:
        return -dx;
      default:
        return dx;
    }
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
    description.append("Makes sequential alternating leaps.<br/>");
    description.append("From the 1st player's perspective, can make the following jumps:<br/>");
    boolean first = true;
    for (final int[][] shift : shifts)
    {
      if (!first)
      {
        description.append(",");
      }
      first = false;
      // Offsets are shown after mapping for who; a leap (2, 0) for player 1 prints as {+2,0},
      // since only positive values get a plus sign.
      final int dx = transformX(who, shift[0][0], shift[0][1]);
      final int dy = transformY(who, shift[0][0], shift[0][1]);
      description.append("{")
        .append(dx > 0 ? "+" : "")
        .append(dx)
        .append(",")
        .append(dy > 0 ? "+" : "")
        .append(dy)
      .append("}");
    }
    description.append("<br/>");
    description.append("Alternating with these jumps:<br/>");
    first = true;
    // Second leaps are listed in the same order as the first ones, so the nth entries of the two
    // lists form one pair.
    for (final int[][] shift : shifts)
    {
      if (!first)
      {
        description.append(",");
      }
      first = false;
      final int dx = transformX(who, shift[1][0], shift[1][1]);
      final int dy = transformY(who, shift[1][0], shift[1][1]);
      description.append("{")
        .append(dx > 0 ? "+" : "")
        .append(dx)
        .append(",")
        .append(dy > 0 ? "+" : "")
        .append(dy)
      .append("}");
    }
  }

  @Override
  public void modifyRules(final ChessImmutables data)
  {
  }
}

package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Steps once by a grid offset, then slides along a direction from there,
 * landing only on every other square of the ray.
 * Typically used in a typed array as an overall piece generator.
 */
public final class SpottedSlider implements Generator
{
  //----------------------------------------------------------------------
  // Instance variables
  //----------------------------------------------------------------------
  
  /**
   * Per player, the moves of the piece.
   * Each entry is {dx, dy, slide direction}: the grid offset of the
   * initial step, then the direction slid from the stepped-to cell.
   */
  private final int[][][] directions;
  
  //----------------------------------------------------------------------
  // Construction
  //----------------------------------------------------------------------
  
  public SpottedSlider(final int[][][] directions)
  {
    this.directions = directions;
  }
  
  //----------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------
  
  @Override
  public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne)
  {
    //cells already handled, so the same destination is not added twice
    final IBitBoard2D visited = game.data.bbContext.createBitBoard2D();
    
    final Topology t = game.topology();
    final int from = slider.cell;

    //all directions
    for (final int[] dirns: directions[slider.owner - 1])
    {
      //one initial step
      final int step = SpottedSlider.doStep(t,from,dirns);
      // The slide starts only if the step cell is on the board and passable; a blocked step cell
      // ends this direction.
      if(step >= 0 && SpottedSlider.addMoveOrCapture(game,slider,visited,step))
      {
        //slide along the ray, every other square
        final int[] ray = t.radials()[step][dirns[2]];
        // Odd indices only: ray[0] is the square next to the step cell, so i=1,3,5 land two, four
        // and six squares away from it.
        for(int i = 1; i < ray.length; i+=2)
        {
          if(!SpottedSlider.addMoveOrCapture(game,slider,visited,ray[i]))
          {
            // Stops at the first impassable landing square; the skipped squares in between are
            // never tested, so pieces on them do not block.
            break;
          }
        }
      }
    }
  }
  
  /**
   * Subroutine to decide whether to add a move or capture
   * @param game The game.
   * @param piece The moving piece.
   * @param visited The cells already handled.
   * @param to The cellid to try.
   * @return True if the piece may continue past this cell.
   */
  private final static boolean addMoveOrCapture(final ChessEngine game, final PieceState piece, final IBitBoard2D visited, final int to)
  {
    //capture?
    if(game.canCapture(piece,to) && !visited.get(to))
    {
      // Both the capture and the translate tests run, so one cell can add both if the game reports
      // it as both capturable and a legal passive endpoint.
      game.addCapture(piece, piece.cell, to);
    }
    
    //empty passive endpoint?
    if(game.isLegalPassiveEndpoint(piece, to) && !visited.get(to))
    {
      game.addTranslate(piece, piece.cell, to);
    }
    
    // Marked after both checks so a cell reached by two directions produces its move or capture
    // once.
    visited.set(to);
    
    //continue along ray if the cell is passable,
    //otherwise stop generating along that ray
    return game.isPassable(piece, to);
  }

  /**
   * Subroutine to perform a single step by a grid offset.
   * @param t The topology
   * @param from The start cell.
   * @param dirns The step offset and the slide direction.
   * @return The ray's start cell if on the board, else -1.
   */
  private final static int doStep(final Topology t, final int from, final int[] dirns)
  {
    // Cloned so that adding the offset does not alter the topology's stored grid position.
    int[] coords = t.getCell(from).gridPos.clone();
    coords[0] += dirns[0];
    coords[1] += dirns[1];

    if(t.onBoard(coords))
    {
      // Returns a cell id, always 0 or more, so callers can treat any negative value as off the
      // board.
      return t.calcCellId(coords);
    }

    return -1; //off the board
  }
  
  @Override
  public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap)
  {
    //cells already handled, so the same cell is not reported twice
    final IBitBoard2D visited = game.data.bbContext.createBitBoard2D();
    
    final Topology t = game.topology();
    final int from = slider.cell;
    //all directions
    threatMap.piecePresent(slider);
    for (final int[] dirns: directions[slider.owner - 1])
    {
      //one initial step
      final int step = SpottedSlider.doStep(t,from,dirns);
      if(step < 0)
        continue;
      
      //step gives 1 attack and maybe a move
      boolean capped = false; //set once the ray is blocked
      // The visited checks stop a step cell shared by several directions from being reported
      // twice; ray cells are not checked.
      if(!visited.get(step))
        threatMap.attack(slider,step);
      if(game.isPassable(slider,step))
      {
        if(!visited.get(step))
          threatMap.moveTo(slider,step);
      }
      else
      {
        // A blocked step cell still lets the ray below be walked, but only as post-screen threats.
        capped = true;
      }
      visited.set(step);

      //slide along the ray, every other square
      final int[] ray = game.topology().radials()[step][dirns[2]];
      for(int i = 1; i < ray.length; i+=2)
      {
        if(!capped)
        {
          //each slide gives 1 attack and maybe a move
          threatMap.attack(slider,ray[i]);
          if(game.isPassable(slider,ray[i]))
            threatMap.moveTo(slider, ray[i]);
          else
            capped = true;
        }
        else //post-screen threat
        {
          // Past the first block, squares are threatened rather than attacked, until a second
          // impassable landing square ends the ray.
          threatMap.threaten(slider,ray[i]);
          if(!game.isPassable(slider,ray[i]))
            break;
        }
      }
    }
  }

  @Override
  public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
  {
    final Topology t = game.topology();
    final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();

    // With isAttacks only the step cells are returned; the slide squares are left out.
    if(isAttacks)
    {
      //all directions
      for (final int[] dirns: directions[who - 1])
      {
        //one initial step
        final int step = SpottedSlider.doStep(t,from,dirns);
        if(step < 0)
          continue;
        temp.set(step);
      }
      return temp;
    }

    //all directions
    for (final int[] dirns: directions[who - 1])
    {
      //one initial step
      final int step = SpottedSlider.doStep(t,from,dirns);
      if(step < 0)
        continue;
        
      temp.set(step);
      
      //slide along the ray, every other square
      final int[] ray = game.topology().radials()[step][dirns[2]];
      // Every other ray square is set regardless of occupancy, so this is the set reachable on an
      // empty board.
      for(int i = 1; i < ray.length; i+=2)
      {
        //add move to destinations
        temp.set(ray[i]);
      }
    }

    return temp;
  }

  @Override
  public final void init(final ChessImmutables data, final Topology t){}

  @Override
  public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
  {
    description.append("Steps once, then slides. Directions from player 1's perspective:<br/>");
    // Only player 1's entries are described, whatever player is asked for.
    for (final int[] dirns: directions[0])
    {
      description.append("&nbsp;&nbsp;&nbsp;step (");
      description.append(dirns[0]); description.append(",");
      description.append(dirns[1]);
      description.append(") then slide "); description.append(game.topology().directionName(dirns[2])); description.append(" while skipping every other square. <br/>");
    }
  }

  @Override
  public void modifyRules(final ChessImmutables data) {}
}

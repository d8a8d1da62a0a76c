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
 * Slides along lines and, when capturing, may jump over up to a given
 * number of pieces.
 * Typically used in a typed array as an overall piece generator.
 */
public final class SuzumuGeneral implements Generator
{
  //----------------------------------------------------------------------
  // Instance variables
  //----------------------------------------------------------------------
  
  /**
   * Per player, the directions the piece slides.
   */
  private final int[][] directions;
  
  /**
   * How many pieces this general is allowed to jump.
   */
  private final int maxJumps;
  
  //----------------------------------------------------------------------
  // Construction
  //----------------------------------------------------------------------
  
  public SuzumuGeneral(final int[][] directions, final int maxJumps)
  {
    this.directions = directions;
    this.maxJumps = maxJumps;
  }
  
  //----------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------
  
  @Override
  public final void generate(final ChessEngine game, final PieceState slider, final boolean isInCheck, final boolean justOne)
  {
    final int from = slider.cell;
    //all directions
    for (final int dirn: directions[slider.owner - 1])
    {
      //number of pieces met so far along the ray
      int skips = 0;
      for (final int to: game.topology().radials()[from][dirn])
      {
        final PieceState blocker = game.pieceForCell(to);
        //if before any jumps
        if(skips == 0)
        {
          //free move
          if(blocker == null)
          {
            game.addTranslate(slider, from, to);
          }
          else
          {
            if(game.canCapture(slider,to))
            {
              game.addCapture(slider, from, to);
            }
            // The first piece met counts as one jump whether or not it was captured.
            skips++;
          }
        }//pre jump
        else //jumps remain
        {
          //in case two in a row
          if(blocker != null)
          {
            //capture
            if(game.canCapture(slider,to))
            {
              game.addCapture(slider, from, to);
            }
            skips++;
          } //piece for cell
        } //jumps remain
        //stop at an impassable cell once the jumps are used up
        if(!game.isPassable(slider, to) && skips > maxJumps)
          break;
      } //ray cells
    } //directions
  }

  @Override
  public final void threaten(final ChessEngine game, final PieceState slider, final ThreatMap threatMap)
  {
    final int from = slider.cell;

    //all directions
    threatMap.piecePresent(slider);
    for (int dirn: directions[slider.owner - 1])
    {
      //number of pieces met so far along the ray
      int skips = 0;
      for (final int to: game.topology().radials()[from][dirn])
      {
        final PieceState pte = game.pieceForCell(to);
        //if before any jumps
        if(skips == 0)
        {
          //free move
          threatMap.attack(slider,to);
          if(pte == null)
            threatMap.moveTo(slider, to);
          else
            skips++;
        }//pre jump
        else //jumps remain
        {
          //in case two in a row
          if(pte != null)
          {
            //capture
            threatMap.attack(slider, to);
            skips++;
          } //piece for cell
        } //jumps remain
        //stop at an impassable cell once the jumps are used up
        if(!game.isPassable(slider, to) && skips > maxJumps)
          break;
      } //ray cells
    } //directions
    
  }

  @Override
  public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
  {
    final IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
      
    if(isAttacks)
    {
      //all directions
      for (final int dirn: directions[who - 1])
      {
        final int[] ray = game.topology().radials()[from][dirn];
        // Attack set is only the first cell of each ray, not the jump captures beyond.
        if(ray.length > 0) //first cell along ray
          temp.set(ray[0]);
      }
      return temp;
    }

    //all directions
    for (final int dirn: directions[who - 1])
    {
      for (final int to: game.topology().radials()[from][dirn])
      {
        //add move to destination
        temp.set(to);
      } 
    }

    return temp;
  }

  @Override
  public final void init(final ChessImmutables data, final Topology topology) {}

  @Override
  public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
  {
    description.append("<br/>May jump over up to "); description.append(maxJumps);
    description.append(" pieces during its sliding moves, but only when capturing.  ");
    description.append("Slides ");
    // Compared by reference, so only the shared constant arrays get the short wording.
    if(directions == ChessConstants.ORTHOGONALS)
      description.append(" orthogonally");
    else if(directions == ChessConstants.DIAGONALS)
      description.append(" diagonally");
    else if(directions == ChessConstants.ALL_DIRECTIONS)
      description.append(" in any direction");
    else
    {
      //all directions
      for (final int dirn: directions[who-1])
      {
        if(dirn != directions[who-1][0])
          description.append(",");
        // Uses the length of player 1's row to pick the last entry of player who's row.
        if(dirn == directions[who-1][directions[0].length-1])
          description.append(" or ");

        description.append(game.topology().directionName(dirn));
      }
    }
  }

  @Override
  public void modifyRules(final ChessImmutables data) {}

}

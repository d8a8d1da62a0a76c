package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 * Steps along a set of paths of directions.
 * Typically used in a typed array as an overall piece generator.
 */
public final class Stepper implements Generator
{
  //----------------------------------------------------------------------
  // Instance variables
  //----------------------------------------------------------------------
  
  /**
   * Per player, the paths the piece steps along.
   * Each path is a sequence of directions, one per step.
   */
  private final int[][][] directions;
  
  /**
   * Whether there can be no captures.
   */
  private final boolean isPassive;
  
  //----------------------------------------------------------------------
  // Construction
  //----------------------------------------------------------------------
  
  public Stepper(final int[][][] directions, final boolean isPassive)
  {
    this.directions = directions;
    this.isPassive = isPassive;
  }
  
  public Stepper(final int[][][] directions)
  {
    this(directions,false);
  }

  //----------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------
  
  @Override
  public final void generate(final ChessEngine game, final PieceState stepper, final boolean isInCheck, final boolean justOne)
  {
    final int from = stepper.cell;
    //all step paths
    for (final int[] path: directions[stepper.owner - 1])
    {
      //try to enter adjacent cell
      int to = from;
      for(int pathIndex = 0; pathIndex < path.length; pathIndex++)
      {
        final int dirn = path[pathIndex]; //segment direction
        // Each path element turns the walk; a path {N,E} reaches the north cell and then the cell
        // east of it, and both are possible destinations.
        to = game.topology().adjacencies()[to][dirn]; //next cell along this new segment
        if(to < 0) //off the board?
          break;

        //empty passive endpoint?
        if(game.isLegalPassiveEndpoint(stepper, to))
        {
          game.addTranslate(stepper, from, to);
          // With justOne, returns as soon as the actions list holds anything, so a single move is
          // enough.
          if(justOne && !game.isEmptyActionsList()) {return;}
        }
        //capture?
        else if(!isPassive && game.canCapture(stepper,to))
        {
          game.addCapture(stepper, from, to);
          if(justOne && !game.isEmptyActionsList()) {return;}
        }
  
        //continue along path if the cell is passable,
        //otherwise stop generating along that path
        if(!game.isPassable(stepper, to))
          break;
      }
    }
  }
  
  @Override
  public final void threaten(final ChessEngine game, final PieceState stepper, final ThreatMap threatMap)
  {
    // A passive stepper threatens nothing, so it is not even recorded as present.
    if(isPassive)
      return;

    final int from = stepper.cell;
    //all step dirn paths
    threatMap.piecePresent(stepper);
    for (final int[] path: directions[stepper.owner - 1])
    {
      //try to enter adjacent cell
      int to = from;
      for(int pathIndex = 0; pathIndex < path.length; pathIndex++)
      {
        final int dirn = path[pathIndex]; //segment direction
        to = game.topology().adjacencies()[to][dirn]; //next cell along this new segment
        if(to < 0) //off the board?
          break;

        //attacks
        threatMap.attack(stepper,to);
        
        //empty passive endpoint?
        if(game.isLegalPassiveEndpoint(stepper, to))
          threatMap.moveTo(stepper, to);
        
        //stop generating along that path
        if(!game.isPassable(stepper, to))
          break;
      }
    }
  }

  @Override
  public final IBitBoard2D movesFrom(final ChessEngine game, final Piece pieceType, final int who, final int from, final boolean isAttacks)
  {
    return getMoveSet(game,who,from);
  }
  
  private IBitBoard2D getMoveSet(final ChessEngine game, final int who, final int from)
  {
    @SuppressWarnings("unchecked")
    final IBitBoard2D[][] jumpMap = (IBitBoard2D[][])game.data.extras.get(this);
    //make cache if not already made
    if(jumpMap[who][from] == null)
    {
      //all step dirn paths
      jumpMap[who][from] = game.data.bbContext.createBitBoard2D();
      for (final int[] path: directions[who - 1])
      {
        //try to enter adjacent cell
        int to = from;
        for(int pathIndex = 0; pathIndex < path.length; pathIndex++)
        {
          final int dirn = path[pathIndex]; //segment direction
          to = game.topology().adjacencies()[to][dirn]; //next cell along this new segment
          if(to < 0) //off the board?
            break;
  
          jumpMap[who][from].set(to);
        }
      }
    }

    return jumpMap[who][from];
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void init(final ChessImmutables data, final Topology t)
  {
    // Sized numPlayers + 1 so players can be indexed from 1 directly, leaving row 0 unused.
    final IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers + 1][t.cellCount()];
    data.extras.put(this,jumpMap);
  }

  @Override
  public final void describeMoves(final ChessEngine game, final Piece piece, final int who, final StringBuilder description)
  {
    description.append("<br/>From the 1st player's perspective, can step along the following paths:<br/>");
    
    //all step paths
    boolean first = true;
    // Uses the given player's paths, although the heading says the 1st player's perspective.
    for (final int[] shift: directions[who-1])
    {
      if(!first) description.append(",");
      first = false;
      description.append("{");
      for(int i = 0; i < shift.length; i++)
      {
        description.append(game.topology().directionName(shift[i]));
        if(i != shift.length-1)
          description.append(",");
      }
      description.append("}");
    }
  } //describe

  @Override
  public void modifyRules(final ChessImmutables data) {}

}

/*
 * Generates moves for a piece that follows fixed multi-step paths chosen per player. Each path is
 * walked through the topology's adjacency table one direction at a time. A path is dropped if any
 * step leaves the board, or if any cell before the last is not passable for the piece. Only the
 * final cell becomes a move or capture: generate adds these to the engine, and threaten records
 * them on the ThreatMap. movesFrom returns a per-player, per-cell endpoint set that ignores
 * occupancy and is cached in data.extras, so init must run before it.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/** generates a general path: stepwise in the listed directions, either only moves or
 * both moves and captures.
 */

public final class Path implements Generator
{
	/**
	 * directions[owner-1] lists the paths for that player; each path is an array of direction
	 * indices applied in order, and only its last cell is a destination.
	 */
	private final int[][][] directions;	// Indexed by player, directions[index1] is a stepwise ray
	private final boolean isPassive;	// if true, only move, no capture 
	
	public Path(int[][][] directions,boolean isPassive) 
	{ this.directions = directions;
	  this.isPassive = isPassive;
	}
	
	public Path(int[][][] directions) { this(directions,false); }
	
	@Override
	public final void generate(ChessEngine game,PieceState stepper,boolean isInCheck,boolean justOne)
	{ final int from = stepper.cell;
	  // For a path {a,b,c} from cell x, the walk visits a(x), then b(a(x)), then c(b(a(x))); the
	  // first two cells must be passable and the third is the endpoint.
	  DIRS: for(int[] path : directions[stepper.owner-1])
	  { int cell = from;
	    for(int step=0;step<path.length;step++)
	    	{ { int dirn = path[step];
	    	    cell = game.topology().adjacencies()[cell][dirn];
	    	    // A negative adjacency means the step leaves the board, so the whole path is
	    	    // abandoned.
	    	    if(cell<0) continue DIRS;
	    	  }
	    	  // intervening squares must be passable
	    	  if((step<(path.length-1)) && !game.isPassable(stepper,cell)) continue DIRS;
	    	}
	    if(game.isLegalPassiveEndpoint(stepper,cell) ) 
	     {// move
	      game.addTranslate(stepper,from,cell);
	      // With justOne set, returns as soon as the engine's action list holds anything.
	      if(justOne && !game.isEmptyActionsList()) return;
	     }
	    else if(!isPassive && game.canCapture(stepper,cell))
	     {// we can capture at this square
	      game.addCapture(stepper,from,cell);
	      if(justOne && !game.isEmptyActionsList()) return;
	     }
	  }
	}
	
	@Override
	public final void threaten(ChessEngine game,PieceState stepper,ThreatMap threatMap)
	{ if(isPassive) return;
	  final int from = stepper.cell;
	  threatMap.piecePresent(stepper);
	  DIRS: for(int[] path : directions[stepper.owner-1])
	  { int cell = from;
	    for(int step=0;step<path.length;step++)
	    	{ { int dirn = path[step];
	    	    cell = game.topology().adjacencies()[cell][dirn];
	    	    if(cell<0) continue DIRS;
	    	  }
	    	  if((step<(path.length-1)) && !game.isPassable(stepper,cell)) continue DIRS;
	    	}
	    // The endpoint counts as attacked whatever occupies it; it is marked as a move target only
	    // when a non-capturing move there is legal.
	    threatMap.attack(stepper,cell);
	    if(game.isLegalPassiveEndpoint(stepper,cell))
	     {// move
	      threatMap.moveTo(stepper,cell);
	     }
	  }
	}

	@Override
	public final IBitBoard2D movesFrom(ChessEngine game,Piece dummy,int who, int from, boolean isAttacks)
	{ return getMoveSet(game,who,from);
	}
	
	private IBitBoard2D getMoveSet(ChessEngine game,int who,int from)
	{ IBitBoard2D[][] jumpMap = (IBitBoard2D[][])game.data.extras.get(this);
	  
	  // Each entry is filled on first request using geometry only, with no passability check, and
	  // the same board object is returned on every later call.
	  if(jumpMap[who][from]==null)
	  { jumpMap[who][from] = game.data.bbContext.createBitBoard2D();
		DIRS: for(int[] path : directions[who-1])
	    { int cell = from;
	      for(int dirn : path)
	    	{ cell = game.topology().adjacencies()[cell][dirn];
	          if(cell<0) continue DIRS;
	    	}
		  jumpMap[who][from].set(cell);
	    }
	  }
	  return jumpMap[who][from];
	}

	@Override
	public final void init(ChessImmutables data,Topology t)
	{IBitBoard2D[][] jumpMap = new IBitBoard2D[data.numPlayers+1][t.cellCount()];
	 data.extras.put(this,jumpMap);
	}

	@Override
	public final void describeMoves(ChessEngine game,Piece dummy,int who, StringBuilder descr)
	{ descr.append("<br/>From the 1st player's perspective, can leap along the following paths (intervening squares must be empty):<br/>");
      boolean first=true;
      for(int[] shift : directions[who-1])
      {	if(!first) descr.append(",");
        first = false;
        descr.append("{");
        // Each path is written as its direction names in order, separated by commas inside braces.
        for(int k=0;k<shift.length;k++)
        	{int dirn = shift[k];
        	  descr.append(game.topology().directionName(dirn));
        	  if(k!=shift.length-1) descr.append(",");
        	}
        descr.append("}");
      }
	}

	@Override
	public void modifyRules(ChessImmutables data) {}
}

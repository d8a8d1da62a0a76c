package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/**
 *  Generator for a royal king-like piece that moves/captures like a normal king plus either
 *  or both of:
 *  
 *   (a) While not having moved, may make leaps in designated directions,
 *       not passing through attacked squares
 *   (b) May leap like a king to an unattacked square
 */

public final class MetamachyKing implements Generator
{
	/**
	 * Outer index is owner-1; each inner int[] is a sequence of direction indices walked step by
	 * step from the king's cell, so a path {a,b} steps once in direction a, then once in b.
	 */
	private final int[][][] directions;	// Indexed by player, direction[i] is the i'th path
	
	private final boolean isPassive;
	
    public MetamachyKing(int[][][] directions,boolean isPassive) 
    { this.directions = directions;
      this.isPassive = isPassive;
    }
	
	public MetamachyKing(int[][][] directions) { this(directions,false); }
	
	@Override
	public final void generate(ChessEngine game,PieceState king,boolean isInCheck,boolean justOne)
	{ final int from = king.cell;
	  IBitBoard2D visited = game.data.bbContext.createBitBoard2D();	// to avoid double-checking the same square
	  // Both the whole path and the king's own cell must be unattacked, so a king in check only
	  // gets ordinary king steps.
	  if(!king.hasMoved
	     && !game.isAttacked(from) 	// cannot leave check
	     )
	  	// The king hasn't moved yet and is allowed to attempt metamachy maneuvers
		  // One legal move is to move along one of the designated paths, provided it doesn't pass through any attacked cells.
	     PATHS: for(int[] path : directions[king.owner-1])
	    { int cell = from;
	      for(int dirn : path)
	      { cell = game.topology().adjacencies()[cell][dirn];
	        // An off-board step (negative cell) or any attacked cell along the path, including the
	        // endpoint, discards the whole path.
	        if(cell<0 || game.isAttacked(cell)) continue PATHS;
	      }
	      // Two different paths can end on the same cell; the bitboard keeps a single move per
	      // destination.
	      if(!visited.get(cell)) // we didn't visit this already in some previous pattern
	      { visited.set(cell);
	        if(game.isLegalPassiveEndpoint(king,cell) ) 
	  	    game.addTranslate(king,from,cell);
	        else if(!isPassive)	// leap to a unattacked square with a capture
	          if(game.canCapture(king,cell))
	       	    if(!game.isAttacked(cell))
	       	      game.addCapture(king,from,cell);
	      }
	    }
	  
     //
	 // also consider normal King steps, which must not land on an attacked square
     //
	 for(int cell : game.topology().neighbours()[from]) 
       if(game.isLegalPassiveEndpoint(king,cell) && !game.isAttacked(cell))
  	     game.addTranslate(king,from,cell);
       else if(game.canCapture(king,cell) && !game.isAttacked(cell))
       	game.addCapture(king,from,cell);
	}
	
	/**
	 * Path endpoints are marked as attacked here without checking whether the endpoint itself is
	 * attacked, so the threat map can hold more than generate() produces.
	 */
	@Override
	public final void threaten(ChessEngine game,PieceState king,ThreatMap threatMap)
	{ final int from = king.cell;
	  threatMap.piecePresent(king);
	  // King steps for both passive and capture moves
	  for(int cell : game.topology().neighbours()[from])
	  { threatMap.attack(king,cell);
	    if(game.isLegalPassiveEndpoint(king,cell))
	      threatMap.moveTo(king,cell);
	  }

	  //
	  // Try the directional path moves.  Only intermediate cells are checked for attacks,
	  // so this is an approximation of the generated moves
	  //
	  if(!this.isPassive && !king.hasMoved)
		  // the king hasn't moved yet and is allowed to attempt metamachy maneuvers
	      PATHS: for(int[] path : directions[king.owner-1])
	      { int cell = from;
	        for(int step=0;step<path.length;step++)
	        	{ int dirn = path[step];
	        	  cell = game.topology().adjacencies()[cell][dirn];
	        	  if(cell<0) continue PATHS;
	        	  // Only cells before the last step are tested for attack; the endpoint is left
	        	  // out here.
	        	  if( (step<(path.length-1)) && game.isAttacked(cell)) continue PATHS;
	        	}
	        threatMap.attack(king,cell);
	        if(game.isLegalPassiveEndpoint(king,cell) ) 
	  	     threatMap.moveTo(king,cell);
	      }
	}

	/**
	 * Board-only move set: occupancy and attacks are ignored, and the path cells are added only
	 * while the piece on the cell has not moved.
	 */
	@Override
	public final IBitBoard2D movesFrom(ChessEngine game,Piece pieceType,int who,int from,boolean isAttacks)
	{ IBitBoard2D myMoves = game.data.bbContext.createBitBoard2D(from);
	  myMoves = myMoves.allAdjacent(game.data.bbContext);
	  // A passive piece never captures with its leaps, so its attack set is just the adjacent
	  // cells.
	  if(this.isPassive && isAttacks) return myMoves;
	  PieceState p = game.pieceForCell(from);
      // With no piece on the cell there is no move history to read, so only plain king steps are
      // returned.
      if(p==null || p.hasMoved) return myMoves;
      PATHS: for(int[] path : directions[who-1])
      { int cell = from;
        for(int dirn : path)
        	{ cell = game.topology().adjacencies()[cell][dirn];
        	  if(cell<0) continue PATHS;
        	}
        myMoves.set(cell);
      }
	  return myMoves;
	}

	@Override
	public final void init(ChessImmutables data,Topology t) {}

	@Override
	public final void describeMoves(ChessEngine game,Piece dummy,int who, StringBuilder descr)
	{ descr.append("Royal piece.  May move and capture as a King.<br/>");
	  descr.append("From the 1st player's perspective, can leap along the following paths if it has not yet moved and is not attacked:<br/>");
      // The description reads only the first two directions of each path, which assumes every path
      // has at least two steps.
      boolean first=true;
      for(int[] shift : directions[who-1])
      {	if(!first) descr.append(",");
        first = false;
        descr.append("{").append(game.topology().directionName(shift[0]))
        	 .append(",").append(game.topology().directionName(shift[1])).append("}");
      }
	}

	@Override
	public void modifyRules(ChessImmutables data) {}
}

/*
 * Generates pawn moves from three per-player direction tables: single non-capturing steps,
 * captures (including en passant), and dashes of two or three squares. A double dash is allowed
 * only from a cell in the piece type's double-move zone (pieceDMZ). A triple dash additionally
 * needs generateThirdStep and a cell in the player's "tripleMoveZone"; when no such zone exists,
 * the double-move zone is used instead. generate adds engine actions, and threaten mirrors the
 * same rules onto the ThreatMap. movesFrom returns occupancy-blind target sets, and the
 * DirectionProvider methods expose the raw tables.
 */
package game.chess.generator;

import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.world.topology.Topology;

import game.chess.ChessEngine;
import game.chess.ChessImmutables;
import game.chess.ThreatMap;
import game.chess.piece.Piece;
import game.chess.piece.PieceState;

/** 
 * A pawn move generator implementation.
 * This handles 3 move types:
 * 1) Non capturing steps
 * 2) Capturing steps
 * 3) "dash" moves which are multiple squares in a straight line (double and triple pawn moves).
 *    The squares passed over must be passable.
 */

public final class Pawn implements Generator,DirectionProvider
{
	private static final String TRIPLE_MOVE_ZONE_NAME = "tripleMoveZone";
	
	/**
	 * Each table is indexed by owner-1, and each row is a list of direction indices.
	 */
	private final int[][] stepDirections,captureDirections,dashDirections;	
	private final boolean generateThirdStep;
	
	/**
	 * @param generateThirdStep whether this is a triple-step piece.  If true, also generate the 3rd step for dashes.
	 */
	public Pawn(int[][] stepDirs,int[][] captureDirs,int[][] dashDirs,boolean generateThirdStep)
	{
	    stepDirections = stepDirs;
		captureDirections = captureDirs;
		dashDirections = dashDirs;
		this.generateThirdStep = generateThirdStep;
	} 
	
	public Pawn(int[][] stepDirs,int[][] captureDirs,int[][] dashDirs)
	{
		this(stepDirs,captureDirs,dashDirs,false);
	} 
	
	public Pawn(int[][] stepDirs,int[][] captureDirs)
	{
		// With no dash directions given, dashes run along the step directions.
		this(stepDirs,captureDirs,stepDirs,false); 
	} 
	
	@Override
	public final int[] stepDirections(int who) { return stepDirections[who-1]; }
	@Override
	public final int[] captureDirections(int who) { return captureDirections[who-1]; }
	@Override
	public final int[] dashDirections(int who) { return dashDirections[who-1]; }
	
	@Override
	public final void generate(ChessEngine game,PieceState piece,boolean isInCheck,boolean justOne)
	{ int from = piece.cell;
	  int who = piece.owner;
	  IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece.pieceType);
	  IBitBoard2D tmz = game.data.namedZone(who, TRIPLE_MOVE_ZONE_NAME);
	  // tmz and dmz may both stay null; a null zone disables the dash that depends on it.
	  if (tmz==null) tmz=dmz;
	  
	  // A normal capture onto a cell takes priority; en passant is tried only when no ordinary
	  // capture is possible there.
	  for(int dirn : captureDirections[who-1])	// captures and en-passante
	  { int to = game.data.topology.adjacencies()[from][dirn];
	    if((to>=0) && game.canCapture(piece,to))
	    { 
	      game.addCapture(piece,from,to);
	    }
	    else if(to>=0 
	    		&& game.lastMoveWasMultiPawn() && game.isLastVia(to) && game.stepCount()==0)
	    { // en-passante
	      game.addIndirectCapture(piece,from,to,game.lastTo());
	    }
	  }
	  for(int dirn : stepDirections[who-1])	// non-capturing step
	  { int[] path = game.data.topology.radials()[from][dirn];
	    if(path.length>0 && game.isLegalPassiveEndpoint(piece,path[0]))
	    { 
	      game.addTranslate(piece,from,path[0]);
	    }
	  }
	  for(int dirn : dashDirections[who-1])	// multi-pawn step
	  {  int[] path = game.data.topology.radials()[from][dirn];
	     // A double step needs a ray of at least two cells, a passable first cell, and a legal
	     // non-capturing landing on the second.
	     if( (dmz!=null) && dmz.get(from) 
	         && ( path.length >= 2 ) 
	         && game.isPassable(piece, path[0]) 
	    	)
	     {	int toDouble = path[1];
		 	
	    	 if ( game.isLegalPassiveEndpoint(piece, toDouble)) 
	    	 {	
	    		// The skipped cell is passed as the via list of the multi-pawn move.
	    		game.addMultiPawnMove(from, new int[]{path[0]}, toDouble);
	         }
	     }
	     
	     // Checked independently of the double step, so both a double and a triple move can be
	     // added from one cell; both skipped cells must be passable.
	     if (generateThirdStep && (tmz!=null) && tmz.get(from) 
	         && ( path.length >= 3 ) 
		        && game.isPassable(piece, path[0]) 
		        && game.isPassable(piece, path[1]) 
		    	)
		 {	int toTriple = path[2];
			 	
			if ( game.isLegalPassiveEndpoint(piece, toTriple)) 
		    {	
		    	game.addMultiPawnMove(from, new int[]{path[0],path[1]}, toTriple);
		    }
		}
	  }
	}
	
	@Override
	public final IBitBoard2D movesFrom(ChessEngine game,Piece pieceType,int who,int from,boolean isAttacks)
	{ IBitBoard2D temp = game.data.bbContext.createBitBoard2D();
	  IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pieceType);
	  IBitBoard2D tmz = game.data.namedZone(who, TRIPLE_MOVE_ZONE_NAME);
	  if (tmz==null) tmz=dmz;
	  
	  
	  // When isAttacks is set, only capture targets are marked; otherwise only step and dash
	  // targets are.
	  if(isAttacks)
		  for(int dirn : captureDirections[who-1])
		   { int to = game.data.topology.adjacencies()[from][dirn];
			 if(to>=0) temp.set(to);
		   }
	  if(!isAttacks)
		  {
		  for(int dirn : stepDirections[who-1])
		   { // non-capturing step
			 int[] path = game.data.topology.radials()[from][dirn];
			 // these move-sets are just approximations: occupancy is not checked
			 if(path.length>0) temp.set(path[0]);
			 // Step directions also contribute their second and third cells when the zones allow,
			 // not just the dash directions.
			 if(dmz!=null && dmz.get(from) && path.length>1) temp.set(path[1]);
			 if(generateThirdStep && tmz!=null && tmz.get(from) && path.length>2) temp.set(path[2]);
		   }
		  for(int dirn : dashDirections[who-1])
		   { // dash step
			 int[] path = game.data.topology.radials()[from][dirn];
			 if(dmz!=null && dmz.get(from) && path.length>1) temp.set(path[1]);
			 if(generateThirdStep && tmz!=null && tmz.get(from) && path.length>2) temp.set(path[2]);
		   }
		 }
	  return temp;
	}
	
	@Override
	public final void threaten(ChessEngine game,PieceState pawn,ThreatMap threatMap)
	{ int from = pawn.cell;
	  int who = pawn.owner;
	  Topology t = game.topology();
	  IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(pawn.pieceType);
	  IBitBoard2D tmz = game.data.namedZone(who, TRIPLE_MOVE_ZONE_NAME);
	  if (tmz==null) tmz=dmz;

	  // The pawn is registered together with the first grid coordinate of its cell.
	  threatMap.pawnPresent(pawn,t.getCell(from).gridPos[0]);
	  
	  for(int dirn : captureDirections[who-1])	// captures and en-passante
	  { int to = game.data.topology.adjacencies()[from][dirn];
	    // Every on-board capture target is marked as attacked, whether or not a piece stands
	    // there.
	    if((to>=0))
	    { 
		  threatMap.pawnAttack(pawn,to);
	    }
	    else if(to>=0 
	    		&& game.lastMoveWasMultiPawn() && game.isLastVia(to) && game.stepCount()==0)
	    	{ // en-passante
	    	  threatMap.attack(pawn,game.lastTo());
	    	}
	  }
	  // Non-capturing steps and dashes only call moveTo, never attack, so squares a pawn can move
	  // onto are not counted as threatened.
	  for(int dirn : stepDirections[who-1])	// non-capturing step
	  { int[] path = game.data.topology.radials()[from][dirn];
	    if(path.length>0 && game.isLegalPassiveEndpoint(pawn,path[0]))
	    { 
	      threatMap.moveTo(pawn,path[0]);
	    }
	  }
	  for(int dirn : dashDirections[who-1])	// multi-pawn step
	  {  int[] path = game.data.topology.radials()[from][dirn];
	     if( (dmz!=null) && dmz.get(from) 
		     && ( path.length >= 2 ) 
		     && game.isPassable(pawn, path[0]) 
		    	)
		 {	int toDouble = path[1];
		 	
	    	if ( game.isLegalPassiveEndpoint(pawn, toDouble)) 
	        {	
	    		threatMap.moveTo(pawn,toDouble);
	        }
	     }
	     
	     if (generateThirdStep && (tmz!=null) && tmz.get(from)
	         && ( path.length >= 3 ) 
	        && game.isPassable(pawn, path[0]) 
	        && game.isPassable(pawn, path[1]) 
	    	)
		 {	int toTriple = path[2];
			 	
			if ( game.isLegalPassiveEndpoint(pawn, toTriple)) 
		    {	
		    	threatMap.moveTo(pawn,toTriple);
		    }
		}
	  }
	}

	@Override
	public final void init(ChessImmutables data,Topology t) 
	{
	}

	@Override
	public final void describeMoves(ChessEngine game,Piece piece,int who,StringBuilder descr)
	{ descr.append("Moves (without capturing):");
	  for(int dirn : stepDirections[who-1]) 
	     { if(dirn!=stepDirections[who-1][0]) descr.append(",");
	       descr.append(game.topology().directionName(dirn));
	     }
	  descr.append("<br/>Double/triple-step moves (without capturing):");
	  for(int dirn : dashDirections[who-1]) 
	     { if(dirn!=dashDirections[who-1][0]) descr.append(",");
	       descr.append(game.topology().directionName(dirn));
	     }
	  descr.append("<br/>Captures:");
	  for(int dirn : captureDirections[who-1]) 
	     { if(dirn!=captureDirections[who-1][0]) descr.append(",");
	       descr.append(game.topology().directionName(dirn));
	     }
	  // The zone is looked up by the piece type passed in, not by a piece's state.
	  IBitBoard2D dmz = game.data.pieceDMZ.get(who).get(piece);
	  if(dmz!=null && !dmz.isEmpty())
	  {	  descr.append("<br/>Double move zone :");
		  // Walks the set cells in increasing order via nextSetBit and writes each one's
		  // description, comma-separated.
		  for(int cell = dmz.nextSetBit(0); cell>=0; cell=dmz.nextSetBit(cell+1))
		  {
		   if(cell!=dmz.nextSetBit(0)) { descr.append(","); }
		   descr.append(game.topology().cellToDescription(cell));
	      }
	  }
	  
	  // The triple zone is listed only for triple-step pawns; with the fallback it can repeat the
	  // double-move zone's cells.
	  if (generateThirdStep) {
	  IBitBoard2D tmz = game.data.namedZone(who, TRIPLE_MOVE_ZONE_NAME);
	  if (tmz==null) tmz=dmz;
	  if(tmz!=null && !tmz.isEmpty())
		  {	  descr.append("<br/>Triple move zone :");
			  for(int cell = tmz.nextSetBit(0); cell>=0; cell=tmz.nextSetBit(cell+1))
			  {
			   if(cell!=tmz.nextSetBit(0)) { descr.append(","); }
			   descr.append(game.topology().cellToDescription(cell));
		      }
		  }
	}
	  
	  
	}

	@Override
	public void modifyRules(ChessImmutables data) {}
}

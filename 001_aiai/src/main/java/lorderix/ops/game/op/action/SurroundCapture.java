package lorderix.ops.game.op.action;

import aiai.core.utility.FactoryException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lorderix.action.ActionInstanceImpl;
import lorderix.action.BoardActionType;
import lorderix.action.BoardActions;
import lorderix.game.MglGame;
import lorderix.ops.OpException;
import lorderix.world.board.Groups;
import lorderix.world.board.MglBoard;

/**
 * Filters ADD actions: appends removals for enemy groups left with no liberties and drops moves
 * that capture nothing and leave the placed stone with no liberty.
 */
public class SurroundCapture extends ActionOp
{
	/*
	   	Implements a Go-like capture rule
	    
	    	configuration params:
	    		zones : zone name(s) over which conditional rule applies (omit for all)
	    		directions : compass direction list for this rule
	*/
	
		int[]zoneCells;
		/**
		 * Indexed by cell id; true for cells the rule applies to.
		 */
		boolean[] cellRelevant;
		int[] directions;
		Topology t;
		int[][] adjacencies;
		
		
		@Override
		public void init(Object resolver, Object mgl) throws FactoryException,OpException
		{
			super.init(resolver,mgl);	
			
			t = ((MglGame)resolver).board().topology();
			adjacencies = t.adjacencies();
			cellRelevant = new boolean[t.cellCount()];
			Object zones =  JSONUtilities.objectFromPath(mgl, "zones", mglDefaults());
			
			if(zones instanceof List<?>)
				for(String s:  (List<String>) zones)
					markCells(cellRelevant,t,s);
			else if(zones instanceof String)
				markCells(cellRelevant,t,(String) zones);
			
			int zoneCellCount=0;
			for(boolean b:cellRelevant)
				if(b)
					zoneCellCount++;

			// Cells are collected in ascending id order; if no zone produced a cell, every cell is
			// treated as relevant.
			if(zoneCellCount>0)
			{
				System.out.println("SurroundCapture is restricting search to "+zoneCellCount+ " cells");
				zoneCells = new int[zoneCellCount];
				for(int zc =0, i=0;i<cellRelevant.length;i++)
					if(cellRelevant[i])
						zoneCells[zc++] = i;
			}
			else
			{
				// no zones given: every cell is relevant
				zoneCells = new int[t.cellCount()];
				for(int i=0;i<t.cellCount();i++)
				{
					zoneCells[i]=i;
					cellRelevant[i]=true;
				}
			}
				
			
			
			String directionName = JSONUtilities.findString(mgl,"directions",mglDefaults());
			directions = t.findDirections(directionName).directions;
		}


		static void markCells(boolean[] cellRelevant,Topology t,String zone)
		{
			int[] zoneCells = t.namedRegions().get(zone).cellIds;
			for (int cellId : zoneCells)
				cellRelevant[cellId]=true;		
		}
		

		@Override
		public Map<String, Object> mglDefaults()
		{
			// we refine the default parameter fields for this class
			
			Map<String, Object> map = super.mglDefaults();
			map.put("zones", null);
			map.put("directions", "all");
			return map;
		}
		
		
		
		@Override
		protected List<ActionInstanceImpl> processActions(MglGame game, List<ActionInstanceImpl> source, List<ActionInstanceImpl> dest)
		{			
			
			MglBoard board = game.board();
			Groups groups = board.groups();
			
			// Liberties are computed once per call and indexed by group id; each action works on
			// its own copy.
			int[] allLiberties = groups.countLiberties(board, zoneCells.length, zoneCells,directions);
			int[] owners = board.cells();
			// Group ids start at 1, so index 0 of groupCells is left null.
			boolean[] groupListed = new boolean[groups.nextId];
			int[][] groupCells = new int[groups.nextId][];

			for(int i=1;i<groups.nextId;i++)
				groupCells[i] = groups.cells(i);
			
						
			for(ActionInstanceImpl ai: source)
			{
				boolean illegal=false;
					
				boolean[] groupChanged = new boolean[allLiberties.length];				
				// The original tail is saved so removals can be spliced in after the first action
				// and the tail reattached afterwards.
				ActionInstanceImpl secondAction = ai.next; // we might need to defer this action if captures are made
				int[] liberties = Arrays.copyOf(allLiberties, allLiberties.length); // get our own copy of the all liberties for this turn
				
				// go through the actions applying against the liberties
				
				for(ActionInstanceImpl cur = ai;cur!=null;cur=cur.next)
				{
					// The next-player marker is skipped, since it places nothing.
					if(cur!=ActionInstanceImpl.NEXT_PLAYER_ACTION)
					{				
						int from = cur.fromCell(game);
						int to = cur.toCell(game);// -1 if none
						int owner = game.currentAgent();
						
						// Actions with a source cell, such as moves, are rejected outright rather
						// than skipped.
						if(from>-1)
							throw new UnsupportedOperationException("This rule only supports the add operation at present, but found " + cur.notation(game));

						if(cur.actionType!=BoardActionType.ADD || to<0)
							continue; // as this is a complex rule, if the precondition aren't met we'll just ignore the rule application
																				
						if(cellRelevant[to])
						{

							// get the neighbouring cells in the required directions
							
							Arrays.fill(groupListed, false);

							for(int  d: directions)
							{					
								int next = adjacencies[to][d];
								if(next>=0)
								{
							
									int nextOwner = owners[next]; 
									
									// each neighbouring group not owned by the mover loses one liberty
									
									if(nextOwner!=owner)
									{	
										int gid = groups.groupId(next);
										// groupListed stops a group that touches the new stone in
										// several directions from losing more than one liberty for
										// it.
										if(!groupListed[gid])
										{
											groupChanged[gid]=true;										
											liberties[gid]--;
											groupListed[gid]=true;
										}
									}
								}
							}
						}
					}
				}
				
				// liberties calculated - now find and remove the enemy groups that may have been captured
				
				ActionInstanceImpl cur = ai;
				boolean hasCaptured = false;
								
				// Every cell of a group whose liberties reach zero gets its own remove action,
				// chained in group-id order after the current action.
				for(int gid=0;gid<groupChanged.length;gid++)
				{
					if(groupChanged[gid])
					{
						if(liberties[gid]==0)
						{
							for(int tokill : groupCells[gid])
							{
								hasCaptured = true;
								cur.next = BoardActions.remove(board,false,tokill);
								cur = cur.next;
							}
						}
					}
				}
								
				cur.next = secondAction; // attach action that was following us (usually player change) if it was originally present
				
				// if we didn't capture on this turn, then ensure the move isn't suicide 
				
				 illegal=false;				
				 // The suicide check runs only when nothing was captured; any capture makes the
				 // move legal.
				 for(cur = ai;cur!=null && !illegal && !hasCaptured;cur=cur.next)
				 {
						int to = cur.toCell(game);// -1 if none
						int owner = game.currentAgent();
						int cellLibs=0;
						
						// TODO - at the moment we just consider beneficial simple liberties and not enclosed empties. 
						// a single liberty is no problem, two or more just need one of the remaining two have a liberity of its own for that to be a problem
						// - also ko rules
					
											
						if(cur.actionType!=BoardActionType.ADD || to<0)
							continue; // as this is a complex rule, if the precondition aren't met we'll just ignore the rule application

						if(cellRelevant[to])
						{									
							for(int d: directions)
							{						
								int next = adjacencies[to][d];
								if(next>=0)
								{
									int nextOwner = owners[next]; 
									// An empty neighbour is enough for the placed stone to keep a
									// liberty.
									if(nextOwner==0)
									{
										cellLibs++;
										break; // a single free liberty is fine / legal
									}
									else if(nextOwner == owner)
									{						
										// A friendly group keeps the stone alive only if it has a
										// liberty other than the cell being filled, for example 2
										// liberties minus 1 leaves 1.
										cellLibs += liberties[groups.groupId(next)] - 1; // - 1 to exclude *this* cell
										if(cellLibs>0)
											break; // couple of liberties fine, like an empty
									}
									else // opponent
									{
										// an opponent piece with no liberties means this move isn't a problem as may be able to capture
										
										int gid = groups.groupId(next);
										// An adjacent enemy group already at zero liberties counts
										// as a liberty for the stone.
										if(liberties[gid]<1) 
										{
											cellLibs++;
											break;
										}
									}
								}
								
							}
							if(cellLibs == 0)
							{
								illegal = true;
							}
						}
	
				 	
					
				 }			
			 
				// Moves that are legal are added with any capture removals already chained on.
				if(!illegal)
					dest.add(ai);
						 
		}
		return dest;
	}
}

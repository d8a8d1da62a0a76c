/*
 * Plays a game out by random placements with capture. init fixes the cells whose group liberties
 * are counted, taken from named zones or the whole topology, and the directions that are checked.
 * Each turn recounts liberties, then tries empty cells from a random start until makeMove accepts
 * one. If no empty cell is accepted, the consecutive pass count grows. Play then passes to the
 * next agent, and the loop ends on a win, a terminal state or the move limit, returning GAME_OVER
 * in every case.
 */
package lorderix.ops.game.rule.evaluate;

import aiai.core.domain.game.Game;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Region;
import aiai.core.world.topology.Topology;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lorderix.game.MglGame;
import lorderix.world.board.Board;
import lorderix.world.board.Groups;
import lorderix.world.board.MglBoard;

public class SurroundCapture extends BaseEvaluateRule
{
	int[] zoneCells;
	int[] directions;
	Topology t;
	int[][] adjacencies;

	@Override
	public void init(Object resolver, Object mgl)
	{
		super.init(resolver,mgl);
		t = ((Game)resolver).topology();
		adjacencies = t.adjacencies();
		
		// One flag per cell, set by markCells for each cell of each named zone. zones may be a
		// list of names or a single name.
		boolean[] cellRelevant = new boolean[t.cellCount()];
		Object zones = JSONUtilities.objectFromPath(mgl, "zones", mglDefaults());
		if (zones instanceof List<?>)
		{
			@SuppressWarnings("unchecked")
			List<String> zs = (List<String>) zones;
			for (String zone : zs)
			{
				markCells(cellRelevant,t,zone);
			}
		}
		else if (zones instanceof String)
		{
			markCells(cellRelevant,t,(String) zones);
		}
		int zoneCellCount=0;
		for (boolean relevant : cellRelevant) if (relevant) zoneCellCount++;
		// When no cell is marked, for example because zones is the null default, every cell id is
		// used, e.g. a 9-cell topology gives 0..8.
		if (zoneCellCount > 0)
		{
			System.out.println("SurroundCapture is restricting search to "+zoneCellCount+" cells");
			zoneCells = new int[zoneCellCount];
			int zc = 0;
			for (int i=0; i<cellRelevant.length; i++)
			{
				if (cellRelevant[i]) zoneCells[zc++] = i;
			}
		}
		else
		{
			zoneCells = new int[t.cellCount()];
			for (int i=0; i<t.cellCount() ;i++) zoneCells[i] = i;
		}
		
		String directionName = JSONUtilities.findString(mgl, "directions", mglDefaults());
		directions = t.findDirections(directionName).directions;
	}
	

	@Override
	public Map<String, Object> mglDefaults()
	{
		Map<String, Object> map = super.mglDefaults();
		map.put("zones", null);
		map.put("directions", "all");
		return map;
	}
	


	static void markCells(boolean[] cellRelevant, Topology t, String zone)
	{
		// Each zone name must exist among the topology's named regions.
		Region r = t.namedRegions().get(zone);
		for (int i : r.cellIds) cellRelevant[i] = true;
	}


	@Override
	public Object act(Object... args)
	{
		MglGame game = (MglGame) args[0];
		MglBoard board = game.board();
		
		int player = game.currentAgent();
		int count=0;
		// count is incremented inside the test, so at most maxMoves turns run.
		while (count++ <game.maxMoves() && !game.isTerminal())
		{
			int[] cells = board.emptyCellRef();
			int cellCount = board.emptyCellCount();
			Groups groups = board.groups();
			// Liberties are recounted every turn because the last placement and its captures
			// change the groups. The result is indexed by group id.
			int[] allLiberties = groups.countLiberties(board,zoneCells.length, zoneCells, directions);
			
			// cellCount must be positive, since nextInt rejects a zero bound. The scan wraps to 0
			// and stops after one full lap, e.g. start 3 of 5 tries 3, 4, 0, 1, 2.
			int start=ThreadLocalRandom.current().nextInt(cellCount);
			int index = start;
			while (! makeMove(game, board,groups, allLiberties, player,cells[index]))
			{
				if (++index >= cellCount) index = 0;
				if (index == start)
				{
					game.setConsecutivePasses(game.consecutivePasses()+1);
					break;
				}
			}
			game.incActions();

			player = game.nextAgent(true);
			if (game.checkWin()) return GAME_OVER;
		}
		return GAME_OVER;
	}

	/**
	 * Accepts a placement only if it keeps a liberty or captures something. Each empty neighbour
	 * counts one liberty. A friendly neighbour adds its group's liberties minus the one this cell
	 * fills. An enemy group with fewer than two liberties is listed once for capture. E.g. a cell
	 * touching only a friendly group with one liberty and an enemy group with two is rejected.
	 */
	protected boolean makeMove(Game game, Board board,
			Groups groups,
			int[] allLiberties,
			int owner, int cellId)
	{

		int[] owners = board.cells();
		int[] groupsToKill = new int[groups.nextId];
		boolean[] groupListed = new boolean[groups.nextId];
		Arrays.fill(groupListed, false);
		int gtkCt = 0;
		int liberties=0;
		for (int d: directions)
		{
			int next = adjacencies[cellId][d];
			if (next >= 0)
			{
				int nextOwner = owners[next];
				if (nextOwner == 0)
				{
					liberties++;
				}
				else if (nextOwner == owner)
				{
					int gid = groups.groupId(next);
					liberties += (allLiberties[gid]-1);
				}
				else if (nextOwner > 0)
				{
					int gid = groups.groupId(next);
					if (!groupListed[gid] )
					{
						int enemyLiberties = allLiberties[gid];
						if (enemyLiberties < 2)
						{
							groupsToKill[gtkCt++] = gid;
							groupListed[gid] = true;
						}
					}
				}
			}
		}
		if (gtkCt == 0 && liberties == 0)
		{
			return false;
		}
		// The cells of the listed groups are gathered before the stone is added, and only then
		// removed.
		int[] cells = groups.cells(groupListed);

		// if we got here, then the move is not suicidal
		board.add(cellId, owner, true);
		for (int toKill : cells)
		{
			board.remove(toKill, true);
		}	
		return true;
	}

}

/*
 * Runs a game in which players place stones and jump a single ball over lines of them towards a
 * goal line, with hooks for minimax search. init builds goal-line and cone bitboards from the
 * topology, and these stay fixed afterwards. generateActions offers adds, jumps and a pass from a
 * cached list. applyAction updates the stones, the ball cell, the turn phase, the winner and an
 * incremental hash. After a jump the same mover stays in a JUMP phase while more jumps exist.
 * calcHeuristics and recommendedMoveOrder read the cones and the stone layout around the ball.
 */
package game.conway.john.phutball;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class PhilosophersFootball extends BaseGame implements MinimaxGame
{
	private Context2D context;

	private IBitBoard2D pieces;

	/**
	 * Indexed by player from 1, with index 0 unused. A player wins when the ball lands on a cell
	 * in their own set.
	 */
	private IBitBoard2D [] sides;
	
	/** Per player and cell, the cone widening towards that player's goal line; index 0 holds the union of both.*/ 
	private IBitBoard2D [][] cones;

	/** -1 once the ball has left the board.*/
	private int lastCell;

	/**
	 * In the ADD phase the mover may place a stone or jump. In the JUMP phase the mover has just
	 * jumped and may only jump again or pass.
	 */
	private int turnType;
	
	private int rankWt;
	
	private int ladderWt;
	
	private int coneWt;
	
	private static final int ADD = 0;
	private static final int JUMP = 1; 

	public PhilosophersFootball()
	{

	}
	@Override
	public final PhilosophersFootball deepCopy()
	{
		return new PhilosophersFootball(this);
	}

	/**
	 * Only the stone bitboard is deep-copied. Context, sides and cones are shared, and the shown
	 * code writes them only in init.
	 */
	public PhilosophersFootball(PhilosophersFootball that)
	{
		super(that);
		this.context = that.context;
		this.pieces = that.pieces.deepCopy();
		this.lastCell = that.lastCell;
		this.turnType = that.turnType;
		this.rankWt = that.rankWt;
		this.ladderWt = that.ladderWt;
		this.coneWt = that.coneWt;
		this.sides = that.sides;
		this.cones =  that.cones;
	}

	@Override
	public final void init(final Object resolver,final Object json) throws FactoryException
	{
		super.init(resolver,json);

		this.context = new Context2D(topology.dimensions());
		sides = new IBitBoard2D[numPlayers+1];
		for (int who = 1;who < sides.length;who++)
			sides[who] = context.createBitBoard2D();
		this.pieces = context.createBitBoard2D();
		// The ball starts at the middle cell id; for example, 285 cells put it at 142.
		this.lastCell = topology.cellCount()/2;
		cones = new IBitBoard2D[numPlayers+1][topology.cellCount()];
		for (final int cell : topology.liveCells())
		{
			// A cell with no neighbour in direction 1 joins player 1's goal line, and one with
			// none in direction 5 joins player 2's.
			if (topology.adjacencies()[cell][1] < 0)
				sides[1].set(cell);
			if (topology.adjacencies()[cell][5] < 0)
				sides[2].set(cell);		
			// Player 1's cone grows towards higher ranks and player 2's towards lower ranks.
			cones[1][cell] = context.createBitBoard2D(cell);
			growCone(cones[1][cell],cell,1);
			cones[2][cell] = context.createBitBoard2D(cell);	
			growCone(cones[2][cell],cell,-1);
			cones[0][cell] = cones[1][cell].deepCopy();
			cones[0][cell].or(cones[2][cell]);
		}
		// how much to weight shortest distance towards side in CL to move
		this.rankWt =  JSONUtilities.findInt(json, "rankWt", 1000);
		// how much to weight summed distances from side to side
		this.ladderWt =  JSONUtilities.findInt(json, "ladderWt", 100);
		// how much weight to put into escape tiles approximation
		this.coneWt =  JSONUtilities.findInt(json, "coneWt", 1);
	}

	/**
	 * Sets the cell, then on each rank further along dy sets a span that widens by one column on
	 * each side, clipped to the board. Example: from column 4, rank 2 with dy 1, rank 3 gets
	 * columns 3 to 5 and rank 4 gets columns 2 to 6.
	 */
	private void growCone(final IBitBoard2D cone,final int cell,final int dy)
	{
		final int [] coords = topology.getCell(cell).gridPos;
		final int ROWS = topology.dimensions()[1];
		final int COLS = topology.dimensions()[0];
		int xmin = coords[0] - 1;
		int xmax = coords[0] + 1;
		int rank = coords[1] + dy;
		cone.set(cell);
		while (rank >= 0 && rank < ROWS)
		{
			for (int col = Math.max(0,xmin); col <= xmax && col < COLS;col++)
				cone.set(topology.calcCellId(col, rank));
			rank += dy;
			xmin--;
			xmax++;
		}
	}

	@Override
	public final List<ActionInstance> generateActions()
	{

		// A non-empty cached list is returned as it is. Once the ball is off the board there are
		// no moves.
		if (!actions.isEmpty())
			return actions;
		if (lastCell == -1)
			return actions;
		final IBitBoard2D empties = calcEmpties(); 

		// Stones can be placed only in the ADD phase, on any empty cell except the ball's.
		if (turnType == ADD)
			for (int cell = empties.nextSetBit(0);cell >= 0;cell = empties.nextSetBit(cell+1))
				actions.add(new Add(cell));	

		for (int dirn=0;dirn < topology.numDirections();dirn++)
		{
			final int [] ray = topology.radials()[lastCell][dirn];
			if (ray.length == 0)
				continue;
			// A jump needs a stone next to the ball in this direction, and it lands on the first
			// empty cell along the ray.
			if (pieces.get(ray[0]))
			{
				boolean found = false;
				for (final int cell : ray)
				{
					if (!pieces.get(cell))
					{				
						actions.add(new JumpCapture(lastCell,cell,dirn,ray));
						found = true;
						break;
					}
				}
				// If stones fill the ray to its end, the ball may leave the board with target -1.
				// This is allowed only past the last rank in directions 0 to 2, or past rank 0 in
				// directions 4 to 6.
				if (!found)
				{
					final int rank = topology.getCell(ray[ray.length-1]).gridPos[1];
					// if we hit a goal line
					if ((rank == (topology.dimensions()[1] - 1) && (dirn == 0 || dirn == 1 || dirn == 2)) ||
							(rank == 0 && (dirn == 6 || dirn == 5 || dirn == 4)))
						actions.add(new JumpCapture(lastCell,-1,dirn,ray));

				}
			}
		}	

		// A pass ends a chain of jumps and is never offered in the ADD phase.
		if (turnType == JUMP)
			actions.add(new VoluntaryPass());
		return actions;

	}
	private IBitBoard2D calcEmpties()
	{
		final IBitBoard2D empties = pieces.deepCopy();
		empties.flip(context);
		// The ball cell is cleared because it holds no stone in pieces, so the flip marks it as
		// empty.
		empties.clear(lastCell);
		return empties;
	}

	/**
	 * Uses the same jump test as generateActions but returns at the first legal jump without
	 * building actions, so the two tests must stay in step.
	 */
	private boolean jumpsPossible()
	{
		if (lastCell < 0)
			return false;

		for (int dirn=0;dirn < topology.numDirections();dirn++)
		{
			final int [] ray = topology.radials()[lastCell][dirn];
			if (ray.length == 0)
				continue;
			if (pieces.get(ray[0]))
			{
				for (final int cell : ray)
				{
					if (!pieces.get(cell))
						return true;
				}
				final int rank = topology.getCell(ray[ray.length-1]).gridPos[1];
				if ((rank == (topology.dimensions()[1] - 1) && (dirn == 0 || dirn == 1 || dirn == 2)) ||
						(rank == 0 && (dirn == 6 || dirn == 5 || dirn == 4)))
					return true;

			}
		}	
		return false;
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{	
		// The mover and phase keys are XORed out here and back in at the end, so the hash reflects
		// the mover and phase the action leaves behind.
		hash ^= phashes[mover];
		hash ^= hashes[0][turnType];
		final int to = ai.toCell(this);

		switch (ai.idx())
		{
		case Add.IDX: // add
			hash ^= hashes[2][to];
			pieces.set(to);
			turnType = ADD;
			advancePlayer();
			break;

		case JumpCapture.IDX: // jump

			final JumpCapture j = (JumpCapture)ai;
			if (to == -1)
			{
				// Leaving in directions 0 to 2 wins for player 1 and any other direction wins for
				// player 2, whoever made the jump.
				winner = (j.dirn == 0 || j.dirn == 1 || j.dirn == 2) ? 1 : 2;
				hash ^= hashes[1][lastCell];
				lastCell = -1;
			}
			else
			{		
				hash ^= hashes[1][lastCell];
				lastCell = to;
				hash ^= hashes[1][lastCell];
				// Landing on the mover's own goal line wins at once.
				if (sides[mover].get(lastCell))
					winner = mover;
			}
			// Removes each jumped stone up to the landing cell. For an off-board jump no cell
			// equals -1, so the whole ray is cleared.
			for (final int cell : j.via)
			{
				if (cell == to)
					break;
				hash ^= hashes[2][cell];
				pieces.clear(cell);
			}
			

			// While another jump exists the same player keeps moving in the JUMP phase. Otherwise
			// play passes on, and the new mover wins if the ball already sits on their goal line.
			if (jumpsPossible())
				turnType = JUMP;
			else
			{
				turnType = ADD;
				advancePlayer();
				if (winner == 0 && lastCell != -1 && sides[mover].get(lastCell))
					winner = mover;
			}
			break;

		case VoluntaryPass.IDX: // voluntary pass
			// Passing hands over the move, and the new mover wins if the ball rests on their goal
			// line.
			turnType = ADD;
			advancePlayer();
			if (lastCell >= 0)
			{
				if (sides[mover].get(lastCell))
					winner = mover;
			}
			break;
		}

		hash ^= hashes[0][turnType];	
		hash ^= phashes[mover];	
	}

	@Override
	public String getPlayerName(int who)
	{
		return who == 1 ? "North" : "South";
	}
	
	@Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public final String stateDescription()
	{
		return super.stateDescription();
	}

	@Override
	public final List<DrawableItem> drawables(final Object context)
	{
		final List<DrawableItem> drawables = super.drawables(context);

		// Stones are drawn with skin key 2 and the ball with key 1.
		for (int cell = pieces.nextSetBit(0);cell >= 0; cell = pieces.nextSetBit(cell+1))
			drawables.add(new DrawableItem(cell,GoStoneSkin.key(2)));
		if (lastCell >= 0)
			drawables.add(new DrawableItem(lastCell,GoStoneSkin.key(1)));
		return drawables;
	}
	@Override
	public int [] getOwnedPieceCounts() 
	{
		// Stones belong to neither player, so only index 0 is filled: the stone count, plus one
		// while the ball is on the board.
		final int [] own = new int[numPlayers+1];
		own[0] = pieces.cardinality() + (lastCell >= 0 ? 1 : 0);
		return own;
	}
	
	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim) 
	{
		// As used in applyAction, hashes[0] keys the phase, hashes[1] the ball cell and hashes[2]
		// the stones.
		final Random r = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim+2);		
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
	
	@Override
	public int [] calcHeuristics()
	{
		final int ROWS = topology.dimensions()[1];
		// Player 1 gains as the ball's rank rises and player 2 as it falls. Example: with 19 rows,
		// rank 5 and rankWt 1000, the scores are 5000 and 13000.
		final int rank = topology.getCell(lastCell).gridPos[1];
		
		int [] heur = new int[3];
		heur[1] = rank * rankWt;
		heur[2] = (ROWS-1-rank) * rankWt;
		
		// scores aliases heur, so the later terms add onto the rank scores.
		final int [] scores = heur;
		
		for (int who = 1;who <= numPlayers;who++)
		{
			// Takes the stones in this player's cone from the ball, plus the ball itself. Cells
			// also covered by the east-shifted copy are dropped, and the rest are counted and
			// weighted by coneWt.
			IBitBoard2D cone = pieces.deepCopy();
			cone.and(cones[who][lastCell]);
			cone.set(lastCell);
			IBitBoard2D shift = cone.deepCopy();
			shift.shiftEast(context);
			cone.andNot(shift);
			scores[who] += cone.cardinality() * coneWt;
		}
		
		// The ball's island is the stones plus the ball, grown by one ring of adjacency, keeping
		// only the part that accreteAll connects to the ball.
		IBitBoard2D cluster = pieces.deepCopy();
		cluster.set(lastCell);
		cluster = cluster.allAdjacentInclusive(context);

		IBitBoard2D island = context.createBitBoard2D(lastCell);
		BitBoard2DUtils.accreteAll(context,island,cluster);
		int highest = island.highestBitPos();
		
		// Player 1 scores the rank of the island's highest-numbered cell, and player 2 scores how
		// far its lowest-numbered cell is from the last rank, each times ladderWt.
		scores[1] += topology.getCell(highest).gridPos[1] * ladderWt;
		
		int lowest = island.trailingZeros();
		
		scores[2] += (ROWS - 1 - topology.getCell(lowest).gridPos[1]) * ladderWt;
		
		return scores;
	}
	
	/** Random order, pruned to passes, jumps and adds close to the ball while adding.*/
	@Override
	public int [] recommendedMoveOrder(int searchPlayer,int maxDepth,int currentDepth,int numVisits)
	{
		// In the JUMP phase, or with fewer than two moves, every move is kept in random order.
		if (numActions() < 2 || turnType == JUMP)
			return FastMaths.randomPermutation(ThreadLocalRandom.current(),numActions());
		
		int [] order = FastMaths.randomPermutation(ThreadLocalRandom.current(),numActions());
		// Ensures the action list read by index below is filled.
		generateActions();

		// we identify all adjacent cells as well as two cells away, then AND with a cone centred on the ball-carrier
		// to make a set of cells to move to as long as we can get to them.

		IBitBoard2D subset = cones[0][lastCell].deepCopy();
		// Candidate add cells: stones in the combined cone plus the ball, grown by two rings of
		// adjacency, then clipped back to the cone.
		subset.and(pieces);
		subset.set(lastCell);
		subset = subset.allAdjacentInclusive(context);
		subset = subset.allAdjacentInclusive(context);
		subset.and(cones[0][lastCell]);

		int end = order.length;
		int pos = 0; 
		// Kept entries stay at the front. A rejected add is overwritten by the last unchecked
		// entry without advancing pos, so that entry is tested next. Example: order [2,0,1] with
		// action 0 rejected becomes [2,1].
		while (pos < end)
		{
			final int oidx = order[pos];
			ActionInstance ai = actions.get(oidx);

			// anything other than add is a pass or a jump and we should consider first
			if (ai.isPass() || ai instanceof JumpCapture)
				pos++;
			else if (subset.get(ai.toCell(null)))
				pos++;
			else
				order[pos] = order[--end];
		}
		// If every move was pruned, the full random order is returned instead of an empty one.
		return pos == 0 ? order : Arrays.copyOf(order,pos);

	}
	
	@Override
	public boolean isStable()
	{
		return true;
	}
		
	@Override
	public boolean isHeuristic()
	{
		return true;
	}

}

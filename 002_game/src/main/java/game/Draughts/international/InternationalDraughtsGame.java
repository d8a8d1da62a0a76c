/*
 * Plays international draughts on bitboards: board[1] and board[2] hold each player's pieces, and
 * board[0] marks which of those pieces are kings. generateActions builds the move list once per
 * position. It searches capture sequences recursively and keeps only the longest, falling back to
 * steps and then to a forced pass. applyAction removes captured pieces, moves, promotes and hands
 * over the turn. Every change is XORed into the hash together with the mover and a stale-move
 * counter, which sets winner to -1 after too many plies without a man move or capture.
 */
package game.Draughts.international;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.DraughtsManSkin;

public final class InternationalDraughtsGame extends BaseGame
{
	/**
	 * Step directions for men, indexed by player: player 1 uses 3 and 0 (NW, NE in shift) and
	 * player 2 uses 1 and 2 (SE, SW). Index 0 is unused.
	 */
	private static final int[][] DIRNS = { null, { 3, 0 }, { 1, 2 } };
	
	/**
	 * advancePlayer sets winner to -1 once counter passes this, that is on reaching 26.
	 */
	private static final int MAX_COUNT = 25;

	private Context2D context;
	/**
	 * A king's cell is set both here at index 0 and in its owner's board, so board[1] and board[2]
	 * alone give occupancy.
	 */
	private IBitBoard2D[] board;
	/**
	 * promotions[p] is the row where player p's men are crowned. Index 0 is null.
	 */
	private IBitBoard2D[] promotions;
	private int counter;
	private long[] counterHashes;
	private boolean isConstitutional;

	/**
	 * Landing count of the longest capture found in the current generateActions call. addJump
	 * compares each new sequence against it.
	 */
	private int longest; // scratch space

	public InternationalDraughtsGame()
	{
	}

	public InternationalDraughtsGame deepCopy()
	{
		return new InternationalDraughtsGame(this);
	}

	public InternationalDraughtsGame(InternationalDraughtsGame that)
	{
		super(that);
		board = new IBitBoard2D[numPlayers + 1];
		for (int who = 0; who < board.length; ++who)
			board[who] = that.board[who].deepCopy();
		counter = that.counter;
		isConstitutional = that.isConstitutional;
		// Promotion rows, context and counter hashes do not change after init, so the copy shares
		// them. Only the piece boards change with moves, so only they are deep-copied.
		promotions = that.promotions;
		context = that.context;
		counterHashes = that.counterHashes;
	}

	public void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);

		context = new Context2D(topology.dimensions());

		board = new IBitBoard2D[]
		{ context.createBitBoard2D(), context.createBitBoard2D(), context.createBitBoard2D(), };

		int ROWS = topology.dimensions()[1];
		int COLS = topology.dimensions()[0];

		// each player fills the rows on their side, leaving the two middle rows empty
		for (int r = 0; r < (ROWS / 2) - 1; ++r)
		{
			for (int c = 0; c < COLS; ++c)
			{
				// Only squares with equal column and row parity are used. On 10x10 this places
				// rows 0 to 3 with five men each, 20 per side.
				if ((c & 1) == (r & 1))
				{
					int cell = c + (r * COLS);
					setPiece(1, cell);
					// Player 2 mirrors player 1 through the centre. On 10x10, cell 0 maps to 99,
					// which has the same parity.
					setPiece(2, ROWS * COLS - 1 - cell);
				}
			}
		}

		promotions = new IBitBoard2D[] {
				null,
				context.createBitBoard2D(),
				context.createBitBoard2D() };
		// Player 2 is crowned on cells 0 to COLS-1 and player 1 on the last row, the side opposite
		// each player's start.
		for (int c = 0; c < COLS; ++c)
		{
			promotions[2].set(c);
			promotions[1].set((ROWS * COLS - 1) - c);
		}

		isConstitutional = JSONUtilities.findBoolean(json, "isConstitutional", false);

		counter = 0;
	}

	private void setPiece(int who, int cell)
	{
		board[who].set(cell);
		// Men are hashed under index who; kings use who+2, as promote shows.
		hash ^= hashes[who][cell];
	}

	public List<ActionInstance> generateActions()
	{
		// Returns the cached list if this position's actions were already generated.
		if (actions.size() > 0)
			return actions;

		longest = 0; // reset our jump knowledge

		// Empty cells are the complement of both players' boards within the context.
		IBitBoard2D empties = board[1].deepCopy();
		empties.or(board[2]);
		empties.flip(context);

		// jumps first
		addJumps(empties, board[mover]);

		// only add steps if there are no jumps available
		if (actions.size() == 0)
			addSteps(empties, board[mover]);

		if (actions.size() == 0) // was no move possible, so this game is
									// over
			actions.add(new ForcedPass());
		return actions;
	}

	private void addJumps(IBitBoard2D empties, IBitBoard2D pieces)
	{
		// All jump searches share this landing stack, which bounds a sequence at 30 landings.
		int[] jumpStack = new int[30];
		for (int dirn = 0; dirn < 4; ++dirn)
		{
			// Men may capture in all four directions. Shifting men by dirn and masking with
			// enemies, then shifting again and masking with empties, leaves bits on landing cells.
			// The two opposite shifts bring them back to the jumping man.
			IBitBoard2D test = pieces.deepCopy();
			test.andNot(board[0]); // pick out non-kings
			shift(test, dirn); // now pick out jumpable enemies
			test.and(board[mover ^ 3]);
			shift(test, dirn); // and empty cell to land on
			test.and(empties);
			shift(test, opp(dirn));
			shift(test, opp(dirn)); // shift back to original cell

			// have list of non-king jumpers
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
				recurseAddJump(cell, cell, dirn, 0, context.createBitBoard2D(), jumpStack);
		}

		for (int dirn = 0; dirn < 4; ++dirn)
		{
			// have list of kings
			// now recurse through possible king jumps
			IBitBoard2D test = pieces.deepCopy();
			// Kings get no prefilter, because their victim can be any distance along the ray.
			test.and(board[0]); // pick out kings
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
				recurseAddKingJump(cell, cell, dirn, 0, context.createBitBoard2D(), jumpStack);
		}
	}

	private void recurseAddKingJump(int from, int cell, int dirn, int jCount, IBitBoard2D captured, int[] stack)
	{
		// The king slides over empty cells to the first occupied one. If that is an uncaptured
		// enemy with room behind it, every empty cell beyond becomes a landing. Each landing is
		// explored further in the three directions that don't turn straight back.
		int[] ray = topology.radials()[cell][dirn];
		int r = 0;
		// run to first occupied square
		for (; r + 2 < ray.length && isEmpty(ray[r]); ++r)
			;

		// if we have a victim
		if (r + 1 >= ray.length || !isEnemy(ray[r]) || captured.get(ray[r]))
			return;

		// bingo!
		int via = ray[r++];
		// captured is shared by the whole search and cleared again on the way out, so each branch
		// sees only its own path's captures.
		captured.set(via);

		// run to the end gathering potential landing cells
		for (; r < ray.length && isEmpty(ray[r]); ++r)
		{
			// we can land in ray[r]
			stack[jCount] = ray[r];
			for (int d = 0; d < 4; ++d)
			{
				if (d == opp(dirn))
					continue;
				recurseAddKingJump(from, ray[r], d, jCount + 1, captured, stack);
			}
			// Deeper continuations are recorded before this one, so once they raise longest, this
			// shorter sequence is dropped by addJump.
			addJump(from, jCount + 1, stack, captured);
		}

		captured.clear(via);
	}

	private void recurseAddJump(int from, int current, int dirn, int jCount, IBitBoard2D captured, int[] stack)
	{
		int[] ray = topology.radials()[current][dirn];
		// A man captures only an adjacent uncaptured enemy whose cell directly behind is empty.
		if (ray.length < 2 || !isEnemy(ray[0]) || captured.get(ray[0]) || !isEmpty(ray[1]))
			return;

		// we can land in ray[1]
		stack[jCount] = ray[1];

		// amend capture set
		captured.set(ray[0]);

		for (int d = 0; d < 4; ++d)
		{
			if (d == opp(dirn))
				continue;
			recurseAddJump(from, ray[1], d, jCount + 1, captured, stack);
		}
		addJump(from, jCount + 1, stack, captured);

		// restore capture set
		captured.clear(ray[0]);
	}

	/**
	 * Keeps only maximal captures. For example, with longest 2, a one-capture sequence is ignored,
	 * another two-capture sequence is added, and a three-capture sequence clears the list first.
	 * The list holds only jumps here, because generateActions starts from an empty list.
	 */
	private void addJump(int from, int jCount, int[] stack, IBitBoard2D captured)
	{
		if (jCount < longest)
			return;

		if (jCount > longest) // clear out old earlier captures
			actions.clear();

		longest = jCount;
		// The stack and the captured board keep changing during the search, so the action gets its
		// own copies.
		actions.add(new IJump(from, Arrays.copyOf(stack, jCount), captured.deepCopy()));
	}

	private boolean isEnemy(int cell)
	{
		// mover is 1 or 2, so mover ^ 3 is the other player.
		return board[mover ^ 3].get(cell);
	}

	private boolean isEmpty(int cell)
	{
		return !(board[1].get(cell) || board[2].get(cell));
	}

	private void addSteps(IBitBoard2D empties, IBitBoard2D pieces)
	{
		for (int dirn : DIRNS[mover])
		{
			IBitBoard2D test = pieces.deepCopy();
			test.andNot(board[0]); // test now sits on non-king pieces
			shift(test, dirn); // test sits on landing locations
			test.and(empties); // test sits on unoccupied landing locations
			shift(test, opp(dirn));
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
				actions.add(new IStep(cell, topology.adjacencies()[cell][dirn]));
		}

		// now add king moves
		IBitBoard2D test = pieces.deepCopy();
		test.and(board[0]);
		// Along each ray, cells are added freely until the first one an enemy king could attack.
		// That cell is still added, and after it only cells attacked by a king or by an adjacent
		// enemy piece are kept.
		if (isConstitutional)
		{
			for (int from = test.nextSetBit(0); from >= 0; from = test.nextSetBit(from + 1))
				for (int[] ray : topology.radials()[from])
				{
					boolean threatFound = false;
					for (int to : ray)
					{
						if (!isEmpty(to))
							break;

						if (isRoyalThreat(from, to))
						{
							actions.add(new IStep(from, to));
							threatFound = true;
						}
						else if (threatFound)
						{
							if (isNormalThreat(from, to))
								actions.add(new IStep(from, to));
						}
						else
							actions.add(new IStep(from, to));
					}
				}
		}
		else
		{
			for (int from = test.nextSetBit(0); from >= 0; from = test.nextSetBit(from + 1))
				for (int[] ray : topology.radials()[from])
					for (int to : ray)
					{
						// Any occupied cell ends the slide, including the king's own side's
						// pieces.
						if (!isEmpty(to))
							break;
						actions.add(new IStep(from, to));
					}
		}
	}

	// King on 'to' could be captured
	// by an adjacent enemy piece
	private final boolean isNormalThreat(int from, int to)
	{
		// Each check pairs a neighbour with the one opposite it, 0 with 2 and 1 with 3, tried both
		// ways round.
		boolean isThreat = false;
		isThreat = isThreat || isNormalThreat(from, topology.adjacencies()[to][0], topology.adjacencies()[to][2]);
		isThreat = isThreat || isNormalThreat(from, topology.adjacencies()[to][1], topology.adjacencies()[to][3]);
		isThreat = isThreat || isNormalThreat(from, topology.adjacencies()[to][2], topology.adjacencies()[to][0]);
		isThreat = isThreat || isNormalThreat(from, topology.adjacencies()[to][3], topology.adjacencies()[to][1]);
		return isThreat;
	}

	private final boolean isNormalThreat(int from, int seat, int land)
	{
		// A negative adjacency is off the board. The landing may equal from because the king will
		// have left that cell.
		if ((seat >= 0) && board[mover ^ 3].get(seat) && ((land >= 0) && ((land == from) || isEmpty(land))))
			return true;
		return false;
	}

	private final boolean isRoyalThreat(int from, int to)
	{
		boolean isThreat = false;
		// Uses the same pairing as isNormalThreat, but along whole rays so that a distant king
		// counts.
		isThreat = isThreat || isRoyalThreat(from, topology.radials()[to][0], topology.radials()[to][2]);
		isThreat = isThreat || isRoyalThreat(from, topology.radials()[to][1], topology.radials()[to][3]);
		isThreat = isThreat || isRoyalThreat(from, topology.radials()[to][2], topology.radials()[to][0]);
		isThreat = isThreat || isRoyalThreat(from, topology.radials()[to][3], topology.radials()[to][1]);
		return isThreat;
	}

	// the enemy owns a king along 'seat' with only empty cells between,
	// and the cell behind on 'land' is free to land on
	private final boolean isRoyalThreat(int from, int[] seat, int[] land)
	{
		// An empty land ray means to is on the edge. Otherwise the cell just behind must be free,
		// with from counting as free.
		if ((land.length == 0) || ((land[0] != from) && !isEmpty(land[0])))
			return false;

		// Walks outward from to. The first cell other than from that is not empty decides the
		// result: an enemy king threatens, and anything else blocks.
		for (int cell : seat)
		{
			if (board[mover ^ 3].get(cell) && board[0].get(cell))
				return true;
			if ((cell != from) && !isEmpty(cell))
				return false;
		}

		return false;
	}

	private static int opp(int dirn)
	{
		// Pairs 0 with 2 and 1 with 3, that is NE with SW and SE with NW as shift names them.
		return dirn ^ 2;
	}

	private void shift(IBitBoard2D test, int dirn)
	{
		// Any value outside 0 to 3 leaves the board unchanged.
		switch (dirn)
		{
			case 0:
				test.shiftNorthEast(context);
				break;
			case 1:
				test.shiftSouthEast(context);
				break;
			case 2:
				test.shiftSouthWest(context);
				break;
			case 3:
				test.shiftNorthWest(context);
				break;
		}
	}

	public void applyAction(ActionInstance ai)
	{
		if (ai.isPass())
		{
			// A forced pass means the mover has no move and loses. The turn is not advanced.
			winner = mover ^ 3;
			return;
		}
		
		if (ai instanceof IJump)
		{
			IJump ja = (IJump)ai;
			final int from = ja.from, to = ja.landings[ja.landings.length - 1];
			for (int cap = ja.captures.nextSetBit(0); cap >= 0; cap = ja.captures.nextSetBit(cap + 1))
				capture(cap);
			// Every capture resets the stale counter.
			resetCounter();
			move(from, to);
			// move has already carried a king's flag to to, so only a man that ends on its
			// promotion row is crowned.
			if (!board[0].get(to) && promotions[mover].get(to))
				promote(to);
		}
		else
		{
			int from = ((IStep) ai).from, to = ((IStep) ai).to;
			move(from, to);
			// Only a man's step resets the counter, so repeated king steps drive it towards
			// MAX_COUNT.
			if (!board[0].get(to))
			{
				resetCounter();
				if (promotions[mover].get(to)) 
					promote(to);
			}
		}
		// This runs for every action except a pass, so counter is at least 1 after any reset.
		advancePlayer();
	}

	private void resetCounter()
	{
		// The old count's hash term is removed before the zero count's is added, so the hash
		// always holds exactly one counter term.
		hash ^= counterHashes[counter];
		counter = 0;
		hash ^= counterHashes[counter];
	}

	private void promote(int cell)
	{
		// The man's bit in board[mover] stays set; only the king mask and the hash index change,
		// from mover to mover+2.
		hash ^= hashes[mover][cell];
		board[0].set(cell);
		hash ^= hashes[2+mover][cell];
		resetCounter();
	}

	private void move(int from, int to)
	{
		// A king carries its board[0] bit with it, and both bits are hashed under index mover+2.
		if (board[0].get(from)) // moving a king
		{
			board[0].clear(from);
			board[mover].clear(from);
			hash ^= hashes[mover+2][from];
			board[0].set(to);
			board[mover].set(to);
			hash ^= hashes[mover+2][to];
		}
		else // moving a non-king
		{
			board[mover].clear(from);
			hash ^= hashes[mover][from];
			board[mover].set(to);
			hash ^= hashes[mover][to];
		}
	}

	private void capture(int cell)
	{
		if (board[0].get(cell))
		{
			board[0].clear(cell);
			board[mover ^ 3].clear(cell);
			// An enemy king is unhashed under 2 plus the enemy's index.
			hash ^= hashes[2+(mover^3)][cell];
		}
		else
		{
			board[mover ^ 3].clear(cell);
			hash ^= hashes[mover^3][cell];
		}
	}

	public void advancePlayer()
	{
		hash ^= phashes[mover];
		mover ^= 3;
		hash ^= phashes[mover];
		
		// For example, after 25 stale plies counter becomes 26 and winner is set to -1.
		// counterHashes has MAX_COUNT+2 entries, so index 26 is still in range.
		hash ^= counterHashes[counter];
		counter++;
		if (counter > MAX_COUNT)
			winner = -1;
		hash ^= counterHashes[counter];
	}

	public void nullMove()
	{
		// Passes the turn without moving and counts it in history. It drops the cached actions and
		// their hashes so generateActions rebuilds them for the new mover.
		advancePlayer();
		histCount++;
		actions.clear();
		actionHashes = null;
	}

	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new DraughtsManSkin());
		return skins;
	}

	public String stateDescription()
	{
		if (isTerminal())
			return super.stateDescription();
		return new StringBuilder(super.stateDescription()).append("\nStale move counter:").append(counter).toString();
	}

	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);

		for (int cell : topology.liveCells())
		{
			// board[0] only says "king", so the owner comes from board[1] or board[2].
			final boolean isKing = board[0].get(cell);
			if (board[1].get(cell))
				results.add(new DrawableItem(cell, DraughtsManSkin.key(1, isKing)));
			if (board[2].get(cell))
				results.add(new DrawableItem(cell, DraughtsManSkin.key(2, isKing)));			
		}

		return results;
	}

	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
	{
		return new IDraughtsDrawer(this, width, height, flags);
	}

	public int[] getOwnedPieceCounts()
	{
		int counts[] = new int[3];
		// The counts include kings, since kings also sit in their owner's board. Index 0 stays 0.
		counts[1] = board[1].cardinality();
		counts[2] = board[2].cardinality();
		return counts;
	}
	
	public void initHashes()
	{
		// rows 1-2 hash each player's men, rows 3-4 each player's kings
		initHashes(3+2, topology.cellCount(), numPlayers+1);
	}
	
	public void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		counterHashes = HashGenerator.hashArray1D(r, MAX_COUNT+2);		
	}

	public final static String cellName(Topology topology, int cell)
	{
		// Numbers the playable squares from 1, starting at the top row, one number per two cells.
		// On 10x10, grid (1,9) gives 1 + 1/2 = 1, (0,8) gives 1 + 10/2 = 6, and (0,0) gives 1 +
		// 90/2 = 46.
		final int ROWS = topology.dimensions()[1];
		final int COLS = topology.dimensions()[0];
		int[] coords = topology.getCell(cell).gridPos;
		int cellId = 1 + (((ROWS - coords[1]-1)*COLS)+coords[0])/2;
		return Integer.toString(cellId);
	}
}

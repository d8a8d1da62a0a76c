package game.LBM;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.domain.Domain;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;

import game.BaseGame;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.board.skin.RectangleBoard;
import world.piece.skin.GoStoneSkin;

/**
 * Zeta Odd is a go-like placement game. Stones of either colour may be placed,
 * and when the game ends the colour with fewer groups wins. This class defines
 * the game state and the rules for it.
 */
public final class ZOdd extends BaseGame
{

	private int[] board;
	private int[] empties;
	private int[] cellGroups;
	private int[] groupCounts;
	private int numGroups;
	private int nextId;
	private int numEmpties;

	private int getNextId() {
		nextId++;
		// Ids are never reused, so groupCounts is doubled whenever nextId reaches its length, for
		// example 64 to 128.
		if(nextId >= groupCounts.length)
			groupCounts = Arrays.copyOf(groupCounts, groupCounts.length*2);
		return nextId;
	}

   public ZOdd()
   {
   }

   @Override
   public void init(final Object resolver, final Object json)
			throws FactoryException
   {
   	super.init(resolver, json);
   	final int numCells = topology.cellCount();
   	board = new int[numCells];
   	cellGroups = new int[numCells];
   	groupCounts = new int[numCells];
   	empties = new int[numCells];
   	numGroups = 0;
   	nextId = 1;
   	numEmpties = 0;
   	for(int cell : topology.liveCells())
   		empties[numEmpties++] = cell;
   }

   public ZOdd(final ZOdd target) {
   	super(target);
   	board = Arrays.copyOf(target.board, target.board.length);
   	nextId = target.nextId;
   	cellGroups = Arrays.copyOf(target.cellGroups, target.cellGroups.length);
   	groupCounts = Arrays.copyOf(target.groupCounts, target.groupCounts.length);
   	numGroups = target.numGroups;
   	numEmpties = target.numEmpties;
   	// Only the first numEmpties entries are copied, so the copy's empties array is shorter than
   	// the board.
   	empties = Arrays.copyOf(target.empties, numEmpties);
   }


	public static final class ZAdd extends Add {

   	final int who;
   	final int eidx;

		@Override
		public String notation(final Domain resolver) {
			return (who == 1 ? "B":"W") + super.notation(resolver);
		}

   	public ZAdd(final int who, final int eidx, final int toCell) {
			super(toCell);
			this.who = who;
			this.eidx = eidx;
		}

		@Override
		public int fromCell(final Domain resolver)
		{
			return ((ZOdd) resolver).offCell(who);
		}

   }


	/**
	 * Bounded by the number of neighbours a cell can have; a topology with more than six
	 * neighbours would overflow mergers.
	 */
	private final int MAX_MERGERS = 6;
	private final int[] mergers = new int[MAX_MERGERS];

	protected void merge(int cell) {
		int who = board[cell];
		int count = 0;
		int min = Integer.MAX_VALUE;
		// Group ids of same-coloured neighbours are folded into the smallest id, min; every other
		// distinct id goes into mergers once, with no repeats.
		for(int ncell : topology.neighbours()[cell]) {
			if(board[ncell] != who)
				continue;
			int l = cellGroups[ncell];
			if(min == Integer.MAX_VALUE)
				min = l;
			else if(min < l) {
				boolean skip = false;
				for(int i=0; i< count; i++)
					skip |= mergers[i] == l;
				if(!skip)
					mergers[count++] = l;
			} else if(min > l) {
				// The old min becomes a merge target; it cannot already be in mergers because
				// every id stored there is larger than the min in force at the time.
				mergers[count++] = min;
				min = l;
			}
		}
		if(min != Integer.MAX_VALUE) {
			cellGroups[cell] = min;
			groupCounts[min]++;
			for(int i=0; i<count; i++)
				merge(min, mergers[i]);
			// Each id in mergers is a separate group joined into min, so the group count drops by
			// exactly count.
			numGroups -= count;
		} else {
			int next = getNextId();
			cellGroups[cell] = next;
			groupCounts[next] = 1;
			numGroups++;
		}
	}

	/**
	 * Relabels every cell of group max as min across the whole board; the cost is linear in the
	 * cell count.
	 */
	private void merge(int min, int max) {
		if(min == max)
			return;
		groupCounts[min] += groupCounts[max];
		groupCounts[max] = 0;
		for(int i=0; i< cellGroups.length; i++)
			if(cellGroups[i] == max)
				cellGroups[i] = min;
	}

	/**
	 * Returns the first cell belonging to group {@code gid}, or -1 if there is none.
	 */
 	protected int groupCell(int gid) {
 		for(int c=0; c<cellGroups.length; c++)
 			if(cellGroups[c] == gid)
 				return c;
 		return -1;
 	}

 	@Override
	public List<ActionInstance> generateActions()
	{
 		if(actions.size() > 0)
 			return actions;
 		playerIndexes = new int[numPlayers+1];

 		// Every placement counts as safe when both colours have more than
 		// numDirections()+1 empty cells without a friendly neighbour
 		boolean safe = firstMove() && numEmpties > 12;
 		if(safe) {
 			int[] unowned = new int[numPlayers+1];
 			for(int who = 1; who <= 2; who++) {
 				for(int eidx=0; eidx<numEmpties; eidx++) {
 					final int cell = empties[eidx];
 					if(countFriends(who, cell) == 0) {
 						if(++unowned[who] > topology.numDirections()+1) {
 							break;
 						}
 					}
 				}
 			}
 			safe = unowned[1] > topology.numDirections()+1 && unowned[2] > topology.numDirections()+1;
 		}

 		for(int who = 1; who <= 2; who++) {
 			playerIndexes[who] = actions.size();
 			for(int eidx=0; eidx<numEmpties; eidx++) {
 				final int cell = empties[eidx];
 				if(safe || safePlacement(who, cell)) {
	 				actions.add(new ZAdd(who, eidx, cell));
 				}
 			}
 		}

 		// Voluntary pass is allowed when the group count is odd
 		if(ONE == (numGroups & ONE))
 			actions.add(new VoluntaryPass());

 		return actions;
 	}

 	/**
 	 * Returns if this is a safe place for this player to place a stone, judged by
 	 * the parity of the group count after the placement.
 	 */
 	private boolean safePlacement(final int who, final int cell) {
 		// Quick rules: joining exactly one friendly group keeps the count the same, and placing
 		// with no friends adds one, so either way the count ends up odd.
 		boolean oddCaptures = ONE == (numGroups & ONE);
 		int fc = countFriends(who, cell);
 		// Quick checks by neighbour count that avoid a search
 		if(oddCaptures && fc == 1)
 			return true;
 		if(!oddCaptures && fc == 0)
 			return true;

 		// Otherwise, fall back to the slow path
 		if(fc > 1) {
	 		int newCount = numGroups + predictChange(who, cell);
	 		if(ONE == (newCount & ONE))
	 			return true;
 		}

 		// On the first move of a turn, allow it if a follow-up move can fix the parity
 		if(firstMove()) {
 			if(rectifyingMoveExists(who, cell))
 				return true;
 		}
 		return false;
 	}

 	/**
 	 * Checks whether, after placing a stone of {@code who} at {@code cell}, another
 	 * stone of {@code who} could be placed on a cell without friendly neighbours or
 	 * so that the group count becomes odd.
 	 */
	private boolean rectifyingMoveExists(int who, int cell) {
		// First look for an empty cell without friendly neighbours
		board[cell] = who;
		try {
			for(int eidx=0; eidx<numEmpties; eidx++) {
				final int ecell = empties[eidx];
				if(cell != ecell && countFriends(who, ecell) == 0)
					return true;
			}
		} finally {
			board[cell] = 0;
		}

		// Slower check on a copy with the stone placed and merged
		ZOdd temp = deepCopy();
		temp.board[cell] = who;
		temp.merge(cell);
		for(int pos=0; pos<numEmpties; pos++) {
			final int ecell = empties[pos];
			if(cell == ecell)
				continue;
			int newCount = temp.numGroups + temp.predictChange(who, ecell);
			if(ONE == (newCount & ONE))
				return true;
		}
		return false;
	}

	private boolean firstMove() {
		if(mover == peekNextPlayer())
			return true;
		return false;
	}

	private static final int ONE = 0x1;

	/**
 	 * Returns minus the number of extra groups that would be merged away if you placed
 	 * a stone belonging to {@code who} at {@code cell}
 	 */
 	private int predictChange(int who, final int cell) {
 		int count = 0;
 		int min = Integer.MAX_VALUE;
 		for(int nc : topology.neighbours()[cell]) {
 			if(board[nc] != who)
 				continue;
 			int l = cellGroups[nc];
 			if(min == Integer.MAX_VALUE)
 				min = l;
 			else if(min < l) {
 				boolean skip = false;
 				for(int i=0; i< count; i++)
 					skip |= mergers[i] == l;
 				if(!skip)
 					mergers[count++] = l;
 			} else if(min > l) {
 				mergers[count++] = min;
 				min = l;
 			}
 		}
 		return -count;
	}

	private int countFriends(int who, int cell) {
		int count = 0;
		for(int ncell : topology.neighbours()[cell])
			if(board[ncell] == who)
				count++;
		return count;
	}

	private int[] playerIndexes;

	@Override
	public void applyAction(ActionInstance ai)
	{
		// The pass-count hash is removed before the state changes and the new one added at the
		// end, so the hash always reflects the current consecutivePasses value.
		hash ^= chashes[consecutivePasses];
		if(ai.isPass()) {
			// Four passes in a row, two full turns by both players, end the game.
			if(++consecutivePasses >= 4)
				calcWinner();
		} else {
			consecutivePasses = 0;
			final int to = ai.toCell(this);
			final int who = ((ZAdd) ai).who;
			final int eidx = ((ZAdd) ai).eidx;
			board[to] = who;
			merge(to);
			hash ^= hashes[who][to];
			// Swap-remove: the last empty cell fills slot eidx, so eidx values held by other
			// generated actions are stale after this call.
			empties[eidx] = empties[--numEmpties];
		}

		if(numEmpties == 0 && winner == 0)
			calcWinner();
		hash ^= phashes[mover];
		advancePlayer();
		hash ^= phashes[mover];
		hash ^= chashes[consecutivePasses];
	}

	private static final int[] TURN_ORDER = new int[] {1, 2, 2, 1};

	@Override
	public int peekNextPlayer() {
		// The + binds tighter than &, so this is TURN_ORDER[(1 + histCount) & 3]; the 1,2,2,1
		// cycle gives each player two placements in a row after the opening single move.
		return TURN_ORDER[1 + histCount & 0x3];
	}

	private void calcWinner()
	{
		int[] scores = countGroups();
		if(scores[1] < scores[2])
			winner = 1;
		else if(scores[2] < scores[1])
			winner = 2;
		else
			winner = -1;
	}

	private int[] countGroups() {
		// Sized by nextId because group ids run up to nextId.
		boolean[] counted = new boolean[nextId+1];
		int[] scores = new int[numPlayers+1];
		for(int cell : topology.liveCells()) {
			int who = board[cell];
			if(who == 0)
				continue;
			int gid = cellGroups[cell];
			if(counted[gid])
				continue;
			counted[gid] = true;
			scores[who]++;
		}
		return scores;
	}

	@Override
	public ZOdd deepCopy() {
		return new ZOdd(this);
	}

	@Override
	public void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random rng = HashGenerator.classRng(this.getClass());
		hashes = HashGenerator.hashArray2D(rng, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(rng, playerDim);
		// Four extra entries, so consecutivePasses from 0 to 4 fits when playerDim is at least 1.
		chashes = HashGenerator.hashArray1D(rng, playerDim+4);
	}

	@Override
	public String stateDescription() {
		int[] scores = countGroups();
		if(isTerminal()) {
			if(winner == 0)
				throw new UnsupportedOperationException("Use negative winner to show draw");
			// Negative winner values index STATE_DESCRIPTIONS for draws.
			if(winner <= 0)
				return STATE_DESCRIPTIONS[-winner];
			String pname = getPlayerName(winner);
			return pname + " won\n"
				+ "Black = " + scores[1] + ", White = " + scores[2];
		}
		String pname = getOwnerName();
		int sum = scores[1] + scores[2];
		return pname + (mover == peekNextPlayer() ? " first move\n":" second move\n")
			+ "Parity: " + (((sum & 1) == 0) ? "even":"odd") + "\n"
			+ "Black = " + scores[1] + ", White = " + scores[2];
	}

	/**
	 * Maps player 1 to stone key 2 and player 2 to key 1; index 0 is unused.
	 */
	private static final int[] DISPLAY_MAPPING = new int[]{-1, 2, 1};
	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> results = super.drawables(resolver);
		final int numCells = topology.cellCount();

		// First check who can play
		boolean[] canPlay = new boolean[numPlayers+1];
		for(ActionInstance ai : generateActions()) {
			if(ai.isPass())
				continue;
			canPlay[((ZAdd)ai).who] = true;
		}

		for(int who=1; who <= numPlayers; who++) {
			if(!canPlay[who])
				continue;
			results.add(new DrawableItem(offCell(who), GoStoneSkin.key(DISPLAY_MAPPING[who])));
		}
		for(int c=0; c < numCells; c++)
			if(board[c] != 0)
				results.add(new DrawableItem(c, GoStoneSkin.key(DISPLAY_MAPPING[board[c]])));
		return results;
	}

	int offCell(int who) {
		int cols = topology.dimensions()[0];
		if(skin instanceof RectangleBoard)
			return mover == 1 ? topology.cellCount()+who-1 : topology.cellCount()+4*cols-who;
		int basePos = who-1+cols/2-3;
		return mover == 1 ? basePos : topology.cellCount()-1-basePos;
	}

	@Override
	public String getPlayerName(int playerId)
	{
		switch(playerId) {
			case 1: return AgentColour.BLACK.displayName;
			case 2: return AgentColour.WHITE.displayName;
			default: return "";
		}
	}

	@Override
	public List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(board);
	}

}

/*
 * Runs a pushing game in which two of a player's pieces in line shove one opposing piece a cell
 * along, or off the board as a capture. Moves are generated in priority order: pushes against
 * opponents in PUSH_PRIORITY order, then pivots, then a forced pass that removes the player.
 * applyAction updates the board, capture counts, round clock, active mask and incremental hash. It
 * ends the game at the capture threshold, when one player remains, or after too many rounds
 * without a capture.
 */
package game.leduc.dohyo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

import world.piece.skin.DiscSkin;

/**
 * Pushing game for 2 to 4 players. Parameters exist for the capture threshold and for the number of rounds without
 * capture after which the tiebreak decides the game.
 */
public final class DohyoGame extends BaseGame
{
	private static final int[][] PUSH_PRIORITY_2 =
	{ null, {2}, {1}, };
	private static final int[][] PUSH_PRIORITY_3 =
	{ null, {2, 3}, {3, 1}, {1, 2}, };
	private static final int[][] PUSH_PRIORITY_4 =
	{ null, {2, 3, 4}, {3, 4, 1}, {4, 1, 2}, {1, 2, 3} };
	/**
	 * Indexed by player count, then by mover, giving the opponents in the order they are tried as
	 * push targets. With three players, player 2 tries 3 first and only then 1.
	 */
	private static final int[][][] PUSH_PRIORITY =
			new int[][][] { null, null, PUSH_PRIORITY_2, PUSH_PRIORITY_3, PUSH_PRIORITY_4, };
	/**
	 * Comma-separated starting cells, indexed by player count and then by player; index 0 and
	 * counts below 2 are unused.
	 */
	private static final String[][] LOCATIONS =
			// @formatter:off
			{
					null,
					null,
					{null, "e1,f1,c2,d2,e2,f2,g2,c3,d3,e3,f3", "b7,c7,a6,b6,c6,d6,e6,b5,c5,d5,e5"},
					{null, "f1,g1,h1,d2,e2,f2,g2,h2,i2,e3,f3,g3", "a6,a7,a8,b4,b5,b6,b7,b8,b9,c5,c6,c7", "h6,g7,f8,i4,h5,g6,f7,e8,d9,g5,f6,e7"},
					{null, "e1,f1,d2,e2,c3,d3,e3,b4,c4,d4", "a6,a7,a8,a9,b6,b7,b8,b9,c6,c7", "d9,e9,e8,f8,e7,f7,g7,f6,g6,h6", "g4,h4,i4,g3,h3,i3,h2,i2,h1,i1"},
					};
			// @formatter:on
	private static final int[] CW = new int[] { 1, 2, 3, 4, 5, 0, };
	/**
	 * CW gives the next adjacency index one way round a cell and WS gives the previous one; both
	 * wrap between 5 and 0.
	 */
	private static final int[] WS = new int[] { 5, 0, 1, 2, 3, 4, };
	private int killThreshhold;
	/**
	 * Bit who stays set while that player is still in play. init sets bits 1..numPlayers, so three
	 * players start at 14 (binary 1110).
	 */
	private int active;
	/**
	 * Owner of each cell, with 0 for empty.
	 */
	private int[] board;
	private int[] captureCount;
	/**
	 * Rounds since the last capture, counted each time the turn comes back round to player 1.
	 */
	private int clock;
	/**
	 * Last player to capture, or 0 if there has been none; this player wins when the clock runs
	 * out.
	 */
	private int tieBreaker;
	/**
	 * Round limit from the movesWithoutCapture parameter; it is compared with clock, which counts
	 * rounds.
	 */
	private int movesWithoutCapture;
	private long[] clockHashes;
	private long[] activeHashes;
	private long[][] captureHashes;

	/***** CONSTRUCTION *****/

	public DohyoGame()
	{
	}

	@Override
	public final DohyoGame deepCopy()
	{
		return new DohyoGame(this);
	}

	public DohyoGame(final DohyoGame that)
	{
		super(that);
		this.board = that.board.clone();
		this.captureCount = that.captureCount.clone();
		this.clock = that.clock;
		this.active = that.active;
		this.killThreshhold = that.killThreshhold;
		this.tieBreaker = that.tieBreaker;
		this.movesWithoutCapture = that.movesWithoutCapture;
		// Hash tables are shared because only initHashes writes them.
		this.clockHashes = that.clockHashes;
		this.captureHashes = that.captureHashes;
		this.activeHashes = that.activeHashes;
	}

	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);
		this.captureCount = new int[this.numPlayers + 1];
		this.board = new int[this.topology.cellCount()];
		this.active = ((1 << this.numPlayers) - 1) << 1;
		this.clock = 0;
		this.tieBreaker = 0;
		this.killThreshhold = JSONUtilities.findInt(json, "capCount", 9);
		this.movesWithoutCapture = JSONUtilities.findInt(json, "movesWithoutCapture", 9);
		for (int who = 1; who <= this.numPlayers; ++who)
		{
			for (String cname : LOCATIONS[this.numPlayers][who].split(","))
			{
				if (cname != null && !cname.isEmpty())
				{
					this.board[this.topology.descriptionToCell(cname).cellId] = who;
				}
			}
		}
	}

	@Override
	public String name()
	{
		return super.defaultName() + "(" + this.numPlayers + "p)";
	}

	/***** ENGINE INTERFACE *****/

	@Override
	public final List<ActionInstance> generateActions()
	{
		if (!this.actions.isEmpty())
			return this.actions;
		// Opponents are tried in priority order, and the first one that yields any push ends
		// generation. Pushes against later opponents, and pivots, are offered only when no earlier
		// push exists.
		for (int opp : PUSH_PRIORITY[this.numPlayers][this.mover])
		{
			for (int cell : this.topology.liveCells())
			{
				if (this.board[cell] == this.mover)
				{
					for (int[] ray : this.topology.radials()[cell])
						if (ray.length > 1 && this.board[ray[0]] == this.mover && this.board[ray[1]] == opp)
						{
							if (ray.length == 2)
								this.actions.add(new PushOff(cell, ray[0], ray[1]));
							else if (this.board[ray[2]] == 0)
								this.actions.add(new Push(cell, ray[0], ray[1], ray[2]));
						}
				}
			}
			if (this.actions.size() > 0)
				return this.actions;
		}
		// without pushes, a piece may pivot around an adjacent friendly piece into empty neighbouring cells
		for (int cell : this.topology.liveCells())
		{
			if (this.board[cell] == this.mover)
			{
				int[] adj = this.topology.adjacencies()[cell];
				for (int i = 0; i < adj.length; ++i)
				{
					if (adj[i] >= 0 && this.board[adj[i]] == this.mover)
					{
						// Pivot(cell, adj[i], adj[pos]) moves the friendly neighbour around cell
						// into an empty neighbour of cell. For a friend at index 2 with index 5
						// blocked, the first sweep adds 3 and 4 and stops with pos at 5. The
						// second sweep then adds 1 and 0 and stops on reaching 5.
						int pos = CW[i];
						// sweep clockwise through empty neighbours until blocked
						while (pos != i && adj[pos] >= 0 && this.board[adj[pos]] == 0)
						{
							this.actions.add(new Pivot(cell, adj[i], adj[pos]));
							pos = CW[pos];
						}
						// If the first sweep went all the way round back to i, every empty
						// neighbour is already listed.
						if (pos != i)
						{
							int pos2 = WS[i];
							// then sweep the other way until blocked or the clockwise sweep is reached
							while (pos2 != pos && pos2 != i && adj[pos2] >= 0 && this.board[adj[pos2]] == 0)
							{
								this.actions.add(new Pivot(cell, adj[i], adj[pos2]));
								pos2 = WS[pos2];
							}
						}

					}
				}
			}
		}
		// A player with no push and no pivot must pass, and applyAction then removes that player
		// from play.
		if (this.actions.isEmpty())
			this.actions.add(new ForcedPass());
		return this.actions;
	}

	@Override
	public final void applyAction(final ActionInstance ai)
	{
		// The old clock's hash is taken out here, and the hash of the possibly changed clock is
		// put back at the end.
		this.hash ^= this.clockHashes[this.clock];
		switch (ai.idx())
		{
			case Push.IDX:
			{
				int from = ai.fromCell(this);
				int to = ai.toCell(this);
				int empty = ((Push) ai).empty;
				// The opponent moves from to into empty, and the mover's rear piece leaves from
				// and lands on to, so the two-piece line advances one cell.
				this.board[empty] = this.board[to];
				this.hash ^= this.hashes[this.board[empty]][empty];
				this.hash ^= this.hashes[this.board[to]][to];
				this.board[to] = this.mover;
				this.hash ^= this.hashes[this.board[to]][to];
				this.hash ^= this.hashes[this.board[from]][from];
				this.board[from] = 0;
				break;
			}
			case PushOff.IDX: // Push off
			{
				// Swaps the hash slot of the old capture count for the new one; reaching the
				// threshold wins at once.
				this.hash ^= this.captureHashes[this.mover][this.captureCount[this.mover]];
				++this.captureCount[this.mover];
				this.hash ^= this.captureHashes[this.mover][this.captureCount[this.mover]];
				if (this.captureCount[this.mover] >= this.killThreshhold)
					this.winner = this.mover;
				this.hash ^= this.chashes[this.tieBreaker];
				this.tieBreaker = this.mover;
				this.hash ^= this.chashes[this.tieBreaker];
				// A capture restarts the round clock.
				this.clock = 0;
				int from = ai.fromCell(this);
				this.hash ^= this.hashes[this.board[from]][from];
				this.board[from] = 0;
				int to = ai.toCell(this);
				// Removes the captured opponent's hash before the mover takes the cell.
				this.hash ^= this.hashes[this.board[to]][to];
				this.board[to] = this.mover;
				this.hash ^= this.hashes[this.board[to]][to];
				break;
			}
			case Pivot.IDX:
			{
				this.hash ^= this.hashes[this.mover][ai.fromCell(this)];
				this.board[ai.fromCell(this)] = 0;
				this.hash ^= this.hashes[this.mover][ai.toCell(this)];
				this.board[ai.toCell(this)] = this.mover;
				break;
			}
			case ForcedPass.IDX:
			{
				// Clears the mover's bit. When one bit is left, numberOfTrailingZeros gives its
				// player, so 0b0100 makes player 2 the winner.
				this.hash ^= this.activeHashes[this.active];
				this.active &= ~(1 << this.mover);
				this.hash ^= this.activeHashes[this.active];
				if (Integer.bitCount(this.active) == 1)
					this.winner = Integer.numberOfTrailingZeros(this.active);
				break;
			}
		}
		this.hash ^= this.phashes[this.mover];
		// Skips eliminated players. Each time the turn reaches player 1 a round is counted, even
		// when player 1 is out and skipped.
		do
		{
			advancePlayer();
			if (this.mover == 1)
				++this.clock;
		}
		while (isDead(this.mover));
		this.hash ^= this.phashes[this.mover];
		// When the round limit is reached with no winner, the last capturer wins, or the game is
		// drawn (-1) if nobody has captured.
		if (this.clock >= this.movesWithoutCapture && this.winner == 0)
		{
			if (this.tieBreaker > 0)
				this.winner = this.tieBreaker;
			else
				this.winner = -1;
		}
		this.hash ^= this.clockHashes[this.clock];
	}

	private boolean isDead(final int who)
	{
		if ((this.active & (1 << who)) == 0)
			return true;
		return false;
	}

	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new DiscSkin());
		return skins;
	}

	@Override
	public final String stateDescription()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.stateDescription());
		for (int who = 1; who <= this.numPlayers; ++who)
			sb.append("\n").append(getPlayerName(who)).append(": ").append(this.captureCount[who]);
		if (this.tieBreaker > 0)
			sb.append("\nTiebreaker: ").append(getPlayerName(this.tieBreaker));
		sb.append("\nRounds since capture: ").append(this.clock);
		return sb.toString();
	}

	/***** DRAWING INTERFACE *****/

	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int cell : this.topology.liveCells())
		{
			if (this.board[cell] != 0)
				drawables.add(new DrawableItem(cell, DiscSkin.key(this.board[cell])));
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		return super.countPieces(this.board);
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		Random random = HashGenerator.classRng(this.getClass());
		this.hashes = HashGenerator.hashArray2D(random, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(random, playerDim);
		this.chashes = HashGenerator.hashArray1D(random, playerDim + 2);
		// 32 entries cover every active mask for up to four players, whose largest value is 30.
		this.activeHashes = HashGenerator.hashArray1D(random, 32);
		// With 20 capture slots per player and 40 clock slots, capCount must stay below 20 and
		// movesWithoutCapture below 40.
		this.captureHashes = HashGenerator.hashArray2D(random, playerDim, 20);
		this.clockHashes = HashGenerator.hashArray1D(random, 40);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}

/*
 * Plays noughts and crosses on nine cells held as int bitmasks: bits[0] marks every filled cell,
 * and bits[1] and bits[2] mark each player's cells. A move is addressed by its index among the
 * empty cells in ascending cell order, so generateActions, applyNthAction, numActions and
 * actionDescription all share that order. applyNthAction fills the cell, tests the mover's mask
 * against the WINS masks, and then passes the turn; isTerminal holds once a winner is set or nine
 * plies are played. The hash is built straight from the two player masks, and evaluate plays
 * uniformly random moves to the end.
 */
package game.misc;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.GenericFactory;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.Game;
import aiai.core.graphics.AgentColour;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.board.BoardSkin;
import aiai.core.world.topology.Topology;

import game.GameController;
import game.GameDrawer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.CrossSkin;
import world.piece.skin.NoughtSkin;

public final class BinaryTTT implements Game
{
	/**
	 * Eight masks over the nine cell bits. A player wins when every bit of any one mask is set in
	 * their own mask.
	 */
	private static final int[] WINS = new int[] { 448, 56, 7, 73, 146, 292, 273, 84 };

	int[] bits;
	private int mover;
	private int winner;
	private Topology topology;
	private BoardSkin boardSkin;
	private int histCount;

	public BinaryTTT(BinaryTTT that)
	{
		// Only the bit masks are copied. The topology and board skin objects are shared with the
		// source.
		this.bits = that.bits.clone();
		this.mover = that.mover;
		this.winner = that.winner;
		this.topology = that.topology;
		this.boardSkin = that.boardSkin;
		this.histCount = that.histCount;
	}

	public BinaryTTT()
	{
		// empty
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException
	{
		final Object topMap = JSONUtilities.searchValueForKey(json, "topology");

		// A topology that already exists is kept, whereas the board skin is rebuilt on every call.
		if (topology == null)
		{
			topology = (Topology) GenericFactory.instance(this, topMap, "topology.SquareAll");
		}

		final Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
		boardSkin = (BoardSkin) GenericFactory.instance(this, skinMap, "skin.RectangleBoard");

		// All masks start at zero, meaning an empty board, and player 1 moves first.
		bits = new int[3];
		mover = 1;
	}

	@Override
	public Map<String, Object> mglDefaults()
	{
		final Map<String, Object> defaults = new HashMap<>();

		defaults.put("detail.name", getClass().getSimpleName());
		defaults.put("type.movement", "turnBased");
		defaults.put("debug", Boolean.FALSE);
		defaults.put("type.realtime", Boolean.FALSE);
		defaults.put("type.timeStep", 0);
		defaults.put("startPlayer", 1);
		defaults.put("numPlayers", 2);
		defaults.put("playoutMoveLimit", -1);
		defaults.put("search.gameMoveLimit", -1);
		defaults.put("size", 3);
		// This sets the detail.name entry again to the class name.
		defaults.put("detail.name", getClass().getSimpleName());

		return defaults;
	}

	@Override
	public boolean isTerminal()
	{
		// Nine plies fill the board, so reaching nine without a winner is a draw.
		return (winner > 0 || histCount == 9);
	}

	@Override
	public List<ActionInstance> generateActions()
	{
		final List<ActionInstance> actions = new ArrayList<ActionInstance>();

		for (int i = 0; i < 9; ++i)
		{
			if ((bits[0] & (1 << i)) == 0)
			{
				actions.add(new Add(i));
			}
		}

		return actions;
	}

	@Override
	public void applyNthAction(final int n)
	{
		// Walks the cells counting empty ones, and stops at the (n+1)th. Example: with cells 0 and
		// 2 filled and n = 1, cell 1 brings the count to 1 and cell 3 to 2, which is greater than
		// 1, so cell 3 is filled.
		int cell = 0, count = 0;

		while (cell < 9)
		{
			if ((bits[0] & (1 << cell)) == 0)
			{
				if (++count > n) break;
			}

			++cell;
		}

		bits[0] |= 1 << cell;
		bits[mover] |= 1 << cell;

		++histCount;

		// A player cannot hold three marks before the fifth ply, so the line test is skipped until
		// then.
		if (histCount >= 5)
		{
			lineTest(bits[mover]);
		}

		// XOR with 3 switches the mover between 1 and 2.
		mover = mover ^ 3;
	}

	@Override
	public void applyActionOrIndex(final int n, final ActionInstance action)
	{
		applyNthAction(n);
	}

	@Override
	public String stateDescription()
	{
		if (isTerminal())
		{
			// Reaching a terminal state with a winner of 0 means the board filled with no line,
			// which is reported by the second description entry.
			if (winner == 0) return STATE_DESCRIPTIONS[1];
			if (winner <= 0) return STATE_DESCRIPTIONS[-winner];

			final String pname = getPlayerName(winner);
			return new StringBuilder(String.valueOf(pname)).append(" won").toString();
		}
		else
		{
			final String pname = getOwnerName();
			return new StringBuilder(String.valueOf(pname)).append(" to move").toString();
		}
	}

	@Override
	public int numActions()
	{
		// Every ply fills exactly one of the nine cells, so the empty count is 9 minus the plies
		// played.
		return 9 - histCount;
	}

	@Override
	public BinaryTTT deepCopy()
	{
		return new BinaryTTT(this);
	}

	private final void lineTest(final int testBits)
	{
		// Each line of the mover's mask is checked, and only the mover can have just completed a
		// line.
		boolean isWin = (WINS[0] & testBits) == WINS[0];
		isWin |= (WINS[1] & testBits) == WINS[1];
		isWin |= (WINS[2] & testBits) == WINS[2];
		isWin |= (WINS[3] & testBits) == WINS[3];
		isWin |= (WINS[4] & testBits) == WINS[4];
		isWin |= (WINS[5] & testBits) == WINS[5];
		isWin |= (WINS[6] & testBits) == WINS[6];
		isWin |= (WINS[7] & testBits) == WINS[7];

		if (isWin)
		{
			winner = mover;
		}
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = new ArrayList<Skin>();

		skins.add(boardSkin);
		skins.add(new NoughtSkin());
		skins.add(new CrossSkin());

		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver)
	{
		final List<DrawableItem> results = new ArrayList<>();

		// Board display keys are attached to cell -1 rather than to any single cell.
		for (final String s : boardSkin.displayKeys(null))
		{
			results.add(new DrawableItem(-1, s));
		}

		for (final int cell : topology.liveCells())
		{
			final int flag = (1 << cell);

			// Player 1's cells are drawn as noughts and player 2's as crosses.
			if ((bits[1] & flag) != 0)
			{
				results.add(new DrawableItem(cell, NoughtSkin.key(1)));
			}

			if ((bits[2] & flag) != 0)
			{
				results.add(new DrawableItem(cell, CrossSkin.key(2)));
			}
		}

		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] count = new int[3];

		for (final int cell : topology.liveCells())
		{
			final int flag = (1 << cell);

			if ((bits[1] & flag) != 0)
			{
				++count[1];
			}

			if ((bits[2] & flag) != 0)
			{
				++count[2];
			}
		}

		return count;
	}

	@Override
	public int numAgents()
	{
		return 2;
	}

	@Override
	public String name()
	{
		return "Noughts and Crosses";
	}

	@Override
	public int getOwner()
	{
		return mover;
	}

	@Override
	public String getPlayerName(int playerId)
	{
		return AgentColour.forIndex(playerId).displayName;
	}

	@Override
	public final String getOwnerName()
	{
		return getPlayerName(mover);
	}

	@Override
	public int mcScore(int player)
	{
		// A winner of 0 or below means no winner, so both players score 0.
		if (winner <= 0) return 0;
		return (winner == player) ? 1 : -1;
	}

	@Override
	public int historyCount()
	{
		return histCount;
	}

	@Override
	public void reify()
	{
		// empty
	}

	@Override
	public void evaluate()
	{
		// Each step picks a uniform index below the current empty-cell count, so it is always
		// valid for applyNthAction.
		while (!isTerminal())
		{
			final int numActions = numActions();
			final int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
			applyNthAction(moveIndex);
		}
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		// Ignores the search arguments and returns a random ordering of the current action
		// indices.
		return FastMaths.randomPermutation(ThreadLocalRandom.current(), numActions());
	}

	@Override
	public String actionDescription(int n)
	{
		// Rebuilds the action list so that index n names the same empty cell that applyNthAction
		// would fill.
		final ActionInstance ai = generateActions().get(n);

		return ai.notation(this);
	}

	@Override
	public long getSeed()
	{
		return -1L;
	}

	@Override
	public String getInitialStateDescription()
	{
		return "";
	}

	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
	{
		return new GameDrawer(this, width, height, flags);
	}

	@Override
	public Controller getController(int width, int height)
	{
		return new GameController(this, width, height);
	}

	@Override
	public long hash()
	{
		// Player 1's nine bits are shifted above player 2's nine bits, so the two masks together
		// identify the position.
		return (bits[1] << 9) | bits[2];
	}

	@Override
	public long relativeActionHash(int index)
	{
		// The move is applied to a copy. XORing the two hashes gives exactly the bits the move
		// changes, and this instance stays untouched.
		final Domain game = deepCopy();
		game.applyNthAction(index);

		return game.hash() ^ hash();
	}

	@Override
	public boolean isHeuristic()
	{
		return false;
	}

	@Override
	public TurnType getTurnType()
	{
		return TurnType.CHOICE;
	}

	@Override
	public String getTurnTypeDescription()
	{
		return TurnType.CHOICE.toString();
	}

	@Override
	public double[] randomActionWeights()
	{
		return FastMaths.flatDistribution(numActions());
	}

	@Override
	public boolean supportsZobristHashing()
	{
		return DomainUtils.isHashSafe(this);
	}

	@Override
	public Object config()
	{
		final HashMap<String, Object> conf = new HashMap<>();

		// These search settings are returned fresh on each call.
		conf.put("useGuctHashing", Boolean.FALSE);
		conf.put("nodeSelectionMethod", "UCB");

		return conf;
	}

	@Override
	public String describeMe()
	{
		return JSONUtilities.stringObject(JSONUtilities.stringKV("type", "game"),
				JSONUtilities.stringKV("name", this.getClass().getCanonicalName()));
	}

	@Override
	public Topology topology()
	{
		return topology;
	}

	@Override
	public boolean isFogOfWar()
	{
		return false;
	}

	@Override
	public boolean shouldResign(int player)
	{
		return false;
	}

	@Override
	public void prepareForSearch()
	{
		// empty
	}

	@Override
	public long lastHashDelta()
	{
		return 0L;
	}

	@Override
	public Object query(String property)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void nullMove()
	{
		// Passes the turn without filling a cell, but still counts as a ply in histCount.
		mover = mover ^ 3;
		++histCount;
	}
}

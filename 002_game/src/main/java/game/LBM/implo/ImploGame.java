/*
 * Rules engine for Implo on bitboards. board holds empties, two colour planes and a marker plane.
 * A turn begins by adding a stone, after which scanForPatches looks for orthogonal empty regions
 * of at most four cells. A single patch is resolved at once; several force a TT_CHOOSE_PATCH
 * choice. Resolving a patch claims it for whichever side has the larger adjoining group and then
 * removes a largest adjoining group of that side, with ties again offered as a choice. Removing
 * can open new patches, so the cycle repeats until no patch remains and advp hands the turn over.
 * The hash is updated by XOR at every step, including pending patch and remove slots, and actions
 * can only be applied by index.
 */
package game.LBM.implo;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.SwapSides;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import world.piece.skin.lbm.LBMPieceSkin;

public final class ImploGame extends BaseGame
{
	/**
	 * Turn phases; applyNthAction folds the current one into the hash through tthashes.
	 */
	private static final int	TT_ADD			= 0;
	private static final int	TT_CHOOSE_PATCH	= 1;
	private static final int	TT_REMOVE_GROUP	= 2;

	/**
	 * Plane indices into board: 0 is empty cells, 1 and 2 the colours, 3 marks claimed patch
	 * cells, which also remain set in their owner's colour plane.
	 */
	private static final int	EMPTIES			= 0;
	private static final int	MARKERS			= 3;
	/**
	 * Scratch capacity for the small regions collected in one scan; the same count sizes
	 * patchHashes.
	 */
	private static final int	MAX_PATCHES		= MARKERS + 1;
	/**
	 * Capacity for tied largest groups collected in one scan; the same count sizes removeHashes.
	 */
	private static final int	MAX_REMOVES		= 10;

	private Context2D			context;

	private IBitBoard2D[]		board;

	private int					turnType;
	private int					lastCell;
	/**
	 * Colour plane the mover plays into, 1 or 2. XOR with MARKERS switches it, because 1^3 = 2 and
	 * 2^3 = 1.
	 */
	private int					colour;

	private IBitBoard2D[]		patches;
	private IBitBoard2D[]		removes;

	private long[]				tthashes;	// Depends on turn type
	private int[]				history;	// Action index chosen at each ply

	// Per-slot hashes for pending patches and removable groups
	private long[][]			patchHashes;
	private long[][]			removeHashes;

	public ImploGame()
	{
	}

	@Override
	public final ImploGame deepCopy()
	{
		return new ImploGame(this);
	}

	public ImploGame(final ImploGame that)
	{
		super(that);

		context = that.context;
		// Stone planes and history are deep copied, so moves on the copy leave the source's stones
		// and history alone. The context, pending arrays and hash tables are the same objects in
		// both.
		board = new IBitBoard2D[that.board.length];
		for (int who = 0; who < board.length; who++)
			if (that.board[who] != null)
				board[who] = that.board[who].deepCopy();
		history = that.history.clone();

		turnType = that.turnType;
		lastCell = that.lastCell;
		colour = that.colour;

		patches = that.patches;
		removes = that.removes;
		tthashes = that.tthashes;

		patchHashes = that.patchHashes;
		removeHashes = that.removeHashes;
	}

	@Override
	public final void init(final Object resolver, final Object json) throws FactoryException
	{
		super.init(resolver, json);

		context = new Context2D(topology.dimensions());

		board = new IBitBoard2D[numPlayers + 2];
		for (int who = 0; who < board.length; who++)
			board[who] = context.createBitBoard2D();
		// Every cell starts empty; flipping a fresh plane sets all cells of the context.
		board[EMPTIES].flip(context);

		colour = 2; // Black

		// Fixed capacity of 1000 plies, written at histCount in applyNthAction.
		history = new int[1000];
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		// Actions are cached until resetActions clears them after each applied move.
		if (!actions.isEmpty())
			return actions;
		if (turnType == TT_ADD)
		{
			// Adds are listed in ascending cell order, with the swap last, which is the order
			// applyNthAction relies on when it takes the nth set bit.
			for (int cell = board[EMPTIES].nextSetBit(0); cell >= 0; cell = board[EMPTIES].nextSetBit(cell + 1))
				actions.add(new Add(cell));
			if (histCount == 1)
				actions.add(new SwapSides(lastCell));
			return actions;
		}
		// Add swap move if we are searching from the root
		if (histCount == 1)
			actions.add(new SwapSides(board[colour ^ MARKERS].nextSetBit(0)));
		if (turnType == TT_CHOOSE_PATCH)
		{
			for (final IBitBoard2D patch : patches)
				actions.add(new ConvertPatch(patch));
			return actions;
		}
		if (turnType == TT_REMOVE_GROUP)
		{
			for (final IBitBoard2D group : removes)
				actions.add(new RemoveGroup(group));
			return actions;
		}
		// Reached only when turnType is none of the three phases.
		if (actions.isEmpty())
			actions.add(new ForcedPass());

		return actions;
	}

	@Override
	public int numActions()
	{
		// Optimise for the very common empty add case
		if (histCount == 1)
			return board[0].cardinality() + 1;
		if (turnType == TT_ADD)
			return board[0].cardinality();
		return generateActions().size();
	}

	@Override
	public void applyNthAction(final int n)
	{
		// The old mover and turn-type keys are XORed out here and the new ones XORed in below. The
		// state changes made in between therefore carry the hash across.
		final long oldHash = hash;
		hash ^= phashes[mover];
		hash ^= tthashes[turnType];
		history[histCount] = n;
		try
		{
			if (turnType == TT_ADD)
			{
				final IBitBoard2D test = board[EMPTIES];
				// An index equal to the number of empties, one past the last Add, selects the
				// swap.
				if (n < test.cardinality())
					doAdd(test.nthSetBit(n));
				else
					doSwap();
			} else
			{
				// Fills the cached list so that index n refers to the same action the caller saw.
				generateActions();
				final ActionInstance ai = actions.get(n);
				switch (turnType)
				{
				case TT_CHOOSE_PATCH:
					doPatch(((ConvertPatch)ai).patch);
					break;

				case TT_REMOVE_GROUP:
					doRemove(((RemoveGroup)ai).group);
					break;
				}
			}
		} catch (final Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		hash ^= tthashes[turnType];
		hash ^= phashes[mover];
		histCount++;
		lastHashDelta = oldHash ^ hash;
		// Clears the cache so the next generateActions reflects the new phase.
		resetActions();
	}

	// ONLY CALL THIS TO SCORE THE BOARD AS AN END OF GAME ASSESSMENT
	private final void calcWinner()
	{
		// Compares marker islands size by size from the largest down. For example, if player 1 has
		// one island of 4 and player 2 has none, diff is 1. Only when every size ties does it fall
		// back to the total stones in each colour plane.
		final int[][] groupScores = calcScores();
		int diff = 0;
		// Loop down from the highest scores
		for (int i = groupScores[1].length - 1; diff == 0 && i > 0; i--)
			diff = groupScores[1][i] - groupScores[2][i];
		if (diff == 0)
			diff = board[1].cardinality() - board[2].cardinality();
		// diff is measured as plane 1 minus plane 2, so the mover's current colour decides which
		// player that favours; a full tie goes to the mover.
		if (diff > 0)
			winner = (colour == mover) ? 1 : 2;
		else if (diff < 0)
			winner = (colour == mover) ? 2 : 1;
		else
			winner = mover;
	}

	private final int[][] calcScores()
	{
		// gscores[who][size] counts who's marker islands of each size, with index 0 unused. The
		// size axis allows one island covering every live cell.
		final int[][] gscores = new int[3][topology.liveCells().length + 1];
		for (int who = 1; who <= 2; who++)
		{
			// Works on a copy so the andNot below does not erase claimed cells from the real
			// plane.
			final IBitBoard2D cells = board[who].deepCopy();
			cells.and(board[MARKERS]);
			while (!cells.isEmpty())
			{
				final int cell = cells.nextSetBit(0);
				final IBitBoard2D island = context.createBitBoard2D(cell);
				BitBoard2DUtils.accreteSquareOrtho(context, island, cells);
				gscores[who][island.cardinality()]++;
				cells.andNot(island);
			}
		}
		return gscores;
	}

	@Override
	public final void applyActionOrIndex(final int n, final ActionInstance action)
	{
		applyNthAction(n);
	}

	@Override
	public final void applyAction(final ActionInstance ai)
	{
		// To prevent people applying actions in the bitboard representation
		throw new IllegalStateException("Can't get here!");
	}

	private final void doSwap()
	{
		// Exchanges colours and toggles phashes[0] as a swapped flag, then ends the turn through
		// advp.
		colour ^= MARKERS;
		hash ^= phashes[0];
		advp();
	}

	private final void doAdd(final int to)
	{
		// Add the piece
		board[colour].set(to);
		board[EMPTIES].clear(to);
		hash ^= hashes[colour][to];
		// The new stone can cut an empty region down to a patch, so scanning always follows an
		// add.
		scanForPatches();
	}

	private final void doPatch(final IBitBoard2D patch)
	{
		// Scan for protection of an enemy-owned patch OR attacking of an enemy-owned group

		final IBitBoard2D adjacent = patch.allOrthAdjacent(context);

		// Ignore any marker pieces
		final IBitBoard2D friends = board[colour].deepCopy();
		friends.andNot(board[MARKERS]);

		final IBitBoard2D enemies = board[colour ^ MARKERS].deepCopy();
		enemies.andNot(board[MARKERS]);

		final int fcount = countLargestConnecting(adjacent, friends);
		final int ecount = countLargestConnecting(adjacent, enemies);
		// The patches array is replaced by this single patch, so the old slots are unhashed first
		// and the new one hashed.
		if (patches != null)
			hashPatches();// Unhash the previous patches
		patches = new IBitBoard2D[]{ patch };
		hashPatches();
		if (ecount >= fcount)
		{
			// Claim ownership and check for enemy groups to remove
			claim(patch, colour ^ MARKERS);
			scanForRemoves(adjacent, ecount, enemies);
		} else
		{
			claim(patch, colour);
			scanForRemoves(adjacent, fcount, friends);
		}
	}

	private final int countLargestConnecting(final IBitBoard2D adjacent, final IBitBoard2D plane)
	{
		// Each touching cell is grown into its full island within plane; cells of that island are
		// then dropped from test so each group is measured once.
		final IBitBoard2D test = adjacent.deepCopy();
		test.and(plane);
		int count = 0;
		for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
		{
			final IBitBoard2D island = context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteSquareOrtho(context, island, plane);
			count = Math.max(count, island.cardinality());
			test.andNot(island);
		}
		return count;
	}

	private final void scanForRemoves(final IBitBoard2D adjacent, final int largest, final IBitBoard2D plane)
	{
		// Collects every island touching the patch whose size equals the largest count. None
		// occurs only when largest is 0; one is removed at once; several become a TT_REMOVE_GROUP
		// choice.
		final IBitBoard2D[] results = new IBitBoard2D[MAX_REMOVES];
		int pos = 0;
		final IBitBoard2D test = adjacent.deepCopy();
		test.and(plane);
		int cell = test.nextSetBit(0);
		while (cell >= 0)
		{
			final IBitBoard2D island = context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteSquareOrtho(context, island, plane);
			if (largest == island.cardinality())
				results[pos++] = island;
			test.andNot(island);
			cell = test.nextSetBit(cell + 1);
		}
		switch (pos)
		{
		case 0:
			scanForPatches();
			break;

		case 1:
			doRemove(results[0]);
			break;

		default:
			turnType = TT_REMOVE_GROUP;
			removes = Arrays.copyOf(results, pos);
			hashRemoves();
			break;
		}
	}

	private final void doRemove(final IBitBoard2D toRemove)
	{
		// Remove the group owned by whoever owns the first cell in the group
		final int keyCell = toRemove.nextSetBit(0);
		// Owner is decided by the lowest cell only; cells that are not set in that plane are still
		// cleared and made empty.
		final int who = board[1].get(keyCell) ? 1 : 2;
		for (int cell = keyCell; cell >= 0; cell = toRemove.nextSetBit(cell + 1))
		{
			board[who].clear(cell);
			hash ^= hashes[who][cell];
			board[EMPTIES].set(cell);
		}
		if (removes != null)
			hashRemoves();
		removes = null;
		// A removal frees cells that may form new patches, so resolution continues with another
		// scan.
		scanForPatches();
	}

	private final void claim(final IBitBoard2D patch, final int who)
	{
		for (int cell = patch.nextSetBit(0); cell >= 0; cell = patch.nextSetBit(cell + 1))
		{
			// Set for the new owner, mark the cell and clear it from the empties
			board[who].set(cell);
			hash ^= hashes[who][cell];
			board[MARKERS].set(cell);
			// The claimed cell toggles hashes[EMPTIES] as well, marking it as taken out of the
			// empties in the hash.
			hash ^= hashes[EMPTIES][cell];
			board[EMPTIES].clear(cell);
		}
	}

	private final void scanForPatches()
	{
		final IBitBoard2D[] results = new IBitBoard2D[MAX_PATCHES];
		int count = 0;
		// Regions are grown only through empty cells of this copy, and each found region is
		// removed from it so no cell is counted twice.
		final IBitBoard2D test = board[EMPTIES].deepCopy();
		int cell = test.nextSetBit(0);
		while (cell >= 0)
		{
			final IBitBoard2D island = context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteSquareOrtho(context, island, test);
			if (island.cardinality() <= 4)	// Patch sizes up to 4 are ok
				results[count++] = island;
			test.andNot(island);
			cell = test.nextSetBit(cell + 1);
		}
		// No patches ends the turn, one is resolved without asking, and several leave the mover to
		// choose.
		switch (count)
		{
		case 0:
			advp();
			break;

		case 1:
			doPatch(results[0]);
			break;

		default:
			turnType = TT_CHOOSE_PATCH;
			if (patches != null)
				hashPatches();// Unhash the previous patches
			patches = Arrays.copyOf(results, count);
			hashPatches();
			break;
		}
	}

	/**
	 * XOR toggles, so calling this once hashes the current patches and calling it again on the
	 * same array unhashes them. Slot idx matters, so the array must not be reordered between the
	 * two calls.
	 */
	private final void hashPatches()
	{
		for (int idx = 0; idx < patches.length; idx++)
		{
			final IBitBoard2D test = patches[idx];
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
				hash ^= patchHashes[idx][cell];
		}
	}
	
	private final void hashRemoves()
	{
		for (int idx = 0; idx < removes.length; idx++)
		{
			final IBitBoard2D test = removes[idx];
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
				hash ^= removeHashes[idx][cell];
		}
	}

	/**
	 * Pending patches and removes are unhashed before being dropped, so the hash depends only on
	 * what is still pending.
	 */
	private final void advp()
	{
		// Unhash any patches!
		if (patches != null)
		{
			hashPatches();
			patches = null;
		}
		if (removes != null)
		{
			hashRemoves();
			removes = null;
		}
		advancePlayer();
		// The colour switches together with the mover, so each player keeps the same colour plane
		// across turns.
		colour ^= MARKERS;
		turnType = TT_ADD;
		// A board with no empties ends the game, and this is the only place calcWinner is called.
		if (board[EMPTIES].isEmpty())
			calcWinner();
	}

	@Override
	protected void advancePlayer()
	{
		lastPlayer = mover;
		mover = peekNextPlayer();
	}

	@Override
	public final List<Skin> skins()
	{
		final List<Skin> skins = super.skins();
		skins.add(new LBMPieceSkin());
		skins.add(new SquareCounterSkin());
		return skins;
	}

	@Override
	public final String stateDescription()
	{
		final int[][] scores = calcScores();
		final StringBuilder sb = new StringBuilder();
		// Lists each player's marker island sizes from the largest down, repeating a size once per
		// island; plane 2 is labelled Black.
		for (int who = 1; who <= numPlayers; who++)
		{
			sb.append(who == 2 ? "\nBlack" : "\nWhite").append(": ");
			boolean first = true;
			for (int score = scores[1].length - 1; score > 0; score--)
				for (int n = 0; n < scores[who][score]; n++)
				{
					if (!first)
						sb.append(",");
					first = false;
					sb.append(score);
				}
		}
		if (isTerminal())
			return super.stateDescription() + sb.toString();
		switch (turnType)
		{
		case TT_ADD:
			return getOwnerName() + " to add a piece" + ((histCount == 1) ? " or swap" : "") + sb.toString();

		case TT_CHOOSE_PATCH:
			return getOwnerName() + " to choose a patch" + sb.toString();

		case TT_REMOVE_GROUP:
			return getOwnerName() + " to remove a group" + sb.toString();

		default:
			return super.stateDescription() + sb.toString();
		}
	}

	@Override
	public final List<DrawableItem> drawables(final Object resolver)
	{
		final List<DrawableItem> drawables = super.drawables(resolver);
		// Claimed marker cells are drawn as square counters of their owner. Plain stones use the
		// piece skin, with plane 2 mapped to key 1 and plane 1 to key 2.
		for (final int cell : topology.liveCells())
			if (board[MARKERS].get(cell))
			{
				if (board[2].get(cell))
					drawables.add(new DrawableItem(cell, SquareCounterSkin.key(2)));
				else if (board[1].get(cell))
					drawables.add(new DrawableItem(cell, SquareCounterSkin.key(1)));
			} else if (board[2].get(cell))
				drawables.add(new DrawableItem(cell, LBMPieceSkin.key(1, 1)));
			else if (board[1].get(cell))
				drawables.add(new DrawableItem(cell, LBMPieceSkin.key(2, 1)));
		return drawables;
	}

	@Override
	public Drawer getDrawer(final int width, final int height, final EnumSet<DisplayFlag> flags)
	{
		return new game.LBM.implo.GameDrawer(this, width, height, flags);
	}

	@Override
	public final String getPlayerName(final int who)
	{
		if (histCount == 0)
			return "Player 1";
		if (histCount == 1)
			return "Player 2";
		// After the first two plies a player's label depends on whether the mover currently plays
		// the colour plane.
		if (mover != colour)
		{
			if (who == 1)
				return "p1(Black)";
			else
				return "p2(White)";
		} else
		{
			if (who == 1)
				return "p1(White)";
			else
				return "p2(Black)";
		}
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		final int[] counts = new int[board.length];
		for (int who = 0; who < board.length; who++)
			if (board[who] != null)
				counts[who] = board[who].cardinality();
		return counts;
	}

	@Override
	public final void initHashes(final int pieceDim, final int boardDim, final int playerDim)
	{
		final Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		// Four turn-type keys cover indices 0 to 2. The patch and remove tables give each slot its
		// own per-cell keys.
		tthashes = HashGenerator.hashArray1D(r, 4);
		patchHashes = HashGenerator.hashArray2D(r, MAX_PATCHES, boardDim);
		removeHashes = HashGenerator.hashArray2D(r, MAX_REMOVES, boardDim);
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}
}

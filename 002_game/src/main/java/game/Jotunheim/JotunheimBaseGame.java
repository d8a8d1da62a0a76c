/*
 * Holds the state shared by every Jotunheim game, meaning mover, player count, seed, winner,
 * running Zobrist hash and a cached action list, and drives play around it. Subclasses supply
 * generateActions, applyAction and initHashes. applyNthAction and applyActionOrIndex wrap
 * applyAction, bump the history count, record the hash delta and clear the action cache, so the
 * next query regenerates moves for the new position. init reads the JSON config and must run
 * before play. The skin, drawing and piece-count methods cast this to JotunheimGame, so they need
 * an instance of that type.
 */
package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.DomainUtils;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.utility.random.FastRandom;
import aiai.core.world.topology.Topology;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public abstract class JotunheimBaseGame implements MinimaxGame
{
	/**
	 * Move cap: isTerminal ends the game once histCount reaches it, and randomPlayout stops
	 * stepping at it.
	 */
	private final static int MAX_MOVES = 300;
	/**
	 * Cache filled by generateActions and cleared after every applied action.
	 */
	public final List<ActionInstance> actions = new ArrayList<>();

	/**
	 * The copy constructor shares these hash tables by reference between copies; only the scalar
	 * hash is per copy.
	 */
	public long[][] hashes;
	public long hash;
	public long[] phashes;

	public int histCount = 0; // Number of actions applied so far
	public int mover;
	public int numPlayers;
	/**
	 * XOR of the hash before and after the most recently applied action.
	 */
	private long lastHashDelta;
	protected String name;
	protected long seed = 0;
	protected Topology topology;
	/**
	 * Set to -4 when applying an action throws or the move cap is hit; stateDescription maps a
	 * negative value through STATE_DESCRIPTIONS[-winner].
	 */
	protected int winner = 0; // 0 never played, neg draw, pos = winning player
	protected JotunheimBoard skin;
	private Object config;
	/**
	 * Per-index cache for relativeActionHash, created lazily and reset to null after each applied
	 * action; 0 marks an entry not yet computed.
	 */
	protected long[] actionHashes = null;

	public JotunheimBaseGame()
	{
	}

	/**
	 * Copies the scalar fields and shares topology, skin, config and the hash tables; the new
	 * actions list starts empty and actionHashes null, so the copy regenerates its moves on
	 * demand.
	 */
	public JotunheimBaseGame(final JotunheimBaseGame target)
	{
		histCount = target.histCount;
		mover = target.mover;
		numPlayers = target.numPlayers;
		name = target.name;
		seed = target.seed;
		winner = target.winner;
		hash = target.hash;
		lastHashDelta = target.lastHashDelta;
		topology = target.topology;
		skin = target.skin;

		hashes = target.hashes;
		phashes = target.phashes;
		config = target.config;
	}

	/**
	 * Compares mover, player count, the set of move notations, seed and winner; the board itself
	 * is compared only through the moves it allows.
	 */
	public <T extends JotunheimBaseGame> boolean isSamePosition(T that)
	{
		if (this.mover != that.mover) return false;
		if (this.numPlayers != that.numPlayers) return false;

		generateActions();
		that.generateActions();
		if (this.numActions() != that.numActions()) return false;

		final Set<String> moves = new HashSet<>();
		for (final ActionInstance ai : this.actions)
		{
			moves.add(ai.notation(this));
		}

		for (final ActionInstance ai : that.actions)
		{
			if (!moves.contains(ai.notation(this))) return false;
		}

		if (this.seed != that.seed) return false;

		if (this.winner != that.winner) return false;

		return true;

	}

	/**
	 * Runs the same checks as isSamePosition but records every mismatch as a line, returning an
	 * empty string when all of them match.
	 */
	public <T extends JotunheimBaseGame> String reportPositionDifferences(T that)
	{
		final StringBuilder sb = new StringBuilder();

		if (this.mover != that.mover)
		{
			sb.append("Mover mismatch\n");
		}

		if (this.numPlayers != that.numPlayers)
		{
			sb.append("Player count mismatch\n");
		}

		generateActions();
		that.generateActions();
		if (this.numActions() != that.numActions())
		{
			sb.append("Action count mismatch\n");
		}

		final Set<String> moves = new HashSet<>();
		for (final ActionInstance ai : this.actions)
		{
			moves.add(ai.notation(this));
		}

		for (final ActionInstance ai : that.actions)
		{
			if (!moves.contains(ai.notation(this)))
			{
				sb.append("Action description mismatch: " + ai.notation(this) + " not found in move list\n");
			}
		}

		if (this.seed != that.seed)
		{
			sb.append("Seed mismatch\n");
		}

		if (this.winner != that.winner)
		{
			sb.append("Winner mismatch\n");
		}

		return sb.toString();
	}

	/**
	 * Treats 0 and -1 as unset, then tries the JSON randomSeed, then a fresh FastRandom seed; e.g.
	 * currentSeed 0 with randomSeed 42 gives 42, and with no key findLong returns -1, which falls
	 * through to a random seed.
	 */
	public static long getOrCreateSeed(final Object json, final long currentSeed)
	{
		// Note seed might have come in via MGL already.
		long seed = currentSeed;

		if (seed == 0 || seed == -1)
		{
			seed = JSONUtilities.findLong(json, "randomSeed", -1);
		}

		if (seed == 0 || seed == -1)
		{
			seed = FastRandom.seed();
		}
		return seed;
	}

	// -------------------------------------------------------------------------
	// Class-specific methods
	// -------------------------------------------------------------------------

	@Override
	public void init(final Object resolver, final Object json)
	{
		// Defaults supply detail.name, startPlayer and numPlayers when the JSON omits them.
		final Map<String, Object> defaults = mglDefaults();

		this.name = (String) JSONUtilities.objectFromPath(json, "detail.name", defaults);

		this.seed = getOrCreateSeed(json, this.seed);

		// Hard coded topology for Jotunheim
		topology = JotunheimConstants.TOPOLOGY;

		final JotunheimBoard tempBoard = new JotunheimBoard();
		tempBoard.init(this, json);
		this.skin = tempBoard;

		this.numPlayers = JSONUtilities.findInt(json, "numPlayers", defaults);

		this.mover = (int) JSONUtilities.findLong(json, "startPlayer", defaults);

		config = json;

		// Runs last, after the topology, skin, player count, mover and config are set.
		initHashes();
	}

	@Override
	public String describeMe()
	{
		return
				JSONUtilities.stringObject(
						JSONUtilities.stringKV("type", "game"),
						JSONUtilities.stringKV("name", getClass().getCanonicalName())
				);
	}

	// -------------------------------------------------------------------------
	// Interface methods
	// -------------------------------------------------------------------------

	/**
	 * @return A map (of JSON type strings) of the defaults for any MGL config string optional parameters
	 */
	@Override
	public Map<String, Object> mglDefaults()
	{
		final Map<String, Object> defaults = new HashMap<>();
		defaults.put("detail.name", this.getClass().getSimpleName());
		defaults.put("startPlayer", 1);
		defaults.put("numPlayers", 2);
		return defaults;
	}

	@Override
	public int numAgents()
	{
		return numPlayers;
	}

	@Override
	public String name()
	{
		return this.name;
	}

	@Override
	public int getOwner()
	{
		return this.mover;
	}

	@Override
	public final String getOwnerName()
	{
		return getPlayerName(this.mover);
	}

	@Override
	public int historyCount()
	{
		return this.histCount;
	}

	@Override
	public int numActions()
	{
		// Regenerates before counting, so the count matches the current position.
		generateActions();
		return this.actions.size();
	}

	@Override
	public String actionDescription(final int n)
	{
		generateActions();
		// An out-of-range index or null entry yields an error string rather than an exception.
		if (n >= 0 && n < this.actions.size())
		{
			final ActionInstance ai = this.actions.get(n);
			if (ai == null) return "error - null action instance";

			return this.actions.get(n).notation(this);
		}

		return "error - index " + n + " out of range";
	}

	@Override
	public void applyNthAction(final int n)
	{
		try
		{
			generateActions();
			final ActionInstance ai = this.actions.get(n);
			// If applyAction left the hash unchanged, the action's own relative hash (given null)
			// is XORed in unless it is -1, so the position hash still changes with the move.
			long oldHash = hash;
			applyAction(ai);

			// Update to remove action hashes
			if (oldHash == hash)
			{
				long temp = ai.relativeHash(null);
				if (temp != -1)
					hash ^= temp;
			}
			// Recording the delta and clearing both caches must follow the move, so that later
			// queries see the new position.
			this.histCount++;
			lastHashDelta = oldHash ^ hash;
			this.actions.clear();
			this.actionHashes = null;

		}
		catch (final Exception e)
		{
			// Any failure prints the move list and sets winner to -4, which makes isTerminal
			// return true.
			System.out.println(stateDebug());
			e.printStackTrace();
			this.winner = -4;
		}

	}

	@Override
	public void applyActionOrIndex(final int n, final ActionInstance a)
	{
		try
		{
			long oldHash = hash;
			applyAction(a);
			if (oldHash == hash)
			{
				// Update to remove action hashes
				long temp = a.relativeHash(null);
				if (temp != -1)
					hash ^= temp;
			}
			this.histCount++;
			lastHashDelta = oldHash ^ hash;
			this.actions.clear();
			this.actionHashes = null;
		}
		catch (final Exception e)
		{
			System.out.println(stateDebug());
			e.printStackTrace();
			this.winner = -4;
		}
	}

	/**
	 * Mutates the position for one action; the callers above handle history, hashes and caches.
	 */
	protected abstract void applyAction(final ActionInstance action);

	@Override
	public void evaluate()
	{
		// Plays out on this object itself, so the position is changed by evaluation.
		randomPlayout();
	}

	@Override
	public void reify()
	{
		// Nothing to do
	}

	@Override
	public long getSeed()
	{
		return this.seed;
	}

	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags)
	{
		return new JotunheimGameDrawer(this, width, height, flags);
	}

	@Override
	public Controller getController(final int width, final int height)
	{
		return new FeatureController(this, width, height);
	}

	@Override
	public List<Skin> skins()
	{
		final List<Skin> skins = new ArrayList<>();
		skins.add(this.skin);
		skins.add(new JotunheimBaseSkin(((JotunheimGame) this).originalPowers));
		skins.add(new JotunheimPieceSkin(((JotunheimGame) this).originalPowers));
		skins.add(new JotunheimTokenSkin(((JotunheimGame) this).originalPowers));
		return skins;
	}

	/**
	 * 
	 * @return the topology object pertaining to the game implementation
	 */
	@Override
	public Topology topology()
	{
		return this.topology;
	}

	/**
	 * Plays game until it ends or a cap on number of moves is reached, choosing
	 * moves with ThreadLocalRandom.
	 */
	protected int randomPlayout()
	{
		// Captured before any move so the score is taken from the starting mover's view.
		final int instigator = this.mover;

		int numActions = numActions();
		// Starts at histCount so moves already played count toward MAX_MOVES.
		int stepCounter = this.histCount;

		try
		{
			while (!isTerminal() && stepCounter++ < MAX_MOVES)
			{
				// No moves in a non-terminal state is thrown, caught below, and the playout then
				// scores whatever state was reached.
				if (numActions == 0)
				{
					throw new UnsupportedOperationException(
							"No moves available, but game not in terminal state." + stateDebug());
				}

				final int moveIndex = ThreadLocalRandom.current().nextInt(numActions);

				applyNthAction(moveIndex);

				if (isTerminal())
				{
					break;
				}
				numActions = numActions();
			}
		}
		catch (final Throwable t)
		{
			System.out.println(stateDebug());
			t.printStackTrace();
		}

		// Returns 1, -1 or 0 for the instigator, as mcScore defines.
		return mcScore(instigator);
	}

	public String stateDebug()
	{
		final StringBuilder sb = new StringBuilder();

		sb.append("\nMoves {");
		try
		{
			// Lists every current move notation; any error while listing is replaced by a fixed
			// message.
			final int n = numActions();

			for (int i = 0; i < n; ++i)
				sb.append(actionDescription(i)).append(",");
		}
		catch (final Throwable t)
		{
			sb.append("error - not available");
		}
		sb.append("}");

		return sb.toString();
	}

	@Override
	public boolean isTerminal()
	{
		if (this.winner != 0)
		{
			return true;
		}
		// Setting winner here means later calls return true through the first check.
		if (this.histCount == MAX_MOVES)
		{
			this.winner = -4;
			return true;
		}
		return false;
	}

	/**
	 * @param player
	 * @return 0 for not a win/loss, pos for win, neg for loss
	 */
	@Override
	public int mcScore(final int player)
	{
		// Unplayed, drawn and error results all score 0; e.g. winner 2 gives player 1 a score of
		// -1 and player 2 a score of 1.
		if (this.winner <= 0) return 0;
		return (this.winner == player) ? 1 : -1;
	}

	@Override
	public String stateDescription()
	{
		if (isTerminal())
		{
			if (this.winner == 0)
			{
				throw new UnsupportedOperationException("Use negative winner to show draw");
			}
			else if (this.winner <= 0)
			{
				// A negative winner indexes STATE_DESCRIPTIONS by its magnitude, e.g. -4 reads
				// index 4.
				return STATE_DESCRIPTIONS[-this.winner];
			}
			final String pname = getPlayerName(this.winner);
			return pname + " won";
		}
		else
		{
			final String pname = getOwnerName();
			return pname + " to move";
		}
	}

	@Override
	public abstract List<ActionInstance> generateActions();

	/**
	 * @param resolver A means of obtaining any external resources needed to create drawables. E.g. Analysis Graphics
	 * @return The drawable items for the current state of the implementing game
	 */
	@Override
	public List<DrawableItem> drawables(final Object resolver)
	{
		// The resolver must be a JotunheimGameDrawer; its image cache and card sizes are used
		// below.
		final JotunheimGameDrawer drawer = (JotunheimGameDrawer) resolver;
		final JotunheimGame jgame = (JotunheimGame) this;

		final List<DrawableItem> results = new ArrayList<>();

		for (final String s : this.skin.displayKeys(null))
		{
			// Cell -1 ties these skin items to no board cell.
			results.add(new DrawableItem(-1, s));

		}

		for (int cell = 0; cell < jgame.board.length; ++cell)
		{
			final int value = jgame.board[cell];
			if (value != 0)
			{
				final int height = JotunheimGame.height(value);
				final int owner = JotunheimGame.owner(value);
				final int flags = JotunheimGame.flags(value);

				// A piece is faded when it is owned but its piece index is 0.
				final boolean fade = owner > 0 && (JotunheimGame.pieceIdx(value) == 0);
				// Each occupied cell gets three stacked layers: base, piece and token.
				results.add(new DrawableItem(cell, JotunheimBaseSkin.key(flags, height, owner, fade)));
				results.add(new DrawableItem(cell, JotunheimPieceSkin.key(flags, height, owner, fade)));
				results.add(new DrawableItem(cell, JotunheimTokenSkin.key(flags, height, owner, fade)));
			}
		}

		// Show the cards
		final int cardOff = this.topology.cellCount();
		for (int p = 1; p <= this.numPlayers; ++p)
		{
			String extras = jgame.originalPowers[p].inspectState(jgame, p, false);
			String key = "powerCard#" + p + "#" + extras;
			// When the current power differs from the original, its state is added to the key.
			if (jgame.powers[p] != jgame.originalPowers[p])
			{
				key += "," + jgame.powers[p].inspectState(jgame, p, false);
			}

			// Each distinct key is rendered once into the drawer cache; the "x" variant is a
			// shrunk copy used for players other than the mover.
			if (!drawer.containsKey(key))
			{
				final BufferedImage img = JotunheimGraphicsUtils.powerToImage(jgame, jgame.originalPowers[p], jgame.powers[p], p, drawer.cardW,
						drawer.cardH, JotunheimConstants.CARD_BG_COLOURS[p], JotunheimConstants.CARD_TITLE_COLOURS[p],
						JotunheimConstants.CARD_TEXT_COLOURS[p]);
				drawer.add(key, new ImageSet(16, img));

				drawer.add(key + "x",
						new ImageSet(16, ImageProcessing.shrimpify(img, 100)));

			}

			results.add(new DrawableItem(cardOff + p - 1, key + (p == this.mover ? "" : "x")));
		}
		return results;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		// count[0] sums the heights of all cells and count[p] counts the cells owned by p; e.g.
		// one cell of height 3 owned by player 2 adds 3 to count[0] and 1 to count[2].
		final int[] count = new int[this.numPlayers + 1];
		final JotunheimGame jgame = (JotunheimGame) this;
		for (int cell = 0; cell < jgame.board.length; ++cell)
		{
			final int value = jgame.board[cell];
			if (value != 0)
			{
				final int height = JotunheimGame.height(value);
				final int owner = JotunheimGame.owner(value);
				count[0] += height;
				if (owner > 0)
				{
					count[owner]++;
				}
			}
		}
		return count;
	}

	@Override
	public long hash()
	{
		return hash;
	}

	public abstract void initHashes();

	@Override
	public Object config()
	{
		return config;
	}

	@Override
	public long relativeActionHash(int index)
	{
		// Some moves are covered by the semi-symmetric Zobrist hashing and some
		// will return -1 and get evaluated by copying and using the completed hash
		long h = generateActions().get(index).relativeHash(this);
		// Actions that return -1 get their hash by applying them to a deep copy and XORing the
		// hash before and after, cached per index.
		if (h != -1)
		{
			return h;
		}

		if (actionHashes == null)
		{
			// Sized to the current move count, since the cache is cleared whenever a move is
			// applied.
			actionHashes = new long[numActions()];
		}

		if (actionHashes[index] == 0)
		{
			JotunheimBaseGame g = (JotunheimBaseGame) this.deepCopy();
			g.applyNthAction(index);
			// Difference between the hash before and after the action
			actionHashes[index] = hash ^ g.hash();
		}
		return actionHashes[index];
	}

	@Override
	public boolean shouldResign(final int player)
	{
		return false;
	}

	@Override
	public void prepareForSearch()
	{

	}

	@Override
	public Object query(String property)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public long lastHashDelta()
	{
		return lastHashDelta;
	}

	@Override
	public boolean supportsZobristHashing()
	{
		return DomainUtils.isHashSafe(this);
	}
}

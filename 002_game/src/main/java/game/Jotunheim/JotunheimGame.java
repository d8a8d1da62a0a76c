/*
 * Holds the complete rule state of a turn-based tower-building board game and generates and
 * applies every legal action for it. Each board cell is packed into one int holding height,
 * occupying worker, piece index and token or trait flags, and each player's power changes the
 * rules through switches on `powers[]`. `generateActions` asks the mover's power to fill
 * `actions`, and most powers call back into `addBasicMovements`, `stepMoves`, `buildMoves` and
 * similar generators here. `applyAction` runs `applyOneAction` to change the board, then
 * `postActionCleanup` advances the turn state machine, player rotation and start-of-turn effects.
 * Every generated action carries an XOR hash of the change it makes, built from the shared hash
 * tables. The Adonis check searches whole copies of the game.
 */
package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.Add;
import aiai.core.domain.TurnType;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;
import game.Jotunheim.actions.Build;
import game.Jotunheim.actions.BuildDome;
import game.Jotunheim.actions.ChaosDraw;
import game.Jotunheim.actions.CheloneOptions;
import game.Jotunheim.actions.CustomStep;
import game.Jotunheim.actions.DoubleBuild;
import game.Jotunheim.actions.GerasPass;
import game.Jotunheim.actions.IcarusChoose;
import game.Jotunheim.actions.IcarusResult;
import game.Jotunheim.actions.JotunheimCompositeAction;
import game.Jotunheim.actions.KhioneFreeze;
import game.Jotunheim.actions.MnemosyneOptions;
import game.Jotunheim.actions.MnemosyneToken;
import game.Jotunheim.actions.MoveCaryatids;
import game.Jotunheim.actions.MoveTalus;
import game.Jotunheim.actions.MoveWind;
import game.Jotunheim.actions.NemesisSwap;
import game.Jotunheim.actions.Pass;
import game.Jotunheim.actions.PlaceBuilder;
import game.Jotunheim.actions.PlaceToken;
import game.Jotunheim.actions.Push;
import game.Jotunheim.actions.RemoveTile;
import game.Jotunheim.actions.RemoveWorker;
import game.Jotunheim.actions.Resign;
import game.Jotunheim.actions.SelectWorker;
import game.Jotunheim.actions.SisyphusPush;
import game.Jotunheim.actions.SpecialTurn;
import game.Jotunheim.actions.Step;
import game.Jotunheim.actions.Swap;
import game.Jotunheim.actions.TunnelStep;
import game.Jotunheim.actions.TycheResult;
import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/***
 * This is the primary class for Jotunheim game state
 *
 */
public final class JotunheimGame extends JotunheimBaseGame {
	
	// Cell value layout (see value()):
	// 0x007 : height
	// 0x038 : owner
	// 0x1c0 : piece index (0 is the prize)
	// bits 9 and up : flags
	//        0x003: token owner
	//        0x00c: token style
	//        0x010: female
	//        0x040: mad
	//        0x080: tragic
	//        0x100: ortho maze
	//        0x200: diag maze
	//        0x400: frozen
	protected int board[];
	// Cell of each worker per player, -1 while off the board
	int pieces[][];
	/**
	 * Cell of the worker that acted most recently in this turn, or -1 when none has. Move and
	 * build generators use it to limit later steps to that worker. It is reset to -1 when play
	 * passes to the next player.
	 */
	int last;
	/**
	 * Count of cells at height 7, a dome on three blocks. Builds that reach 7 raise it and
	 * removals from 7 lower it. `chronusVictory` compares it with 8, and Pandora's effects reset
	 * it to 0.
	 */
	int completeTowerCount;
	/**
	 * Index 0 holds game-wide bits: for example the Athena lock owner in the low two bits, the
	 * wind direction in 0x78 and 0x80 while Gaea placements are pending. Indices 1..numPlayers
	 * hold per-player bits. The bits in 0x301f belong to the player itself: a five-bit counter or
	 * cell, 0x1000 for a lost player and 0x2000 for a used option. The remaining bits are
	 * restrictions copied in from opponents' powers.
	 */
	int playerStateFlags[];
	/**
	 * Per-player arrays for powers that need more than the flag bits, with a layout that depends
	 * on the power. Examples are Gaea's {next player, state ordinal, cell}, Chaos's {draw pending,
	 * deck, second deck} and Khione's cell/value pairs. The copy constructor copies only the outer
	 * array. Code that changes an entry therefore assigns a fresh inner array instead of writing
	 * into the shared one.
	 */
	int extendedPlayerState[][];
	/**
	 * Slot 0 stays null because players are numbered from 1. Every player is MAN until `init`
	 * assigns the chosen powers.
	 */
	JotunheimPowers powers[] = new JotunheimPowers[]{null, JotunheimPowers.MAN, JotunheimPowers.MAN};
	/**
	 * Powers as chosen at `init`. Circe, Chaos and Nyx later rewrite `powers[]`, so `findChaos`
	 * and the Circe start-of-turn check read the starting assignment from here. Copies share this
	 * array.
	 */
	JotunheimPowers originalPowers[];
	
	/**
	 * Phase of the current turn, which selects the generators in `addBasicMovements` and the
	 * cleanup in `postActionCleanup`. `init` replaces this starting value with PRE_SETUP.
	 */
	JotunheimState state = JotunheimState.ADD_BUILDER;
	/**
	 * Bit mask, by piece index, of workers standing where `legalLastPosition` is false. A mover
	 * who reaches END_OF_TURN with any bit still set loses.
	 */
	int workerOutOfPosition;
	/**
	 * Raised on every change of player and on extra turns. `adonisOracle` compares it before and
	 * after an action to tell whether the action stayed inside the current turn.
	 */
	public int turnNumber;
	JotunheimHeuristics heuristics;
	/**
	 * Text describing how the game ended, or that it was invalid. Most writers only set it while
	 * it is still null, so the first explanation is kept.
	 */
	public String positionAnnotation = null;
	
	/** Powers that Chaos can draw */
	public static final JotunheimPowers CHAOS_POWERS[];
	static {
		// Builds the list of powers Chaos can draw: those whose `powerFlags` have 0x10 set and
		// 0x200 clear, and whose `flags` have bits 0xc clear. A power's position in this array is
		// its card number in Chaos deck bitmasks and in `ChaosDraw.power`.
		ArrayList<JotunheimPowers> powers = new ArrayList<>();
		for (JotunheimPowers p : JotunheimPowers.values())
		  if ((p.powerFlags & 0x10) != 0 && (p.powerFlags & 0x200) == 0
		  && (p.flags & 0xc) == 0)
		  powers.add(p);
		CHAOS_POWERS = powers.toArray(new JotunheimPowers[0]);
	}
	
	
	/**
	 * Index 0 is blank because players are numbered from 1, and three names cover games of up to
	 * three players.
	 */
	private static final String[] PLAYER_NAMES = {"", "Black", "Red", "Green"};
	
	/**
	 * Lets `mnemosyneUndo` loop over false and true with for-each loops when enumerating undo
	 * combinations.
	 */
	private static final boolean[] booleanValues = new boolean[]{false, true};

	/**
	 * The frozen trait bit 0x400 moved into its place in a packed cell value (shifted left by 9).
	 * Setting or clearing it freezes or unfreezes the worker in place without unpacking the cell.
	 */
	private static final int BF_KHIONE_FREEZE_SHIFTED = value(1024, 0, 0, 0);
	
	/** Mask of dome, occupied for hasTower */
	private static final int M_DOMED_OR_OCCUPIED = value(0, 0, 0b11, 0b100);
	
	/**
	 * Step rules for the worker being moved. `prepareForStep` fills these fields from a player's
	 * flags and the move state, and `stepDest` and `multiStepWorker` read them. Every stepping
	 * path calls `prepareForStep` first, so the fields are only meaningful right after that call.
	 */
	boolean stepNotDown;
	boolean stepNotUp;
	boolean stepAffectedByFreya;
	boolean onlyUp;
	boolean onlyUpHeroic;
	boolean bellerophonStepPossible;
	boolean stepAffectedByHypnus;
	boolean stepNotGround;
	/**
	 * Player whose workers Dionysus is currently moving, set while `dionysusExtraTurn` probes the
	 * step rules of each opponent.
	 */
	int dionysusPlayerToMove;
	
	/** Topology definitions for current-node dependent non-static topologies */
	private final static int topologies[][][] = new int[][][] {
		JotunheimConstants.noNeighbours,
		JotunheimConstants.onboardDiagonalNeighbours,
		JotunheimConstants.onboardOrthogonalNeighbours,
		JotunheimConstants.onboardNeighbours,
		JotunheimConstants.noNeighbours,
		JotunheimConstants.uraniaDiagonalNeighbours,
		JotunheimConstants.uraniaOrthogonalNeighbours,
		JotunheimConstants.jormungandrNeighbours
	};
	
	/** Mask of worker bits. */
	private static final int M_WORKER_BITS = JotunheimGame.value(1232, 7, 3, 0);
	
	// Just a handful of pre-calculated Zobrist hashes
	long mhashes[][], shashes[][], thashes[][], fhashes[][];

	/**
	 * Outcome of the Adonis oracle.
	 */
	enum OracleResult {
		/**
		 * Some sequence of the player's own actions ends with the required worker next to an
		 * Adonis worker.
		 */
		LURABLE,
		/**
		 * The worker can only be brought next to Adonis by spending the player's one-time heroic
		 * option (flag 0x2000).
		 */
		LURABLE_IF_HEROIC,
		/**
		 * No action sequence within the searched depth brings the worker next to Adonis.
		 */
		UNLURABLE
	}

	/**
	 * How deep the Adonis oracle searches the actions of the current turn.
	 * Each extra level also checks all responses, so cost grows exponentially.
	 */
	enum OracleDepth {
		/**
		 * Checks only the immediate actions; `adonisOracle` never recurses at this depth.
		 */
		ONE,
		/**
		 * Checks one action, and also one more in the same turn where the first leaves the worker
		 * elsewhere.
		 */
		UP_TO_TWO,
		/**
		 * Always looks at a second action in the same turn and judges only the position after it.
		 */
		EXACTLY_TWO,
		/**
		 * Recurses through actions until a non-forced step has been made, so that a full move is
		 * judged.
		 */
		ONE_MOVE,
		/**
		 * Searches to the end of the turn, but stops descending once a position already satisfies
		 * the requirement.
		 */
		END_OF_TURN_PRUNABLE,
		/**
		 * Always searches on until the turn number changes or the game ends.
		 */
		END_OF_TURN
	}
	
	/**
	 * Leaves every field at its default. `init` or the copy constructor must run before the game
	 * is used.
	 */
	public JotunheimGame() {
		super();
	}
	
	/**
	 * Reads the JSON options, chooses powers, sizes the board and per-player arrays and lets each
	 * power set itself up. Powers are fixed before the base init because the piece arrays are
	 * sized from `powers[p].count`, and `topology` is read right after the base call.
	 */
	@Override
	public void init(Object resolver, Object json)
	{
		// The seed comes from the JSON when present, otherwise a new one is made; it is printed so
		// that a game can be replayed.
		seed = getOrCreateSeed(json, seed);
		System.out.println("Random seed: 0x" + Long.toHexString(seed));
		turnNumber = 1;
		// Player count from the JSON, with `mglDefaults` supplying fallbacks.
		numPlayers = JSONUtilities.findInt(json, "numPlayers", mglDefaults());
		// Optional UI skin map. When present, each player's power name is written into it under
		// "godsName#" plus the player number.
		Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
		// See if we need to pick random gods
		boolean useGods = JSONUtilities.findBoolean(json, "gods", false);
		if (useGods) {
			Object temp = JSONUtilities.searchValueForKey(json, "namedGods");
			boolean experimentalGods = JSONUtilities.findBoolean(json, "experimentalGods", false);
			String[] gods = null;
			// If no list of named gods is given, one random power per player is drawn.
			// Experimental powers are excluded unless "experimentalGods" is set.
			if (temp == null || ! (temp instanceof List<?>))
			{
				gods = JotunheimPowerSelection.randomPowers(numPlayers, "PLAYABLE" + (experimentalGods ? "" :  " -Experimental"), seed);
				System.out.println("Random gods requested: " + Arrays.toString(gods));
			} else  {
				// A given list is used as-is. Its entries must be strings, or the conversion to
				// String[] throws.
				gods = (((List<?>) temp).toArray(new String[0]));
				System.out.println("Named gods requested: " + Arrays.toString(gods));
			}
			// Set once any slot is drawn at random. Only then does the loop below require the
			// combination to validate before accepting it.
			boolean randomCheck = false;
			// Separate from `seed`, so each redraw after an invalid combination uses new seeds
			// while `seed` itself stays as printed.
			long local_seed = seed;
			String[] names = new String[gods.length];
			int tries = 0;
			// Redraw random gods until the combination is valid
			countryCheck: for (;;)
			{
				// Each name beginning with "Random" is replaced by a one-power draw. The text
				// after the six-character prefix is passed as a filter, and the filter also
				// excludes experimental powers and, with more than two players, adds the
				// player-count restriction.
				int i = 0;
				for (String godName : gods)
				{
					if (godName.startsWith("Random"))
					{
						randomCheck = true;
						godName = JotunheimPowerSelection.randomPowers(1, (experimentalGods ? "" : "-Experimental ") + (numPlayers > 2 ? numPlayers + "P " : "" ) + "PLAYABLE (" + godName.substring(6) + ")", local_seed++)[0];
					}
					names[i++] = godName;
				}
				// Without random slots the names are accepted on the first pass even if invalid;
				// the validation further down then marks the game invalid. With random slots the
				// loop repeats until `validateCombination` returns an empty string.
				if (!randomCheck || JotunheimPowerSelection.validateCombination(names).isEmpty())
				{
					int p = 1;
					for (String name : names) {
					  powers[p] = JotunheimPowers.toPower(name);
					  System.out.println("Player " + PLAYER_NAMES[p] + " is " + powers[p]);
					  if (skinMap != null)
					    ((Map<String, Object>) skinMap).put("godsName#" + (p), powers[p].toString());
					  p++;
					}
					break countryCheck;
				}
			}
		} 
		else {
		  // Without powers every player plays MAN, which is still recorded in the skin map.
		  for (int p = 1; p <= numPlayers; p++)
		    addToMap((Map<String, Object>) skinMap, p, JotunheimPowers.MAN);
		}
		// Keeps the starting powers, including slot 0, before any power can replace them during
		// play.
		originalPowers = Arrays.copyOf(powers, numPlayers + 1);

		// Base initialisation runs once the powers are fixed; `topology` is used immediately
		// afterwards.
		super.init(resolver, json);
		
		int numCells = topology.cellCount();
		
		// Every cell is reset to the same initial packed value, with no flags and no occupant.
		board = new int[numCells];
		for (int c = 0; c < numCells; c++)
			board[c] = value(0, 0, 0, 1);

		// No worker has acted yet.
		last = -1;
		// Index 0 of each per-player array is left for game-wide data, so players 1..numPlayers
		// index directly.
		pieces = new int[numPlayers + 1][];
		playerStateFlags = new int[numPlayers + 1];
		extendedPlayerState = new int[numPlayers + 1][];
		// Left at 0 so that a power's `setupGame` can choose who moves first. If none does, player
		// 1 starts.
		mover = 0;
		String[] names = new String[numPlayers];
		// All bits set, then ANDed with each power's `boardCurseMask`. If it is still -1
		// afterwards, no power curses the board and the game-wide 0x400 bit is set.
		int spaceMask = -1;
		boolean groundDomeTokens = false, nyx = false;
		for (int p = 1; p <= numPlayers; p++)
		{
			// One slot per worker of the power, -1 while the worker is off the board.
			pieces[p] = new int[powers[p].count];
			for (int i = 0; i < powers[p].count; i++)
				pieces[p][i] = -1;
			
			names[p - 1] = powers[p].name();
			
			// Power-specific setup, such as seeding flags or extended state, runs once the piece
			// slots exist.
			powers[p].setupGame(this, p);

			// Game-wide bits a power contributes, for example those tested by `buildMovesInternal`
			// and `charybdisDest`.
			playerStateFlags[0] |= powers[p].globalFlag;
			// Distributes the power's restriction bits to every other player. The mask drops the
			// owner-only bits 0x301f; for example flags 0x4020 pass on unchanged, because neither
			// 0x4000 nor 0x20 lies in 0x301f.
			for (int v = 1; v <= numPlayers; v++)
			{
				if (v == p)
					continue;
				// Each global player-specific action gets added to the other as an opponent flag
				playerStateFlags[v] |= powers[p].flags & ~0x301f;
			}

			// A power marked 0x200 in `powerFlags` makes the game invalid from the start; winner
			// -1 records that.
			if ((powers[p].powerFlags & 0x200) != 0)
				winner = -1;
			
			// What board modifications does this god want?
			switch (powers[p]) {
				case GLEIPNIR:
				case URANIA:
				case VOLUR:
					spaceMask = 0;
					break;
				case YGGDRASIL:
				case CARYATIDS:
				case TALUS:
					groundDomeTokens = true;
					break;
				case NYX:
					nyx = true;
					break;
				default:
			}
			// Narrows the shared mask by this power's curse mask. Once a Gleipnir, Urania or Volur
			// player has zeroed it, it stays 0.
			spaceMask &= powers[p].boardCurseMask();
		}
		// Default first mover when no power chose one.
		if (mover == 0)
			mover = 1;
		// Enables the tower-count win check in `chronusVictory`.
		playerStateFlags[0] |= 0x40;
		
		// Also set when Nyx plays with a power that places ground tokens. The bit makes
		// `moveTopologyType` use plain neighbours and restricts high domes for tragic workers.
		if (spaceMask == -1 || nyx && groundDomeTokens) {
			playerStateFlags[0] |= 0x400;
		}
		
		// Built after the board and powers, since the heuristics are given the finished game.
		heuristics = new JotunheimHeuristics(this, json);
		
		// Check the power combination is valid
		String validation = JotunheimPowerSelection.validateCombination(names);
		// Validation messages containing "Bug" or "Incompatible" make the game invalid, even for
		// named powers that skipped the check in the loop.
		if (validation.contains("Bug") || validation.contains("Incompatible"))
			winner = -1;
		if (winner == -1)
			positionAnnotation = "Invalid game";
		// PRE_SETUP is resolved at once by `postActionCleanup` into SETUP, ADD_BUILDER or
		// START_OF_TURN, depending on which powers want setup turns.
		state = JotunheimState.PRE_SETUP;
		
		postActionCleanup();
	}

	/**
	 * Used when powers are not in play: announces the player's power and records it in the skin
	 * map if there is one.
	 */
	private static void addToMap(Map<String, Object> skinMap, int p, JotunheimPowers power)
	{
		System.out.println("Player " + PLAYER_NAMES[p] + " is " +  power);
		if (skinMap != null)
	    skinMap.put("godsName#" + (p), power.toString());
	}

	// This constructor is used for copying game states
	public JotunheimGame(JotunheimGame target)
	{
		// Copy constructor used for search and look-ahead. Board, flags and pieces are copied so
		// the copy can change them freely. Hash tables, heuristics and `originalPowers` are shared
		// because they are never changed during play. The step-rule booleans are not copied,
		// because `prepareForStep` sets them before each use.
		super(target);
		board = Arrays.copyOf(target.board, target.board.length);
		playerStateFlags = Arrays.copyOf(target.playerStateFlags, target.playerStateFlags.length);
		// Copies the outer array only; inner arrays are shared with the source until a writer
		// replaces them.
		extendedPlayerState = Arrays.copyOf(target.extendedPlayerState, target.extendedPlayerState.length);
		last = target.last;
		workerOutOfPosition = target.workerOutOfPosition;
		turnNumber = target.turnNumber;
		// Each player's piece array is copied separately, since moves write into these arrays in
		// place.
		pieces = new int[numPlayers + 1][];
		for (int i = 1; i < pieces.length; i++)
		  pieces[i] = Arrays.copyOf(target.pieces[i], target.pieces[i].length);
		
		state = target.state;
		completeTowerCount = target.completeTowerCount;
		// Copied because Circe, Chaos and Nyx reassign entries during play.
		powers = Arrays.copyOf(target.powers, numPlayers + 1);
		originalPowers = target.originalPowers;
		
		heuristics = target.heuristics;
		mhashes = target.mhashes;
		shashes = target.shashes;
		thashes = target.thashes;
		fhashes = target.fhashes;
	}
	
	/**
	 * Positions are equal when the base class agrees and the board, all flags, extended state,
	 * `last`, out-of-position mask, pieces, state and tower count all match. Powers and turn
	 * number are not compared.
	 */
	@Override
	public <T extends JotunheimBaseGame> boolean isSamePosition(T toCompare)
	{
		if (!super.isSamePosition(toCompare))
			return false;

		if (! (toCompare instanceof JotunheimGame))
			return false;
		
		JotunheimGame that = (JotunheimGame) toCompare;
		// Both boards are assumed to have the same cell count, since only this board's length
		// bounds the loop.
		for (int i = 0; i < board.length; i++)
			if (board[i] != that.board[i])
				return false;
		for (int i = 0; i < playerStateFlags.length; i++)
			if (playerStateFlags[i] != that.playerStateFlags[i])
				return false;
		// Compares inner arrays by content, so copies with shared or rebuilt arrays still compare
		// equal when the values agree.
		if (!Arrays.deepEquals(extendedPlayerState, that.extendedPlayerState))
			return false;
		if (last != that.last)
			return false;
		if (workerOutOfPosition != that.workerOutOfPosition)
			return false;		
		// Slot 0 of `pieces` is null and skipped.
		for (int p = 0; p < pieces.length; p++) {
			if (pieces[p] == null)
				continue;
			for (int i = 0; i < pieces[p].length; i++)
				if (pieces[p][i] != that.pieces[p][i])
					return false;
		}
		if (state != that.state)
			return false;
		if (completeTowerCount != that.completeTowerCount)
			return false;
		return true;
	}
	
	/**
	 * Walks the same fields as `isSamePosition` and writes one line per difference, so a hash or
	 * equality mismatch can be traced to a field.
	 */
	@Override
	public <T extends JotunheimBaseGame> String reportPositionDifferences(T toCompare) {
		StringBuilder sb = new StringBuilder();
		sb.append(super.reportPositionDifferences(toCompare));
		
		if (! (toCompare instanceof JotunheimGame)) {
			sb.append("Type mismatch\n");
			return sb.toString();
		}

		JotunheimGame that = (JotunheimGame) toCompare;
		for (int i = 0; i < board.length; i++)
			if (board[i] != that.board[i])
				sb.append("Board mismatch index " + i + ", " + board[i] + " vs " + that.board[i] + "\n");
		for (int i = 0; i < playerStateFlags.length; i++)
			if (playerStateFlags[i] != that.playerStateFlags[i])
				sb.append("playerStateFlags mismatch index " + i +  ", " + playerStateFlags[i] + " vs " + that.playerStateFlags[i] + "\n");
		if (! Arrays.deepEquals(extendedPlayerState, that.extendedPlayerState))
			sb.append("extendedPlayerState mismatch " + Arrays.toString(extendedPlayerState) + " vs " + Arrays.toString(that.extendedPlayerState) + "\n");
		if (last != that.last)
			sb.append("last mismatch\n");
		if (workerOutOfPosition != that.workerOutOfPosition)
			sb.append("workerOutOfPosition mismatch\n");		
		for (int p = 0; p < pieces.length; p++) {
			if (pieces[p] == null)
				continue;
			for (int i = 0; i < pieces[p].length; i++)
				if (pieces[p][i] != that.pieces[p][i])
					sb.append("pieces mismatch index [" + p + "][" + i + "], " + pieces[p][i] + " vs " + that.pieces[p][i] + "\n");
		}
		if (state != that.state)
			sb.append("state mismatch\n");
		if (completeTowerCount != that.completeTowerCount)
			sb.append("completeTowerCount mismatch\n");
		return sb.toString();
	}
	/**
	 * A 5-size board with no powers unless the JSON asks for them.
	 */
	@Override
	public Map<String, Object> mglDefaults(){
		Map<String, Object> defaults = super.mglDefaults();
		defaults.put("size", 5);
		defaults.put("gods", Boolean.FALSE);
		return defaults;
	}
	
	
	/**
	 * Combines the player name, the state's prompt and any wording the mover's power adds. A
	 * finished game uses the base description instead.
	 */
	@Override
	public String stateDescription() {
		if (isTerminal())
			return super.stateDescription();
		StringBuilder sb = new StringBuilder();
		sb.append(getOwnerName());
		sb.append(" ");
		sb.append(state.prompt);		
		powers[mover].modifyPrompt(this, mover, state, sb);
		return sb.toString();
	}
	
	
	/**
	 * @param playerId Player to get name of
	 * @return Name of Player to use in UI
	 */
	@Override
	public String getPlayerName(int playerId) {
		// For example "Red (display name)", taking the display name from the player's current
		// power.
		return PLAYER_NAMES[playerId] + " (" + powers[playerId].displayName + ")";
	}
	
	/**
	 * The player who would move next, cycling 1..numPlayers and skipping players whose lost bit
	 * 0x1000 is set. With three players, mover 3 and player 1 lost, it returns 2. The hash
	 * builders use it to describe a change of player without changing `mover`.
	 */
	int peekNextPlayer() {
		int newMover = mover;
		do { // Skip players who have lost
			newMover = newMover == numPlayers ? 1 : newMover + 1;
		} while ((playerStateFlags[newMover] & 0x1000) != 0);		
		return newMover;
	}
	
	/**
	 * Same rotation as `peekNextPlayer`, but stores the result in `mover`.
	 */
	private void advancePlayer() {
		int newMover = mover;
		do { // Skip players who have lost
			newMover = newMover == numPlayers ? 1 : newMover + 1;
		} while ((playerStateFlags[newMover] & 0x1000) != 0);
		mover = newMover;
	}
	
	/**
	 * Mark a player as having lost
	 * set winner field if and only if we are now down to one player
	 * 
	 */
	public void lose(int player) {
		// `powerDuplicated` counts surviving players who hold the loser's power; the loser is
		// skipped because its lost bit is set first. With only one player left, the method stops
		// after naming the winner, so no clean-up runs.
		playerStateFlags[player] |= 0x1000;
		int remainingPlayers = 0, powerDuplicated = 0;
		for (int p=1; p<=numPlayers; p++) {
			if ((playerStateFlags[p] & 0x1000) != 0)
				continue;
			if (powers[p]==powers[player])
				powerDuplicated ++;
			remainingPlayers++; // Count the number of remaining players, so we can tell whether we've a winner
		}
		assert remainingPlayers > 0;
		if (remainingPlayers == 1) { // Remaining winner, lock in next player as termination
			// `peekNextPlayer` skips lost players, so this is the single survivor.
			winner = peekNextPlayer();
			if (positionAnnotation == null)
				positionAnnotation = "Last player standing";
			return;
		}
		// Only reached while two or more players remain. The power's own hook runs before its
		// flags and pieces are cleared.
		powers[player].lose(this, player);
		// Remove abilities granted by the affected player
		for (int p=1; p<=numPlayers; p++) {
			if (powerDuplicated < 1 || (powerDuplicated==1 && powers[p]==powers[player]))
				playerStateFlags[p] &= ~(powers[player].flags & ~0x301f);
		}			
		if (powerDuplicated < 1) {
			playerStateFlags[0] &= ~powers[player].globalFlag;
		}
		// remove pieces
		for (int m=0; m<pieces[player].length; m++) {
			if (pieces[player][m] == -1)
				continue;
			vacate(pieces[player][m], false);
			pieces[player][m] = -1;
		}
		// Remove curses laid by the affected player
		int spaceMask = powers[player].boardCurseMask();
		for (int cell = 0; cell < board.length; cell ++) {
			int cellValue = board[cell];
			int flags = flags(cellValue) & spaceMask;
			if ((flags & 0b11) == player)
				flags &= ~0xf;
			board[cell] = value(flags, pieceIdx(cellValue), owner(cellValue), height(cellValue));
		}
	}	
	
	/**
	 * Generate all moves for this state
	 */
	@Override
	public List<ActionInstance> generateActions() {
		// Actions are generated once per position and cached in `actions`. If the power generates
		// nothing, a resignation is added, so the list is never empty.
		if (actions.size() > 0)
			return actions;
		powers[mover].generate(this);
		if (actions.size() == 0)
			addResign();
		return actions;
	}
	
	
	/**
	 * Add a resignation action for this player to the list
	 */
	public void addResign()
	{
		// Resigning only changes whose turn it is, so its hash is the change of player alone.
		long relhash = phashes[mover] ^ phashes[peekNextPlayer()];
		actions.add(new Resign(relhash));
	}
	
	/**
	 * Builds one swap of the player's first two workers with two cells of `other`, with notation
	 * like "(a,b)<->(c,d)". The hash moves both players' workers between all four cells and passes
	 * the turn. `option` numbers the alternatives generated in one call.
	 */
	private void addNemesisSwap(int player, int other, int option, int to0, int to1)
	{
		Topology t = topology();
		int from0 = pieces[player][0];
		int from1 = pieces[player][1];
		StringBuilder sb = new StringBuilder();
		sb.append("("); sb.append(t.cellToDescription(from0));
		sb.append(","); sb.append(t.cellToDescription(from1));
		sb.append(")<->(");
		sb.append(t.cellToDescription(to0));
		sb.append(",");
		sb.append(t.cellToDescription(to1));
		sb.append(")");
		
		long newHash = mhashes[player][from0] ^ mhashes[player][to0]	^ mhashes[player][from1] ^ mhashes[player][to1] ^
				mhashes[other][to0] ^ mhashes[other][from0] ^ mhashes[other][to1] ^ mhashes[other][from1] ^ phashes[mover] ^ phashes[peekNextPlayer()];
		
			actions.add(new NemesisSwap(newHash, option, sb.toString(), to0, to1));
	}	

	/**
	 * @param player Enemy Sisyphus
	 * @param checkOnly Test whether dome pulling is allowed (return true at first found instance)
	 * @param dest Location where we are trying to deploy too
	 * @return If checkOnly was set, return whether or not we are allowed to deploy there
	 */
	boolean sisyphusPullDome(int player, boolean checkOnly, int dest)
	{
    // Offers, for an enemy Sisyphus, moving a dome from a neighbour onto `dest`. A neighbour
    // qualifies when its height is above 4, meaning a dome on one to three blocks. The hash raises
    // `dest` by 4 and lowers the neighbour by 4: a neighbour at 6 falls to 2 and a `dest` at 1
    // rises to 5. With `checkOnly` it returns at the first candidate; otherwise it always returns
    // false.
    int destHeight = height(board[dest]);
		long baseHash = hashes[destHeight][dest] ^ hashes[destHeight+4][dest];
		for (int c: JotunheimConstants.onboardNeighbours[dest])
		{
      		if (height(board[c]) > 4)
      		{
				if (checkOnly)
					return true;
        		int cellHeight = height(board[c]);
        		long relhash = baseHash ^ hashes[cellHeight][c] ^
                						   hashes[cellHeight - 4][c];
        		actions.add(new SelectWorker(relhash, c, JotunheimState.BUILD_OR_REMOVE));
      		}		
		}			
		return false;
	}	
	
	/**
	 * @return the player who started as Chaos, the other player if that player's power is now MAN, or -1 if nobody started as Chaos
	 */
	int findChaos() {
		// With two players, 3-p is the other player: once the original Chaos player has become
		// MAN, the other player is treated as holding Chaos.
		for (int p=1; p<=numPlayers; p++) {
			if (originalPowers[p] == JotunheimPowers.CHAOS) {
				if (powers[p] == JotunheimPowers.MAN)
					return 3-p;
				return p;
			}
		}
		return -1;
	}
	
	/**
	 * @param player power drawing a card from deck
	 * @param nextState state to set on player after drawing
	 */
	void chaosDraw(int player, JotunheimState nextState) {
		// Adds one `ChaosDraw` per card still set in the deck bitmask; for example deck 0b101
		// offers cards 0 and 2. A player no longer holding Chaos first discards the current card
		// from the hash. If the deck is empty, play moves to the second deck and every card mark
		// is reset in the hash.
		int deck = extendedPlayerState[player][1];
		long baseHash = 0;
		if (powers[player] != JotunheimPowers.CHAOS) {
			// The current power is expected to be in CHAOS_POWERS
			for (int i=0; ; i++) {
				if (CHAOS_POWERS[i] == powers[player]) {
					baseHash ^= thashes[player|4][i];
					if (deck == 0) {
						// Deck exhausted: draw from the second deck
						deck = extendedPlayerState[player][2];
						for (int j=0; j < CHAOS_POWERS.length; j++) {
							baseHash ^= thashes[player][j];
						}
					}
					break;
				}
			}
		}
		else {
			// The first draw, made while still holding Chaos itself, is part of setup, so it ends
			// in NEXT_SETUP and passes play on.
			nextState = JotunheimState.NEXT_SETUP;
			baseHash ^= phashes[player] ^ phashes[peekNextPlayer()];
		}
		
		for (int i=0; i < CHAOS_POWERS.length; i++) {
			if ((deck & (1 << i)) != 0) {
				// Each card's hash removes it from the deck and adds it as the current card.
				long relhash = baseHash ^ thashes[player|4][i] ^ thashes[player][i];
				actions.add(new ChaosDraw(relhash, i, nextState));
			}
		}
	}
	
	/**
	 * @param from player losing ownership
	 * @param to player gaining ownership
	 */
	void circeChangeOwner(int from, int to) {
	    // Hands a power from `from` to `to`. Both players' flags are swapped and the extended
	    // state moves over. Cell tokens owned by `from` are XORed with 3 in the owner bits, which
	    // flips owner 1 to 2 and 2 to 1.
	    int tmp = playerStateFlags[to];
	    playerStateFlags[to] = playerStateFlags[from];
	    playerStateFlags[from] = tmp;
	    // Move the extended state to the new owner
	    extendedPlayerState[to] = extendedPlayerState[from];
	    extendedPlayerState[from] = null;
	    // Flip the owner bits of cells marked by the old owner
	    int xor = value(3, 0, 0, 0);
	    for (int c : JotunheimConstants.allCells) {
	    	if ((flags(board[c]) & 0b11) == from) {
	    		board[c] ^= xor;
	    	}
	    }
	    
	    /* Power-specific updates */
	    switch (powers[to]) {
	    	// An Athena lock held by the old owner is flipped to the new one in the same way.
	    	case ATHENA:
	    		if ((playerStateFlags[0] & 3) == from) {
	    			playerStateFlags[0] ^= 3;
	    		}
		    	break;
	    	// Khione's frozen workers are released when the power changes hands.
	    	case KHIONE:
	    		khioneUnfreeze(to);
	    	    break;
	    	// Toggles the mad trait on every player's prize cell.
	    	case ATE:
	    		for (int p=1; p<=numPlayers; p++) {
		    		board[pieces[p][0]] ^= value(64, 0, 0, 0);
		    	}
	    	    break;
	    	default:
	    }
	}

	/**
	 * Odysseus may move unprotected enemy workers adjacent to his own onto free, undomed,
	 * unprotected corners. `cells` is a bit mask that stops a cell shared by two workers'
	 * neighbourhoods from being added twice. With `checkOnly` it returns true at the first
	 * candidate.
	 */
	boolean odysseusBanishWorker(int player, boolean checkOnly) {
		// Cells we could go to
		int[] corners = new int[JotunheimConstants.boardCorners.length];
		int numCorners = 0;
		for (int c : JotunheimConstants.boardCorners) {
			int contents = board[c];
			if (owner(contents) == 0 && height(contents) < 4 &&
					!protectedCell(player, c))
				corners[numCorners++] = c;
		}
		if (numCorners < 1)
			return false;

		// Cells of opposing workers next to ours, which could be moved
		int cells = 0;
		// Room for up to five workers per opponent.
		int[] sources = new int[(numPlayers - 1) * 5];
		int sourceCount = 0;
		for (int man : pieces[player]) {
			if (man != -1) {
				for (int cell : JotunheimConstants.onboardNeighbours[man]) {
					int f = 1 << cell;
					if ((cells & f) != 0)
						continue;
					cells |= f;

					int cellContents = board[cell];
					int owner = owner(cellContents);
					if (owner != 0 && owner != player &&
							!protectedCell(player, cell)) {
						if (checkOnly)
							return true;
						sources[sourceCount++] = cell;
					}
				}
			}
		}
		if (checkOnly)
			return false;

		// Check if any are adjacent and up
		boolean forceUp = onlyUp;
		if (!forceUp && (playerStateFlags[player] & 0x80) != 0)
			for (int man : pieces[player]) {
				if (man == -1)
					continue;
				int targetHeight = height(board[man]) + 1;
				for (int s = 0; s < sourceCount; s++) {
					int cell = sources[s];
					if (JotunheimConstants.isAdjacent[man][cell] &&
							height(board[cell]) == targetHeight) {
						forceUp = true;
						break;
					}
				}
			}

		JotunheimState next;
		if (forceUp)
			next = (playerStateFlags[player] & 0x1f) > 2 ?
					JotunheimState.MOVE_BUILDER_UP :
					JotunheimState.MOVE_ODYSSEUS_UP;
		else
			next = (playerStateFlags[player] & 0x1f) > 2 ?
					JotunheimState.MOVE_BUILDER :
					JotunheimState.MOVE_ODYSSEUS;
		// Every source can go to every corner, each as a forced move into the chosen next state.
		while (sourceCount-- > 0)
			for (int k = 0; k < numCorners; k++)
				addMoveAction(
						sources[sourceCount], corners[k], false, false, true,
						next);

		return false;
	}

	// Always ends turn
	boolean theseusRemoveWorker(int player, boolean checkOnly) {
		// A Theseus worker at height 0 or 1 may remove an unprotected enemy worker on a neighbour
		// exactly two levels higher; a target of 4 or more is skipped. For example, a worker on 1
		// can remove one standing on 3. The hash removes that worker and passes play on.
		for (int man : pieces[player]) {
			if (man < 0)
				continue;
			int targetHeight = height(board[man]) + 2;
			if (targetHeight >= 4)
				continue;
			for (int cell : JotunheimConstants.onboardNeighbours[man]) {
				int cellContents = board[cell];
				int height = height(cellContents);
				if (height == targetHeight) {
					int owner = owner(cellContents);
					if (owner != 0 && owner != player &&
							!protectedCell(player, cell)) {
						if (checkOnly)
							return true;
						long relhash = mhashes[owner][cell] ^ phashes[player] ^
								phashes[peekNextPlayer()];
						actions.add(new RemoveWorker(relhash, cell,
								JotunheimState.END_OF_TURN));
					}
				}
			}
		}
		return false;
	}

	/**
	 * A selection's hash is keyed by owner and piece index, not by cell. `isPlayerChange` adds
	 * passing play on.
	 */
	void addSelectWorker(int player, int man, boolean isPlayerChange,
								 JotunheimState next) {
		int contents = board[man];
		long selectHash = shashes[owner(contents)][pieceIdx(contents)];
		if (isPlayerChange)
			selectHash ^= phashes[player] ^ phashes[peekNextPlayer()];
		actions.add(new SelectWorker(selectHash, man, next));
	}

	// Pass, or select a worker other than a player's first one
	void maniaeSelectWorker(int player) {
		// Pass is always offered. Selecting a player's own non-prize workers is allowed in
		// three-player games or when Lyssa or Dionysus is present, but never for Adonis. Prizes
		// (slot 0) and protected workers are not offered.
		addPassAction(player);
		boolean selfCraze = numPlayers == 3;
		for (int p = 1; p <= numPlayers; p++)
			switch (powers[p]) {
				case LYSSA:
				case DIONYSUS:
					selfCraze = true;
					break;
				default:
					break;
			}
		if (powers[player] == JotunheimPowers.ADONIS)
			selfCraze = false;

		for (int p = 1; p <= numPlayers; p++) {
			if (p == player && !selfCraze)
				continue;
			for (int man : pieces[p]) {
				if (man == -1 || man == pieces[p][0])
					continue;
				if (!protectedCell(player, man))
					addSelectWorker(player, man, true,
							JotunheimState.END_OF_TURN);
			}
		}
	}

	/**
	 * Odin's second and third workers may each clear an unprotected cell of height 2 or more. All
	 * of the cell's blocks are removed, and the turn continues in ODIN_MOVE_ANY.
	 */
	boolean odinRemoveBlocks(int player, boolean checkOnly) {
		for (int i = 1; i < 3; i++) {
			int cell = pieces[player][i];
			if (cell != -1) {
				int contents = board[cell];
				int height = height(contents);
				if (height >= 2 && !protectedCell(player, cell)) {
					if (checkOnly)
						return true;

					actions.add(new RemoveTile(hashForRemove(cell, height,
							false), cell, -1, height,
							JotunheimState.ODIN_MOVE_ANY));
				}
			}
		}
		return false;
	}

	// Whether the workers on cells i and j differ in the flag bits 0x4d0
	private boolean differentWorkerFlags(int i, int j) {
		// Compares the worker trait bits female 0x10, mad 0x40, tragic 0x80 and frozen 0x400.
		// Swapping workers with different traits yields a different position.
		if (((flags(board[i]) ^ flags(board[j])) & 0x4d0) != 0)
			return true;
		else
			return false;
	}

	// if checkOnly, return true iff we can do a powered swap
	boolean nemesisSwap(int player, boolean checkOnly) {
		// Both of our first two workers must be on the board, since they are the ones swapped
		// below.
		if (pieces[player][0] < 0 || pieces[player][1] < 0)
			return false;

		// First test for players adjacent to each worker
		int neighbours = 0;
		// Bit mask by owner number of who stands next to the player's workers on unprotected
		// cells; empty cells set bit 0. Opponents with any bit here are excluded below.
		for (int man : pieces[player])
			if (man >= 0)
				for (int cell : JotunheimConstants.onboardNeighbours[man])
					if (!protectedCell(player, cell))
						neighbours |= 1 << owner(board[cell]);

		// Find out if our workers differ
		boolean differentFlags =
				differentWorkerFlags(pieces[player][0], pieces[player][1]);

		int choice = 0;
		for (int p = 1; p <= numPlayers; p++) {
			// Only players with no unprotected worker next to ours
			if (player == p || ((neighbours & (1 << p)) != 0))
				continue;
			// Find unprotected cells with opposing workers
			int count = 0;
			int[] otherPieces = new int[pieces[p].length];
			// Only unprotected enemy workers may be swapped, and at least two are needed.
			for (int man : pieces[p])
				if (man >= 0 && !protectedCell(player, man))
					otherPieces[count++] = man;

			if (count < 2)
				continue;
			if (checkOnly)
				return true;

			// Each pair is offered once in order. The reverse assignment is added only when traits
			// differ, since otherwise both orders give the same board. Option numbers run on
			// across opponents.
			for (int i = 0; i < count - 1; i++)
				for (int j = i + 1; j < count; j++) {
					addNemesisSwap(player, p, choice++, otherPieces[i],
							otherPieces[j]);
					if (differentFlags || differentWorkerFlags(otherPieces[i],
							otherPieces[j]))
						addNemesisSwap(player, p, choice++, otherPieces[j],
								otherPieces[i]);
				}
		}
		return false;
	}

	// If some but not all builds are next to an Ourea worker,
	// only the builds next to it are kept
	void oureaActionFilter(int player) {
		// If Ourea's opponent can build both next to and away from Ourea's workers, only the
		// builds next to them are kept. Other kinds of action are always kept. If the last loop
		// finds every build adjacent, or none, the list is left as it was.
		int ourea = 0;
		for (int p = 1; p <= numPlayers; p++)
			if (p != player &&
					powers[p] == JotunheimPowers.OUREA)
				ourea = p;
		List<ActionInstance> keep = new ArrayList<>();
		boolean anyAdj = false;
		boolean allAdj = true;
		for (ActionInstance action : actions) {
			if (!(action instanceof Build || action instanceof BuildDome ||
					action instanceof DoubleBuild)) {
				keep.add(action);
				continue;
			}

			// Build, BuildDome and DoubleBuild are all handled as `Add` actions here, to read the
			// target cell.
			int cell = ((Add) action).cell();
			boolean adj = false;
			for (int p : pieces[ourea])
				if (p >= 0)
					adj |= JotunheimConstants.isAdjacent[p][cell];
			anyAdj |= adj;
			allAdj &= adj;
			if (adj)
				keep.add(action);
		}
		if (anyAdj && !allAdj) {
			actions.clear();
			actions.addAll(keep);
		}
	}

	/**
	 * Gaea's saved data names the player to resume, the state to resume in and the cell just
	 * domed. She may pass back to that player, or place a worker on an empty ground-level cell
	 * next to the dome, which also hands play back.
	 */
	void gaeaAddWorker(int player) {
		// {nextplayer, nextturn state, last cell}
		int nextPlayer = extendedPlayerState[player][0];
		JotunheimState nextState =
				JotunheimState.values()[extendedPlayerState[player][1]];
		int cell = extendedPlayerState[player][2];

		long playerChangeHash = phashes[player] ^ phashes[nextPlayer];
		actions.add(new Pass(playerChangeHash, nextState));
		for (int c : JotunheimConstants.onboardNeighbours[cell]) {
			int contents = board[c];
			if (owner(contents) == 0 && height(contents) == 0 &&
					!protectedCell(player, c, true, false)) {
				long relhash =
						hashForPlaceBuilder(c, false) ^ playerChangeHash;
				actions.add(new PlaceBuilder(relhash, c, nextState));
			}
		}
	}

	void mnemosyneUndo(int player) {
		// {0-1: cells (-1 if not moved), 2: build (-1 if not built), 3: worker
		// (modulo 2) with token (else -1), 4: cell with token}
		int[] saved = extendedPlayerState[player];

		// A build qualifies for undo only while its cell is above ground and still carries this
		// player's token in style 2 (player|8). The undo hash lowers the cell by one level and
		// removes the token.
		int build = saved[2];
		int oldHeight = 0;
		boolean buildToken = build != -1;
		if (buildToken) {
			int contents = board[build];
			oldHeight = height(contents);
			buildToken = oldHeight > 0 &&
					((player | 8) == (flags(contents) & 0xf));
		}
		long buildHash = buildToken ?
				hashes[oldHeight][build] ^
				hashes[oldHeight - 1][build] ^
				thashes[player | 8][build] : 0;

		long[] moveHashes = new long[2];
		// A move of worker 0 or 1 qualifies while that worker is on the board and its old cell is
		// empty and still carries the token player|(idx<<2). The undo hash moves the worker back
		// and removes the token.
		for (int idx = 0; idx < 2; idx++) {
			int worker = saved[idx];
			boolean workerToken = worker != -1 &&
					pieces[player][idx] != -1;
			if (workerToken) {
				int contents = board[worker];
				workerToken = owner(contents) == 0 &&
							  ((player | (idx << 2)) == (flags(contents) & 0xf));
			}
			if (workerToken)
				moveHashes[idx] = mhashes[player][worker] ^
								  mhashes[player][pieces[player][idx]] ^
								  thashes[player | (idx << 2)][worker];
		}

		// Add a complex Mnemosyne action
		for (boolean f : booleanValues) {
			if (f && moveHashes[0] == 0)
				continue;
			for (boolean m : booleanValues) {
				if (m && moveHashes[1] == 0)
					continue;
				for (boolean b : booleanValues) {
					if (b && !buildToken)
						continue;
					long relhash = (f ? moveHashes[0] : 0) ^
							(m ? moveHashes[1] : 0) ^
							(b ? buildHash : 0);
					actions.add(new MnemosyneOptions(relhash, new boolean[]{f, m}, b));
				}
			}
		}
	}

	/**
	 * After a Mnemosyne move she may mark the vacated cell with a token for that worker, or pass.
	 * A cell already holding a token gets none. Her previous token for that worker is removed only
	 * if it is still hers.
	 */
	void mnemosyneWorkerToken(int player) {
		// {0-1: cells (-1 if not moved), 2: build (-1 if not built), 3: worker
		// (modulo 2) with token, 4: cell with token}
		addPassAction(player, false, 0,
				JotunheimState.BUILD_OR_REMOVE);
		int[] saved = extendedPlayerState[player];
		int idx = saved[3];
		int worker = saved[4];
		if (0 != (3 & flags(board[worker])))
			return;
		int oldWorker = saved[idx];
		if (oldWorker != -1 && ((player | (idx << 2)) != (flags(board[oldWorker]) & 0xf)))
			oldWorker = -1;
		long relhash = thashes[player | (idx << 2)][worker];
		// The new saved data replaces the moved worker's slot with the marked cell and keeps the
		// other slot and the build.
		actions.add(new MnemosyneToken(relhash, oldWorker, worker,idx,
				new int[] {idx == 0 ? worker : saved[0],
						idx == 1 ? worker : saved[1],
						saved[2]}, JotunheimState.BUILD_OR_REMOVE));
	}

	/**
	 * After her build Mnemosyne may mark the built cell, which ends the turn. If the cell already
	 * has a token she can only pass, and a previous build token is cleared only while it is still
	 * hers.
	 */
	void mnemosyneBuildToken(int player) {
		// {0-1: cells (-1 if not moved), 2: build (-1 if not built), 3: cell
		// with token}
		addPassAction(player);
		int[] saved = extendedPlayerState[player];
		int build = saved[3];
		if (0 != (3 & flags(board[build])))
			return;
		int oldBuild = saved[2];
		if (oldBuild != -1 && (3 & flags(board[oldBuild])) != player)
			oldBuild = -1;
		long relhash = thashes[player | 8][build] ^ phashes[player] ^
				phashes[peekNextPlayer()];
		actions.add(new MnemosyneToken(relhash, oldBuild, build, 2,
				new int[] {saved[0], saved[1], build},
				JotunheimState.END_OF_TURN));
	}

	// Index of a token of the player that is free to be placed,
	// or -1 if both are on the board
	int charybdisFreeToken(int player) {
		// The two token cells are kept in the extended state. Equal cells mean the second token
		// has not been placed, so slot 1 is free. A cell that no longer carries this player's
		// token frees that slot.
		int[] saved = extendedPlayerState[player];
		if (saved[0] == saved[1])
			return 1;
		if ((flags(board[saved[0]]) & 3) != player)
			return 0;
		if ((flags(board[saved[1]]) & 3) != player)
			return 1;
		return -1;
	}

	/**
	 * A free Charybdis token may go on any cell with no token that is neither occupied nor domed.
	 * Each placement ends the turn.
	 */
	void charybdisPlaceToken(int player) {
		addPassAction(player);
		if (charybdisFreeToken(player) == -1)
			return;
		long baseHash = phashes[mover] ^ phashes[peekNextPlayer()];
		for (int cell : JotunheimConstants.allCells) {
			if (0 != (3 & flags(board[cell])))
				continue;
			if (isObstructed(player, cell))
				continue;
			actions.add(new PlaceToken(baseHash ^ thashes[mover][cell], cell,
					JotunheimState.END_OF_TURN));
		}
	}

	/**
	 * The shared generator used by most powers. It adds placements, steps, builds and removals as
	 * the current state allows, then the extra choices of power-specific states. The order
	 * matters: the Ourea filter and the Geras pass see the basic actions already added.
	 */
	void addBasicMovements(int player) {
		if (state.isAdd) placeBuilder(player, null);

		if (state.isMove) {
			stepMoves(player, state.advanceState());
			powers[player].extraRescuerMoves(this, player);
		}
		if (state.isBuild) {
			buildMoves(player, last, true, state.advanceState());

			int oldLength = actions.size();
			powers[player].extraBuilds(this, player);

			// Extra builds may duplicate basic ones. Actions are deduplicated by relative hash, on
			// the basis that equal hashes mean equal results, and the surviving order follows the
			// HashMap.
			if (oldLength != actions.size()) {
				// Drop duplicate actions that the extra builds may have added
				HashMap<Long, ActionInstance> actionSet = new HashMap<>(actions.size());

				for (ActionInstance action : actions) {
					actionSet.put(action.relativeHash(null), action);
				}

				if (actionSet.size() < actions.size()) {
					actions.clear();
					actions.addAll(actionSet.values());
				}
			}
		}
		if (state.isRemove) {
			removeBlockMoves(player, last, true, state.advanceState());
		}

		// 0x4000 in a player's flags marks that an opponent holds Ourea.
		if ((playerStateFlags[player] & 0x00004000) != 0) {
			oureaActionFilter(player);
		}

		// Geras's opponent must be offered the Geras pass at the start of a turn while Geras holds
		// passes.
		if (gerasNeedPass(player) && state == powers[player].startState(this, player)) {
			addGerasPass(player);
		}

		switch (state) {
			case MOVE_PRIZE:
				stepPrize(player, powers[player].afterPrizeState(this, player));
				powers[player].extraPrizeMoves(this, player);
				break;// Prize Moves

			case EXTRA_RESCUER_ACT:
				addPassAction(player);

				// Poseidon's extra activation uses fhashes slot 1 so that it hashes differently
				// from passing.
				actions.add(new SpecialTurn(fhashes[player][1], "Extra Rescuer Activation", JotunheimState.MOVE_BUILDER));
				break;

			case GAEA_ADD_BUILDER:
				gaeaAddWorker(player);

				break;

			case START_OF_TURN_GERAS:
				addGerasPass(player);
				addPassAction(player, false, 0, powers[player].startState(this, player));

				break;

			case MNEMOSYNE_UNDO:
				mnemosyneUndo(player);

				break;

			case MNEMOSYNE_WORKER_TOKEN:
				mnemosyneWorkerToken(player);

				break;

			case MNEMOSYNE_BUILD_TOKEN:
				mnemosyneBuildToken(player);

				break;

			case SETUP:
				// If player 1 has not placed a prize yet, setup happens before the workers go on
				// the board.
				if (pieces[1][0] == -1)
					powers[player].setupActionsEarly(this, player);
				else
					powers[player].setupActionsLate(this, player);

				break;

			case SISYPHUS_PULL:
				// The low five flag bits hold the destination cell for Sisyphus's dome pull.
				int c = playerStateFlags[player] & 0x1F;

				addPassAction(player, false, 0, JotunheimState.BUILD_OR_REMOVE);
				sisyphusPullDome(player, false, c);

				break;

			case CASTOR_POLLUX_BUILD_OR_PASS:
				castorPolluxBuilds(player);
				addPassAction(player);

				break;

			case CASTOR_POLLUX_BUILD_OR_MOVE:
				castorPolluxBuilds(player);

				break;

			case ANYTHING:
				addAnything(player);

				break;

			case CHELONE_CHOICE: {
				// The Chelone counter c drops by 3 when the extra turn is taken, so the hash moves
				// it from c to c-3.
				c = playerStateFlags[player] & 0x1F;

				long hash = fhashes[player][c] ^ fhashes[player][c - 3];

				actions.add(new CheloneOptions(hash, -3, "Chelone Extra Turn", JotunheimState.EXTRA_TURN));
				addPassAction(player);

				break;
			}

			case ICARUS_CHOOSE:
				// Icarus may choose 0 coins (build) only when no single step up is required or
				// none is possible. Choice 1 moves normally, and 2 to 8 go to a random throw.
				if ((playerStateFlags[player] & 0x80) == 0 || !powers[player].canStepUpSingle(this, player))
					actions.add(new IcarusChoose(fhashes[player][1], 0, JotunheimState.BUILD_OR_REMOVE));
				actions.add(new IcarusChoose(fhashes[player][1], 1, JotunheimState.MOVE_BUILDER));

				for (int i = 2; i <= 8; i++) {
					actions.add(new IcarusChoose(fhashes[player][i], i, JotunheimState.ICARUS_THROW));
				}

				break;

			case ICARUS_THROW:
				switch (powers[player]) {
					case ICARUS: {
						// The failed throw resets the coin count to 1. The success entry is listed
						// second, matching the weights in `randomActionWeights`.
						long hash = fhashes[player][playerStateFlags[player] & 0x1F] ^ fhashes[player][1];

						actions.add(new IcarusResult(hash, false, JotunheimState.BUILD_OR_REMOVE));
						actions.add(new IcarusResult(0L, true, JotunheimState.MOVE_BUILDER));

						return;
					}

					case ICARUS_UNLIMITED:
						for (int i = 1; i <= 8; i++) {
							long hash = fhashes[player][2] ^ fhashes[player][i];

							actions.add(new IcarusChoose(hash, i, JotunheimState.MOVE_BUILDER));
						}

						return;

					default:
						return;
				}

			case ODIN_REMOVE_BLOCKS:
				addPassAction(player);
				odinRemoveBlocks(player, false);

				break;

			case REMOVE_WORKER:
				addPassAction(player);
				theseusRemoveWorker(player, false);

				break;

			case TYCHE_DRAW:
				// c counts Tyche's advance cards. When c > 0 the first option uses one card (c to
				// c-1) and ends the turn. The other resets the count to 6 and grants an extra
				// turn; the weights come from `randomActionWeights`.
				c = playerStateFlags[player] & 0x1F;

				if (c > 0) {
					long hash = fhashes[player][c];

					hash ^= fhashes[player][c - 1];

					hash ^= phashes[mover] ^ phashes[peekNextPlayer()];

					actions.add(new TycheResult(hash, true, JotunheimState.END_OF_TURN));
				}

				long hash = fhashes[player][c];

				hash ^= fhashes[player][6];

				actions.add(new TycheResult(hash, false, JotunheimState.EXTRA_TURN));

				break;

			case CRAZE_WORKER:
				maniaeSelectWorker(player);

				break;

			case NEMESIS_SWAP:
				addPassAction(player);
				nemesisSwap(player, false);

				break;

			case ARES_REMOVE_BLOCK:
				aresRemoveBlockMoves(player, otherRescuer(player, last));

				break;

			case KHIONE_PLACE:
				khionePlace(player);

				break;

			case KHIONE_THROW:
				khioneRandomFreezes(player);

				break;

			case OCEANUS_PLACE:
				oceanusPlace(player);

				break;

			case MOVE_WIND:
				aeolusWind(player);

				break;

			case ODIN_MOVE_ANY:
				// The prize is stepped under prize rules, then the step rules are recomputed for
				// the rescuers, so each kind of piece uses its own restrictions.
				prepareForStep(player, true);
				stepWorker(player, pieces[player][0], false, JotunheimState.END_OF_TURN);
				prepareForStep(player, false);

				for (int i = 1; i < 3; i++)
					if (pieces[player][i] != -1)
						stepWorker(player, pieces[player][i], false, JotunheimState.END_OF_TURN);

				break;

			case MOVE_TALUS:
				talusMoves(player, last);
				break;

			case CHARYBDIS_PLACE:
				charybdisPlaceToken(player);

				break;

			case CHAOS_DRAW:
				chaosDraw(findChaos(), JotunheimState.CHAOS_END_OF_TURN);

				break;

			case MOVE_CARYATIDS:
				caryatidsMoves(player, last);

				break;

			case DIONYSUS_EXTRA_TURN:
				dionysusExtraTurn(player);

				break;

			case CHAOS_DRAW_EXTRA_TURN:
				chaosDraw(findChaos(), JotunheimState.CHAOS_EXTRA_TURN);

				break;

			default:
				break;
		}
	}

	/**
	 * The low bits mark what was already done this turn: 1 prize move, 2 worker move, 4 build or
	 * removal. While fewer than two are marked, each action returns to ANYTHING; once two are
	 * marked, the remaining kind ends the turn. For example c=0b001 gives ANYTHING and c=0b011
	 * gives END_OF_TURN.
	 */
	void addAnything(int player) {
		int c = playerStateFlags[player] & 0x1F;
		JotunheimState state = (Integer.bitCount(c) < 2 ? JotunheimState.ANYTHING : JotunheimState.END_OF_TURN);

		if ((c & 1) == 0)
			stepPrize(player, state);
		if ((c & 2) == 0)
			stepMoves(player, state);
		if ((c & 4) == 0) {
			buildMoves(player, last, last != -1, state);
			removeBlockMoves(player, last, last != -1, state);
		}
	}

	/**
	 * Height 4 or more counts as a dome. A Khione token counts as one for everyone, and a
	 * Prometheus token for everyone except its owner.
	 */
	boolean isDomed(int player, int c) {
		int h = board[c];

		if (height(h) >= 4) return true;

		int token = flags(h) & 3;
		if (token != 0) {
			switch (powers[token]) {
				case KHIONE:
					return true;

				case PROMETHEUS:
					if (token != player) return true;
					break;

				default:
					break;
			}
		}

		return false;
	}

	/**
	 * Blocked for placement and tokens: occupied by any worker, or domed for this player.
	 */
	boolean isObstructed(int player, int to) {
		if (owner(board[to]) != 0 || isDomed(player, to)) return true;

		return false;
	}

	/**
	 * Tests the dome bit of the height and the low owner bits in one mask, then token protection
	 * for moving.
	 */
	boolean isObstructedForMovement(int player, int to) {
		if ((board[to] & M_DOMED_OR_OCCUPIED) != 0 || protectedCell(player, to, true, false)) return true;

		return false;
	}

	/**
	 * While a prize moves, the 0x800000 rule also protects the cells lying in line behind the
	 * other prize along a run of obstructions. Cells reached through the player's own prize are
	 * tested recursively with build rules. After that, the cell's token owner decides by power
	 * whether this player may move or build there.
	 */
	boolean protectedCell(int player, int c, boolean move, boolean build) {
		if ((playerStateFlags[player] & 0x00800000) != 0 && move && state == JotunheimState.MOVE_PRIZE) {
			int v = 3 - mover;

			int from = pieces[player][0];
			int pm = pieces[v][0];

			int mDir = JotunheimConstants.multimoveDirection[pm][c];

			// Cells in line behind the other prize, reachable along a run of obstructions, are protected
			if (mDir != -1 && height(board[pm]) >= height(board[c])) {
				int xv = JotunheimConstants.nextCellInDirection[mDir][pm];

				while (xv != -1 && (xv == from ? protectedCell(player, xv) : isObstructed(v, xv))) {
					if (xv == c) return true;

					xv = JotunheimConstants.nextCellInDirection[mDir][xv];
				}
			}
		}
		int h = flags(board[c]);
		int owner = h & 3;

		if (owner == 0) return false;

		// Hephaestus tokens block everything except their owner's moves. Artemis tokens block only
		// building. Khione tokens block all. Jormungand and Harpies tokens block other players'
		// moves.
		switch (powers[owner]) {
			case PROMETHEUS:
				if (owner != player) return true;
				break;

			case HEPHAESTUS:
				if (move && owner == player) return false;
				return true;

			case ARTEMIS:
				if (build) return true;
				break;

			case KHIONE:
				return true;

			case JORMUNGAND:
			case HARPIES:
				if (move && owner != player) return true;
				break;

			default:
				break;
		}

		return false;
	}

	/**
	 * Checks protection for building; moving uses the four-argument form with `move` set.
	 */
	boolean protectedCell(int player, int c) {
		return protectedCell(player, c, false, true);
	}

	/**
	 * Only a player carrying the Limus bit 0x100 is affected. The cell is cursed when any opposing
	 * Limus worker stands adjacent to it.
	 */
	boolean limusCell(int player, int xl) {
		if ((playerStateFlags[player] & 0x00000100) == 0) return false;

		for (int l = 1; l <= numPlayers; l++) {
			if (l == player) continue;

			if (powers[l] != JotunheimPowers.LIMUS) continue;

			for (int s : pieces[l]) {
				if (s < 0) continue;

				if (JotunheimConstants.isAdjacent[s][xl]) return true;
			}
		}
		return false;
	}

	/**
	 * The rescuer among slots 1 and 2 that is not `man`. If `man` is neither, slot 1 is returned,
	 * and -1 means that rescuer is off the board.
	 */
	public int otherRescuer(int player, int man) {
		return pieces[player][1] == man ? pieces[player][2] : pieces[player][1];
	}

	public void addPassAction(int player, boolean flipPlayer, long h, JotunheimState state) {
		// By default a pass ends the turn, adding the player-change hash; states that continue the
		// turn pass `flipPlayer` false.
		h ^= flipPlayer ? phashes[mover] ^ phashes[peekNextPlayer()] : 0;

		actions.add(new Pass(h, state));
	}

	public void addPassAction(int player) {
		addPassAction(player, true, 0, JotunheimState.END_OF_TURN);
	}

	public void addGerasPass(int player) {
		long h = phashes[player] ^ phashes[peekNextPlayer()];

		actions.add(new GerasPass(h));
	}

	/**
	 * When the moved worker's owner carries the Harpies bit 0x10000, the step is extended by
	 * `skate`.
	 */
	public ActionInstance applyHarpies(int player, int from, int xl, int xd, ActionInstance action, JotunheimState state) {
		int owner = owner(board[from]);

		if ((playerStateFlags[owner] & 0x00010000) == 0) return action;

		return skate(player, from, xl, xd, action, false, state);
	}

	/**
	 * Applies the action to a copy, then slides the worker on in the step's direction. A normal
	 * slide stops before a cell higher than the current one. A forced (Skadi) slide stops only
	 * before height 4 or more. Both stop at obstructed cells. When the worker slid, a composite
	 * action of step plus slide is returned; otherwise the original action.
	 */
	public ActionInstance skate(int player, int from, int xl, int xd, ActionInstance action, boolean forceHarpies, JotunheimState state) {
		JotunheimGame result = new JotunheimGame(this);
		result.applyAction(action);

		// No slide is added after a move that wins or loses the game.
		if (result.winner <= 0 && (result.playerStateFlags[mover] & 0x00001000) == 0
				&& (forceHarpies || (result.playerStateFlags[owner(board[from])] & 0x00010000) != 0)) {
			int[] skates = JotunheimConstants.nextCellInDirection[xd];

			int to = xl;
			int cLevel = height(result.board[to]);

			// Keep sliding in the same direction until blocked
			for (int next = skates[to]; next != -1; next = skates[to]) {
				int nLevel = height(result.board[next]);

				if ((forceHarpies ? nLevel >= 4 : nLevel > cLevel) || result.isObstructed(mover, next)) break;

				to = next;
				cLevel = nLevel;
			}

			if (to != xl) {
				JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

				ca.addAction(action);
				ca.addAction(new Step(-1, xl, to, false, true, null));
				ca.expandKeyCells();

				// A slid prize must not become the builder, so the composite clears `last`.
				if (from == pieces[player][0])
					ca.setLast(-1);

				// The composite's hash is the original step's hash combined with the extra slide.
				long h = action.relativeHash(this) ^ hashForStep(xl, to, false, true, false);

				return ca.Build(h, from, xl, state);
			}
		}
		return action;
	}

	/**
	 * Adds the action, first extending it with a Harpies slide unless it was forced.
	 */
	private void addMoveActionHelper(ActionInstance ai, int from, int xd, int dir,
									 boolean forceAction, JotunheimState state) {
		ActionInstance action = ai;

		if (!forceAction) {
			action = applyHarpies(mover, from, xd, dir, action, state);
		}

		actions.add(action);
	}

	/**
	 * Turns one step into actions. A step with no single direction becomes a `CustomStep`, and a
	 * Charybdis token on the target moves the landing to the paired token. Some powers add
	 * composite actions that also move another piece into the vacated cell.
	 */
	public void addMoveAction(final int from, final int xd, final boolean prize, boolean advanceMover,
							  final boolean forceAction, final JotunheimState state) {
		boolean actualPrize = prize && !forceAction;

		int dir = JotunheimConstants.moveDirection[from][xd];
		int xl = xd;

		long h = hashForStep(from, xd, actualPrize, forceAction, advanceMover);
		ActionInstance action;

		// -1 means `xd` is not one step away: Jormungand's wrap-around moves use the wrap
		// direction, and jumps use the direction to the middle cell. An unforced move with neither
		// has no direction and is rejected.
		if (dir == -1) {
			if (powers[mover] == JotunheimPowers.JORMUNGAND) {
				dir = JotunheimConstants.wrapDirection[from][xd];
			} else {
				int cell = JotunheimConstants.middleCell[from][xd];

				if (cell != -1)
					dir = JotunheimConstants.moveDirection[from][cell];
				else if (!forceAction)
					throw new AssertionError("Move without a direction");
			}

			action = new CustomStep(h, from, xd, actualPrize, forceAction, xd, dir, state);
		} else
			action = new Step(h, from, xd, actualPrize, forceAction, state);

		if (!forceAction) {
			// Landing on a Charybdis token sends the worker to the paired token. The hash is
			// recomputed for the real landing cell, while the action records the targeted cell and
			// direction.
			int nxl = charybdisDest(xd, false);
			if (nxl != -1) {
				h = hashForStep(from, nxl, actualPrize, forceAction, advanceMover);

				xl = nxl;
				action = new CustomStep(h, from, xl, actualPrize, forceAction, xd, dir, state);
			}

			switch (powers[mover]) {
				case HORUS:
					if (!prize) {
						// Horus: if his prize is next to the cell being left, an extra action also
						// moves the prize into that cell.
						int step = pieces[mover][0];

						if (JotunheimConstants.isAdjacent[step][from]) {
							JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

							ca.addAction(action);
							ca.addAction(new Step(-1, step, from, false, true, null));
							ca.setLast(xl);
							ca.setJoinCharacter("&");

							h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
							addMoveActionHelper(ca.Build(h, from, xl, state), from, xl, dir, forceAction, state);
						}
					}

					break;

				case JIZO:
					if (!prize) {
						// Jizo offers one action per other non-prize worker following into the
						// vacated cell. Returning early means Jizo's plain step is never added.
						for (int step : pieces[mover]) {
							if (step == -1 || step == from || step == pieces[mover][0]) continue;

							JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

							ca.addAction(action);
							ca.addAction(new Step(-1, step, from, false, true, null));
							ca.setLast(xl);
							ca.setJoinCharacter("&");

							h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
							addMoveActionHelper(ca.Build(h, from, xl, state), from, xl, dir, forceAction, state);
						}

						return;
					}

					break;

				case BIFROST:
					if (!prize) {
						// Maps piece index to partner: piece 1 with 3, 2 with 4. The partner
						// always follows into the vacated cell, and with the partner off the board
						// no move is generated.
						int[] idx = {0, 3, 4, 1, 2};
						int step = pieces[mover][idx[pieceIdx(board[from])]];

						if (step == -1) return;

						JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

						ca.addAction(action);
						ca.addAction(new Step(-1, step, from, false, true, null));
						ca.setLast(xl);

						h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
						action = ca.Build(h, from, xl, state);
					}
					break;

				case SKADI:
					// Skadi gets the forced slide as an extra action when it differs from the
					// plain step; the plain step is still added below.
					ActionInstance ai = skate(mover, from, xl, dir, action, true, state);

					if (ai != action) {
						actions.add(ai);
					}

					break;

				case INESA:
				case VALKYRIES:
					if (!prize) {
						// Any non-prize neighbour may be pulled into the vacated cell. Inesa may
						// not pull her own workers, Valkyries may.
						for (int step : JotunheimConstants.onboardNeighbours[from]) {
							if (pieceIdx(board[step]) == 0) continue;
							if (powers[mover] != JotunheimPowers.VALKYRIES && owner(board[step]) == mover) continue;

							JotunheimCompositeAction.Builder ca = new JotunheimCompositeAction.Builder();

							ca.addAction(action);
							ca.addAction(new Step(-1, step, from, false, true, null));
							ca.setLast(xl);
							ca.setJoinCharacter("&");

							h = action.relativeHash(this) ^ hashForStep(step, from, false, true, false);
							addMoveActionHelper(ca.Build(h, from, xl, state), from, xl, dir, forceAction, state);
						}
					}

					break;

				default:
					break;
			}
		}

		addMoveActionHelper(action, from, xl, dir, forceAction, state);
	}

	public void addBuildAction(int man, int xd, int nLevel, boolean advanceMover, JotunheimState state) {
		long h = hashForBuild(xd, nLevel, man, advanceMover);
		actions.add(new Build(h, xd, man, state));
	}

	public void addBuildDomeAction(int man, int xd, int nLevel, JotunheimState buildState, boolean advanceMover, JotunheimState state) {
		long h = hashForBuild(xd, nLevel, man, advanceMover);
		actions.add(new BuildDome(h, xd, nLevel, man, buildState, state));
	}

	/**
	 * With `man` -1 every non-prize worker removes, naming itself in the action. Otherwise the
	 * removal is a block of height exactly 1 on an empty neighbour. Caryatids may also remove the
	 * top of any occupied cell above ground. Several powers change what follows the removal.
	 */
	public void removeBlockMoves(int player, int man, boolean implicit, JotunheimState nextState) {
		if (man == -1) {
			for (int other : pieces[player]) {
				if (other == pieces[player][0] || other == -1) continue;

				removeBlockMoves(player, other, false, nextState);
			}

			return;
		}

		JotunheimState finalState = nextState;
		boolean under = false;

		switch (powers[player]) {
			case MAKER:
			case THESEUS:
				finalState = JotunheimState.BUILD;
				break;

			case ODIN:
				if (odinRemoveBlocks(player, true))
					finalState = JotunheimState.ODIN_REMOVE_BLOCKS;
				break;

			case HYPNUS:
				if ((playerStateFlags[player] & 1) != 0)
					finalState = JotunheimState.MOVE_BUILDER;
				break;

			case POSEIDON:
				if ((playerStateFlags[player] & 0x00002000) == 0)
					finalState = JotunheimState.EXTRA_RESCUER_ACT;
				break;

			case RHEA:
				if (pieceIdx(board[man]) == 1)
					finalState = JotunheimState.BUILD;
				break;

			case CARYATIDS:
				under = true;
				break;

			case PROTEUS:
			case SISYPHUS:
				// Proteus and Sisyphus remove as the first half of BUILD_OR_REMOVE and continue in
				// REMOVE. In any other state they may also pass.
				if (state == JotunheimState.BUILD_OR_REMOVE)
					finalState = JotunheimState.REMOVE;
				else
					addPassAction(player);
				break;

			case ARES:
				finalState = JotunheimState.ARES_REMOVE_BLOCK;
				break;

			default:
				break;
		}

		for (int xd : JotunheimConstants.onboardNeighbours[man]) {
			final int bh = board[xd];
			int h = height(bh);

			boolean remove = (under ? (h == 1 || (h > 0 && owner(bh) != 0)) :
					(h == 1 && owner(bh) == 0));

			if (!remove) continue;

			if (!protectedCell(player, xd)) {
				long hash;

				// The removal's hash includes passing play on only when it ends the turn.
				hash = hashForRemove(xd, finalState == JotunheimState.END_OF_TURN);

				actions.add(new RemoveTile(hash, xd, implicit ? -1 : man, finalState));
			}
		}

		powers[player].extraRemoves(this, player);
	}

	/**
	 * After Ares builds, his other rescuer may remove one unprotected, unoccupied block (height 1
	 * to 3) next to it, or pass; either ends the turn.
	 */
	public void aresRemoveBlockMoves(int player, int worker) {
		addPassAction(player);

		if (worker == -1)
			return;		

		for (int cell : JotunheimConstants.onboardNeighbours[worker]) {
			int cellValue = board[cell];
			int h = height(cellValue);
			if (h <= 0 || h >= 4 || owner(cellValue) != 0 || protectedCell(player, cell))
				continue;
			long relhash = this.hashForRemove(cell, true);

			actions.add(new RemoveTile(relhash, cell, -1, JotunheimState.END_OF_TURN));		
		}
	}

	/**
	 * Mark a legal action to move Talus to a square adjacent to the worker:
	 * One legal move per adjacent empty square.
	 * 
	 * @param player
	 * @param worker
	 */
	public void talusMoves(int player, int worker) {
		// Talus's cell is kept in the low five bits, with 31 meaning not on the board. If the
		// stored cell no longer carries his token, the move is offered as a fresh placement. The
		// old cell's token is still XORed out of the hash.
		addPassAction(player);
		int talusEncoded = playerStateFlags[player]&0x1f;
		int talus = talusEncoded;

		long baseHash = phashes[player] ^ phashes[peekNextPlayer()];
		// 31 means Talus is not on the board
		if (talusEncoded == 31) {
			talus = -1;
		} else {
			baseHash ^= thashes[player][talus];
			if ((flags(board[talus])&3) != player)
				talus = -1;
		}
		// Talus may go to any undomed, empty, untokened cell next to the worker.
		for (int cell : JotunheimConstants.onboardNeighbours[worker]) {
			int cellValue = board[cell];
			int h = height(cellValue);
			if (h >= 4 || owner(cellValue) != 0 || (flags(cellValue)&3) != 0)
				continue;
			long relhash = baseHash ^ thashes[player][cell];

			actions.add(new MoveTalus(relhash, talus,cell, JotunheimState.END_OF_TURN));		
		}
	}

	/**
	 * Mark a legal action to move the Caryatids to a square adjacent to them:
	 * One legal move per adjacent empty square.
	 * 
	 * @param player
	 * @param worker
	 */
	public void caryatidsMoves(int player, int worker) {
		// Moves the Caryatids token, together with any worker standing on it, to a neighbour at
		// height 2 or less, capped at the token cell's own height. Plain Caryatids move
		// orthogonally, other powers in any direction. If the token block was removed the token is
		// gone and only the pass remains.
		addPassAction(player);
		int caryatids = playerStateFlags[player]&0x1f;
		int contents = board[caryatids];
		// A removed statue block takes the token with it
		if ((flags(contents)&3) != player)
			return;
		int visitor = owner(contents);
		// In `applyOneAction` the token cell loses a level and the target gains one, so the target
		// can be at most as high as the token cell before the move.
		int maxHeight = Math.min(2, height(contents));

		long baseHash = phashes[player] ^ phashes[peekNextPlayer()] ^ thashes[player][caryatids] ^ (visitor == 0 ? 0 : mhashes[visitor][caryatids]);

		for (int cell : (powers[player] == JotunheimPowers.CARYATIDS ? JotunheimConstants.onboardOrthogonalNeighbours : JotunheimConstants.onboardNeighbours)[caryatids]) {
			int cellValue = board[cell];
			if (height(cellValue) > maxHeight || owner(cellValue) != 0 || (flags(cellValue)&3) != 0)
				continue;
			long relhash = baseHash ^ thashes[player][cell] ^ (visitor == 0 ? 0 : mhashes[visitor][cell]);

			actions.add(new MoveCaryatids(relhash, caryatids, cell, JotunheimState.END_OF_TURN));	
		}
	}

	/// Odds for an enemy worker to be frozen by Khione, indexed by the number
	/// of Khione's workers adjacent to it.
	private final static double[] freezeOdds = {
			1.0,
			1.0,
			1.0,
			0.24,
			0.34,
			0.44,
			0.55,
			0.66,
			0.76,
			0.86,
			0.95,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0,
			1.0
	};
	
	/**
	 * Khione freezes a random number of men.
	 */
	public void khioneRandomFreezes(int player) {
		// first scan to find out which squares might get frozen
		int[] workers = new int[5*(numPlayers-1)];
		// Collects enemy workers with at least one adjacent Khione worker and looks up each one's
		// chance of freezing by that count.
		double[] odds = new double[workers.length];

		int n = 0;
		for (int p = 1; p <= numPlayers; ++p) {
			if (p == player)
				continue;
			for (int man: pieces[p]) {
				if (man == -1)
					continue;
				// count Khione's workers adjacent to this enemy worker
				int c = 0;
				for (int m : pieces[player])
					if (m != -1 && JotunheimConstants.isAdjacent[man][m])
						++c;
				if (c > 0) {
					workers[n] = man;
					odds[n++] = freezeOdds[c];
				}
			}
		}
		// at this point, we have valid squares that could get frozen.
		// we enumerate all the options for Khione
		long baseHash = phashes[player] ^ phashes[peekNextPlayer()];
		// Even entries of the saved state are last turn's frozen cells, so their token hashes are
		// removed first.
		int[] savedState = extendedPlayerState[player];
		for (int i = 0; i < savedState.length; i+=2)
			baseHash ^= thashes[player][savedState[i]];

		// One action per subset of candidates, as a bit mask over the list. Each action's
		// probability is the product of odds for frozen workers and complements for the rest. With
		// odds a and b, the four subsets get (1-a)(1-b), a(1-b), (1-a)b and ab, which sum to 1.
		for (int bm = 0; bm < (1<<n); ++bm) {
			double p = 1.0;
			long myHash = baseHash;
			int[] cells = new int[Integer.bitCount(bm)];
			int j = 0;

			for (int i = 0; i < n; ++i) {
				if ((bm & (1<<i)) == 0)
					p *= (1.0-odds[i]);
				else {
					p *= odds[i];
					cells[j++] = workers[i];
					myHash ^= thashes[player][workers[i]];
				}
			}
			this.actions.add(new KhioneFreeze(myHash, cells, p, JotunheimState.END_OF_TURN));
		}
	}

	/**
	 * Odd entries of the saved state are the frozen workers' former cell values. Owner and piece
	 * index locate each worker wherever it now stands, and its frozen bit is cleared there.
	 */
	private void khioneUnfreeze(int player) {
		int[] oldInfo = extendedPlayerState[player];
		// unfreeze the previous turn
		for (int i = 1; i < oldInfo.length; i+=2) {
			int oldContents = oldInfo[i];
			int man = pieces[owner(oldContents)][pieceIdx(oldContents)];
			if (man != -1)
				this.board[man] &= ~BF_KHIONE_FREEZE_SHIFTED;
		}
	}

	/**
	 * Sorts free cells (undomed, empty, untokened) by height and offers Oceanus only the lowest
	 * nonempty height. Each height holds up to 25 cells.
	 */
	public void oceanusPlace(int player) {
		int[][] spaces = new int[4][25];
		int[] count = new int[4];
		// scan the board to find valid spaces for Oceanus
		for (int cell = 0; cell < board.length; ++cell) {
			int cellValue = board[cell];
			int h = height(cellValue);
			if (h >= 4 || owner(cellValue) != 0  || (flags(cellValue)&3) != 0)
				continue;
			spaces[h][count[h]++] = cell;
		}
		// find the lowest spaces to place a token on 
		for (int i = 0; i < count.length; ++i) {
			if (count[i] > 0) {
				long baseHash = phashes[mover] ^ phashes[peekNextPlayer()];
				for (int j = 0; j < count[i]; ++j) {					
					long relhash = baseHash ^ thashes[mover][spaces[i][j]];
					actions.add(new PlaceToken(relhash, spaces[i][j], JotunheimState.END_OF_TURN));
				}
				break;
			}
		}
	}

	public void khionePlace(int player) {
		// scan the spaces adjacent to the builder
		// for each free space, permit khione to place a token
		addPassAction(player);
		// The token's style is the piece index of the worker that just built, packed as
		// player|(idx<<2) to choose the token hash.
		int tokenInfo = (player|(pieceIdx(board[last])<<2));
		long baseHash = phashes[mover] ^ phashes[peekNextPlayer()];
		for (int cell : JotunheimConstants.onboardNeighbours[last]) {
			if (isObstructed(player, cell) || (flags(board[cell])&3) != 0)
				continue;
			long relhash = baseHash ^ thashes[tokenInfo][cell];
			actions.add(new PlaceToken(relhash, cell, JotunheimState.END_OF_TURN));
		}
	}

	/**
	 * Mark the actions for where to to move a wind token
	 * @param player
	 */
	public void aeolusWind(int player) {
		// Bits 0x78 of the game-wide flags hold the wind direction, 0 to 8, with 8 meaning no
		// wind. Aeolus may set any of the eight directions. Notos may move only to the directions
		// listed in `windNext` for the current one, or pass. Zephyr toggles between no wind and
		// any direction, or passes.
		int windDir = (playerStateFlags[0]&0x78) >> 3;
		long baseHash = phashes[mover] ^ phashes[peekNextPlayer()] ^ thashes[mover][windDir];
		switch (powers[player]) {
		case AEOLUS:
			for (int d = 0; d < 8; ++d) {
				long relhash = baseHash ^ thashes[player][d];
				actions.add(new MoveWind(relhash, d, JotunheimState.END_OF_TURN));
			}
			break;
		case NOTOS: {
			addPassAction(player);
			for (int windNext : JotunheimConstants.windNext[windDir]) {
				long relhash = baseHash ^ thashes[player][windNext];
				actions.add(new MoveWind(relhash, windNext, JotunheimState.END_OF_TURN));
			}
			break;
		}
		case ZEPHYR:
			addPassAction(player);
			// direction 8 is the null square (no wind)
			if (windDir == 8) {
				for (int d = 0; d < 8; ++d) {
					long relhash = baseHash ^ thashes[player][d];
					actions.add(new MoveWind(relhash, d, JotunheimState.END_OF_TURN));
				}
			} else {
				long relhash = baseHash ^ thashes[player][8];
				actions.add(new MoveWind(relhash, 8, JotunheimState.END_OF_TURN));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Find another player with this power.
	 * 
	 * @param player
	 * @param power
	 * @return Player, or -1 if none found
	 */
	public int findOpposingPower(int player, JotunheimPowers power) {
		// Returns the first other player holding that power, or -1 when none does.
		for (int p = 1; p <= this.numPlayers; ++p)
			if (player != p && powers[p] == power)
				return p;
		return -1;
	}

	/**
	 * Adds `delta` to the five-bit counter and writes it back by XOR, capping at 31. For example
	 * 30 plus 2 is stored as 31.
	 */
	private void gerasModifyPasses(int player, int delta) {
		int inCount = (playerStateFlags[player]&0x1f);
		int outCount = inCount+delta;
		playerStateFlags[player] ^= inCount ^ (outCount > 31 ? 31 : outCount);
	}

	public void gerasDecrement(int player) {
		// Spends one of the Geras opponent's passes when this player uses a Geras pass.
		gerasModifyPasses(findOpposingPower(player, JotunheimPowers.GERAS), -1);
	}

	public void gerasIncrement(int player) {
		gerasModifyPasses(player, 1);
	}

	/**
	 * A completed tower gives the first Geras player one more pass.
	 */
	private void gerasAnyIncrement() {
		for (int p = 1; p <= this.numPlayers; ++p)
			if (powers[p] == JotunheimPowers.GERAS) {
				gerasModifyPasses(p, 1);
				return;
			}
	}

	/**
	 * Determine whether a player needs to pass, based on the number of passes 
	 * available for Geras.
	 * @param player
	 * @return true if the player needs to pass
	 */
	public boolean gerasNeedPass(int player) {
		// The player must pass when bit 0x8000 says an opponent holds Geras and that Geras player
		// still has passes.
		if ((playerStateFlags[player]&0x8000) != 0 &&
				(playerStateFlags[this.findOpposingPower(player, JotunheimPowers.GERAS)]&0x1f) > 0)
			return true;
		return false;
	}

	int dionysusFlags(final int dionysus, final int other) {
		// Dionysus steps opponents' workers using their flags plus his own 0x80 rule and the
		// 0x2000 bit.
		return (playerStateFlags[dionysus]&0x80)|playerStateFlags[other]|0x2000;
	}

	/**
	 * Run the extra turn for Dionysus, who moves the enemy builders.
	 */
	public void dionysusExtraTurn(int player) {
		{
			// Dionysus may end his extra turn by passing, or by the Geras pass when Geras requires
			// it.
			if (gerasNeedPass(player))
				addGerasPass(player);
			else
				addPassAction(player);
		}
		// step 1: find out whether enemy builders must move up or not up
		int p = 1;
		JotunheimState myState = JotunheimState.MOVE_BUILDER;
		// When his 0x80 rule applies, the first opponent who must step up forces MOVE_BUILDER_UP.
		// Otherwise all opponents use MOVE_BUILDER_NOT_UP and the scan restarts from player 1.
		if ((playerStateFlags[player]&0x80) != 0) {
			for (; p <= this.numPlayers; ++p) {
				if (player == p)
					continue;
				this.dionysusPlayerToMove = p;
				this.prepareForStep(p, dionysusFlags(player, p), false, myState);			
				if (!onlyUp)
					continue;				
				else
					break;
			}
			// `dionysusPlayerToMove` is restored to Dionysus after the probe.
			this.dionysusPlayerToMove = player;

			if (this.onlyUp) {
				myState = JotunheimState.MOVE_BUILDER_UP;
			} else {
				myState = JotunheimState.MOVE_BUILDER_NOT_UP;
				p = 1;
			}
		}
		// step two:  run the build turn for enemy players
		for (; p <= numPlayers; ++p) {
			if (player == p)
				continue; // skip Dionysus himself
			int dionysusFlags = dionysusFlags(player, p);
			this.prepareForStep(p, dionysusFlags, false, myState);			
			// Each opponent's unprotected non-prize workers are stepped on Dionysus's behalf,
			// after their step rules are set from the combined flags.
			for (int i = 1; i < pieces[p].length; ++i) {
				int man = pieces[p][i];
				if (man < 0 || protectedCell(player, man))
					continue;
				this.stepWorker(player, man, false, JotunheimState.BUILD_OR_REMOVE);
			}			
		}
	}

	/**
	 * Determine whether a heimdall alarm is set.  
	 * 
	 * @param player
	 * @param prizeFrom
	 * @return True if and only if the prize is on the same board half as the
	 * opponent's first piece, and both of the player's builders are on the board.
	 */
	public boolean heimdallAlarm(int player, int prizeFrom) {
		// Both cells are tested for membership of the first board half; the alarm needs both on
		// the same side. With either rescuer at -1, OR-ing the two slots gives -1 (~0), so both
		// rescuers must be on the board.
		if (((JotunheimConstants.boardHalfBits[0]&(1<<prizeFrom)) == 0) == 
			((JotunheimConstants.boardHalfBits[0]&(1<<pieces[3-player][0])) == 0) &&
			(pieces[player][1]|pieces[player][2]) != (~0))
			return true;
		else
			return false;
	}

	/**
	 * Determine whether a builder may legally remain on worker.
	 * True unless FreyaAphrodite loves that idx.
	 * @param player
	 * @param worker
	 */
	public boolean legalLastPosition(int player, int worker) {
		// Looks up the worker's piece index on its cell.
		return legalLastPosition(player, worker, pieceIdx(board[worker]));
	}

	/**
	 * Determine whether a builder may legally remain on worker.
	 * True unless FreyaAphrodite loves that idx.
	 * @param player
	 * @param worker
	 * @param idx Piece index
	 */
	public boolean legalLastPosition(int player, int worker, int idx) {
		// Prizes, players without Freya's 0x20 rule, and workers next to the Freya prize are
		// always fine. Otherwise the position is illegal if a Freya-Aphrodite opponent has the
		// worker's index bit set.
		if (idx == 0 || (playerStateFlags[player]&0x20) == 0 || nextToFreyaPrize(worker, player))
			return true;
		for (int p = 1; p <= this.numPlayers; ++p)
			if (p != player && powers[p] == JotunheimPowers.FREYA_APHRODITE && (playerStateFlags[p]&(1 << idx)) != 0)
				return false;
		return true;
	}

	/**
	 * Create the build and remove actions for Castor and Pollux,
	 * for each worker not yet marked in the player's flags.
	 * 
	 * @param player
	 */
	void castorPolluxBuilds(int player) {
		// Only rescuers whose index bit is still clear build or remove. If just one is left, its
		// action ends the turn; otherwise play returns to BUILD_OR_REMOVE for the other.
		List<Integer> men = new ArrayList<Integer>();
		for (int i = 1; i < pieces[player].length; ++i) {
			if ((playerStateFlags[player]&(1<<i)) != 0)
				continue;
			int man = pieces[player][i];
			if (man > -1)
				men.add(man);
		}
		boolean justOne = men.size() == 1;
		for (int man: men) {
			this.buildMoves(player, man, false, justOne ? JotunheimState.END_OF_TURN : JotunheimState.BUILD_OR_REMOVE);
			this.removeBlockMoves(player, man, justOne, justOne ? JotunheimState.END_OF_TURN : JotunheimState.BUILD_OR_REMOVE);
		}
	}

	void buildMoves(int player, int worker, boolean implicitWorker, JotunheimState defaultNext) {
		buildMoves(player, worker, implicitWorker, -1, defaultNext);
	}

	/**
	 * Build a block on a square according to the rules of the player's power.
	 * Add one move for each unoccupied neighbour with no builder on it.
	 * 
	 * Note that some actions with this power may have an interactive
	 * element addressed through the next state mechanism.
	 * 
	 * @param player
	 * @param worker
	 */
	void buildMoves(int player, int worker, boolean implicitWorker, int mask, JotunheimState defaultNext) {		
		// A worker of -1 means every non-prize worker may build. Norns build with each unmarked
		// worker, continuing in BUILD. Erinyes build with all workers when the given cell is not
		// theirs, and Freya-Aphrodite does so while her counter is nonzero.
		boolean tryAllWorkers = worker < 0;
		if (!tryAllWorkers)
			switch (powers[player]) {
		case NORNS: {
			for (int i = 1; i < JotunheimPowers.NORNS.count; ++i) {
				if ((playerStateFlags[player]&(1<<i)) == 0) {
					int p = pieces[player][i];
					if (p != -1)
						buildMovesInternal(player, p, false, mask, JotunheimState.BUILD);
				}
			}
			return;
		}
		case ERINYES:
			if (owner(board[worker]) != player) {
				tryAllWorkers = true;
			}
			break;
		case FREYA_APHRODITE:
			if ((this.playerStateFlags[player]&0x1f) != 0)
				tryAllWorkers = true;
			break;
		default:
			;
		}
		if (tryAllWorkers) {
			for (int p : pieces[player]) {
				if (p != pieces[player][0] && p != -1)
					buildMovesInternal(player, p, false, mask, defaultNext);
			}
			return;
		} else {
			buildMovesInternal(player, worker, implicitWorker, mask, defaultNext);
		}
	}

	/**
	 * Generate builds for the given worker of the given player
	 * @param player Player doing the build
	 * @param worker Worker doing the build
	 * @param implicitWorker If set, the build actions don't name the worker
	 * @param mask Pre-filter the build locations (don't allow builds on any spot where mask bit is not 1)
	 * @param defaultNext "Default" next state for build actions
	 */
	private void buildMovesInternal(int player, int worker, boolean implicitWorker, int mask, JotunheimState defaultNext) {
		// Each power first adjusts what may be built (blocks, domes on any level, occupied cells)
		// and where play goes after a block build (`next`) or a dome build (`domeNext`). Then one
		// action is made per permitted neighbour and height. High domes are barred for tragic
		// workers only while the game-wide 0x400 bit is set.
		int allowed = JotunheimConstants.BITS_ALL_SPACES;
		boolean canBuildTiles = true;
		boolean canBuildLowDomes = false;
		boolean canBuildHighDomes = (flags(board[worker]) & 0x80) == 0 || (playerStateFlags[0] & 0x400) == 0;
		boolean canBuildOccupied = false;
		JotunheimState next = defaultNext;
		JotunheimState domeNext = defaultNext;
		int lastCell = -1;
		int neighbours[] = JotunheimConstants.onboardNeighbours[worker];
		int aresUnmoved = -1;
		boolean aresSpecial = false;

		// Perform any special, pre-build stuff
		switch (powers[player]) {
			case ATLAS:
				canBuildLowDomes = true;
				break;
			case GLEIPNIR:
				next = JotunheimState.KHIONE_PLACE;
				break;
			case CHARYBDIS:
				domeNext = next = JotunheimState.CHARYBDIS_PLACE;
				break;
			case CARYATIDS:
				// Caryatids move on only while the player stands on the statue cell; Caryatids2
				// only while it is empty.
				if (player == owner(board[playerStateFlags[player] & 0x1F])) domeNext = next = JotunheimState.MOVE_CARYATIDS;
				break;
			case CARYATIDS2:
				if (owner(board[playerStateFlags[player] & 0x1F]) == 0) domeNext = next = JotunheimState.MOVE_CARYATIDS;
				break;
			case MIMIR:
				// Mimir's first build may be anything, with a second build after a dome. Later
				// builds may only be domes, and he may pass.
				if (state == JotunheimState.BUILD_OR_REMOVE) {
					domeNext = JotunheimState.BUILD;
					break;
				}
				canBuildTiles = false;
				canBuildLowDomes = true;
				addPassAction(player);
				break;
			case ODIN:
				if (odinRemoveBlocks(player, true)) {
					next = domeNext = JotunheimState.ODIN_REMOVE_BLOCKS;
				}
				break;
			case ZEUS:
				canBuildOccupied = true;
				break;
			case HEIMDALL:
				if ((playerStateFlags[player] & 1) != 0) next = domeNext = JotunheimState.MOVE_BUILDER;
				break;
			case POSEIDON:
				if ((playerStateFlags[player] & 0x2000) == 0) next = domeNext = JotunheimState.EXTRA_RESCUER_ACT;
				break;
			case TALUS:
				domeNext = next = JotunheimState.MOVE_TALUS;
				break;
			case OCEANUS:
				domeNext = next = JotunheimState.OCEANUS_PLACE;
				break;
			case BALDR:
				// Baldr earns an extra turn when his counter is 3 and his other rescuer is on the
				// board.
				if ((playerStateFlags[player] & 0x1F) == 3 && otherRescuer(mover, last) != -1) next = domeNext = JotunheimState.EXTRA_TURN;
				break;
			case TYCHE:
				if ((playerStateFlags[player] & 0x1f) != 6) next = domeNext = JotunheimState.TYCHE_DRAW;
				break;
			case KHIONE:
				domeNext = next = JotunheimState.KHIONE_THROW;
				break;
			case CHELONE:
				if ((playerStateFlags[player] & 0x1F) >= 3 && state == JotunheimState.BUILD_OR_REMOVE && otherRescuer(mover, last) != -1) {
					next = domeNext = JotunheimState.CHELONE_CHOICE;
				}
				break;
			case MNEMOSYNE:
				next = JotunheimState.MNEMOSYNE_BUILD_TOKEN;
				break;
			case EPIMETHEUS:
				next = domeNext = JotunheimState.MOVE_BUILDER_NOT_UP;
				break;
			case MANIAE:
			case VOLUR:
			case ADONIS:
				if ((playerStateFlags[player] & 0x2000) == 0) next = domeNext = JotunheimState.CRAZE_WORKER;
				break;
			case POLYPHEMUS:
				if ((playerStateFlags[player] & 0x2000) == 0) next = domeNext = JotunheimState.BUILD_DOME;
				// In BUILD_DOME Polyphemus may dome any cell on the board, and a nonzero counter
				// makes that dome end the turn.
				if (state == JotunheimState.BUILD_DOME) {
					addPassAction(player);
					neighbours = JotunheimConstants.allCells;
					canBuildTiles = false;
					canBuildLowDomes = true;
					if ((playerStateFlags[player] & 0x1F) != 0) domeNext = JotunheimState.END_OF_TURN;
				}
				break;
			case YMIR:
				if (state == JotunheimState.BUILD_DOME) {
					canBuildTiles = false;
					canBuildLowDomes = true;
					domeNext = JotunheimState.BUILD_DOME;
				}
				break;
			case THESEUS:
				if ((playerStateFlags[player] & 0x2000) == 0 && theseusRemoveWorker(player, true)) {
					next = domeNext = JotunheimState.REMOVE_WORKER;
				}
				break;
			case SINDRI:
				domeNext = JotunheimState.BUILD_OR_REMOVE;
				break;
			case RHEA:
				if (pieceIdx(board[worker]) == 1) {
					if (state == JotunheimState.BUILD_OR_REMOVE) next = JotunheimState.BUILD;
					else addPassAction(player);
				}
				break;
			case NEMESIS:
				if (nemesisSwap(player, true)) {
					next = domeNext = JotunheimState.NEMESIS_SWAP;
				}
				break;
			case NORNS:
				if (Integer.bitCount(playerStateFlags[player] & 0x1F) == 2) next = domeNext = JotunheimState.END_OF_TURN;
				break;
			case HERMOD:
				if (worker != last) canBuildTiles = false;
				break;
			case SELENE:
				if (worker == pieces[player][0]) {
					canBuildLowDomes = true;
					if (worker != last) canBuildTiles = false;
				}
				break;
			case DEMETER:
				if (state == JotunheimState.BUILD_OR_REMOVE) {
					domeNext = next = JotunheimState.BUILD;
					break;
				}
				addPassAction(player);
				break;
			case MAGNI:
				domeNext = next = JotunheimState.REMOVE;
				break;
			case FREYR:
				if (worker == pieces[player][0]) next = domeNext = JotunheimState.MOVE_BUILDER;
				break;
			case HESTIA:
				// 31 means Hestia has not built yet, so the first build leads on. Her second build
				// may not be on the perimeter, and she may pass.
				lastCell = playerStateFlags[player] & 0x1f;
				if (lastCell == 31) {
					domeNext = next = JotunheimState.BUILD_OR_REMOVE;
					break;
				}
				addPassAction(player);
				allowed &= ~JotunheimConstants.BITS_PERIMETER;
				break;
			case BROKKR: {
				// Brokkr's count drives the sequence: at 4 the other rescuer must be on the board
				// at ground level to continue. Counts other than 1 lead to another build.
				int count = playerStateFlags[player] & 0x1F;
				if (count == 4) {
					int other = otherRescuer(player, worker);
					if (other < 0 || height(board[other]) > 0) break;
				} else {
					addPassAction(player);
				}
				if (count != 1) domeNext = next = JotunheimState.BUILD_OR_REMOVE;
			}   break;
			case PLUTUS: {
				int coins = playerStateFlags[player] & 0x1F;
				if (coins > 1) domeNext = next = JotunheimState.BUILD_OR_REMOVE;
				addPassAction(player);
			}   break;
			case ARES:
				// Counts up to two blocks the unmoved rescuer could remove. With none, or only one
				// at height 3, some builds next to that rescuer are routed specially, since they
				// create or remove what it could take.
				aresUnmoved = otherRescuer(mover, worker);
				if (aresUnmoved > 0) {
					// Count the blocks the unmoved worker could remove, stopping at two
					int count = 0;
					boolean hasDome = false;
					for (int cell: JotunheimConstants.onboardNeighbours[aresUnmoved]) {
						int contents = board[cell];
						int height = height(contents);
						if (height <= 0 || height >= 4 || owner(contents) != 0 || protectedCell(player, cell)) continue;
						next = domeNext = JotunheimState.ARES_REMOVE_BLOCK;
						if (++count == 2) break;
						if (height == 3) hasDome = true;
					}
					if (count == 0 || (count == 1 && hasDome)) aresSpecial = true;
				}
				break;
			case CASTOR_POLLUX:
				// A second Castor-Pollux build, after the first set 0x10, goes to the unmarked
				// rescuers instead.
				if (implicitWorker && (playerStateFlags[player] & 0x10) != 0) {
					castorPolluxBuilds(player);
					return;
				}
				break;
			case TERPSICHORE:
				if (implicitWorker && (playerStateFlags[player] & 1) == 0) {
					for (int man: pieces[player]) {
						if (man != pieces[player][0] && man >= 0) {
							buildMoves(player, man, false, JotunheimState.BUILD_OR_REMOVE);
						}
					}
					return;
				}
				break;
			case DIONYSUS:
				domeNext = JotunheimState.EXTRA_TURN;
				break;
			case AEOLUS:
			case NOTOS:
			case ZEPHYR:
				next = domeNext = JotunheimState.MOVE_WIND;
				break;
			case IDUNN: {
				// A mask given by a caller limits Idunn to domes on those cells. Otherwise the
				// cell in her low bits is excluded at height 3, and at height 7 she may pass.
				if (mask != -1) {
					canBuildTiles = false;
					canBuildLowDomes = true;
					domeNext = JotunheimState.BUILD_OR_REMOVE;
					break;
				}
				int cell = playerStateFlags[player] & 0x1F;
				int h = height(board[cell]);
				if (h == 3) {
					mask &= ~(1 << cell);
					break;
				}
				if (h == 7) addPassAction(player);
			}   break;
			case EIR:
				lastCell = playerStateFlags[player] & 0x1f;
				// Eir's second build lets her pass. On her first, a build while standing on ground
				// level continues the turn.
				if (lastCell != 31) {
					addPassAction(player);
					break;
				}
				if (height(board[last]) == 0) {
					next = domeNext = JotunheimState.BUILD_OR_REMOVE;
				}
				break;
			default:
				break;
		}

		// Actually generate the build actions
		int asWorker = implicitWorker ? -1 : worker;
		// A build whose next state is END_OF_TURN includes passing play on in its hash.
		boolean changePlayer = (next == JotunheimState.END_OF_TURN);
		boolean domeChangePlayer = (domeNext == JotunheimState.END_OF_TURN);

		int builderPlayer = owner(board[worker]);
		boolean limusCurse = (playerStateFlags[builderPlayer] & 0x100) != 0;

		JotunheimState domeNormalNext = domeNext;
		// While Gaea placements are pending (0x80), domes go to GAEA_ADD_BUILDER. They pass play
		// on unless the builder is Gaea herself with workers still to place.
		if ((playerStateFlags[0] & 0x80) != 0) {
			domeNext = JotunheimState.GAEA_ADD_BUILDER;
			domeChangePlayer = (powers[player] != JotunheimPowers.GAEA
					|| (playerStateFlags[player] & 0x1F) == JotunheimPowers.GAEA.count);
		}

		for (int cell: neighbours) {
			// If off the list, skip it
			if ((mask & 1 << cell) == 0) continue;
			int height = height(board[cell]);
			// If full or occupied, skip it
			if (height >= 4 || (owner(board[cell]) > 0 && (!canBuildOccupied || height >= 3))) continue;
			// Or if protected, obviously
			if (protectedCell(player, cell)) continue;
			// If it's not allowed, skip
			if ((allowed & 1 << cell) == 0) continue;
			// And generate the appropriate actions
			boolean tilesOkay = canBuildTiles && !(limusCurse && limusCell(builderPlayer, cell));
			switch (height) {
				case 0:
				case 1:
					if (tilesOkay) {
						// Under Ares's special case, a block next to the unmoved rescuer goes to
						// ARES_REMOVE_BLOCK, since that rescuer will then have something to
						// remove.
						addBuildAction(asWorker, cell, (height + 1), changePlayer, aresSpecial && JotunheimConstants.isAdjacent[cell][aresUnmoved] ? JotunheimState.ARES_REMOVE_BLOCK : next);
						if (powers[player] == JotunheimPowers.HEPHAESTUS) {
							long relhash = hashForBuild(cell, height + 2, asWorker, changePlayer);
							// Hephaestus may also raise the same cell by two blocks at once.
							actions.add(new DoubleBuild(relhash, cell, next));
						}
					}
					// Low domes are placed by adding 4 to the current height: a cell at 1 becomes
					// a dome of height 5.
					if (canBuildLowDomes) addBuildDomeAction(asWorker, cell, (height + 4), domeNormalNext, domeChangePlayer, domeNext);
					break;
				case 2:
					if (tilesOkay) addBuildAction(asWorker, cell, (height + 1), changePlayer, next);
					if (canBuildLowDomes) addBuildDomeAction(asWorker, cell, (height + 4), domeNormalNext, domeChangePlayer, domeNext);
					// Hephaestus may finish a height-2 cell straight to a full tower (7).
					if (powers[player] == JotunheimPowers.HEPHAESTUS && canBuildHighDomes) addBuildDomeAction(asWorker, cell, 7, domeNormalNext, domeChangePlayer, domeNext);
					break;
				case 3:
					// A dome on height 3 completes a tower. Next to Ares's unmoved rescuer it ends
					// the turn.
					if (canBuildHighDomes) addBuildDomeAction(asWorker, cell, 7, domeNormalNext, domeChangePlayer, aresSpecial && JotunheimConstants.isAdjacent[cell][aresUnmoved] ? JotunheimState.END_OF_TURN : domeNext);
					break;
			}
		}
	}

	/**
	 * @param player Player whose flags we're concerned about
	 * @param isPrize
	 */
	void prepareForStep(int player, boolean isPrize) {
		// Uses the player's own flags and the current state.
		prepareForStep(player, playerStateFlags[player], isPrize, state);
	}

	/**
	 * Everything below is derived from `flags`, the move state and the Athena lock. A lock held by
	 * another player bars stepping up. `onlyUp` applies to non-prize steps when 0x80 is set and
	 * `canStepUp` says an up move exists.
	 */
	void prepareForStep(int player, int flags, boolean isPrize, JotunheimState moveState) {
		// Pre-process step-up/step-down/step-even data
		stepNotDown = ((flags & 0x40) != 0 || moveState == JotunheimState.MOVE_BUILDER_LEVEL);
		stepAffectedByHypnus = ((flags & 0x200) != 0);
		int athena = playerStateFlags[0] & 0x3;
		stepNotUp = (athena != 0 && athena != player) || moveState == JotunheimState.MOVE_BUILDER_NOT_UP || moveState == JotunheimState.MOVE_BUILDER_LEVEL;
		onlyUpHeroic = false;
		onlyUp = (moveState == JotunheimState.MOVE_BUILDER_UP || moveState == JotunheimState.MOVE_ODYSSEUS_UP
				|| (!stepNotUp && !isPrize && (flags & 0x80) != 0 && canStepUp(player)));
		// Bellerophon's two-level climb is open only for prize steps while his 0x2000 bit is
		// clear.
		bellerophonStepPossible = (powers[player] == JotunheimPowers.BELLEROPHON && isPrize && (flags & 0x2000) == 0);
		stepAffectedByFreya = !isPrize && (flags & 0x20) != 0;
		stepNotGround = (flags & 0x400000) != 0;
	}

	/**
	 * Bit per piece index for this player's non-prize workers adjacent to the opponent's
	 * (3-player) prize; 0 when that prize is off the board.
	 */
	private int bitmaskNextToFreyaPrize(int player) {
		int freyaPrize = pieces[3 - player][0];
		if (freyaPrize == -1) return 0;
		int bits = 0, idx = 0;
		for (int man: pieces[player]) {
			bits |= (man == pieces[player][0] || man == -1 || !JotunheimConstants.isAdjacent[freyaPrize][man] ? 0 : 1) << idx++;
		}
		return bits;
	}

	boolean obstructedCell(int player, int cell) {
		int contents = board[cell];
		return height(contents) >= 4 || owner(contents) != 0 || protectedCell(player, cell);
	}

	/**
	 * A Charybdis token on `dest` redirects to its twin only when both tokens are placed. XOR of
	 * the two cells and `dest` yields the other one: tokens on 3 and 17 with dest 3 give 17.
	 * Unless `ignoreOccupation` is set, an occupied twin cancels the jump.
	 */
	int charybdisDest(int dest, boolean ignoreOccupation) {
		// Avoid calling owner unless Charybdis is in play, then check we don't have a free token
		if ((playerStateFlags[0] & 0x100) == 0) return -1;
		int destTokenOwner = flags(board[dest]) & 0x3;
		if (destTokenOwner == 0 || powers[destTokenOwner] != JotunheimPowers.CHARYBDIS) return -1;
		if (charybdisFreeToken(destTokenOwner) != -1) return -1;
		int[] saved = extendedPlayerState[destTokenOwner];
		int otherToken = saved[0] ^ saved[1] ^ dest;
		if (ignoreOccupation) return otherToken;
		int otherContents = board[otherToken];
		if (owner(otherContents) != 0) return -1;
		return otherToken;
	}

	/**
	 * A worker is trapped when an adjacent Paul Arachne worker also holds the cell beyond it,
	 * taken from `nextCell[c][man]`.
	 */
	boolean workerTrappedByPaulArachne(int player, int man) {
		for (int c: JotunheimConstants.onboardNeighbours[man]) {
			int o = owner(board[c]);
			if (o == 0 || o == player || powers[o] != JotunheimPowers.PAUL_ARACHNE) continue;
			// Check what's in the space "after" the possibly trapped space
			// If Paul Arachne also holds it, we're trapped
			int d = JotunheimConstants.nextCell[c][man];
			if (d == -1) continue;
			if (owner(board[d]) == o) return true;
		}
		return false;
	}

	/**
	 * The worker sleeps when any opposing Hypnus has its index bit set.
	 */
	boolean workerSleepingDueToHypnus(int player, int idx) {
		for (int p = 1; p <= numPlayers; ++p) {
			if (p == player) continue;
			if (powers[p] == JotunheimPowers.HYPNUS && (playerStateFlags[p] & (1 << idx)) != 0) return true;
		}
		return false;
	}

	boolean canStep(int player, int from, int to, boolean mustBeEmpty, boolean anyHeight) {
		if (stepDest(player, from, to, mustBeEmpty, anyHeight, true, false, 0) != -1) return true;
		return false;
	}

	/**
	 * Returns the cell the worker actually lands on, or -1 if the step is illegal. Rules are
	 * checked in order: wind, domes, ground restriction, occupancy, protection, climb limit,
	 * Charybdis redirect, only-up, no-up, Freya, no-down, and finally the single-step Hypnus and
	 * Paul Arachne rules.
	 */
	int stepDest(int player, int from, int to, boolean mustBeEmpty, boolean anyHeight, boolean beHeroic, boolean multiStep, int multiStepOccupied) {
		if (to < 0) return -1;
		// Stepping in the current wind direction is not allowed.
		if (((playerStateFlags[0] & 0x78) == JotunheimConstants.moveDirection[from][to] << 3)) return -1;
		boolean hermesMulti = multiStep && powers[player] == JotunheimPowers.HERMES;
		boolean noUp = stepNotUp || hermesMulti;
		boolean noDown = stepNotDown || hermesMulti;
		int fromContents = board[from];
		int height = height(fromContents);
		int toHeight = height(board[to]);
		if (toHeight >= 4) {
			// In a multi-step search a domed cell is not rejected here; the reference height is
			// raised to the dome's height instead.
			if (multiStep) {
				height = toHeight;
			} else {
				return -1;
			}
		}
		if (stepNotGround && height == 0) {
			return -1;
		}
		boolean ignoreFreya = ((powers[player].tricky & 0x20) != 0 || multiStep);
		if (owner(board[to]) != 0) {
			if (mustBeEmpty) return -1;
			ignoreFreya = true;
		}
		if (protectedCell(player, to, true, false)) return -1;
		// Climbing more than one level needs `anyHeight`, or Bellerophon's heroic step of exactly
		// two levels.
		if (toHeight > height + 1) {
			// bellerophon check
			if (!anyHeight && (!bellerophonStepPossible || !beHeroic || toHeight != height + 2)) return -1;
		}

		int dest = to;
		int otherToken = charybdisDest(to, true);
		// In a multi-step search a token pair already counted as occupied is not redirected again.
		if (otherToken != -1 && (!multiStep || (multiStepOccupied & (1 << otherToken | 1 << to)) == 0)) {
			toHeight = height(board[otherToken]);
			dest = otherToken;
		}
		if (onlyUp && !multiStep && toHeight <= height) {
			// Special powers for moving between same-height spaces when onlyUp is set
			switch (powers[player]) {
				// Castor-Pollux and Terpsichore may move level or down under onlyUp only while
				// their counter is 0.
				case CASTOR_POLLUX:
				case TERPSICHORE:
					if ((playerStateFlags[player] & 0x1F) != 0) return -1;
					break;
				default:
					return -1;
			}
		}
		// The Athena lock's own holder is exempt from the no-up rule.
		if (noUp && toHeight > height && (playerStateFlags[0] & 0x3) != player) return -1;
		if (stepAffectedByFreya && !ignoreFreya) {
			// Can't move away from the Freya prize unless ignoring
			int freyaPrize = pieces[3 - player][0];
			if (freyaPrize != -1) {
				if (JotunheimConstants.isAdjacent[freyaPrize][from] && !JotunheimConstants.isAdjacent[freyaPrize][dest]) {
					return -1;
				}
			}
		}
		// A downward step under no-down is refused unless Pan drops two or more levels. It is
		// refused only when `winningByMovingAllowed` holds for the landing cell.
		if (noDown && toHeight < height && (toHeight >= height - 1 || powers[player] != JotunheimPowers.PAN) && winningByMovingAllowed(player, dest, flags(fromContents))) {
			return -1;
		}
		if (!multiStep) {  // Handle special powers for single-step rules
			if (stepAffectedByHypnus && workerSleepingDueToHypnus(player, pieceIdx(fromContents))) {
				return -1;
			}
			if ((playerStateFlags[player] & 0x80000) != 0) {
				if (workerTrappedByPaulArachne(player, from)) {
					return -1;
				}
			}
		}
		return dest;
	}

	private boolean canStepUp(int player) {
		return powers[player].canStepUp(this, player);
	}

	/**
	 * Minotaur moves nothing once a worker has acted. With no worker yet, every placed non-prize
	 * worker may move; otherwise the power decides which worker continues.
	 */
	void stepMoves(int player, JotunheimState next) {
		switch (powers[player]) {
		case MINOTAUR: if (last >= 0) return; break;
		default: break;
		}
		prepareForStep(player, false);
		if (last < 0) {
			/* Every placed worker except the prize can move. */
			for (int man : pieces[player]) if (man != pieces[player][0] && man != -1) stepWorker(player, man, false, next);
		} else switch (powers[player]) {
		case EPIMETHEUS:
			stepWorker(player, last, false, JotunheimState.END_OF_TURN);
			break;
		case PANDORA:
			if (state == JotunheimState.MOVE_BUILDER) addPassAction(player, false, 0L, JotunheimState.BUILD_OR_REMOVE);
			stepWorker(player, last, false, next);
			break;
		case NORNS: /* Any worker whose flag bit is clear can move. */
			for (int i = 1; i < JotunheimPowers.NORNS.count; i++) if ((playerStateFlags[player]&(1<<i)) == 0) {
				int man = pieces[player][i];
				if (man != pieces[player][0] && man != -1) stepWorker(player, man, false, next);
			}
			break;
		case CASTOR_POLLUX:
			// With counter 0 Castor-Pollux's acting worker must step up. Later each unmarked
			// rescuer steps, and the last one ends the turn.
			if ((playerStateFlags[player]&0x1f) == 0) {
				stepWorker(player, last, false, JotunheimState.MOVE_BUILDER_UP);
			} else {
				List<Integer> men = new ArrayList<>();
				for (int i = 1; i < pieces[player].length; i++) if ((playerStateFlags[player]&(1<<i)) == 0) {
					int man = pieces[player][i];
					if (man > -1) men.add(man);
				}
				for (int man : men) stepWorker(player, man, false, men.size() == 1 ? JotunheimState.END_OF_TURN : JotunheimState.MOVE_BUILDER);
			}
			break;
		case FORSETI:
		case VALI:
		case HERMES: {
			// The other rescuer moves
			int man = otherRescuer(player, last);
			if (man != -1) stepWorker(player, man, false, next);
			break;
		}
		default:
			// Only the worker who moved last can move
			stepWorker(player, last, false, next);
			break;
		}
	}

	/**
	 * Moves the prize under prize step rules, except for two powers. Surt removes enemy workers
	 * standing next to both rescuers, as one combined action. Freyr's prize steps with normal
	 * rules and then builds.
	 */
	void stepPrize(int player, JotunheimState next) {
		prepareForStep(player, true);
		int prize = pieces[player][0];
		if (prize == -1) return;
		switch (powers[player]) {
		case SURT: {
			// Opposing workers next to both rescuers are removed
			if (pieces[player][1] == -1 || pieces[player][2] == -1) break;
			// Intersection of both rescuers' neighbour masks. Only opponent workers inside it are
			// removed, one combined action for all.
			int killZone = JotunheimConstants.onboardNeighbourBits[pieces[player][1]]&JotunheimConstants.onboardNeighbourBits[pieces[player][2]];
			if (killZone == 0) break;
			int other = 3 - player; long h = 0;
			ActionInstance ai = null;
			for (int i = 1; i < powers[other].count; i++) {
				int man = pieces[other][i];
				if (man != -1 && ((killZone&(1<<man)) != 0)) {
					h ^= mhashes[other][man];
					ActionInstance kill = new RemoveWorker(h, man, JotunheimState.MOVE_PRIZE);
					if (ai != null) {
						JotunheimCompositeAction.Builder b = new JotunheimCompositeAction.Builder();
						b.addAction(ai);
						b.addAction(kill);
						ai = b.Build(h, man, -1, JotunheimState.MOVE_PRIZE);
					} else ai = kill;
				}
			}
			if (ai != null) {
				actions.add(ai);
				return;
			}
			break;
		}
		case FREYR:
			stepWorker(player, prize, false, JotunheimState.BUILD);
			return;
		default:
			break;
		}
		stepWorker(player, prize, true, next);
	}

	/**
	 * Picks a neighbour table from `topologies` by adding wrap (4), orthogonal (2) and diagonal
	 * (1) options. A frozen worker gets 0 (no neighbours). A mad worker loses orthogonals, giving
	 * 1 (diagonals only). The 0x40000 rule uses the maze token on the cell to remove one direction
	 * set.
	 */
	public final int[][] moveTopologyType(int player, int man, boolean knownToBeMad, int playerFlags) {
		if ((playerStateFlags[0]&0x400) != 0) return JotunheimConstants.onboardNeighbours;
		int wrapOK = 0;
		int orthoOK = 2;
		int diagOK = 1;
		int boardFlags = flags(board[man])|(knownToBeMad ? 64 : 0);
		if ((boardFlags&0x740) != 0) {
			if ((boardFlags&0x400) != 0) {
				diagOK = orthoOK = 0;
			} else {
				if ((boardFlags&0x40) != 0) orthoOK = 0;
				if ((playerFlags&0x40000) != 0) {
					if ((boardFlags&0x100) != 0) diagOK = 0;
					else orthoOK = 0;
				}
			}
		}
		int tokenOwner = boardFlags&3;
		if (tokenOwner != 0 && tokenOwner != player) switch (powers[tokenOwner]) { // some opposing tokens limit movement
		// An opposing Gleipnir token removes orthogonals in style 0 and diagonals otherwise.
		// Yggdrasil, Caryatids and Talus tokens hold a worker in place.
		case GLEIPNIR: if ((boardFlags&0xc) == 0) orthoOK = 0; else diagOK = 0; break;
		case YGGDRASIL: case CARYATIDS: case TALUS: diagOK = orthoOK = 0; break;
		default: break;
		}
		// The worker Volur selected, stored as owner<<3 | index, cannot move.
		if ((playerStateFlags[0]&0x1000000) != 0) for (int player2 = 1; player2 <= numPlayers; player2++) if (powers[player2] == JotunheimPowers.VOLUR) {
			int f = playerStateFlags[player2]&0x1f;
			if (man == pieces[f>>3][f&7]) diagOK = orthoOK = 0;
		}
		// Jormungand's prize may also wrap around the board.
		if (powers[player] == JotunheimPowers.JORMUNGAND && pieceIdx(board[man]) == 0) wrapOK = 4;
		return topologies[wrapOK|orthoOK|diagOK];
	}

	public final int[] moveTopology(int player, int man) {
		return moveTopologyType(player, man, false, playerStateFlags[player])[man];
	}

	/**
	 * Builds the action for one leg of a multi-step path. `dest` is the cell entered,
	 * `charybdisDest` the landing after a token jump and `harpiesDest` the end of a slide. A
	 * previous leg or a slide makes a composite action with notation like "a->b=>c", and "->>" or
	 * "=>>" for tunnelling.
	 */
	private ActionInstance BuildMove(int man, boolean isPrize, int start, int dest, int charybdisDest, int harpiesDest, int tunnelBits, ActionInstance prev, long hashMod, JotunheimState next) {
		boolean isPrizeFirstMove = isPrize && prev == null;
		long hv = hashForStep(man, harpiesDest, isPrizeFirstMove, false, next == JotunheimState.END_OF_TURN)^hashMod;
		ActionInstance ai;
		// When the landing cell differs from the entered cell a custom step records both and the
		// direction taken; a tunnelling step always carries the tunneller's bits, as its source
		// may hold another piece or a dome.
		if (charybdisDest == dest || tunnelBits != 0) ai = tunnelBits == 0 ? new Step(hv, start, charybdisDest, isPrizeFirstMove, false, next) : new TunnelStep(hv, start, charybdisDest, isPrizeFirstMove, false, tunnelBits, next);
		else ai = new CustomStep(hv, start, charybdisDest, isPrizeFirstMove, false, dest, JotunheimConstants.moveDirection[start][dest], next);
		// A first leg without a slide stays a single action.
		if (prev != null || harpiesDest != charybdisDest) {
			StringBuilder notation = new StringBuilder();
			JotunheimCompositeAction.Builder b = new JotunheimCompositeAction.Builder();
			if (prev != null) {
				b.addAction(prev);
				notation.append(prev.notation(this));
				notation.append(tunnelBits == 0 ? "->" : "->>");
				notation.append(topology().cellToDescription(charybdisDest));
			} else notation.append(ai.notation(this));
			b.addAction(ai);
			if (harpiesDest != charybdisDest) {
				if (tunnelBits == 0) {
					b.addAction(new Step(-1, charybdisDest, harpiesDest, false, true, next));
					notation.append("=>");
				} else {
					b.addAction(new TunnelStep(-1, charybdisDest, harpiesDest, isPrizeFirstMove, true, tunnelBits, next));
					notation.append("=>>");
				}
				notation.append(topology().cellToDescription(harpiesDest));
			}
			b.setNotation(notation.toString());
			ai = b.Build(hv, man, harpiesDest, next);
		}
		return ai;
	}

	/*
	 * Adds the step actions available to the given worker.
	 */
	void stepWorker(int player, int man, boolean isPrize, JotunheimState next) {
		// Uses the power's step count. A single step checks each neighbour from `moveTopology`
		// directly; more steps go through the breadth-first search.
		int maxSteps = isPrize ? powers[player].numPrizeMoves(this, player) : powers[player].numRescuerMoves(this, player);
		if (maxSteps <= 1) {
			for (int cell : moveTopology(player, man)) {
				if (canStep(player, man, cell, true, false)) {
					addMoveAction(man, cell, isPrize, false, false, powers[player].stepNextState(this, player, man, cell, next));
				}
			}
		} else {
			multiStepWorker(player, man, isPrize, maxSteps, false, next);
		}
	}

	/*
	 * Breadth-first search over up to maxDepth steps. Returns the bitset of destinations,
	 * or with justCheckUp the depth of the first upward path (0 if none).
	 */
	int multiStepWorker(int player, int man, boolean isPrize, int maxDepth, boolean justCheckUp, JotunheimState next) {
		// Searches one depth per round, using int bit masks over cells for visited, queued and
		// destination sets, so each cell needs one bit. Power rules shape which cells may be
		// entered, left during the search, or left as a final stop. Returns the destinations, or
		// with `justCheckUp` the depth of the first upward path (0 if none).
		int manContents = board[man];
		int idx = pieceIdx(manContents);
		if (stepAffectedByHypnus && workerSleepingDueToHypnus(player, idx)) return 0;
		int
			visited = 0,
			exited = 0,
			destinations = 0,
			winners = 0,
			wentUp = 0,
			wentUpNext = 0;
		boolean needUp = onlyUp || justCheckUp;
		int
			forceEnterable = JotunheimConstants.BITS_ALL_SPACES,
			moveExitable = JotunheimConstants.BITS_ALL_SPACES,
			finalExitable = JotunheimConstants.BITS_ALL_SPACES;
		JotunheimPowers power = powers[player];
		int playerFlags = playerStateFlags[player];
		boolean checkFreya = (playerFlags&~power.tricky&0x20) != 0 && power != JotunheimPowers.HERMES;
		boolean harpies = (playerFlags&0x10000) != 0;
		int
			manFlags = flags(manContents),
			workerBits = manContents&M_WORKER_BITS;
		boolean isMad = (manFlags&0x40) != 0;
		// Cells blocked for moving, except the start, are removed from the enterable set. Their
		// complement doubles as the occupied set for Charybdis checks.
		for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (c != man && isObstructedForMovement(player, c)) forceEnterable &= ~(1<<c);
		int charybdisOccupied = ~forceEnterable;
		int moveEnterable = forceEnterable;
		switch (power) {
		case DAEDALUS:
			// Daedalus may end only on maze cells, but may pass through any maze cell even when it
			// is blocked.
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if ((flags(board[c])&0x300) == 0) finalExitable &= ~(1<<c);
			else moveEnterable |= 1<<c;
			break;
		case FENRIR: {
			// Only neighbours, plus jumps over a neighbour when an opposing worker lies beyond the landing cell
			moveEnterable &= JotunheimConstants.onboardNeighbourBits[man];
			// Fenrir may step to neighbours, or jump two cells in line when the cell beyond the
			// landing holds an unprotected opponent worker.
			for (int once : JotunheimConstants.onboardNeighbours[man]) if ((moveEnterable&(1<<once)) != 0) {
				int twice = JotunheimConstants.nextCell[man][once];
				if (twice != -1 && owner(board[twice]) != player && !isDomed(player, twice)) {
					int killZone = JotunheimConstants.nextCell[once][twice];
					if (killZone != -1 && owner(board[killZone]) == 3 - player && !isDomed(player, once) && !protectedCell(player, killZone)) moveEnterable |= 1<<twice;
				}
			}
			break;
		}
		case RHEA:
			if (idx != 2) maxDepth = 1;
			break;
		case FORSETI:
		case VALI:
			if (last == -1 && next != null) next = JotunheimState.MOVE_BUILDER;
			break;
		case ULLR:
			if (!JotunheimConstants.isAdjacent[man][pieces[player][0]]) maxDepth = 1;
			break;
		case TRITON:
		case TRITON_RESCUER:
			moveExitable &= JotunheimConstants.BITS_PERIMETER;
			break;
		case DVALIN:
			// Dvalin may pass through enemy workers but never stop on an occupied cell.
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (c != man && owner(board[c]) != 0 && !isDomed(player, c)) {
				if (owner(board[c]) != player) moveEnterable |= 1<<c;
			} else {
				finalExitable &= ~(1<<c);
			}
			break;
		case EIR:
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (height(board[c]) > 0) finalExitable &= ~(1<<c);
			break;
		case SAGA: {
			int other = otherRescuer(player, man);
			// Saga's worker may only continue from cells next to her other rescuer.
			moveExitable &= other == -1 ? 0 : JotunheimConstants.onboardNeighbourBits[other];
			break;
		}
		default: break;
		}
		if ((playerFlags&0x80000) != 0) {
			if (workerTrappedByPaulArachne(player, man)) return 0;
			for (int c = 0; c < JotunheimConstants.BOARD_SIZE; c++) if (c != man && workerTrappedByPaulArachne(player, c)) moveExitable &= ~(1<<c);
		}
		// A second path layer is needed when cells can be revisited, either by up-paths under
		// onlyUp or by Harpies with restricted exits.
		int nextPath = next != null && (needUp || moveExitable != JotunheimConstants.BITS_ALL_SPACES && harpies) ? 1 : 0;
		ActionInstance paths[][] = next == null ? null : new ActionInstance[nextPath+1][JotunheimConstants.BOARD_SIZE];
		int actionIndex[] = new int[JotunheimConstants.BOARD_SIZE];
		int toVisit = 1<<man, toVisitNext = 0;
		int depth = 1;
		while (true) {
			switch (depth) {
			case 2:
			switch (power) {
			// From the second step Daedalus also gains the maze rule in `moveTopologyType`, and
			// Vali's later steps lead to building.
			case DAEDALUS: playerFlags |= 0x40000; break;
			case VALI: if (next != null) next = JotunheimState.BUILD_OR_REMOVE; break;
			default: if (onlyUpHeroic) needUp = true; break;
			}
			break;
			default: break;
			}
			for (int s = 0; s < JotunheimConstants.BOARD_SIZE; s++) if ((toVisit&(1<<s)) != 0) {
				int
					s_bit = 1<<s,
					sHeight = height(board[s]),
					d, d2, d2_bit, next_bit;
				boolean upPathIn = (wentUp&s_bit) != 0;
				int virtuallyOccupied = charybdisOccupied|s_bit;
				for (int e : moveTopologyType(player, s, isMad, playerFlags)[s])
				if ((moveEnterable&(1<<e)) != 0) {
					// Each leg goes through `stepDest` in multi-step mode, with the current cell
					// counted as occupied for Charybdis.
					if ((d = stepDest(player, s, e, false, false, false, true, virtuallyOccupied)) == -1) continue;
					int curHeight = height(board[d]);
					boolean
						upPath = upPathIn|curHeight > sHeight,
						terminal = true,
						tunneling = false,
						winning = false;
					long hashMod = 0;
					switch (power) {
					case FENRIR:
						if (man != s && JotunheimConstants.nextCell[man][s] != e) continue;
						break;
					case ARTEMIS: case ICARUS_UNLIMITED: case RHEA: case ULLR: case HODR: case DVALIN: case EIR: // may not pass through the starting cell
						if (e == man || d == man) continue;
						break;
					case SLEIPNIR: // later steps must keep the same direction
						if (man != s && JotunheimConstants.multimoveDirection[man][s] != JotunheimConstants.multimoveDirection[s][e]) continue;
						break;
					case KVASIR:
						if (e == man || d == man) continue;
						if (depth > 1) hashMod ^= fhashes[player][1];
						break;
					case HERMES: {
						int c = playerFlags&0x1f;
						if (c != 3) hashMod ^= fhashes[player][c]^fhashes[player][c+1];
						break;
					}
					case FULLA:
						if (e == man || d == man) continue;
						break;
					default:
						break;
					}
					// A destination that has not gone up when required, or breaks Freya's rule,
					// can be passed through but not ended on.
					if ((needUp && !upPath) || (checkFreya && !legalLastPosition(player, d, idx))) {
						terminal = false;
					}
					/* Harpie traveling. Written like this to speed up the common case. */
					d2 = d;
					// Harpies slide on in the same direction while the next cell is no higher and
					// enterable. A blocked landing measures from the cell after it.
					if (harpies) {
						int[] nextCells = JotunheimConstants.nextCellInDirection[JotunheimConstants.moveDirection[s][e]];
						int nextCell = nextCells[d2];
						if ((forceEnterable&(1<<d)) == 0 && nextCell != -1) curHeight = height(board[nextCell]);
						while (nextCell != -1) {
							int nch = height(board[nextCell]);
							if (nch > curHeight || (forceEnterable&(1<<nextCell)) == 0) break;
							d2 = nextCell;
							curHeight = nch;
							nextCell = nextCells[d2];
						}
					}
					d2_bit = 1<<d2;
					switch (power) {
					case DAEDALUS:
					case DVALIN:
						if ((forceEnterable&(1<<s)) == 0 || (forceEnterable&(1<<d)) == 0) tunneling = true;
						if ((forceEnterable&d2_bit) == 0) terminal = false;
						break;
					case ICARUS:
						if (depth != maxDepth && !needUp) terminal = false;
						hashMod = fhashes[player][1]^fhashes[player][playerFlags&0x1f];
						break;
					case ICARUS_UNLIMITED: hashMod = fhashes[player][2]^fhashes[player][playerFlags&0x1f]; break;
					case HERMES:
						if (d2 == man) continue;
						break;
					default: break;
					}
					/* Queue d2 for the next round unless already exited from there (an up path may queue it again): */
					next_bit = ((moveExitable&(1<<d)) != 0 ? finalExitable : 0)&d2_bit;
					if (next_bit != 0 && (
						(exited&d2_bit) == 0 || (
							needUp && upPath && (wentUpNext&d2_bit) == 0
						)
					)) {
						toVisitNext |= d2_bit;
						exited |= d2_bit;
						if (upPath) wentUpNext |= d2_bit;
						// Reaching a queued cell that was already a destination must not add a
						// second action for it.
						if ((destinations&d2_bit) != 0) terminal = false; // already reached as a destination
					} else if ((visited&d2_bit) != 0) {
						continue;
					}
					visited |= d2_bit;
					ActionInstance ai = null;
					if (next != null) {
						ai = BuildMove(man, isPrize, s, e, d, d2, tunneling ? workerBits : 0, depth > 1 ? paths[0][s] : null, hashMod, next);
						paths[nextPath][d2] = ai;
					}
					if (terminal) {
						// With `justCheckUp`, the first upward destination answers the question.
						if (justCheckUp && upPath) return depth;
						if (ai != null) {
							actionIndex[d2] = actions.size();
							actions.add(ai);
						}
						destinations |= d2_bit;
					}
				}
			}
			if (depth == maxDepth || toVisitNext == 0) return justCheckUp ? 0 : destinations;
			depth++;
			toVisit = toVisitNext;
			toVisitNext = 0;
			wentUp = wentUpNext;
			if (nextPath != 0) {
				// The new layer starts as a copy of the previous one, so later legs can chain from
				// either layer's actions.
				paths[0] = paths[1];
				paths[1] = Arrays.copyOf(paths[0], JotunheimConstants.BOARD_SIZE);
			}
		}
	}

	/**
	 * True when any other player holding `power` has a worker adjacent to `man`.
	 */
	boolean nextToPower(int man, int player, JotunheimPowers power) {
		for (int p = 1; p <= numPlayers; p++) if (p != player && powers[p] == power) {
			for (int i : pieces[p]) if (i >= 0 && JotunheimConstants.isAdjacent[man][i]) return true;
		}
		return false;
	}

	boolean nextToFreyaPrize(int man, int player) {
		int freyaPrize = pieces[3 - player][0];
		if (freyaPrize != -1 && man != -1 && JotunheimConstants.isAdjacent[freyaPrize][man]) return true;
		return false;
	}

	// Clears the lock if it is held by this player.
	void athenaUnlock(int player) {
		// XOR clears the low two bits only when they equal `player`, since the test guards it.
		if ((playerStateFlags[0]&3) == player) playerStateFlags[0] ^= player;
	}

	/**
	 * Offers placements for the next worker. Play passes only when this placement fills the last
	 * deploy slot (deploy-1), because slot deploy-2 is already filled. For example with deploy 3,
	 * once pieces[1] is placed the next placement ends the player's placing.
	 */
	void placeBuilder(int player, JotunheimState next) {

		boolean isPlayerChange = pieces[player][powers[player].deploy-2] != -1;

		// Placement is limited to the player's half of the board by default
		int bitmask = JotunheimConstants.boardHalfBits[player-1];

		// Power flag 2 places on any free perimeter cell; flag 4 limits it to the edge opposite
		// the first piece.
		if ((powers[player].powerFlags & 6) != 0) {
			// Builders go on a free perimeter cell - with flag 4, opposite to the first piece.
			int first = (powers[player].powerFlags & 4) == 0? -1 : pieces[player][0];
			for (int cell = 0; cell < board.length; cell++) {
				if (owner(board[cell]) == 0	// Cell is unoccupied
						&& JotunheimConstants.isPerimeter[cell]
						&& (first == -1 || JotunheimConstants.isOppositeEdge[first][cell])) {
					long relhash = hashForPlaceBuilder(cell, true);
					actions.add(new PlaceBuilder(relhash, cell, next));
				}
			}
			return;
		}

		switch (powers[player]) {

			case THORS_GOATS:
				// A Thor's Goats worker returning after removal goes next to the prize without
				// ending the turn.
				if (extendedPlayerState[player] != null) {
					bitmask = JotunheimConstants.onboardNeighbourBits[pieces[player][0]];
					isPlayerChange = false;
				}
				break;

			case HYDRA:
				// From the 3rd placement on, a piece must go next to the piece placed two placements earlier
				for (int i = 0; ; i++) {
					if (pieces[player][i] == -1) {
						if (i < 3) {
							break; // No point checking neighbours if not reached 3rd placement yet
						}
						for (int cell : JotunheimConstants.onboardNeighbours[pieces[player][i-2]]) {
							if ((bitmask & (1 << cell)) != 0 && owner(board[cell]) == 0) {
								long relhash = hashForPlaceBuilder(cell, true);
								actions.add(new PlaceBuilder(relhash, cell, next));
							}
						}
						return;
					}
				}
				break;

			case BIFROST:
				// The first piece is limited to the big end of the board
				if (pieces[player][0] == -1) {
					bitmask &= JotunheimConstants.BITS_BIG_END;
				}
				break;

			default:
				break;
		} 

		for (int cell = 0; cell < board.length; cell++) {			
			if ((bitmask & (1 << cell)) == 0) {
				continue;
			}
			if (isObstructed(player, cell)) {
				continue;
			}
			long relhash = hashForPlaceBuilder(cell, isPlayerChange);
			actions.add(new PlaceBuilder(relhash, cell, next));
		}
	}


	// A piece of another player counts as moved passively
	public void occupy(int from, int oldcellValue, int newCell) {
		// A piece moves passively when it belongs to someone other than the mover.
		occupy(from, oldcellValue, newCell, owner(oldcellValue) != mover);
	}

	/**
	 * Uses the move's own direction, with the landing cell as the targeted cell.
	 */
	public void occupy(int from, int oldcellValue, int newCell, boolean isForced) {
		occupy(from, oldcellValue, newCell, newCell, JotunheimConstants.moveDirection[from][newCell], isForced);
	}

	/** Moves the piece held in oldcellValue to newCell and applies the mover's power effects and win checks.
	 * 
	 * @param from cell the piece left
	 * @param oldcellValue board value of the piece before the move
	 * @param newCell cell the piece arrives on
	 * @param origTo originally targeted cell
	 * @param direction direction of the move
	 * @param isPassive whether the piece was moved by another player's power
	 */
	public void occupy(int from, int oldcellValue, int newCell, int origTo, int direction, boolean isPassive) {

		// The destination keeps its own flags and takes the worker trait bits 0x4d0 from the
		// moving piece. The caller clears the old cell with `vacate`.
		int tValue = board[newCell];
		int newHeight = height(tValue);
		int idx = pieceIdx(oldcellValue);
		int oldHeight = height(oldcellValue);
		int owner = owner(oldcellValue);
		int flags = flags(tValue) | (flags(oldcellValue) & 0x4d0);
		boolean isPrize = idx == 0;

		board[newCell] = value(flags, idx, owner, newHeight);
		pieces[owner][idx] = newCell;

		// Passive moves only update the state of the player using the action
		if (isPassive) {
			if (mover != owner) {
				switch (powers[mover]) {
				case ODYSSEUS: {
					int count = playerStateFlags[mover] & 0x1f;
					playerStateFlags[mover] |= 0x2000;
					// Adds 1 to Odysseus's counter by XOR.
					playerStateFlags[mover] ^= count ^ count + 1;
					last = -1;
					break;
				}
				case CHARON:
					playerStateFlags[mover] |= 1;
					last = JotunheimConstants.middleCell[from][newCell];
					break;
				case APOLLO:
					playerStateFlags[mover] |= 1;
					break;
				case MINOTAUR:
					// Minotaur's acting cell follows a pushed worker one row on when it was the
					// pushed piece's former row.
					if ((from-10) == last) { last += 5; }
					break;
				default:
					break;
				}
			}
			return;
		}

		switch (powers[mover]) {

			case THORS_GOATS:
				playerStateFlags[mover] &= ~1;
				break;
			case HEIMDALL:
				if (isPrize && heimdallAlarm(mover, from)) {
					playerStateFlags[mover] |= 1;
				}
				break;
			case AUSTRI: {
				int step = playerStateFlags[mover] & 0x1f;
				if (step == 1) {
					last = otherRescuer(mover, last);
					if (last != -1) {
						playerStateFlags[mover] |= 2;
						break;
					}
				} else if (step != 3) {
					break;
				}
				playerStateFlags[mover] &= ~0x1f;
				last = -1;
				break;
			}
			case LOKI:
				playerStateFlags[mover] |= isPrize ? 1 : 2;
				break;
			case MNEMOSYNE: {
				int[] data = extendedPlayerState[mover];
				extendedPlayerState[mover] = new int[]{data[0], data[1], data[2], idx, from};
				break;
			}
			case SISYPHUS:
				playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|from;
				break;
			case NORNS:
				if (!isPrize) {
					if (Integer.bitCount(playerStateFlags[mover] & 0x1f) == 2) {
						playerStateFlags[mover] &= ~0x1f;
						break;
					}
					playerStateFlags[mover] |= 1 << idx;
				}
				break;
			case IDUNN:
				if (!isPrize) {
					playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|from;
				}
				break;
			case KVASIR:
				if (isPrize) {
					playerStateFlags[mover] |= (playerStateFlags[mover] & 1) == 0 ? 1 : 8192;
				}
				break;
			case HERMES: {
				int c = playerStateFlags[mover] & 0x1f;
				if (newHeight == oldHeight && c != 3) {
					playerStateFlags[mover]++;
				}
				break;
			}
			default:
				break;
		}

		// Ending on an illegal cell loses at once unless the power can still move again; then the
		// worker is only marked out of position.
		if (!legalLastPosition(owner, newCell)) {
			if (!powers[mover].canMoveAgain(this, mover, newCell)) {
				lose(mover);
				return;
			}
			workerOutOfPosition |= 1<<idx;
		} else {
			workerOutOfPosition &= ~(1<<idx);
		}

		// Powers carrying 0x100000 record in each such player's extended state which piece index
		// this player last moved, copying the array before changing it.
		if ((playerStateFlags[mover] & 0x100000) != 0 && mover == owner) {
			for (int p = 1; p <= numPlayers; p++) {
				if ((powers[p].flags & 0x100000) != 0) {
					int[] old = extendedPlayerState[p];
					if (old[mover-1] != idx) {
						int[] eps = Arrays.copyOf(old, old.length);
						eps[mover-1] = idx;
						extendedPlayerState[p] = eps;
					}
				}
			}
		}

		boolean isWin = false;
		switch (powers[mover]) {
			case PAN:
				// Pan wins by dropping two or more levels; a move from 3 to 1 qualifies.
				if (oldHeight - newHeight >= 2) {
					isWin = true;
					positionAnnotation = "Pan victory";
				}
				break;
			case ATHENA:
				athenaUnlock(owner);
				// Athena locks others out of stepping up after she moves up.
				if (newHeight > oldHeight) {
					playerStateFlags[0] |= owner;
				}
				break;
			case ALCIS:
				if (isWin) {
					int count = 0;
					for (int v : pieces[owner]) {
						if (v != -1 && height(board[v]) == 3) {
							count++;
						}
					}
					if (count < 2) {
						isWin = false;
					}
				}
				break;
			case BELLEROPHON:
				if (height(board[origTo]) == oldHeight + 2) {
					playerStateFlags[owner] |= 0x2000;
				}
				break;
			case EROS: {
				// idx^1 pairs worker 0 with 1 and 2 with 3; a third worker has no partner.
				int other = (idx^1) < pieces[owner].length ? pieces[owner][idx^1] : -1;
				if (other >= 0 && height(board[other]) == newHeight
						&& (newHeight == 1 || numPlayers == 3)
						&& JotunheimConstants.isAdjacent[newCell][other]) {
					isWin = true;
					positionAnnotation = "Eros victory";
				}
				break;
			}
			case TYR:
				if (isPrize && newCell == pieces[3 - owner][0]) {
					winner = owner;
					positionAnnotation = "Prize killed by Tyr";
				}
				break;
			case FENRIR: {
				if (!isPrize) {
					break;
				}
				// The cell beyond the prize in the direction of travel
				int deathZone = JotunheimConstants.nextCellInDirection[direction][newCell];
				if (deathZone == -1) { // moved off the board
					break;
				}
				int dzValue = board[deathZone];
				int victim = owner(dzValue);
				int victimIdx = pieceIdx(dzValue);
				if (victim > 0 && victim != owner && !protectedCell(owner, deathZone)) {
					vacate(deathZone, false);
					pieces[victim][victimIdx] = -1;
					if (victimIdx == 0) {
						winner = owner;
						positionAnnotation = "Prize killed by Fenrir";
					}
				}
				break;
			}
			case JORMUNGAND: {
				int fromContents = board[from];
				int fromFlags = flags(fromContents);
				// Mark the vacated cell with the mover, unless it is already marked
				if ((fromFlags & 3) == 0) {
					board[from] = value(fromFlags | mover, 0, 0, height(fromContents));
				}
				break;
			}
			case BIFROST:
				if (isPrize && (JotunheimConstants.BITS_BIG_END & JotunheimConstants.boardHalfBits[2 - mover] & 1<<newCell) != 0) {
					isWin = true;
					positionAnnotation = "Bifrost traversal";
				}
				break;	
			case CASTOR_POLLUX:
				playerStateFlags[mover] |= 1<<idx;
				break;
			case TERPSICHORE: {
				playerStateFlags[mover] ^= 1;
				int other = pieces[owner][3 - idx];
				if (other >= 0) {
					last = other;
				}
				break;
			}
		default:
			break;
		}

		// A win still needs the moving rules to allow it. A worker left out of position or a
		// failed Adonis check instead makes the mover lose.
		if (isWin && winningByMovingAllowed(owner, newCell, flags)) {
			if (workerOutOfPosition != 0 || failedAdonis(mover)) {
				lose(mover);
				positionAnnotation = "Constraint failure";
			} else {
				winner = owner;
				if (positionAnnotation == null) {
					positionAnnotation = "Standard win";
				}
			}
		}
	}

	/**
	 * Winning by moving is blocked by the Hera rule (0x800 away from Old Hera), by the perimeter
	 * rule (0x400), by a pending Geras pass, during Dionysus's turn, and for tragic workers while
	 * the game-wide 0x400 bit is set.
	 */
	private boolean winningByMovingAllowed(int player, int dest, int workerFlags) {
		if (((playerStateFlags[player] & 0x800)!=0 &&
			!nextToPower(dest, player, JotunheimPowers.OLDHERA))
			|| ((playerStateFlags[player] & 0x400)!=0 && JotunheimConstants.isPerimeter[dest])
			|| gerasNeedPass(player) || state == JotunheimState.DIONYSUS_EXTRA_TURN
			|| ((workerFlags & 0x80)!=0 && ((playerStateFlags[0] & 0x400)!=0))
			) {
			return false;
		}
		return true;
	}

	/**
	 * Checks, once, the pending Adonis position requirement of the player.
	 * 
	 * @param player the player whose move is checked
	 * @return true if the required worker is not next to Adonis
	 */
	private boolean failedAdonis(int player) {
		// Clears the pending Adonis bit, so it is tested once. The low four bits of Adonis's
		// counter give the required worker's index, and 0x10 allows a heroic exception while the
		// player's heroic option is unused. The check fails when that worker is not next to
		// Adonis.
		if ((playerStateFlags[player] & 0x200000) != 0) {
			playerStateFlags[player] ^= 0x200000;
			int idx = playerStateFlags[3-player] & 0x1f;
			if ((playerStateFlags[player] & 0x2000) == 0
					&& (idx & 0x10) != 0) {
				return false;
			}
			idx &= 0xf;
			if (!nextToPower(pieces[player][idx], player, JotunheimPowers.ADONIS)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One level up, except that a fourth level is a dome on three blocks: 3 becomes 7.
	 */
	public static int heightAfterBuild(int origHeight) {
		int result = origHeight + 1;
		return result == 4 ? 7 : result;
	}

	/**
	 * Clears occupant and trait bits and keeps tokens. A prize's first move also builds beneath
	 * it.
	 */
	public void vacate(int cell, boolean isPrizeMove) {
		int fValue = board[cell];
		int oldHeight = height(fValue);
		board[cell] = value(flags(fValue) & ~0x4d0, 0, 0, isPrizeMove? heightAfterBuild(oldHeight) : oldHeight);
	}

	/**
	 * Records the building worker as `last` and stores the next state. Powers then update
	 * counters, such as the cell Demeter, Hestia and Eir must avoid, or Brokkr's and Plutus's
	 * counts.
	 */
	private void buildUpdateState(int worker, int cell, JotunheimState next) {
		if (worker != -1) {
			if (powers[mover] == JotunheimPowers.ACHILLES) {
				playerStateFlags[mover] |= 0x2000;
			}
			last = worker;
		}
		state = next;

		if (state == JotunheimState.BUILD_OR_REMOVE) {
			switch (powers[mover]) {
				case DEMETER:
				case HESTIA:
				case EIR:
					playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|cell;
					break;
				case BROKKR: {
					int count = playerStateFlags[mover] & 0x1f;
					if (count == 4) {
						last = otherRescuer(mover, last);
					}
					// XOR with count^(count-1) writes count-1 into the low bits.
					playerStateFlags[mover] ^= count^count-1; 
					break;
				}
				case CASTOR_POLLUX:
					playerStateFlags[mover] |= 1 << pieceIdx(board[worker]) | 0x10;
					break;
				case TERPSICHORE:
					last = otherRescuer(mover, last);
					playerStateFlags[mover] ^= 1;
					if (last == -1) {
						state = JotunheimState.END_OF_TURN;
					}
					break;
				default:
					break;
			}
		}
		switch (powers[mover]) {
			case HEIMDALL:
				playerStateFlags[mover] &= ~1;
				last = otherRescuer(mover, last);
				break;
			case LOKI:
				playerStateFlags[mover] |= 4;
				break;
			case MNEMOSYNE:
				if (state == JotunheimState.MNEMOSYNE_BUILD_TOKEN) {
					int[] data = extendedPlayerState[mover];
					extendedPlayerState[mover] = new int[]{data[0], data[1], data[2], cell};
				}
				break;
			case NORNS:
				if (state == JotunheimState.END_OF_TURN) {
					playerStateFlags[mover] &= ~0x1f;
					break;
				}
				playerStateFlags[mover] |= 1 << pieceIdx(board[worker]);
				break;
			case DEMETER:
				if (state == JotunheimState.BUILD) {
					playerStateFlags[mover] = (playerStateFlags[mover] & ~0x1f)|cell;
				}
				break;
			case FREYR:
				if (last == pieces[mover][0]) {
					last = -1;
				}
				break;
			case PLUTUS: {
				int coins = playerStateFlags[mover] & 0x1f;
				playerStateFlags[mover] ^= coins^coins-1;
				break;
			}
			default:
				break;
		}
	}


	/**
	 * Chronus wins once 8 or more towers are complete, unless he must first use a Geras pass.
	 */
	boolean chronusVictory() {
		if (completeTowerCount >= 8 && (playerStateFlags[0] & 0x40) != 0) {
			for(int p=1; p <= numPlayers; p++) {
				if(powers[p] == JotunheimPowers.CHRONUS) {
					if(gerasNeedPass(p)){
						return false;
					}
					winner = p;
					state = JotunheimState.END_OF_TURN;
					positionAnnotation = "Chronus victory";
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A finished Gaea placement returns play to the player saved when it began.
	 */
	void gaeaUpdateState() {
		if (powers[mover] == JotunheimPowers.GAEA) {
			if (extendedPlayerState[mover] != null) {
				int nextMover = extendedPlayerState[mover][0];
				extendedPlayerState[mover] = null;
				mover = nextMover;
			}
		}
	}

	/**
	 * Changes the board for one action. Composite actions recurse through it. Most cases set
	 * `state`; a few return early after a win.
	 */
	private void applyOneAction(final ActionInstance ai) {
		switch (ai.idx()) {
			case PlaceBuilder.IDX: // place a worker
			{
				final PlaceBuilder cai = (PlaceBuilder) ai;
				final JotunheimState nextState = cai.nextState;
				final int cell = cai.cell();
				final int oldValue = board[cell];
				int idx = 0;
				// Jason's extra worker gets index `deploy`, the slot after the normal workers, and
				// becomes the builder.
				if (nextState == JotunheimState.BUILD_OR_REMOVE && powers[mover] == JotunheimPowers.JASON) {
					idx = powers[mover].deploy;
					last = cell;
					playerStateFlags[mover] |= 0x2000;
					state = nextState;
				} else {
					if (powers[mover] == JotunheimPowers.GAEA && extendedPlayerState[mover] != null) {
						// Gaea's counter is the next piece index. When every Gaea has placed all
						// her workers, the pending bit 0x80 is toggled off.
						idx = playerStateFlags[mover] & 0x1f;
						++playerStateFlags[mover];
						boolean gaeaDone = true;
						for (int p = 1; p <= numPlayers; ++p) {
							if (powers[p] == JotunheimPowers.GAEA && (playerStateFlags[p] & 0x1f) != JotunheimPowers.GAEA.count) {
								gaeaDone = false;
								break;
							}
						}
						if (gaeaDone) playerStateFlags[0] ^= 0x80;
						state = nextState;
					} else if (powers[mover] == JotunheimPowers.THORS_GOATS && extendedPlayerState[mover] != null) {
						// Thor's Goats return the removed worker with its saved index and traits.
						final int dzValue = extendedPlayerState[mover][0];
						idx = pieceIdx(dzValue);
						pieces[mover][idx] = cell;
						board[cell] = value(
								flags(oldValue) | flags(dzValue) & 0x4d0,
								idx,
								mover,
								height(oldValue));
						extendedPlayerState[mover] = null;
						state = cai.nextState;
						if (powers[mover] == JotunheimPowers.THORS_GOATS) playerStateFlags[mover] |= 1;
						break;
					} else {
						while (pieces[mover][idx] != -1) ++idx;
					}
				}
				pieces[mover][idx] = cell;
				int extraFlags = 0;
				// Power flag 1 makes even-numbered non-prize workers female (0x10). An Ate in play
				// makes new workers mad (0x40), except Ate's own prize.
				if ((powers[mover].powerFlags & 1) != 0 && idx > 0 && (idx & 1) == 0) {
					extraFlags = 16;
				}
				for (JotunheimPowers p : powers) {
					if (p == JotunheimPowers.ATE && !(powers[mover] == JotunheimPowers.ATE && idx == 0)) {
						extraFlags |= 0x40;
						break;
					}
				}
				board[cell] = value(flags(oldValue) | extraFlags, idx, mover, height(oldValue));
				// The last deploy slot passes play on. Once the next player's prize is on the
				// board, the state advances to play.
				if (idx == powers[mover].deploy - 1) {
					advancePlayer();
					++turnNumber;
					if (pieces[mover][0] != -1) state = state.advanceState();
					break;
				}
				gaeaUpdateState();
				break;
			}
			case GerasPass.IDX: // skip your turn
				// Becomes END_OF_TURN in `postActionCleanup`, after the Geras count is lowered and
				// Chronus checked.
				state = JotunheimState.GERAS_SKIP_TURN;
				gerasDecrement(mover);
				chronusVictory();
				if (powers[mover] == JotunheimPowers.ATHENA) athenaUnlock(mover);
				break;
			case Pass.IDX: // pass (choose not to do something optional)
				state = ((Pass) ai).nextState;
				switch (powers[mover]) {
					case AUSTRI:
					case NORNS:
						playerStateFlags[mover] &= ~0x1f;
					default:
						break;
				}
				gaeaUpdateState();
				break;
			case Push.IDX: // push a worker
			{
				final Push cai = (Push) ai;
				final int to = cai.getTo();
				final int tValue = board[to];
				final int from = cai.getFrom();
				final int fValue = board[from];
				final int push = cai.pushDest;
				// The pushed worker moves first and its cell is vacated, then the pusher takes
				// that cell; a prize pusher builds where it left.
				occupy(to, tValue, push, true);
				vacate(to, false);
				occupy(from, fValue, to, false);
				vacate(from, pieceIdx(fValue) == 0);
				last = to;
				state = cai.nextState;
				break;
			}
			case SisyphusPush.IDX: // push tile while being Sisyphus
			{
				final SisyphusPush cai = (SisyphusPush) ai;
				final int to = cai.getTo();
				// Sisyphus's push lowers the dome from the entered cell (XOR 4) and drops it onto
				// the push cell, adjusting the tower count both ways.
				if (height(board[to]) == 7) --completeTowerCount;
				board[to] ^= 4;
				final int from = cai.getFrom();
				final int fValue = board[from];
				final int push = cai.pushDest;
				final int pValue = board[push];
				final int pHeight = height(pValue) + 4;
				board[push] = value(flags(pValue) & 0x3e0, 0, 0, pHeight);
				occupy(from, fValue, to, true);
				vacate(from, false);
				last = to;
				if (pHeight == 7) {
					++completeTowerCount;
					if (chronusVictory()) return;
				}
				state = cai.nextState;
				break;
			}
			case Swap.IDX: // swap workers
			{
				final Swap cai = (Swap) ai;
				final int to = cai.getTo();
				final int tValue = board[to];
				final int from = cai.getFrom();
				final int fValue = board[from];
				switch (powers[mover]) {
					case PYGMALION_GALATEA:
						final int fromFlags = flags(fValue);
						final int idx = pieceIdx(fValue);
						pieces[mover][idx] = to;
						// Pygmalion-Galatea leaves a dome behind (height +4) and her worker stands
						// on a single block at the target.
						board[from] = value(fromFlags & ~0x4df, 0, 0, height(fValue) + 4);
						board[to] = value(flags(tValue) & ~0x4d0 | fromFlags & 0x4d0, idx, mover, 1);
						break;
					default:
						vacate(to, false);
						vacate(from, false);
						occupy(to, tValue, from, true);
						occupy(from, fValue, to, false);
				}
				last = to;
				state = cai.nextState;
				break;
			}
			case MoveCaryatids.IDX: // move caryatids
			{
				final MoveCaryatids cai = (MoveCaryatids) ai;
				final int from = cai.getFrom();
				final int to = cai.getTo();
				final int toContents = board[to];
				final int fromContents = board[from];
				final int o = owner(fromContents);
				final int i = pieceIdx(fromContents);
				if (o > 0) pieces[o][i] = to;
				// The statue block moves: the old cell loses a level, the new one gains one and
				// takes the token, and any visitor worker moves with it.
				board[from] = value(flags(fromContents) & 0x3e0, 0, 0, height(fromContents) - 1);
				playerStateFlags[mover] ^= from ^ to;
				board[to] = value(flags(toContents) & 0x3e0 | mover, i, o, height(toContents) + 1);
				state = cai.nextState;
				break;
			}
			case BuildDome.IDX: // build a dome
			{
				final BuildDome cai = (BuildDome) ai;
				final int cell = cai.cell();
				final int oldValue = board[cell];
				final int height = cai.height;
				final int flags = flags(oldValue) & 0x3e0;
				board[cell] = value(flags, 0, 0, height);
				if (height == 7) {
					++completeTowerCount;
					gerasAnyIncrement();
					if (chronusVictory()) return;
				}
				if (state == JotunheimState.BUILD_DOME) {
					playerStateFlags[mover] |= 0x2000;
					if (powers[mover] == JotunheimPowers.POLYPHEMUS) {
						final int domeCount = playerStateFlags[mover] & 0x1f;
						playerStateFlags[mover] ^= domeCount ^ (domeCount + 1);
					}
				}
				buildUpdateState(cai.worker, cell, cai.normalNextState);
				if (powers[mover] == JotunheimPowers.SIGYN) {
					last = pieces[3 - mover][0];
				}
				if ((playerStateFlags[0] & 0x80) != 0) {
					int previous = mover;
					int savedState = cai.normalNextState.ordinal();
					for (int i = 1; i <= numPlayers; ++i) {
						// Walks the players in reverse order from the mover, chaining pending Gaea
						// players so each resumes the one before. The last found plays next.
						final int p = 1 + (mover + numPlayers - 1 - i) % numPlayers;
						if (powers[p] == JotunheimPowers.GAEA && (playerStateFlags[p] & 0x1f) != JotunheimPowers.GAEA.count) {
							extendedPlayerState[p] = new int[]{previous, savedState, cell};
							savedState = JotunheimState.GAEA_ADD_BUILDER.ordinal();
							previous = p;
						}
					}
					mover = previous;
					state = cai.nextState;
				}
				// With Chaos in play (0x200), a dome makes the next draw pending.
				if ((playerStateFlags[0] & 0x200) != 0) {
					final int chaos = findChaos();
					final int[] eps = extendedPlayerState[chaos];
					if (eps[0] == 0) extendedPlayerState[chaos] = new int[]{1, eps[1], eps[2]};
				}
				break;
			}
			case MoveTalus.IDX: // move Talus
			{
				final MoveTalus cai = (MoveTalus) ai;
				final int from = cai.getFrom();
				final int to = cai.getTo();
				final int toContents = board[to];
				if (from >= 0) {
					final int fromContents = board[from];
					board[from] = value(flags(fromContents) & 0x3e0, pieceIdx(fromContents), owner(fromContents), height(fromContents));
				}
				playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | to;
				board[to] = value(flags(toContents) & 0x3e0 | mover, 0, 0, height(toContents));
				state = cai.nextState;
				break;
			}
			case MoveWind.IDX: // move wind
			{
				final MoveWind cai = (MoveWind) ai;
				// The wind token's old direction cell loses the 0x20 marker and the new cell gains
				// it.
				final int oldDir = playerStateFlags[0] & 0x78;
				playerStateFlags[0] ^= cai.direction << 3 ^ oldDir;
				int from = JotunheimConstants.directionCells[oldDir >>> 3];
				final int fromContents = board[from];
				board[from] = value(flags(fromContents) ^ 0x20, pieceIdx(fromContents), owner(fromContents), height(fromContents));
				int to = cai.getFrom();
				final int toContents = board[to];
				board[to] = value(flags(toContents) | 0x20, pieceIdx(toContents), owner(toContents), height(toContents));
				state = cai.nextState;
				break;
			}
			case Build.IDX: // build a single tile
			{
				final Build cai = (Build) ai;
				final int cell = cai.cell();
				final int oldValue = board[cell];
				int flags = flags(oldValue) & 0x3e0;
				// Clio marks her build with her token while she has counters left.
				if (powers[mover] == JotunheimPowers.CLIO) {
					final int count = playerStateFlags[mover] & 0x1f;
					if (count > 0) {
						flags |= mover;
						playerStateFlags[mover] &= ~0x1f;
						playerStateFlags[mover] |= count - 1;
					}
				}
				board[cell] = value(flags, pieceIdx(oldValue), owner(oldValue), height(oldValue) + 1);
				buildUpdateState(cai.worker, cell, cai.nextState);
				break;
			}
			case DoubleBuild.IDX: // build two tiles
			{
				final DoubleBuild cai = (DoubleBuild) ai;
				final int cell = cai.cell();
				final int oldValue = board[cell];
				int flags = flags(oldValue);
				flags &= 0x3e0;
				board[cell] = value(flags, 0, 0, height(oldValue) + 2);
				state = cai.nextState;
				break;
			}
			case IcarusChoose.IDX: // Icarus chooses coins
			{
				final IcarusChoose cai = (IcarusChoose) ai;
				playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | cai.coins;
				state = cai.nextState;
				// Icarus Unlimited learns her move only now, so the Adonis check runs again.
				if (powers[mover] == JotunheimPowers.ICARUS_UNLIMITED) runOracle(mover);
				break;
			}
			case IcarusResult.IDX: // Icarus result
			{
				final IcarusResult cai = (IcarusResult) ai;
				state = cai.nextState;
				if (!cai.success) {
					playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | 1;
				}
				break;
			}
			case NemesisSwap.IDX: // swap both workers with two other cells
			{
				final NemesisSwap cai = (NemesisSwap) ai;
				final int from0 = pieces[mover][0];
				final int from1 = pieces[mover][1];
				final int to0Contents = board[cai.to0];
				final int to1Contents = board[cai.to1];
				final int from0Contents = board[from0];
				final int from1Contents = board[from1];
				vacate(cai.to0, false);
				vacate(cai.to1, false);
				vacate(from0, false);
				vacate(from1, false);
				occupy(from0, from0Contents, cai.to0, true);
				occupy(from1, from1Contents, cai.to1, true);
				occupy(cai.to0, to0Contents, from0, true);
				occupy(cai.to1, to1Contents, from1, true);
				state = JotunheimState.END_OF_TURN;
				break;
			}
			case SpecialTurn.IDX: // forgo move and do something else instead
			{
				final SpecialTurn cai = (SpecialTurn) ai;
				state = cai.nextState;
				switch (powers[mover]) {
					case TROLL:
						playerStateFlags[mover] |= 1;
						break;
					case AUSTRI:
						playerStateFlags[mover] |= 0x2001;
						break;
					case YMIR:
						playerStateFlags[mover] |= 0x2000;
						break;
					case POSEIDON:
						playerStateFlags[mover] |= 0x2000;
						last = -1;
						break;
					case PANDORA: {
						playerStateFlags[mover] |= 0x2000;
						completeTowerCount = 0;
						// Pandora lowers every unprotected cell not occupied by her by one level,
						// removing domes first; ground and bare domes (4) are left.
						for (int cell = 0; cell < board.length; ++cell) {
							if (protectedCell(mover, cell)) continue;
							final int contents = board[cell];
							int height = height(contents);
							if (height == 0 || height == 4) continue;
							int oo = owner(contents);
							if (oo == mover) continue;
							board[cell] = value(
									flags(contents),
									pieceIdx(contents),
									oo,
									height - (height > 4 ? 4 : 1));
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			case SelectWorker.IDX: // select a worker
			{
				final SelectWorker cai = (SelectWorker) ai;
				int man = cai.cell();
				final int manValue = board[man];
				switch (powers[mover]) {
					case VOLUR:
						// Volur stores the selected worker as index | owner<<3 and sets the
						// game-wide immobilising bit.
						playerStateFlags[mover] |= 0x2000 | pieceIdx(manValue) | (owner(manValue) << 3);
						playerStateFlags[0] |= 0x1000000;
						break;
					case ADONIS:
						playerStateFlags[mover] |= 0x2000 | pieceIdx(manValue);
						// Adonis records the worker's index and marks its owner for the check at
						// their next turn.
						playerStateFlags[owner(manValue)] |= 0x200000;
						break;
					case PANDORA:
						playerStateFlags[mover] |= 0x2000;
						completeTowerCount = 0;
						for (int cell = 0; cell < board.length; ++cell) {
							if (cell == man || protectedCell(mover, cell)) continue;
							final int contents = board[cell];
							final int height = height(contents);
							if (height == 0 || height == 4) continue;
							board[cell] = value(
									flags(contents),
									pieceIdx(contents),
									owner(contents),
									height - (height > 4 ? 4 : 1));
						}
						break;
					case MELPOMENE:
						board[man] = value(flags(manValue) | 0x80, pieceIdx(manValue), owner(manValue), height(manValue));
						final int o = owner(manValue);
						// Melpomene's counter points at the next player after the selected
						// worker's owner, skipping herself.
						int p = 1 + o;
						if (p == mover) ++p;
						playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | p;
						break;
					case MANIAE:
						board[man] = value(flags(manValue) | 0x40, pieceIdx(manValue), owner(manValue), height(manValue));
						playerStateFlags[mover] |= 0x2000;
						break;
					case SISYPHUS:
						if (height(board[man]) == 7) --completeTowerCount;
						board[man] ^= 4;
						// the destination cell is kept in the player's flags
						man = playerStateFlags[mover] & 0x1f;
						final int destValue = board[man];
						final int destHeight = height(destValue) + 4;
						board[man] = value(flags(destValue) & 0x3e0, 0, 0, destHeight);
						if (destHeight == 7) {
							++completeTowerCount;
							if (chronusVictory()) return;
						}
					default:
						break;
				}
				state = cai.nextState;
				break;
			}
			case RemoveTile.IDX: // remove a tile
			{
				final RemoveTile cai = (RemoveTile) ai;
				final int cell = cai.cell();
				final int oldValue = board[cell];
				final int flags = flags(oldValue) & 0x3e0;
				switch (powers[mover]) {
					case LOKI:
						playerStateFlags[mover] |= 4;
						break;
					case HEIMDALL:
						playerStateFlags[mover] &= ~1;
						last = otherRescuer(mover, last);
						break;
					case CASTOR_POLLUX:
						// Sets the bit for the rescuer's piece index together with 0x10, as a build
						// does, only when another rescuer still builds or removes.
						if (cai.nextState == JotunheimState.BUILD_OR_REMOVE)
							playerStateFlags[mover] |= 1 << pieceIdx(board[cai.rescuer]) | 0x10;
						break;
					default:
						break;
				}
				final int oldHeight = height(board[cell]);
				// A removal takes off a dome first (minus 4), otherwise one block, and any extra
				// blocks counted by the action. A tower at 7 becomes 3.
				final int newHeight = oldHeight - (oldHeight >= 4 ? 4 : 1) - (cai.count - 1);
				board[cell] = value(flags, pieceIdx(oldValue), owner(oldValue), newHeight);
				if (oldHeight == 7) --completeTowerCount;
				if (cai.rescuer != -1) last = cai.rescuer;
				state = cai.nextState;
				break;
			}
			case PlaceToken.IDX: // place a token
			{
				final PlaceToken cai = (PlaceToken) ai;
				final int to = cai.cell();
				final int toContents = board[to];
				switch (powers[mover]) {
					case CARYATIDS:
					case CARYATIDS2:
						playerStateFlags[mover] |= to;
						board[to] = value(flags(toContents) | mover, 0, 0, 1);
						break;
					case CHARYBDIS:
						// Charybdis keeps the token that stays and replaces the free one with the
						// new cell.
						this.extendedPlayerState[mover] = new int[]{this.extendedPlayerState[mover][1 - charybdisFreeToken(mover)], to};
						// falls through to place the token
					default:
						board[to] = value(flags(toContents) & 0x3e0 | mover, 0, 0, height(toContents));
						break;
					case ARIADNE:
					case DAEDALUS:
						// Ariadne and Daedalus lay maze marks, diagonal for style 0 and orthogonal
						// otherwise, and count them.
						board[to] = value(
								flags(toContents) | (cai.style == 0 ? 512 : 256),
								pieceIdx(toContents),
								owner(toContents),
								height(toContents));
						playerStateFlags[mover] ++;
						break;
					case GLEIPNIR:
						board[to] = value(
								(flags(toContents) & 0x3e0) | mover | pieceIdx(board[last]) << 2,
								0,
								0,
								height(toContents));
						break;
				}
				state = cai.nextState;
				break;
			}
			case RemoveWorker.IDX: // remove a worker
			{
				final RemoveWorker cai = (RemoveWorker) ai;
				final int deathZone = cai.cell();
				final int dzValue = board[deathZone];
				vacate(deathZone, false);
				pieces[owner(dzValue)][pieceIdx(dzValue)] = -1;
				switch (powers[mover]) {
					case THORS_GOATS:
						playerStateFlags[mover] |= 1;
						this.extendedPlayerState[mover] = new int[]{dzValue};
						break;
					case THESEUS:
						playerStateFlags[mover] |= 0x2000;
						break;
					default:
						break;
				}
				state = cai.nextState;
				break;
			}
			case MnemosyneOptions.IDX: // Mnemosyne undo options
			{
				final MnemosyneOptions cai = (MnemosyneOptions) ai;
				if (cai.isUndo()) {
					final int[] data = extendedPlayerState[mover];
					int buildPos = data[2];
					int newData[] = new int[]{data[0], data[1], buildPos};
					if (cai.undoBuild) {
						int contents = board[buildPos];
						board[buildPos] = value(flags(contents) & ~0xF,
								pieceIdx(contents),
								owner(contents),
								Integer.max(height(contents) - 1, 0));
						newData[2] = -1;
					}
					for (int idx = 0; idx < 2; ++idx) {
						if (cai.undoMove[idx]) {
							int movePos = data[idx];
							int cur = pieces[mover][idx];
							occupy(cur, board[cur], movePos, true);
							vacate(cur, false);
							int contents = board[movePos];
							board[movePos] = value(flags(contents) & ~0xF,
									pieceIdx(contents),
									owner(contents),
									height(contents));
							newData[idx] = -1;
						}
					}
					extendedPlayerState[mover] = newData;
				}
				state = JotunheimState.MOVE_BUILDER;
				break;
			}
			case MnemosyneToken.IDX: // place Mnemosyne token
			{
				final MnemosyneToken cai = (MnemosyneToken) ai;
				if (cai.oldPos != -1) {
					final int contents = board[cai.oldPos];
					board[cai.oldPos] = value(
							flags(contents) & ~0xF,
							pieceIdx(contents),
							owner(contents),
							height(contents));
				}
				final int contents = board[cai.newPos];
				board[cai.newPos] = value(
						flags(contents) | mover | (cai.style << 2),
						pieceIdx(contents),
						owner(contents),
						height(contents));
				this.extendedPlayerState[mover] = cai.extendedState;
				state = cai.nextState;
				break;
			}
			case CheloneOptions.IDX: // Chelone options
			{
				final CheloneOptions cai = (CheloneOptions) ai;
				state = cai.nextState;
				final int count = playerStateFlags[mover] & 0x1f;
				playerStateFlags[mover] ^= count ^ (count + cai.delta);
				break;
			}
			case KhioneFreeze.IDX: // freeze cells
			{
				final KhioneFreeze cai = (KhioneFreeze) ai;
				khioneUnfreeze(mover);
				// Previous freezes are undone first, then each new cell is saved with its value so
				// `khioneUnfreeze` can find the worker later.
				int[] newInfo = extendedPlayerState[mover] = new int[cai.cells.length * 2];
				int i = 0;
				for (int c : cai.cells) {
					newInfo[i++] = c;
					newInfo[i++] = board[c];
					board[c] |= BF_KHIONE_FREEZE_SHIFTED;
				}
				state = cai.nextState;
				break;
			}
			case Resign.IDX: // resign
				lose(mover);
				state = JotunheimState.END_OF_TURN;
				positionAnnotation = "Opponent resigned";
				break;
			case TycheResult.IDX: { // Tyche result
				final TycheResult cai = (TycheResult) ai;
				if (!cai.advanced) {
					playerStateFlags[mover] = playerStateFlags[mover] & ~0x1f | 6;
				}
				state = cai.nextState;
				break;
			}
			case ChaosDraw.IDX: { // Chaos draws a new power
				final ChaosDraw cai = (ChaosDraw) ai;
				final int p1 = findChaos();
				int[] eps = extendedPlayerState[p1];
				// Draws from the first deck, or the second when it is empty, then swaps powers
				// through their lose and setup hooks.
				int deck = eps[1] == 0 ? eps[2] : eps[1];
				deck ^= 1 << cai.power;
				extendedPlayerState[p1] = new int[]{0, deck, eps[2]};
				powers[p1].lose(this, p1);
				playerStateFlags[p1] &= ~0x1f;
				powers[p1] = CHAOS_POWERS[cai.power];
				powers[p1].setupGame(this, p1);
				state = cai.nextState;
				break;
			}
			case TunnelStep.IDX: { // step through a tunnel
				final TunnelStep cai = (TunnelStep) ai;
				final int from = cai.getFrom();
				final int to = cai.getTo();
				last = to;
				final int fromValue = board[from];
				// A tunnelling worker's source is cleared only if it still holds that worker,
				// since the source may hold another piece or a dome.
				if ((fromValue & M_WORKER_BITS) == cai.workerBits)
					vacate(from, false);
				if (cai.isPrizeFirstMove) {
					final int newFromValue = board[from];
					int h = height(newFromValue) + 1;
					if (h == 4) h = 7;
					if (h == 7) {
						++completeTowerCount;
						chronusVictory();
					}
					board[from] = value(flags(newFromValue) & 0x3e0, 0, 0, h);
				}
				// The worker lands only if the target is free. The stored worker bits are put back
				// before `occupy` runs.
				if (!isObstructedForMovement(mover, to)) {
					occupy(from,
							(fromValue & ~M_WORKER_BITS) | cai.workerBits,
							to, cai.origTo(), cai.direction(), cai.isForced());
				}
				if (powers[mover] == JotunheimPowers.VITHAR) {
					playerStateFlags[mover] |= 0x2000;
				}
				state = cai.nextState;
				break;
			}
			case Step.IDX: // move
			{
				final Step cai = (Step) ai;
				final int from = cai.getFrom();
				final int to = cai.getTo();
				final int fromValue = board[from];
				vacate(from, false);
				if (pieceIdx(fromValue) == 0 && !cai.isForced()) {
					if (cai.isPrizeFirstMove) {
						final int newFromValue = board[from];
						int h = height(newFromValue) + 1;
						// A Troll using his option places a dome instead of a block under the
						// prize: h-1|4 keeps the height and adds the dome bit.
						if (powers[mover] == JotunheimPowers.TROLL && (playerStateFlags[mover] & 1) != 0) {
							playerStateFlags[mover] ^= 1;
							h = h - 1 | 4;
						} else if (h == 4) h = 7;
						if (h == 7) {
							++completeTowerCount;
							chronusVictory();
						}
						board[from] = value(flags(newFromValue) & 0x3e0, 0, 0, h);
					}
					switch (cai.nextState) {
						case ANYTHING:
							break;
						default:
							// After a prize step, the prize becomes the builder only if the next
							// state builds.
							last = cai.nextState.isBuild ? to : -1;
							break;
					}
				} else {
					last = to;
				}
				occupy(from, fromValue, to, cai.origTo(), cai.direction(), cai.isForced());
				state = cai.nextState;
				break;
			}
			case JotunheimCompositeAction.IDX: // multiple actions
			{
				final JotunheimCompositeAction cai = (JotunheimCompositeAction) ai;
				for (ActionInstance a : cai.actions()) {
					applyOneAction(a);
				}
				state = cai.nextState;
				// -2 leaves `last` as the parts set it.
				if (cai.last != -2) last = cai.last;
				break;
			}
			default:
			{
				throw new UnsupportedOperationException("Unknown action " + ai.getClass().getCanonicalName() + ":" + ai.notation(this) + " encountered");
			}
		}
	}


	/**
	 * Applies the action, then advances states and players.
	 */
	@Override
	public void applyAction(ActionInstance ai) {
		applyOneAction(ai);
		postActionCleanup();
	}

	/**
	 * Turns states meaning "turn over" into the next player's start and resolves setup countdowns.
	 * At the start of a turn it runs power effects and sets the power's first state.
	 */
	void postActionCleanup() {
		JotunheimPowers power = powers[mover];
		if (state == JotunheimState.END_OF_TURN) {
			power.endOfTurn(this, mover);
		}
		if (state == JotunheimState.GERAS_SKIP_TURN) {
			state = JotunheimState.END_OF_TURN;
		}
		// finish the turn on end-of-turn states
		switch (state) {
			case END_OF_TURN:
				// Ending with a worker out of position or a failed Adonis check loses. Otherwise a
				// pending Chaos draw is made before play passes.
				if (workerOutOfPosition == 0 && !failedAdonis(mover)) {
					if (winner >= 1) {
						return;
					}
					if ((playerStateFlags[0] & 0x200) != 0
							&& extendedPlayerState[findChaos()][0] == 1) {
						state = JotunheimState.CHAOS_DRAW;
						return;
					}
					last = -1;
					state = state.advanceState();
					advancePlayer();
					power = powers[mover];
					turnNumber++;
				}
				else {
					lose(mover);
					return;
				}
				break;
			case EXTRA_TURN:
				switch (powers[mover]) {
					case BALDR:
						playerStateFlags[mover] &= ~0x001f;
						// fall through
					case CHELONE:
						last = otherRescuer(mover, last);
						break;
					case TYCHE:
						last = -1;
						break;
					default:
						break;
				}
				if ((playerStateFlags[0] & 0x200) != 0
						&& extendedPlayerState[findChaos()][0] == 1) {
					state = JotunheimState.CHAOS_DRAW_EXTRA_TURN;
					return;
				}
				// fall through
			case CHAOS_EXTRA_TURN:
				state = powers[mover] == JotunheimPowers.DIONYSUS ? JotunheimState.DIONYSUS_EXTRA_TURN
						: JotunheimState.START_OF_TURN;
				turnNumber++;
				break;
			case CHAOS_END_OF_TURN:
				last = -1;
				state = state.advanceState();
				advancePlayer();
				power = powers[mover];
				turnNumber++;
				break;
			default:
				break;
		}
		if (state == JotunheimState.NEXT_SETUP) {
			// The low three bits count remaining setup turns: 3 leaves 2 more. At 0, play goes to
			// placement, or to play if prizes are already placed.
			int old = playerStateFlags[0] & 7;
			int left = old - 1;
			if (left == 0) {
				state = pieces[1 /*player*/][0] == -1 ? JotunheimState.ADD_BUILDER : JotunheimState.START_OF_TURN;
			}
			else {
				state = JotunheimState.SETUP;
			}
			playerStateFlags[0] ^= (old ^ left);
			turnNumber++;
			advancePlayer();
			power = powers[mover];
		}
		if (state == JotunheimState.PRE_SETUP) {
			// Before any placement, powers with 8192 get setup; after it, powers with 8. The
			// countdown is set to the player count.
			boolean beforeTheGame = pieces[1 /*player*/][0] == -1;
			int f = beforeTheGame ? 8192 : 8;
			int left = 0;
			for (int i = 1; i <= numPlayers; i++) {
				if ((powers[i].powerFlags & f) != 0) {
					left = numPlayers;
				}
			}
			playerStateFlags[0] |= left;
			state = left > 0 ? JotunheimState.SETUP
					: beforeTheGame ? JotunheimState.ADD_BUILDER : JotunheimState.START_OF_TURN;
		}
		if (state == JotunheimState.START_OF_TURN || state == JotunheimState.DIONYSUS_EXTRA_TURN) {
			int other = 3 - mover;
			// Circe holds her target's power only while the target's first two workers stand
			// adjacent. Otherwise she takes the power or gives it back.
			if (originalPowers[mover] == JotunheimPowers.CIRCE && (
					power != JotunheimPowers.MAN || powers[other] != JotunheimPowers.NYX)) {
				if (pieces[other][0] == -1 || pieces[other][1] == -1 ||
						!JotunheimConstants.isAdjacent[pieces[other][0]][pieces[other][1]]) {
					if (power == JotunheimPowers.CIRCE) {
						power = powers[mover] = powers[other];
						powers[other] = JotunheimPowers.MAN;
						circeChangeOwner(other, mover);
					}
				}
				else {
					if (power != JotunheimPowers.CIRCE) {
						powers[other] = power;
						power = powers[mover] = JotunheimPowers.CIRCE;
						circeChangeOwner(mover, other);
						if (state == JotunheimState.DIONYSUS_EXTRA_TURN) {
							last = -1;
						}
					}
				}
			}

		}
		if (state == JotunheimState.START_OF_TURN) {
			switch (power) {
				case GUNGNIR: {
					int myPrize = pieces[mover][0];
					int oppPrize = pieces[3 - mover][0];
					// Gungnir wins at turn start when, from a level at least as high, an
					// unprotected prize lies in line before any obstruction.
					if (myPrize != -1 && height(board[myPrize]) >= height(board[oppPrize])) {
						int d = JotunheimConstants.multimoveDirection[myPrize][oppPrize];
						if (d != -1) {
							for (int c = JotunheimConstants.nextCellInDirection[d][myPrize]; c != -1;
								 c = JotunheimConstants.nextCellInDirection[d][c]) {
								int val = board[c];
								if (owner(val) != 0 && pieceIdx(val) == 0 && !protectedCell(mover, c)) {
									winner = mover;
									positionAnnotation = "Gungnir victory";
									return;
								}
								if (isObstructed(mover, c)) {
									break;
								}
							}
						}
					}
					break;
				}
				case VOLUR:
					// clear Austra bit
					if ((playerStateFlags[mover] & 0x001f) != 0) {
						playerStateFlags[mover] &= ~0x001f;
						playerStateFlags[0] &= ~(1 << 24);
					}
					break;
				case NYX: {
					int[] eps = extendedPlayerState[mover];
					// Nyx removes other powers while the tower count is odd and restores them,
					// with the game-wide flags, when it is even.
					if ((completeTowerCount & 1) == 0) {
						// restore the saved powers and flags
						if (eps != null) {
							for (int i = 1; i <= numPlayers; i++) {
								if (i != mover) {
									powers[i] = JotunheimPowers.values()[eps[i]];
									for (int k = 1; k <= numPlayers; k++) {
										if (k != i) {
											playerStateFlags[k] |= ~0x301f & (powers[i].flags);
										}
									}
								}
							}
							playerStateFlags[0] = eps[0];
							extendedPlayerState[mover] = null;
						}
					}
					else {
						// save the powers and flags, and strip the other players of their powers
						if (eps == null) {
							eps = extendedPlayerState[mover] = new int[numPlayers + 1];
							eps[0] = playerStateFlags[0];
							playerStateFlags[0] = 1088;
							for (int i = 1; i <= numPlayers; i++) {
								if (i != mover) {
									eps[i] = powers[i].ordinal();
									powers[i] = JotunheimPowers.MAN;
								}
								playerStateFlags[i] &= 0x301f;
							}
						}
					}
					break;
				}
				default:
					break;
			}
			// Refreshes Freya's love bits from which of this player's workers are next to her
			// prize.
			if ((playerStateFlags[mover] & 0x0020) != 0) { // Aphrodite status from Freya
				for (int i = 1; i <= numPlayers; i++) {
					if (i != mover && powers[i] == JotunheimPowers.FREYA_APHRODITE) {
						playerStateFlags[i] &= ~0x001F;
						playerStateFlags[i] |= bitmaskNextToFreyaPrize(mover);
					}
				}
			}
			// Hypnus sleeps the single highest rescuer; a tie sleeps none.
			if ((playerStateFlags[mover] & 0x0200) != 0) { // Highest of Hypnus
				int highest = -1;
				int maxHeight = -1;
				for (int i = 1; i < pieces[mover].length; i++) {
					int man = pieces[mover][i];
					if (man != -1) {
						int h = height(board[man]);
						if (h > maxHeight) {
							maxHeight = h;
							highest = i;
						}
						else if (h == maxHeight) {
							highest = -1;
						}
					}
				}
				for (int i = 1; i <= numPlayers; i++) {
					if (i != mover && powers[i] == JotunheimPowers.HYPNUS) {
						playerStateFlags[i] &= ~0x001f;
						if (highest != -1) {
							playerStateFlags[i] |= (1 << highest);
						}
					}
				}
			}
			state = power.startState(this, mover);
			runOracle(mover);
		}
	}

	/**
	 * The search depth suits how each power moves. A pending check found unlurable is dropped, and
	 * one lurable only heroically marks the opponent's counter with 0x10.
	 */
	private void runOracle(int player) {
		// 0x200000 marks a pending Adonis check for this player
		if ((playerStateFlags[player] & 0x200000) != 0) {
			OracleDepth depth = OracleDepth.ONE;
			switch (powers[player]) {
				case CARYATIDS:
				case HELIOS:
				case EPIMETHEUS:
					depth = OracleDepth.END_OF_TURN;
					break;
				case PYGMALION_GALATEA:
				case MNEMOSYNE:
				case ODYSSEUS:
				case CHARON:
				case MINOTAUR:
				case PANDORA:
					depth = OracleDepth.ONE_MOVE;
					break;
				case ICARUS_UNLIMITED:
					if (state != JotunheimState.MOVE_BUILDER) {
						return;
					}
					break;
				case MEDUSA:
					depth = OracleDepth.END_OF_TURN_PRUNABLE;
					break;
				case CASTOR_POLLUX:
				case TERPSICHORE:
					depth = OracleDepth.EXACTLY_TWO;
					break;
				case HERMES:
					depth = OracleDepth.UP_TO_TWO;
					break;
				default:
					break;
			}
			var start = new JotunheimGame(this);
			// The search runs on a copy with the pending bit cleared, so it does not fail its own
			// moves.
			start.playerStateFlags[player] ^= 0x200000;
			switch (adonisOracle(start, player, depth, (playerStateFlags[mover] & 0x002000) != 0)) {
				case LURABLE -> {
				}
				case LURABLE_IF_HEROIC -> {
					playerStateFlags[3 - player] |= 0x0010;
					return;
				}
				case UNLURABLE -> {
					playerStateFlags[player] ^= 0x200000;
					return;
				}
			}

		}


	}

	/**
	 * Tries every action except resigning on copies, recursing while the turn continues and the
	 * depth allows. Reaching the Adonis worker returns LURABLE at once, unless it needed a heroic
	 * option not yet spent.
	 */
	private OracleResult adonisOracle(JotunheimGame present, int player, OracleDepth depth,
									  boolean heroicActionUsed) {
		int adonis = 3 - player;
		int manIdx = playerStateFlags[adonis] & 0x001f;
		boolean lurableIfHeroic = false;

		boolean canRecurse = true;
		boolean mustRecurse = false;
		OracleDepth nextDepth = depth;
		switch (depth) {
			case ONE:
				canRecurse = false;
				break;
			case UP_TO_TWO:
				nextDepth = OracleDepth.ONE;
				break;
			case EXACTLY_TWO:
				nextDepth = OracleDepth.ONE;
				mustRecurse = true;
				break;
			case ONE_MOVE:
			case END_OF_TURN:
				mustRecurse = true;
				// fall-through
			case END_OF_TURN_PRUNABLE:
				break;
		}
		present.generateActions();
		for (ActionInstance action : present.actions) {
			if (action.idx() == Resign.IDX) {
				continue;
			}
			var future = new JotunheimGame(present);
			future.applyAction(action);
			boolean canRecurseAfterAction = canRecurse && future.winner == 0 &&
					present.turnNumber == future.turnNumber && // stay within the current turn
					(depth != OracleDepth.ONE_MOVE || action.idx() != Step.IDX || ((Step) action).isForced());
			boolean recurseAfterAction = mustRecurse && canRecurseAfterAction;


			if (!canRecurseAfterAction || !recurseAfterAction) {
				if (future.nextToPower(future.pieces[player][manIdx], player, JotunheimPowers.ADONIS)) {

					if (depth == OracleDepth.END_OF_TURN_PRUNABLE && canRecurseAfterAction) {
						recurseAfterAction = true;
					}
					else if (!heroicActionUsed && (future.playerStateFlags[player] & 0x002000) != 0) {
						lurableIfHeroic = true;
						recurseAfterAction = false;
					}
					else {
						return OracleResult.LURABLE;
					}

				}
				else {
					recurseAfterAction = (depth != OracleDepth.END_OF_TURN_PRUNABLE);
				}
			}
			if (canRecurseAfterAction && recurseAfterAction) {
				switch (adonisOracle(future, player, nextDepth, heroicActionUsed)) {
					case LURABLE:
						return OracleResult.LURABLE;
					case LURABLE_IF_HEROIC:
						lurableIfHeroic = true;
						break;
					case UNLURABLE:
						break;
				}
			}
		}
		return lurableIfHeroic ? OracleResult.LURABLE_IF_HEROIC : OracleResult.UNLURABLE;

	}

	/**
	 * A full independent position via the copy constructor.
	 */
	@Override
	public JotunheimGame deepCopy() {
		return new JotunheimGame(this);
	}

	public String workerTraits(int man) {
		if (man == -1) {
			return "";
		}
		int flags = flags(board[man]);
		// Reports traits in a fixed order: mad, tragic, frozen, female.
		if ((flags & 0x04D0) == 0) {
			return "";
		}
		else {
			List<String> ts = new ArrayList<>();
			if ((flags & 0x0040) != 0) {
				ts.add("Mad");
			}
			if ((flags & 0x0080) != 0) {
				ts.add("Tragic");
			}
			if ((flags & 0x0400) != 0) {
				ts.add("Frozen");
			}
			if ((flags & 0x0010) != 0) {
				ts.add("Female");
			}
			return String.join(",", ts);
		}
	}

	public String cellTokens(int cell) {
		int cellFlags = flags(board[cell]);
		// Maze marks 0x100 and 0x200 are exclusive here. A token's style bits pick its name from
		// the owner's power.
		if ((cellFlags & 0x030F) == 0) {
			return "";
		}
		List<String> ts = new ArrayList<>();
		if ((cellFlags & 0x0100) != 0) {
			ts.add("Maze=Ortho");
		}
		else if ((cellFlags & 0x0200) != 0) {
			ts.add("Maze=Diag");
		}
		int tokenOwner = cellFlags & 3;
		if (tokenOwner != 0) {
			ts.add(tokenOwner + "=" + powers[tokenOwner].styleOwnedBlocks()[(cellFlags & 12) >> 2]);
		}
		return String.join(",", ts);
	}

	/**
	 * Packed cell layout: height in bits 0-2, owner in 3-5, piece index in 6-8 and flags from bit
	 * 9. For example value(1, 2, 1, 3) = 512 + 128 + 8 + 3 = 651, and height(651) gives 3 back.
	 */
	static final int height(int value) {
		return value & 7;
	}

	static final int owner(int value) {
		return (value >>> 3) & 7;
	}

	static final int pieceIdx(int value) {
		return (value >>> 6) & 7;
	}

	static final int flags(int value) {
		return (value >>> 9);
	}

	static final int value(int flags, int pieceIdx, int owner, int height) {
		return (flags << 9) | (pieceIdx << 6) | (owner << 3) | height;
	}

	//===============================================================
	// Hashing code
	//===============================================================

	@Override
	public void initHashes() {
		// Builds the random hash tables once per shape. `hashes` is indexed by height 0-7,
		// `thashes` by token code owner|style<<2 up to 11, and `fhashes` by a five-bit counter
		// value.
		Random r = HashGenerator.classRng(getClass());
		int numCells = topology.cellCount();
		if (hashes == null || hashes.length != 8 || hashes[0].length != numCells) {
			// indexed by height 0-7
			hashes = HashGenerator.hashArray2D(r, 8, numCells);
		}
		if (phashes == null || phashes.length != numPlayers + 1) {
			// index 0 isn't used; Player 1 to 'numPlayers' values are used inside.
			phashes = HashGenerator.hashArray1D(r, numPlayers + 1);
		}
		if (mhashes == null || mhashes.length != numPlayers + 1 || mhashes[0].length != numCells) {
			mhashes = HashGenerator.hashArray2D(r, numPlayers + 1, numCells);
		}
		if (shashes == null || shashes.length != numPlayers + 1 || shashes[0].length != 5) {
			shashes = HashGenerator.hashArray2D(r, numPlayers + 1, 5);
		}
		if (thashes == null || thashes.length != 12 || thashes[0].length != numCells) {
			thashes = HashGenerator.hashArray2D(r, 12, numCells);
		}
		if (fhashes == null || fhashes.length != numPlayers + 1 || fhashes[0].length != 32) {
			fhashes = HashGenerator.hashArray2D(r, numPlayers + 1, 32);
		}
	}

	/**
	 * A placement XORs the worker in, plus the change of player when it ends the turn.
	 */
	long hashForPlaceBuilder(int cell, boolean isPlayerChange) {
		long result = mhashes[mover][cell];
		if (isPlayerChange) {
			result ^= phashes[mover] ^ phashes[peekNextPlayer()];
		}
		return result;
	}

	/**
	 * Loki's build bit 4 joins his counter; once all three bits 7 are set, the counter resets to
	 * 0.
	 */
	long actionHashTweak(boolean isPlayerChange) {
		long result = isPlayerChange ? phashes[mover] ^ phashes[peekNextPlayer()] : 0;
		switch (powers[mover]) {
			case LOKI: {
				int in = playerStateFlags[mover] & 0x001f;
				int out = in | 4;
				if (out == 7) {
					out = 0;
				}
				result ^= (fhashes[mover][in] ^ fhashes[mover][out]);
				break;
			}
			default:
				break;
		}
		return result;

	}

	/**
	 * Combines the height change, the named worker, any token on the cell and power counter
	 * changes. For Norns, a third worker returns the bits to 0.
	 */
	long hashForBuild(int cell, int newH, int asWorker, boolean isPlayerChange) {
		int contents = board[cell];
		int oldHeight = height(contents);
		int tokenInfo = ((flags(contents) & 0x000f));
		long result = hashes[oldHeight][cell] ^
				hashes[newH][cell];
		if (asWorker != -1) {
			result ^= mhashes[mover][asWorker];
		}
		if (tokenInfo != 0) {
			result ^= thashes[tokenInfo][cell];
		}
		switch (powers[mover]) {
			case HEIMDALL:
				if ((playerStateFlags[mover] & 0x0001) != 0) {
					result ^= fhashes[mover][1];
				}
				break;
			case NORNS: {
				int bits = (playerStateFlags[mover] & 0x001f);
				result ^=
						(fhashes[mover][bits]
								^
								fhashes[mover][Integer.bitCount(bits) == 2 ? 0 : bits | (1 << pieceIdx(board[asWorker]))]

						);
				break;
			}
			default:
				break;
		}
		// The tweak is combined with XOR, like the other terms.
		return result ^ actionHashTweak(isPlayerChange);
	}

	long hashForRemove(int cell, boolean isPlayerChange) {
		return hashForRemove(cell, 1, isPlayerChange);
	}

	/**
	 * Uses the same height rule as `applyOneAction`: a dome goes first, then blocks.
	 */
	long hashForRemove(int cell, int blocks, boolean isPlayerChange) {
		int oldHeight = height(board[cell]);
		int newHeight = oldHeight - ((oldHeight >= 4) ? 4 : 1) - (blocks - 1);
		long result = hashes[oldHeight][cell] ^ hashes[newHeight][cell];
		switch (powers[mover]) {
			case HEIMDALL:
				if ((playerStateFlags[mover] & 0x0001) != 0) {
					result ^= fhashes[mover][1];
				}
				break;
			default:
				break;
		}
		return result ^ actionHashTweak(isPlayerChange);
	}

	/**
	 * Moves the worker's hash from one cell to the other. Unforced steps add the power counter
	 * changes their `occupy` makes. A prize's first move also builds the cell left behind, as a
	 * dome for a Troll using his option.
	 */
	long hashForStep(int from, int to, boolean isPrizeFirstMove, boolean isForced,
					 boolean isPlayerChange) {
		long result = mhashes[mover][from] ^ mhashes[mover][to];
		if (isPlayerChange) {
			result ^= phashes[mover] ^ phashes[peekNextPlayer()];
		}
		if (!isForced) {
			switch (powers[mover]) {
				case HEIMDALL:
					if (isPrizeFirstMove) { // Heimdall alert bit
						if (heimdallAlarm(mover, from)) {
							result ^= fhashes[mover][0];
						}
					}
					break;
				case AUSTRI: {
					if (!isPrizeFirstMove) {
						int bits = playerStateFlags[mover] & 0x001F /* Austra bits */;
						if (bits == 1 && otherRescuer(mover, from) != -1) {
							result ^= fhashes[mover][2];
						}
						else if (bits == 1 || bits == 3) {
							result ^= fhashes[mover][bits];
						}
					}
					break;
				}
				case LOKI: {
					int in = playerStateFlags[mover] & 0x001f;
					int out = in | (isPrizeFirstMove ? 1 : 2);
					if (out == 7) {
						out = 0;
					}
					result ^= fhashes[mover][in] ^ fhashes[mover][out];
					break;
				}
				case JORMUNGAND:
					if ((flags(board[from]) & 0x03) == 0) {
						result ^= thashes[mover][from];
					}
					break;
				case NORNS: {
					if (!isPrizeFirstMove) {
						int bits = (playerStateFlags[mover] & 0x001f);
						result ^=
								(fhashes[mover][bits]
										^
										fhashes[mover][Integer.bitCount(bits) == 2 ? 0 : bits | (1 << pieceIdx(board[from]))]

								);
					}
					break;
				}
				case IDUNN:
					if (!isPrizeFirstMove) {
						result ^= fhashes[mover][(playerStateFlags[mover] & 0x001f /* steps */)] ^
								fhashes[mover][(from)];
					}
					break;
				default:
					break;
			}
			if (isPrizeFirstMove) {
				int oldHeight = height(board[from]);
				int newHeight = oldHeight == 3 ? 7 : oldHeight + 1;
				switch (powers[mover]) {
					case TROLL:
						if ((playerStateFlags[mover] & 0x0001) != 0) {
							newHeight = oldHeight | 4;
							result ^= fhashes[mover][1];
						}
						break;
					default:
						break;
				}
				result ^= hashes[oldHeight][from] ^ hashes[newHeight][from];
			}
		}
		return result;
	}

	@Override
	public int[] calcHeuristics() {
		return heuristics.calcHeuristics(this);
	}

	/**
	 * Passes the turn for search without moving, clearing the cached actions.
	 */
	@Override
	public void nullMove() {
		heuristics.nullMove(this);
		histCount++;
		actions.clear();
		actionHashes = null;
	}

	@Override
	public boolean isStable() {
		return heuristics.isStable(this);
	}


	@Override
	public int[] recommendedMoveOrder(final int searchPlayer, final int maxDepth, final int currentDepth,
			final int numVisits) {
		return heuristics.recommendedMoveOrder(this);
	}

	@Override
	public boolean isHeuristic() { return true; }

	@Override
	public String getInitialStateDescription() {
		StringBuilder sb = new StringBuilder();
		for (int p = 1; p <= numPlayers; p++) {
			if (sb.length() > 0) sb.append("-");
			sb.append(powers[p]);
		}
		return sb.toString();
	}

	@Override
	public TurnType getTurnType() { return state.isRandom ? TurnType.RANDOM : TurnType.CHOICE; }

	@Override
	public String getTurnTypeDescription() { return getTurnType().toString(); }

	@Override
	public double[] randomActionWeights() {
		// Tyche's success chance is advances/(advances+1): 2 cards give {2/3, 1/3}. Icarus with 3
		// coins gives success 0.5^2 = 0.25 as the second entry. Icarus Unlimited uses halves with
		// the last two equal: 1/2 … 1/128, 1/128, which sum to 1.
		if (state.isRandom)
		{
			switch (state) {
			case TYCHE_DRAW: {
				int advCards = playerStateFlags[mover] & 0x1F;
				if (advCards == 0)  // no randomness required
					return new double[] { 1.0 };
				double totalCards = advCards + 1.0;
				return new double[] { advCards / totalCards, 1.0 / totalCards };
			}

			case ICARUS_THROW:
				switch (powers[mover]) {
				case ICARUS: {
					int n = (playerStateFlags[mover] & 0x1F) - 1;
					double odds = Math.pow(0.5, n);
					return new double[] { 1.0 - odds, odds };
				}

				case ICARUS_UNLIMITED: {
					double[] result = new double[8];
					double odds = 0.5;
					for (int i = 0; i < 7; i++) {
						result[i] = odds;
						odds *= 0.5;
					}
					result[7] = result[6];
					return result;
				}

				default:
					throw new UnsupportedOperationException("Did not implement ICARUS_THROW for " + powers[mover]);
				}

			case KHIONE_THROW: {
				// Khione's weights are read from the generated freeze actions in list order.
				generateActions();  // to populate actions
				double[] odds = new double[actions.size()];
				int i = 0;
				for (ActionInstance ai : actions)
					odds[i++] = ((KhioneFreeze) ai).odds;
				return odds;
			}

			case CHAOS_DRAW:
			case CHAOS_DRAW_EXTRA_TURN: {
				int n = generateActions().size();
				double[] result = new double[n];
				Arrays.fill(result, 1.0/n);
				return result;
			}

			default:
				throw new UnsupportedOperationException("Did not implement randomness for " + state);
			}
		}

		// Choice turns get equal weights for all actions.
		double[] weights = new double[numActions()];
		double evenWeight = 1.0 / weights.length;
		Arrays.fill(weights, evenWeight);
		return weights;
	}

	@Override
	public boolean isFogOfWar() {
		return false;
	}
}

package game.Jotunheim;

import aiai.core.action.ActionInstance;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;
import game.Jotunheim.actions.ChaosDraw;
import game.Jotunheim.actions.NemesisSwap;
import game.Jotunheim.actions.Resign;
import game.Jotunheim.actions.SelectWorker;
import game.Jotunheim.state.JotunheimState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/***
 * This is the primary class for Jotunheim game state
 *
 */
public final class JotunheimGame extends JotunheimBaseGame {
	
	protected int board[];
	// Cell of each worker per player, -1 while off the board
	int pieces[][];
	int last;
	int completeTowerCount;
	int playerStateFlags[];
	int extendedPlayerState[][];
	JotunheimPowers powers[] = new JotunheimPowers[]{null, JotunheimPowers.MAN, JotunheimPowers.MAN};
	JotunheimPowers originalPowers[];
	
	JotunheimState state = JotunheimState.ADD_BUILDER;
	int workerOutOfPosition;
	public int turnNumber;
	JotunheimHeuristics heuristics;
	public String positionAnnotation = null;
	
	/** Powers that Chaos can draw */
	public static final JotunheimPowers CHAOS_POWERS[];
	static {
		ArrayList<JotunheimPowers> powers = new ArrayList<>();
		// Chaos can draw a power that has flag 0x10, lacks flag 0x200, and has neither 0x4 nor 0x8
		// set in flags.
		for (JotunheimPowers p : JotunheimPowers.values())
		  if ((p.powerFlags & 0x10) != 0 && (p.powerFlags & 0x200) == 0
		  && (p.flags & 0xc) == 0)
		  powers.add(p);
		CHAOS_POWERS = powers.toArray(new JotunheimPowers[0]);
	}
	
	
	private static final String[] PLAYER_NAMES = {"", "Black", "Red", "Green"};
	
	private static final boolean[] booleanValues = new boolean[]{false, true};

	private static final int BF_KHIONE_FREEZE_SHIFTED = value(1024, 0, 0, 0);
	
	/** Mask of dome, occupied for hasTower */
	private static final int M_DOMED_OR_OCCUPIED = value(0, 0, 0b11, 0b100);
	
	/**
	 * The chance indexed by count, from 0 to 2, is 0, 1/4 or 1/2.
	 */
	private static final double[] freezeOdds = new double[]{0, 1./4, 1./2};
	
	boolean stepNotDown;
	boolean stepNotUp;
	boolean stepAffectedByFreya;
	boolean onlyUp;
	boolean onlyUpHeroic;
	boolean bellerophonStepPossible;
	boolean stepAffectedByHypnus;
	boolean stepNotGround;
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
	private static final int M_WORKER_BITS = JotunheimGame.value(1232, 3, 3, 0);
	
	// Just a handful of pre-calculated Zobrist hashes
	long mhashes[][], shashes[][], thashes[][], fhashes[][];
	
	public JotunheimGame() {
		super();
	}
	
	@Override
	public void init(Object resolver, Object json)
	{
		seed = getOrCreateSeed(json, seed);
		System.out.println("Random seed: 0x" + Long.toHexString(seed));
		turnNumber = 1;
		numPlayers = JSONUtilities.findInt(json, "numPlayers", mglDefaults());
		Object skinMap = JSONUtilities.searchValueForKey(json, "skin");
		// See if we need to pick random gods
		boolean useGods = JSONUtilities.findBoolean(json, "gods", false);
		if (useGods) {
			Object temp = JSONUtilities.searchValueForKey(json, "namedGods");
			boolean experimentalGods = JSONUtilities.findBoolean(json, "experimentalGods", false);
			String[] gods = null;
			if (temp == null || ! (temp instanceof List<?>))
			{
				gods = JotunheimPowerSelection.randomPowers(numPlayers, "PLAYABLE" + (experimentalGods ? "" :  " -Experimental"), seed);
				System.out.println("Random gods requested: " + Arrays.toString(gods));
			} else  {
				gods = (((List<?>) temp).toArray(new String[0]));
				System.out.println("Named gods requested: " + Arrays.toString(gods));
			}
			boolean randomCheck = false;
			long local_seed = seed;
			String[] names = new String[gods.length];
			int tries = 0;
			// Redraw random gods until the combination is valid
			countryCheck: for (;;)
			{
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
				// Named-only lists are accepted without validation here; init checks them again
				// later and marks bad combinations invalid.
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
		  for (int p = 1; p <= numPlayers; p++)
		    addToMap((Map<String, Object>) skinMap, p, JotunheimPowers.MAN);
		}
		// The copy is taken before setup so that findChaos can compare starting powers with
		// current ones.
		originalPowers = Arrays.copyOf(powers, numPlayers + 1);

		super.init(resolver, json);
		
		int numCells = topology.cellCount();
		
		board = new int[numCells];
		for (int c = 0; c < numCells; c++)
			board[c] = value(0, 0, 0, 1);

		last = -1;
		pieces = new int[numPlayers + 1][];
		playerStateFlags = new int[numPlayers + 1];
		extendedPlayerState = new int[numPlayers + 1][];
		mover = 0;
		String[] names = new String[numPlayers];
		int spaceMask = -1;
		boolean groundDomeTokens = false, nyx = false;
		for (int p = 1; p <= numPlayers; p++)
		{
			pieces[p] = new int[powers[p].count];
			// Every worker starts off the board, at cell -1.
			for (int i = 0; i < powers[p].count; i++)
				pieces[p][i] = -1;
			
			names[p - 1] = powers[p].name();
			
			powers[p].setupGame(this, p);

			playerStateFlags[0] |= powers[p].globalFlag;
			for (int v = 1; v <= numPlayers; v++)
			{
				if (v == p)
					continue;
				// Each global player-specific action gets added to the other as an opponent flag
				playerStateFlags[v] |= powers[p].flags & ~0x301f;
			}

			// A power with flag 0x200 makes the game invalid; winner -1 is also used below to
			// annotate it.
			if ((powers[p].powerFlags & 0x200) != 0)
				winner = -1;
			
			// What board modifications does this god want?
			switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[p].ordinal()]) {
				case 9:
				case 32:
				case 121:
					spaceMask = 0;
					break;
				case 15:
				case 16:
				case 43:
					groundDomeTokens = true;
					break;
				case 129:
					nyx = true;
					break;
				default:
			}
			// spaceMask stays -1 only if no power clears it, in which case the global 0x400 flag
			// is set below.
			spaceMask &= powers[p].boardCurseMask();
		}
		// mover is reset to 0 above so that setupGame may choose the starting player; if none
		// does, player 1 starts.
		if (mover == 0)
			mover = 1;
		playerStateFlags[0] |= 0x40;
		
		if (spaceMask == -1 || nyx && groundDomeTokens) {
			playerStateFlags[0] |= 0x400;
		}
		
		heuristics = new JotunheimHeuristics(this, json);
		
		// Check the power combination is valid
		String validation = JotunheimPowerSelection.validateCombination(names);
		if (validation.contains("Bug") || validation.contains("Incompatible"))
			winner = -1;
		if (winner == -1)
			positionAnnotation = "Invalid game";
		state = JotunheimState.PRE_SETUP;
		
		postActionCleanup();
	}

	private static void addToMap(Map<String, Object> skinMap, int p, JotunheimPowers power)
	{
		System.out.println("Player " + PLAYER_NAMES[p] + " is " +  power);
		if (skinMap != null)
	    ((Map<String, Object>) skinMap).put("godsName#" + (p), power.toString());
	}

	// This constructor is used for copying game states
	public JotunheimGame(JotunheimGame target)
	{
		super(target);
		board = Arrays.copyOf(target.board, target.board.length);
		playerStateFlags = Arrays.copyOf(target.playerStateFlags, target.playerStateFlags.length);
		// Only the outer array is copied, so inner rows are shared with the source; rows must be
		// replaced, not changed in place.
		extendedPlayerState = Arrays.copyOf(target.extendedPlayerState, target.extendedPlayerState.length);
		last = target.last;
		workerOutOfPosition = target.workerOutOfPosition;
		turnNumber = target.turnNumber;
		pieces = new int[numPlayers + 1][];
		for (int i = 1; i < pieces.length; i++)
		  pieces[i] = Arrays.copyOf(target.pieces[i], target.pieces[i].length);
		
		state = target.state;
		completeTowerCount = target.completeTowerCount;
		// powers is copied because Chaos and Circe change entries during play.
		powers = Arrays.copyOf(target.powers, numPlayers + 1);
		// originalPowers, heuristics and the hash tables are shared between copies and treated as
		// read-only after init.
		originalPowers = target.originalPowers;
		
		heuristics = target.heuristics;
		mhashes = target.mhashes;
		shashes = target.shashes;
		thashes = target.thashes;
		fhashes = target.fhashes;
	}
	
	@Override
	public <T extends JotunheimBaseGame> boolean isSamePosition(T toCompare)
	{
		if (!super.isSamePosition(toCompare))
			return false;

		if (! (toCompare instanceof JotunheimGame))
			return false;
		
		JotunheimGame that = (JotunheimGame) toCompare;
		for (int i = 0; i < board.length; i++)
			if (board[i] != that.board[i])
				return false;
		for (int i = 0; i < playerStateFlags.length; i++)
			if (playerStateFlags[i] != that.playerStateFlags[i])
				return false;
		if (!Arrays.deepEquals(extendedPlayerState, that.extendedPlayerState))
			return false;
		if (last != that.last)
			return false;
		if (workerOutOfPosition != that.workerOutOfPosition)
			return false;		
		// Player 0 has no pieces, so its null row is skipped.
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
	@Override
	public Map<String, Object> mglDefaults(){
		Map<String, Object> defaults = super.mglDefaults();
		defaults.put("size", 5);
		defaults.put("gods", Boolean.FALSE);
		return defaults;
	}
	
	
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
		return PLAYER_NAMES[playerId] + " (" + powers[playerId].displayName + ")";
	}
	
	int peekNextPlayer() {
		int newMover = mover;
		// Loops forever if every player has the 0x1000 lost flag, so at least one must remain.
		do { // Skip players who have lost
			newMover = newMover == numPlayers ? 1 : newMover + 1;
		} while ((playerStateFlags[newMover] & 0x1000) != 0);		
		return newMover;
	}
	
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
		// With one survivor left, winner is the next player from mover who has not lost, which
		// must be that survivor.
		if (remainingPlayers == 1) { // Remaining winner, lock in next player as termination
			winner = peekNextPlayer();
			if (positionAnnotation == null)
				positionAnnotation = "Last player standing";
			return;
		}
		// Runs only when at least two players remain; with one left the method returns before the
		// loser's power is unwound or its pieces are removed.
		powers[player].lose(this, player);
		// Remove abilities granted by the affected player
		for (int p=1; p<=numPlayers; p++) {
			// Opponent flags the loser granted are cleared for everyone when no surviving player
			// shares its power; when exactly one survivor shares it, only that player's flags are
			// cleared.
			if (powerDuplicated < 1 || (powerDuplicated==1 && powers[p]==powers[player]))
				playerStateFlags[p] &= ~(powers[player].flags & ~0x301f);
		}			
		// The global flag is kept while any surviving player still has the same power.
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
			// The low two bits of a cell's flags hold the player who marked it; the whole low
			// nibble is cleared only on cells the loser marked.
			if ((flags & 0b11) == player)
				flags &= ~0xf;
			// Every cell is rewritten through spaceMask, so flag bits outside the loser's curse
			// mask are dropped on all cells, not only on the loser's.
			board[cell] = value(flags, pieceIdx(cellValue), owner(cellValue), height(cellValue));
		}
	}	
	
	/**
	 * Generate all moves for this state
	 */
	@Override
	public List<ActionInstance> generateActions() {
		// Actions are cached per position; the list must be cleared when the state changes.
		if (actions.size() > 0)
			return actions;
		powers[mover].generate(this);
		// A player with no legal move gets only the resign action.
		if (actions.size() == 0)
			addResign();
		return actions;
	}
	
	
	/**
	 * Add a resignation action for this player to the list
	 */
	public void addResign()
	{
		// Resigning passes the turn, so the hash swaps the current mover for the next player.
		long relhash = phashes[mover] ^ phashes[peekNextPlayer()];
		actions.add(new Resign(relhash));
	}
	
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
		
		// Each worker's hash moves from its old cell to its new one for both players, and the
		// mover hash pair hands the turn to the next player.
		long newHash = mhashes[player][from0] ^ hashes[player][to0]	^ mhashes[player][from1] ^ hashes[player][to1] ^
				mhashes[other][to0] ^ hashes[other][from0] ^ mhashes[other][to1] ^ hashes[other][from1] ^ phashes[mover] ^ phashes[peekNextPlayer()];
		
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
    int destHeight = height(board[dest]);
		// A dome sits four height steps above its base, so height and height+4 are swapped in the
		// hash.
		long baseHash = hashes[destHeight][dest] ^ hashes[destHeight+4][dest];
		for (int c: JotunheimConstants.onboardNeighbours[dest])
		{
      		// Heights above 4 mark domed cells; with checkOnly the first such neighbour answers
      		// true and no action is added.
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
		for (int p=1; p<=numPlayers; p++) {
			if (originalPowers[p] == JotunheimPowers.CHAOS) {
				// Returns 3-p, which assumes exactly two players numbered 1 and 2.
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
		int deck = extendedPlayerState[player][1];
		long baseHash = 0;
		if (powers[player] != JotunheimPowers.CHAOS) {
			// The current power is expected to be in CHAOS_POWERS
			for (int i=0; ; i++) {
				if (CHAOS_POWERS[i] == powers[player]) {
					baseHash ^= thashes[player|4][i];
					// A deck is a bitmask over CHAOS_POWERS indices; when it is zero the second
					// deck is drawn from and every index is toggled in the hash.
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
			// While the player is still Chaos, drawing ends the setup step and passes the turn, so
			// the mover hash pair is included.
			nextState = JotunheimState.NEXT_SETUP;
			baseHash ^= phashes[player] ^ phashes[peekNextPlayer()];
		}
		
		for (int i=0; i < CHAOS_POWERS.length; i++) {
			// One ChaosDraw action is added per set bit; an empty deck adds none.
			if ((deck & (1 << i)) != 0) {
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
	    // Flags are swapped rather than copied, so the old owner keeps the new owner's previous
	    // flags.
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
	    switch ($SWITCH_TABLE$game$Jotunheim$JotunheimPowers()[powers[to].ordinal()]) {
	    	case 4:
	    		// Only the low two owner bits of the global flags are flipped, and only when they
	    		// name the old owner.
	    		if ((playerStateFlags[0] & 3) == from) {
	    			playerStateFlags[0] ^= 3;
	    		}
		    	break;
	    	case 56:
	    		khioneUnfreeze(to);
	    	    break;
	    	case 58:
	    		for (int p=1; p<=numPlayers; p++) {
		    		// Reads pieces[p][0] as a board index, so every player's first worker must be
		    		// on the board; a value of -1 would throw.
		    		board[pieces[p][0]] ^= value(64, 0, 0, 0);
		    	}
	    	    break;
	    	default:
	    }
	}
}

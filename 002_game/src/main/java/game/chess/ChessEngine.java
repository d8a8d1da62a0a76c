/*
 * Holds and advances the full mutable state of a configurable chess variant for search and play.
 * Cells map to pieces through a board array, and each player's pieces sit in an array indexed by
 * piece id, so the two must always point at the same objects. init reads the JSON configuration
 * into shared immutables, places pieces, computes threat maps and sets the check flag.
 * generateActions fills a cached list from Chess+ rules, drops and piece generators, testing each
 * candidate on a copy, and applyNthAction applies one, then passes the turn or counts an extra
 * step and rebuilds threats, repetitions and check status. Piece, hand, last-move and result
 * changes XOR matching Zobrist keys out and in, so each field change must be bracketed by its key
 * updates.
 */
package game.chess;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.TurnType;
import aiai.core.domain.game.ChessAlphaBetaGame;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.graphics.drawable.ToolTipGenerator;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Cell;
import aiai.core.world.topology.Topology;

import game.chess.actions.Add;
import game.chess.actions.Capture;
import game.chess.actions.Castle;
import game.chess.actions.ChessAction;
import game.chess.actions.MultiStep;
import game.chess.actions.Pass;
import game.chess.actions.PassPromote;
import game.chess.actions.PawnMultiMove;
import game.chess.actions.Resign;
import game.chess.actions.Translate;
import game.chess.consequences.Consequence;
import game.chess.constraint.Constraint;
import game.chess.end.EndCondition;
import game.chess.end.ThreeChecks;
import game.chess.eval.SearchtimeEvaluator;
import game.chess.generator.Generator;
import game.chess.piece.Piece;
import game.chess.piece.PieceSet;
import game.chess.piece.PieceState;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Also serves tooltips through textForCell; the drawing and controller objects are built on demand
 * from the live engine.
 */
public final class ChessEngine implements ChessAlphaBetaGame, ToolTipGenerator
{
	/**
	 * Counts extra steps the current player has made within the current turn; applyAction raises
	 * it when the turn does not change and advancePlayer resets it to 0.
	 */
	public int stepCount()						{ return stepCount; }

	//	----------------------------------------------------------------------

	// Use JSON file to define variant configuration
	public ChessImmutables							data;
		
	// attributes of current state
	private int 				mover;
	
	/**
	 * Set only by advancePlayer, so it names the player whose turn just ended, not the mover of a
	 * mid-turn step.
	 */
	public int 					lastPlayer;			// last player to move

	/**
	 * Number of actions applied so far; isTerminal compares it with the move cap, and it indexes
	 * history when tracing.
	 */
	private int 				histCount;
	/**
	 * Raised once per turn change in advancePlayer, independent of how many steps the turn took.
	 */
	private int 				turnCount;
	private int					stepCount;

	private int					consecutivePasses;
	
	/**
	 * -1 is written by the draw setters and -4 by the move cap or a crash; stateDescription uses
	 * -winner to pick its text.
	 */
	private int					winner;				// 0 if unfinished, >0 for the winning player, <0 for a draw or other result
	
    /**
     * Includes keys that stateHash leaves out (boredom counter and check counts go through
     * updateFullHash only), so this is the value search sees through hash().
     */
    private long 				fullHash;			// Zobrist hash value	
    /**
     * Excludes boredom and check-count keys, so a position reached again with a different boredom
     * counter still gives the same key for repetition counting.
     */
    private long 				stateHash;			// Zobrist hash value	
	/**
	 * XOR of fullHash before and after the latest applyAction, including the check-count keys
	 * added at its end.
	 */
	private long				lastHashDelta;

	/**
	 * Cache of the current position's actions; empty means not yet generated, and applyAction
	 * clears it after each move.
	 */
	private List<ChessAction> 	actions;

	/**
	 * Origin cell of the first step of the current turn, or -1; its key stays in both hashes until
	 * advancePlayer clears it.
	 */
	public int 					moveOrigin;

	/**
	 * -1 when no movement is recorded; while set, lastFromHash for this cell is XORed into both
	 * hashes.
	 */
	private int					lastFrom;			// last movement
    /**
     * Kept in both hashes through lastCaptureHash; setLastCapture shifts the older value into
     * penultimateCapture.
     */
    public PieceState			lastCapture;		// last capture
    public PieceState			penultimateCapture;	// second to last capture
    /**
     * Cells passed by the latest multi-step pawn move; copies share the array, and the shown code
     * only replaces it, never writes into it.
     */
    private int[]				lastVia;
	private int					lastTo;
	/**
	 * Set from outside through setLastExplosion and reset to -1 before each action; it only
	 * affects drawing and carries no hash key.
	 */
	private int 				lastExplosion;		// last explosion epicentre
	/**
	 * Cell of a drop that stays recorded across further steps of the same turn, or -1; its
	 * lastToHash key is held in both hashes while set.
	 */
	private int					lastAdd;
	private boolean				lastMoveWasMultiPawn;
	/**
	 * Per-player running score totals indexed by player number; pickUp, putDown,
	 * putNewPieceOnBoard and updateOff keep them in step with the board.
	 */
	private double[]			incrementalScoresMid;
	private double[]			incrementalScoresEnd;

	/**
	 * Both flags are recomputed by setInCheckFlag for the current mover after every action.
	 */
	private boolean 			isInCheck;
	/**
	 * True when in check or when any royal cell of the mover lies in the enemy's threatened cells;
	 * while false with no constraints, isLegalAction accepts moves without testing.
	 */
	private boolean 			isThreatened;

	/**
	 * Per-player count of times found in check; it selects the checkHash key, clamped to the
	 * table's last entry.
	 */
	public int[] 				checks;
	
	/**
	 * Raised on each applied action and reset to 0 by pawn moves and captures; it indexes
	 * boringTurnHashes, so it must stay below that table's length.
	 */
	private int 				boredomCounter;

	/**
	 * Keyed by stateHash; each applyAction adds one for the position it produces.
	 */
	private HashMap<Long,Integer> repetitions;

	/**
	 * Lazily filled per-action hash deltas for the current position; null after every applyAction,
	 * and a 0 entry means not yet computed.
	 */
	private long[] actionHashes;

	/**
	 * Set true before generation and false when a capture is added to the list.
	 */
	private boolean 			isStable;
	/**
	 * Sum of base end values of every non-royal piece ever placed through putNewPieceOnBoard; it
	 * never drops, so it marks the opening material.
	 */
	private double							totalPieceValues;
	/**
	 * Same sum over pieces currently on the board; pickUp lowers it and putDown raises it, and
	 * interpolate divides it by the total to get the game phase.
	 */
	private double							currentPieceValues;
	
	//	----------------------------------------------------------------------
	
	// cached position data for fast move generation
	public PieceState[][] 		pieceStates;	// pieces per player
	/**
	 * Indexed by cell id, null for empty; each entry must be the same object as
	 * pieceStates[owner][pid].
	 */
	private PieceState[] 		board;		// board
	/**
	 * off[player][piece ordinal] is how many pieces of that type the player holds off the board;
	 * row 0 exists but is not filled by the shown code.
	 */
	private int[][]				off;		// off pieces per side

    /**
     * Total pieces each player holds off the board, kept equal to the row sums of off by
     * updateOff; generateDrops skips all work when it is 0.
     */
    int[] 						offCount;
	
	//-------------------------------------------------
	
    private int[] 				history;
	/**
	 * Rebuilt as a new holder by setThreatMaps, so copies can share it until they rebuild their
	 * own.
	 */
	public 	ThreatMapHolder 	threatMaps;
	/**
	 * Free text appended to the result description once the game ends.
	 */
	private String				reason;

	//	----------------------------------------------------------------------
	
	public ChessEngine()
	{
	}

	// --------------------------------------------------

	public ChessEngine(final ChessEngine that)
	{
		// Immutable configuration is shared; every array below that the copy changes is cloned so
		// the original stays untouched.
		data = that.data;				// static configuration is reused
		histCount = that.histCount;
		stepCount = that.stepCount;
		turnCount = that.turnCount;
		mover = that.mover;
		consecutivePasses = that.consecutivePasses;
		winner = that.winner;
		stateHash = that.stateHash;
		fullHash = that.fullHash;
		lastHashDelta = that.lastHashDelta;
		
		lastPlayer = that.lastPlayer;
		
		isInCheck = that.isInCheck;
		isThreatened = that.isThreatened;
		isStable = that.isStable;
		
		// History exists only when tracing, matching init, which allocates it only in that case.
		if (data.trace)
			history = that.history.clone();
		reason = that.reason;
		
		lastAdd = that.lastAdd;
		// Arrays and piece state objects held in these fields are shared by reference with the
		// source.
		lastVia = that.lastVia;
		lastTo = that.lastTo;
		lastFrom = that.lastFrom;
		moveOrigin = that.moveOrigin;
		lastCapture = that.lastCapture;
		penultimateCapture = that.penultimateCapture;
		offCount = that.offCount.clone();

		boredomCounter = that.boredomCounter;

		// Each player's array is cloned, so adding or removing pieces in the copy resizes only the
		// copy's arrays; the piece state objects inside are shared.
		this.pieceStates = new PieceState[that.pieceStates.length][];

		// Index 0 is included because the arrays are sized numPlayers+1.
		for (int who = 0; who <= data.numPlayers; who++) {
			this.pieceStates[who] = that.pieceStates[who].clone();
		}
		
		this.off = new int[that.getOff().length][];
		for (int who = 0; who <= data.numPlayers; who++) {
			getOff()[who] = that.getOff()[who].clone();
		}
		
		this.board = that.board.clone();

		this.incrementalScoresMid = that.incrementalScoresMid.clone();
		this.incrementalScoresEnd = that.incrementalScoresEnd.clone();
		this.totalPieceValues = that.totalPieceValues;
		this.currentPieceValues = that.currentPieceValues;

		this.checks = that.checks.clone();
		
		this.lastExplosion = that.lastExplosion;
		this.lastMoveWasMultiPawn = that.lastMoveWasMultiPawn;

		// Shared holder; the copy's own setThreatMaps call, made after any move, replaces it
		// rather than changing it.
		this.threatMaps = that.threatMaps;
		
		// Copies the cached action list, so a copy made before a move can reuse the generated
		// actions.
		actions = new ArrayList<>(that.actions);
		
    	this.repetitions = new HashMap<Long,Integer>(that.repetitions);

	    // Per-action hashes stay valid in the copy because they describe the same position.
	    this.actionHashes = (that.actionHashes == null) ? null : that.actionHashes.clone();
	}
	
	//	----------------------------------------------------------------------

	@Override
    public final void init(final Object resolver, final Object arg) throws FactoryException
	{
		// The start player defaults to 1 when the configuration has no startPlayer entry.
		data = new ChessImmutables(arg);
		mover = (int) JSONUtilities.findLong(arg, "startPlayer", 1);
		fullHash = 0L;
		stateHash = 0L;
		lastHashDelta = 0L;
		
		// Sized numPlayers+1 so players can index it directly by their 1-based number.
		offCount = new int[data.numPlayers+1];

		lastCapture = null;
		lastAdd = -1;
		// A shared empty array lets isLastVia and the hash loops run without null checks.
		lastVia = EMPTY_INT_ARRAY;
		lastTo = -1;
		lastFrom = -1;
		moveOrigin = -1;
		
		if (data.trace)
			history = new int[1000];
		
		reason = "";

		lastExplosion = -1;
		lastMoveWasMultiPawn = false;
		
		// One slot per topology cell, including cells that are not live.
		board = new PieceState[topology().cellCount()];
		
		incrementalScoresMid = new double[data.numPlayers+1];
		incrementalScoresEnd = new double[data.numPlayers+1];

		checks = new int[data.numPlayers+1];

		// Each player starts with a zero-length array that putNewPieceOnBoard grows one entry at a
		// time.
		pieceStates = new PieceState[data.numPlayers+1][0];

		repetitions = new HashMap<Long,Integer>();

		actions = new ArrayList<>();
		
		// The state starts without a pending capture, matching the empty action list.
		setStable(true);

		off = new int[data.numPlayers+1][data.pieceResolver.pieceCount()];
		
		// Generators receive the configuration and topology before any value or threat computation
		// calls them.
		intitalisePieceGenerators();

		// Base values must exist before pieces are placed, because updateOff in processOffboard
		// reads them from data.basePieceValues when drops are enabled.
		calculateBaseValues();

        // A Chess960 setup replaces the onboard list; offboard pieces are still read afterwards.
        if (data.isChess960)
        	Utils960.chess960setup(this);
		else
			processOnboard(arg);

		processOffboard(arg);
		// Set directly, bypassing setBoredomCounter, so no boredom key is in the hash at the
		// start.
		boredomCounter = 0;

		// Threat maps are rebuilt after all pieces are placed, and setInCheckFlag then reads them.
		setThreatMaps();

		setInCheckFlag();
	}

	private void intitalisePieceGenerators()
	{
		// Each active piece type's generator is initialised once, before any piece of that type
		// generates moves.
		for (Piece piece: data.activePieces)
		{
			Generator pieceType = piece.generator();
			pieceType.init(data, topology());
		}
	}

	private final void calculateBaseValues()
	{
		// Gives threatMaps a holder before values are computed; no pieces are placed yet, so every
		// map starts with no attacks.
		setThreatMaps();

		double[] pieceScores = new double[data.pieceResolver.pieceCount()];
		long start = System.currentTimeMillis();

		// Values are computed for player 1 and, where the board symmetry allows, transformed for
		// player 2 instead of recomputed.
		for (Piece pieceType: data.activePieces)
		{
			BasePieceValues bpv = BasePieceValues.calcBasePieceValue(this, pieceType, 1);
			data.basePieceValues.get(1).put(pieceType, bpv);
			// End-game base values collected here by ordinal are handed to every finalise call
			// below.
			pieceScores[pieceType.ordinal()] = bpv.baseEndValue;
			if (data.trace)
				System.out.println(pieceType+" value = "+bpv.baseEndValue);
			switch(data.symmetry)
			{
			case ROTATE_180:
				data.basePieceValues.get(2).put(pieceType, bpv.rotate180());
				// With nothing after the switch, continue and break both just move on to the next
				// piece type.
				continue;
			case MIRROR_X:
				data.basePieceValues.get(2).put(pieceType, bpv.mirrorX(topology()));
				continue;
			case MIRROR_Y:
				data.basePieceValues.get(2).put(pieceType, bpv.mirrorY(topology()));
				break;
			case NONE:
			default:
				// Without a usable symmetry, player 2's values are computed from scratch for that
				// player.
				data.basePieceValues.get(2).put(pieceType, BasePieceValues.calcBasePieceValue(this, pieceType, 2));
				break;
			}
		}

		// Finalising happens only after all base values exist, since each finalise call receives
		// the full pieceScores array; it covers players 1 and 2 only.
		for (int who=1; who <=2; who++)
		{
			for (Piece pieceType: data.activePieces)
			{
				BasePieceValues bpv = data.basePieceValues.get(who).get(pieceType);
				bpv.finalise(this, pieceType, who, pieceScores);
			}
		}

		if (data.trace)
			System.out.println("Tables initialised in "+(System.currentTimeMillis() - start)+"ms");
	}

	public final void setThreatMaps() {
		// One map per player, index 0 included, each built by asking every piece of that player's
		// generator to mark its threats.
		ThreatMap[] tms = new ThreatMap[data.numPlayers + 1];

		for (int who = 0; who < tms.length; who++) {
			tms[who] = new ThreatMap(this, who);
			for (PieceState state : pieceStates[who]) {
				Generator pieceType = state.pieceType.generator();
				pieceType.threaten(this, state, tms[who]);
			}
		}
		// The holder is replaced, not updated, so earlier references keep describing the old
		// position.
		threatMaps = new ThreatMapHolder(this, tms);
	}

	//	----------------------------------------------------------------------

	private final void processOnboard(final Object arg)
	{
		// A missing onboard key leaves the board empty; a present but non-array value is rejected.
		Object onboard = JSONUtilities.searchValueForKey(arg, "onboard");
		if (onboard == null)
			return;
		if (!(onboard instanceof List))
		{
			throw new UnsupportedOperationException("'onboard' must be an array");
		}
		List<?> temp = ((List<?>)onboard);
		for (Object o: temp)
		{
			// Each entry names a piece type, a player and a list of cell descriptions, and one
			// piece is placed per listed cell.
			String[] where = JSONUtilities.findStringArray(o, "where");
			String who = JSONUtilities.findString(o, "who", "");
			String what = JSONUtilities.findString(o, "what", "");
			Piece piece = data.pieceResolver.resolvePiece(what);
			int player = ChessUtils.resolvePlayer(who);
			// An unknown piece name or a player number below 1 stops setup with the offending
			// entry in the message.
			if (piece == null || player < 1)
				throw new UnsupportedOperationException("Couldn't convert to piece definition: "+JSONUtilities.objectToString(o));
			for (String s: where)
			{
				Cell cellRef = topology().descriptionToCell(s);
				if (cellRef == null)
					throw new UnsupportedOperationException("Invalid cell identifier: "+s+" in "+JSONUtilities.objectToString(o));
				int cell = cellRef.cellId;
				// A resolved cell with a negative id is rejected the same way as an unknown
				// description.
				if (cell < 0) 
					throw new UnsupportedOperationException("Invalid cell identifier: "+s+" in "+JSONUtilities.objectToString(o));
				// Placing onto a cell that is already filled throws from putNewPieceOnBoard.
				putNewPieceOnBoard(piece, cell, player);
			}
		}
	}

	private final void processOffboard(final Object arg)
	{
		Object offboard = JSONUtilities.searchValueForKey(arg, "offboard");
		if (offboard == null)
			return;
		if (!(offboard instanceof List))
		{
			throw new UnsupportedOperationException("'offboard' must be an array");
		}
		List<?> temp = ((List<?>)offboard);
		for (Object o: temp)
		{
			// count defaults to 1, so an entry without it adds a single piece to the hand.
			int count = JSONUtilities.findInt(o, "count", 1);
			String who = JSONUtilities.findString(o, "who", "");
			String what = JSONUtilities.findString(o, "what", "");
			Piece piece = data.pieceResolver.resolvePiece(what);
			int player = ChessUtils.resolvePlayer(who);
			if (piece == null || player < 1)
				throw new UnsupportedOperationException("Couldn't convert to piece definition: "+JSONUtilities.objectToString(o));
			// Updates both the hand counts and their hash keys in one call.
			updateOff(piece, player, count);
		}
	}

	//	----------------------------------------------------------------------

	@Override
    public final List<ChessAction> generateActions()
	{
    	// A non-empty list means generation already ran for this position; the Resign fallback
    	// keeps it non-empty afterwards.
    	if (!actions.isEmpty())
    		return actions;

		// Reset before generation; adding a capture marks the position unstable.
		setStable(true);
		
    	// When Chess+ rules supply the actions, drops and ordinary moves are not generated.
    	if (generateChessPlus())	// Chess+ supplied the actions itself
    		return actions;

		// Drops are generated before piece moves, so they come first in the action list.
		if (data.hasDrops)
			generateDrops(false);
    	
		generateMyMoves(false);
		
		// A position with no legal action still offers one action, so callers can always apply
		// index 0.
		if (actions.isEmpty()) 
			actions.add(new Resign("No legal moves!"));

		return actions;
	}
	
	//	----------------------------------------------------------------------

	private final void generateDrops(boolean justOne)
	{
		
		// With no pieces in hand there is nothing to drop, so no cell is examined.
		if (offCount[mover] > 0)
		{
			if (isInCheck)
				// only empty cells attacked by the enemy are drop candidates
				{
					// The attacked-cell board is copied before masking so the shared threat map is
					// not altered.
					IBitBoard2D dropSites = threatMaps.enemyThreatMap(mover).attackedCellsAll.deepCopy();
					// Removing both sides' occupied cells leaves only empty cells the enemy
					// attacks.
					dropSites.andNot(threatMaps.enemyThreatMap(mover).occupiedCells);
					dropSites.andNot(threatMaps.myThreatMap(mover).occupiedCells);
					
					for (int cell = dropSites.nextSetBit(0); cell >= 0; cell = dropSites.nextSetBit(cell+1))
					{
						// Each piece type the mover holds is tried at the cell;
						// isLegalPassiveEndpoint keeps royal pieces off attacked cells.
						for (Piece p: data.activePieces)
							if (getOff()[mover][p.ordinal()] > 0)
							{
								if (isLegalPassiveEndpoint(p, cell))
								{
									addAdd(cell, p);
									if (justOne && !isEmptyActionsList()) // just looking for any action here
										break;
								}
							}
					}
				}
			else
				for (int cell : topology().liveCells())
				{
					// Outside check, every empty live cell is a drop candidate for every held
					// piece type.
					if (board[cell] == null)
					{
						// empty cell => try each off-board piece
						for (Piece p: data.activePieces)
						{
							if (getOff()[mover][p.ordinal()] > 0)
							{
								if (isLegalPassiveEndpoint(p, cell))
								{
									addAdd(cell, p);
									if (justOne && !isEmptyActionsList()) // just looking for any action here
										break;
								}
							}
						}
					}
				}
		}
	}
	
	//	----------------------------------------------------------------------

	private final void generateMyMoves(boolean justOne)
	{
		// Generators add actions straight into this engine through the add methods, each of which
		// runs the legality test.
		for (PieceState state : pieceStates[mover])
        {
        	if (data.trace)
        		System.out.println("Generating for "+state.toString(this));


        	Generator pieceType = state.pieceType.generator();
			pieceType.generate(this, state,isInCheck(),justOne);
			// In justOne mode, generation stops once any legal action exists.
			if (justOne && !isEmptyActionsList()) // just looking for any action here
				return;

        }
	}

	//	----------------------------------------------------------------------

	private final boolean generateChessPlus()
	{
		// Chess+ generation runs only for that variant and may still decline, letting normal
		// generation continue.
		if (data.isChessPlus)
			if (ChessPlusUtils.generate(this))
			{
        		return true;
			}
		return false;
	}

	//	----------------------------------------------------------------------

	public final void setInCheckFlag()
	{
		// While Chess+ rules keep the mover's king off the board, the mover is never in check.
		isInCheck = false;
		if (data.isChessPlus)
			if (getOff()[mover][ChessPlusUtils.kingIdx()] > 0)
				return;
		// Any end condition reporting check makes the mover in check.
		for (EndCondition end: data.endConditions)
			isInCheck = isInCheck || end.isCheck(this, mover);

		// Is royal in check or threatened
		isThreatened = isInCheck || threatMaps.myThreatMap(mover).royalCells.intersects(threatMaps.enemyThreatMap(mover).threatenedCells);

		// In 3 checks, we update the hash whenever checked, twice on any check because we are undoing prior state first
		if (isInCheck) {
			// XORs out the key for the current count, then XORs in the key for the new one. With a
			// table of length 4, going from 2 to 3 swaps key 2 for key 3; from 3 to 4 both indexes
			// clamp to 3, the two XORs cancel and the hash stays unchanged.
			updateFullHash(data.checkHash[mover][Math.min(data.checkHash[mover].length-1, checks[mover])]);
			checks[mover]++;
			updateFullHash(data.checkHash[mover][Math.min(data.checkHash[mover].length-1, checks[mover])]);
		}
	}

    //    ----------------------------------------------------------------------

    public final boolean canMove(final PieceState state)
    {
        // Only pieces of the player to move may move.
        return (state.owner == mover);
    }

    //    ----------------------------------------------------------------------

	@Override
    public final int numActions()
	{
		try {
	    	// A generation failure prints the state and stack trace, records result -4 and ends
	    	// the whole process.
	    	return generateActions().size();
		} catch (Exception e) {
			System.out.println(stateDebug());
			e.printStackTrace();
			winner = -4;
			System.exit(1);
			return 0;
		}
	}

	//	----------------------------------------------------------------------

	private final void clearDoubleMoveFlags()
	{
		// Clear any leftover double pawn cherrypickable flags/hashes
		if (lastMoveWasMultiPawn) {
			// Removes exactly the keys setMultiMoveFlags added: the flag key and one key per
			// passed cell.
			updateAllHashes(data.doublePawnHash);
			for (int cell : lastVia) {
				updateAllHashes(data.lastViaHash[cell]);
			}
			lastVia = EMPTY_INT_ARRAY;
			lastMoveWasMultiPawn = false;
		}
	}

	public final void setMultiMoveFlags(int[] via, int to)
	{
		// Every key XORed in here must be XORed out by clearDoubleMoveFlags at the start of the
		// next applyAction, so lastVia must not change in between.
		lastVia = via;
		lastMoveWasMultiPawn = true;
		// Set flags that cherrypicking is possible for this type of move
		updateAllHashes(data.doublePawnHash);
		for (int cell : lastVia) {
			updateAllHashes(data.lastViaHash[cell]);
		}
	}

	private final void applyAction(ChessAction ai)
	{
    	if (data.trace)
    		System.out.println(histCount+". "+ai.notation(this));
    	// Kept to compute lastHashDelta once the whole update, including check keys, is done.
    	long oldHash = fullHash;
    	lastExplosion = -1;
    	// A drop kept from earlier in this turn is cleared, with its key.
    	if (lastAdd >= 0)
    		updateAllHashes(data.lastToHash[lastAdd]);
    	lastAdd = -1;
    	// Previous move memory is cleared with its hash keys before applying, so the action
    	// records only its own from, to, via and capture.
    	clearDoubleMoveFlags();
    	setLast(-1, -1);
    	setLastCapture(null);

		// lastFrom, lastTo determined here via application
		ai.apply(this);

    	// If the turn does not pass, the same player makes another step within the turn.
    	// moveOrigin then keeps the turn's first origin until advancePlayer clears it.
    	// A drop stays in lastAdd while its player moves again (Chess+ then offers the piece in
    	// front of it), and is cleared with its key when the turn passes.
    	if (data.turnChanger.isChange(this))
    	{
    		// Passing the turn swaps the player key and clears moveOrigin; a recorded drop is
    		// cleared with its key in the same branch.
    		advancePlayer();
    		if (lastAdd >= 0)
    			updateAllHashes(data.lastToHash[lastAdd]);
    		lastAdd = -1;
    	}
    	else
    		stepCount++;
		// Threats must be rebuilt before the check flag is computed, since setInCheckFlag reads
		// them.
		setThreatMaps();
    	// Each applied action, including each mid-turn step, counts towards the boredom counter
    	// unless the move itself reset it.
    	setBoredomCounter(boredomCounter + 1);
    	// Counted on stateHash after the move, so the new position's own occurrence is included.
    	incrementRepetitions();
    	// Computed for the new mover; it may change fullHash, which is why lastHashDelta is taken
    	// afterwards.
    	setInCheckFlag();
    	lastHashDelta = oldHash ^ fullHash;

    	// Raised only after the action succeeds, so history indexes match the actions applied.
    	histCount++;

		//  Clear cache
		actions.clear();
    	actionHashes = null;
		// End conditions run last and see the finished state, and each may set the result.
		for (EndCondition end: data.endConditions)
			end.apply(this);
	}

	private final void setLastCapture(PieceState cap)
	{
		// Both the penultimate and last records are XORed out before shifting and XORed back in
		// with the tables for their new roles; null entries carry no key.
		if (penultimateCapture != null)
			updateAllHashes(data.penultimateCaptureHash[penultimateCapture.pieceType.ordinal()][penultimateCapture.owner][penultimateCapture.cell]);
		penultimateCapture = lastCapture;			
		if (penultimateCapture != null)
			updateAllHashes(data.penultimateCaptureHash[penultimateCapture.pieceType.ordinal()][penultimateCapture.owner][penultimateCapture.cell]);
		if (lastCapture != null)
			updateAllHashes(data.lastCaptureHash[lastCapture.pieceType.ordinal()][lastCapture.owner][lastCapture.cell]);
		lastCapture = cap;			
		if (lastCapture != null)
			updateAllHashes(data.lastCaptureHash[lastCapture.pieceType.ordinal()][lastCapture.owner][lastCapture.cell]);
	}

	public void clearActions() {
		// Drops cached actions without touching the hashes or action-hash cache.
		actions.clear();
	}

	@Override
	public final void applyActionOrIndex(int n, ActionInstance action) {
		// The action instance is ignored; only the index selects what is applied.
		applyNthAction(n);
	}

	@Override
    public final void applyNthAction(int n)
	{
		try {
			if (data.trace)
				System.out.println("========== "+histCount+" ==========");
			// When tracing, the chosen index is logged before generation so a crash dump can
			// replay it.
			if (data.trace)
				history[histCount] = n;
	
			// Ensures the list exists, so n must be below the generated list's size.
			generateActions();
	    	applyAction(actions.get(n));
		} catch (Exception e) {
			System.out.println(stateDebug());
			e.printStackTrace();
			winner = -4;
			System.exit(1);
		}
	}

	//	----------------------------------------------------------------------
	@Override
    public final void evaluate()
	{
        // Random playout: runs until terminal or until the step cap is reached, and a negative cap
        // means no limit. With a cap of 3 the condition holds for counter values 0, 1 and 2, so at
        // most 3 actions are applied.
        int stepCounter = 0;
        while (!isTerminal() && (data.maxMovesInPlayout < 0 || (stepCounter++ < data.maxMovesInPlayout)))
        {
            // Randomly select a move for each step
            int numActions = numActions();
            // Each available action is equally likely.
            int moveIndex = ThreadLocalRandom.current().nextInt(numActions);
            applyNthAction(moveIndex);
        }
	}
	
	//	----------------------------------------------------------------------

	@Override
    public final long getSeed()
	{
		return data.seed;
	}

	//	----------------------------------------------------------------------
	
	@Override
    public final Topology topology()
	{
		return data.topology;
	}
	
	//	----------------------------------------------------------------------

	public final void advancePlayer()
	{
		// Records the finishing player before the mover changes.
		lastPlayer = mover;
		turnCount++;
		stepCount = 0;
		clearMoveOrigin();
		// The old player's key is XORed out and the new player's key in, so the hash tracks whose
		// turn it is.
		updateAllHashes(data.phashes[mover]);
		mover = peekNextPlayer();			
    	updateAllHashes(data.phashes[mover]);
	}

	//	----------------------------------------------------------------------

	private final void clearMoveOrigin()
	{
		// The origin key is removed only when an origin was recorded.
		if (moveOrigin != -1)
			updateAllHashes(data.lastOriginHash[moveOrigin]);
		moveOrigin = -1;
	}

	//	----------------------------------------------------------------------

	private final void setMoveOrigin(int origin)
	{
		// Only the first origin in a turn is kept. If the first step starts at cell 12 and a later
		// step at cell 20, moveOrigin stays 12 until advancePlayer clears it.
		if (moveOrigin != -1)
			return;

		moveOrigin = origin;

		// Passing -1 as origin records nothing and adds no key.
		if (moveOrigin != -1)
			updateAllHashes(data.lastOriginHash[moveOrigin]);
	}

	//	----------------------------------------------------------------------

	private final int peekNextPlayer()
	{
		// Players cycle 1..numPlayers; with 2 players, mover 2 is followed by 1.
		return (mover == data.numPlayers) ? 1 : mover + 1;
	}
	
	//	----------------------------------------------------------------------

	@Override
    public final boolean isTerminal()
	{
		// Any non-zero result, win or other, ends the game.
		if (winner != 0)
			return true;
		
		// A positive maxMoves caps the game; with 100 it ends once histCount reaches 101, recorded
		// as -4 without a hash key.
		if (data.maxMoves > 0)
			if (histCount > data.maxMoves)
			{
				winner = -4;
				return true;
			}
		
		return false;
	}

	//	----------------------------------------------------------------------

	@Override
    public final int mcScore(int player)
	{
    	// Draws and other non-positive results score 0 for everyone.
    	if (winner <= 0)
    		return 0;
    	return (winner == player) ? 1 : -1;
	}
	
	//	----------------------------------------------------------------------

	@Override
    public final Drawer getDrawer(final int width, final int height, final EnumSet<DisplayFlag> flags)
	{
		return new ChessDrawer(this, width, height, flags);
	}

	//	----------------------------------------------------------------------

    @Override
    public final Controller getController(final int width, final int height)
    {
        return new ChessController(this, width, height);
    }
    
	//	----------------------------------------------------------------------

	public final String stateDebug()
	{
		// Used for crash reports, so each part is built even if an earlier part fails.
		StringBuilder sb = new StringBuilder();		
		
		sb.append("\nAvailable Moves {");
		// Catching Throwable lets the piece list still be printed when move generation itself
		// fails.
		try
		{
			int n = numActions();
			for (int i = 0; i < n; i++)
			{
				sb.append(actionDescription(i)).append(",");
			}
		}
		catch (Throwable t)
		{
			sb.append("error - not available");
		}
		sb.append("}");
		
		sb.append("\nPieces {");
		for (int who = 1; who <= data.numPlayers; who++)
		{
			for (PieceState s : pieceStates[who])
			{
				// Empty slots can appear if the dump is taken between pickUp and putDown.
				if(s!=null) {
					sb.append(s.toString(this)).append(",");
				}
			}
		}
		sb.append("}\n");
		
		sb.append("lastTo=").append(lastTo).append(", lastVia=").append(Arrays.toString(lastVia));

		if (data.trace)
			sb.append("\nhistory: ").append(Arrays.toString(Arrays.copyOf(history, histCount)));
		
		return sb.toString();
	}
	
	//	----------------------------------------------------------------------

	@Override
    public final String stateDescription()
	{
		// Once finished the text is the result plus the stored reason; otherwise it shows the move
		// number and player to move.
		if (isTerminal())
		{
			if (winner == 0)
				throw new UnsupportedOperationException("Use negative winner to show draw");
			// Non-positive results index STATE_DESCRIPTIONS by their negation, so -1 selects entry
			// 1 and -4 entry 4.
			if (winner <= 0)
				return STATE_DESCRIPTIONS[-winner] + "\n" + reason;
			final String pname = getPlayerName(winner);
			return (pname + " won\n" + "\n" + reason);
		}

		final StringBuilder sb = new StringBuilder();

		// histCount is 0-based, so the first move is shown as move 1.
		sb.append(histCount + 1).append(". ").append(getOwnerName()).append(" to move");
		if (isInCheck)
			sb.append("\nCheck!");
		
		boolean is3Check = false;
		// Detects the three-checks rule by comparing simple class names of the configured end
		// conditions.
		for (EndCondition ec : data.endConditions)
		{
			if (ec.getClass().getSimpleName().equals(ThreeChecks.class.getSimpleName()))
			{
				is3Check = true;
				break;
			}
		}
		if (is3Check)
			sb.append("\nWhite checked: ").append(checks[1]).append(", Black checked: ").append(checks[2]);
		
		if (data.showHeuristics || data.debug)
		{
			// Shows the game phase as the share of current to total piece value; with 30 of 40
			// this reads mid 75% and end 25%.
			sb.append("\nPhase: mid->").append(String.format("%.2f", (currentPieceValues * 100) / totalPieceValues))
					.append("%, end->")			
					.append(String.format("%.2f", (100 - (currentPieceValues * 100) / totalPieceValues)))
					.append("%");
			sb.append("\nPhase: cpv=").append(String.format("%.2f", (currentPieceValues)))
					.append(", tpv=")			
					.append(String.format("%.2f", (totalPieceValues)));
			sb.append("\nDebug: ");
			if (lastCapture != null)
				sb.append("\nlastCapture=").append(lastCapture.toString(this));
			if (penultimateCapture != null)
				sb.append("\npenultimateCapture=").append(penultimateCapture.toString(this));
			if (lastTo >= 0)
			{
				PieceState lastP = pieceForCell(lastTo);
				if (lastP != null)
					sb.append("\nlastMoved=").append(lastP.toString(this));
			}

		}
		return sb.toString();
	}

	//	----------------------------------------------------------------------

	@Override
    public final List<Skin> skins()
	{
    	// Board skin first, then the explosion skin, then one skin per active piece type.
    	List<Skin> skins = new ArrayList<>();

    	skins.add(data.skin);
    	skins.add(new ExplosionSkin());
		for (Piece pieceType: data.activePieces)
		{
			skins.add(pieceType.skin());
		}

		return skins;
	}
	
	//	----------------------------------------------------------------------

	@Override
    public final List<DrawableItem> drawables(Object resolver)
	{
    	List<DrawableItem> results = new ArrayList<DrawableItem>();

		// The resolver must be the Drawer used to cache images.
		Drawer drawer = (Drawer)resolver;
		
		// ensure unique images exist (in case we loaded new skin)
		for (int who = 1; who <= 2; who++)
		{
			for (Piece pieceType: data.activePieces)
			{
				if (data.makeAllImageIndexes)
				{
					// Builds both image indexes 0 and 1 so either can be shown without rebuilding.
					for (int idx=0; idx <=1; idx++)
					{
						String key = pieceType.skin().key(who, idx);				    	
				    	if (!drawer.containsKey(key))
				    		drawer.add(key, pieceType.skin().makeImage(drawer.cellSize(), who, idx));				    	
					}	    	
				}
				else
				{
					String key = pieceType.skin().key(who, data.pieceImageIndex);				    	
			    	if (!drawer.containsKey(key))
			    		drawer.add(key, pieceType.skin().makeImage(drawer.cellSize(), who, data.pieceImageIndex));				    	
				}
			}
		}
		
		// The explosion mark appears only right after the action that set it, since applyAction
		// resets it to -1.
		if (lastExplosion >= 0)
			results.add(new DrawableItem(lastExplosion, ExplosionSkin.key()));

		for (int who = 1; who <= data.numPlayers; who++)
		{
			// One drawable per piece, keyed so the piece's own state can choose its image.
			for (PieceState piece : pieceStates[who]) {
				String key = piece.displayKey(this, data.pieceImageIndex);

				results.add(new DrawableItem(piece.cell, key));
			}
		}

		if (data.showOffPieces)
		{
			for (int who = 1; who <= data.numPlayers; who++)
			{
				for (Piece piece: data.activePieces)
				{
					int count = getOff()[who][piece.ordinal()];
					if (count > 0)
					{
						// Off-board pieces are drawn on virtual cells past the board, one per held
						// piece type.
						int cell = offLocationForPiece(who, piece);
						// draw piece image
						String key = piece.skin().key(who, data.pieceImageIndex);
						results.add(new DrawableItem(cell, key));
						// if more than 1, draw count		
						if (count > 1)
						{
							drawPieceCount(results, (Drawer)resolver, Integer.toString(count), cell, Colours.GRAPHITE.getColour());
						}
					}
				}
			}
		}

		if (data.showAttacked)
		{
			// Marks every cell the opponent of the mover attacks, drawn in a colour that contrasts
			// with the mover.
			ThreatMap map = threatMaps.enemyThreatMap(mover);
			IBitBoard2D attacks = map.attackedCellsAll;
			for (int cell = attacks.nextSetBit(0); cell >= 0; cell = attacks.nextSetBit(cell+1))
			{
				drawText(results, (Drawer)resolver, "x", cell, (mover == 1) ? Color.BLACK : Color.WHITE, drawer.cellSize()/2);
			}
		}
		
		if (data.trace)
		{
			// check board is self-consistent
			System.out.println("========== "+histCount+" ==========");
			for (int who = 1; who <= 2; who++)
			{
				for (PieceState p: pieceStates[who])
				{
					// When tracing, checks that each piece record matches the board entry for its
					// cell.
					if (p != board[p.cell])
						System.out.println("Mismatch piece record != board record! "+p.toString(this));
				}
			}				
			for (int cell: topology().liveCells())
			{
				if (board[cell] != null)
				{
					// Checks the reverse link: the board entry's pid must be in range and point
					// back to the same object.
					if (board[cell].pid >= pieceStates[board[cell].owner].length ||
							board[cell] != pieceStates[board[cell].owner][board[cell].pid])
						System.out.println("Mismatch board record != piece record! "+board[cell].toString(this)+" vs "+((board[cell].pid >= pieceStates[board[cell].owner].length) ? "null" : pieceStates[board[cell].owner][board[cell].pid].toString(this)));
				}
			}
		}

		
		return results;
	}

	//	----------------------------------------------------------------------

	private static void drawPieceCount(List<DrawableItem> result, Drawer drawer, String text, int cell, Color colour)
	{
    	// The key combines text and colour, so each distinct label is rendered once and reused.
    	final String key = text+"#"+colour.getRGB();
    	
    	if (!drawer.containsKey(key))
    	{
    		// Text is half a cell high and as wide as half a cell per character, shifted left and
    		// up by that size.
    		final int size = drawer.cellSize()/2;
    		BufferedImage bi3 = FontUtilities.createTextImage(text, 1.0, Color.WHITE, size * text.length(), size);
    		// White and black copies offset 2 pixels either side give the coloured text a visible
    		// outline.
    		drawer.add(key+".hi", new ImageSet(-size -bi3.getWidth()/2 - 2, -size, 16, bi3));
    		BufferedImage bi = FontUtilities.createTextImage(text, 1.0, Color.BLACK, size * text.length(), size);
    		drawer.add(key+".lo", new ImageSet(-size -bi.getWidth()/2 + 2, -size, 16, bi));
    		BufferedImage bi2 = FontUtilities.createTextImage(text, 1.0, colour, size * text.length(), size);
    		drawer.add(key+".f", new ImageSet(-size -bi2.getWidth()/2, -size, 16, bi2));    		
    	}
		result.add(new DrawableItem(cell, key+".hi"));
		result.add(new DrawableItem(cell, key+".lo"));
		result.add(new DrawableItem(cell, key+".f"));
	}
	
	//	----------------------------------------------------------------------

	private static void drawText(List<DrawableItem> result, Drawer drawer, String text, int cell, Color colour, int size)
	{
    	// Same layered rendering as drawPieceCount, but centred on the cell at the given size.
    	final String key = text+"#"+colour.getRGB();
    	
    	if (!drawer.containsKey(key))
    	{
    		BufferedImage bi3 = FontUtilities.createTextImage(text, 1.0, Color.WHITE, size, size);
    		drawer.add(key+".hi", new ImageSet(-bi3.getWidth()/2 - 2, -bi3.getHeight()/2 - 2, 16, bi3));
    		BufferedImage bi = FontUtilities.createTextImage(text, 1.0, Color.BLACK, size, size);
    		drawer.add(key+".lo", new ImageSet(-bi.getWidth()/2 + 2, -bi.getHeight()/2 + 2, 16, bi));
    		BufferedImage bi2 = FontUtilities.createTextImage(text, 1.0, colour, size, size);
    		drawer.add(key+".f", new ImageSet(-bi2.getWidth()/2, -bi2.getHeight()/2, 16, bi2));    		
    	}
		result.add(new DrawableItem(cell, key+".hi"));
		result.add(new DrawableItem(cell, key+".lo"));
		result.add(new DrawableItem(cell, key+".f"));
	}
	
	//	----------------------------------------------------------------------

    public int offLocationForPiece(int who, Piece piece)
    {
		// Virtual cells start at cellCount; each player owns offColumns columns of ROWS cells,
		// 2*offColumns*ROWS in all.
		int OFFSET = topology().cellCount();
		int ROWS = data.topology.dimensions()[1];
		int ALL_EXTRA = 2*data.offColumns*ROWS;
		int count = 0;
		// count is the number of active piece types before this one that the player currently
		// holds, so held types pack without gaps.
		for (Piece p: data.activePieces)
		{
			if (p == piece)
				break;
			if (getOff()[who][p.ordinal()] > 0)
				count++;
		}
		
		switch (who)
		{
		case 1:
			return OFFSET + count;
		case 2:
			// Player 2 fills from the far end down. With 64 cells, 8 rows and 1 off column,
			// ALL_EXTRA is 16, so player 2's second held type sits at 64+16-1-1 = 78.
			return OFFSET + ALL_EXTRA - 1 - count;
		default:
			// Players other than 1 and 2 have no off-board location.
			return -1;
		}
    }

	//	----------------------------------------------------------------------

    @Override
    public final int[] getOwnedPieceCounts() {
       // Entry 0 stays 0; entries 1..numPlayers count pieces on the board only.
       int[] counts = new int[data.numPlayers + 1];
       for (int who = 1; who <= data.numPlayers; who++) {
          counts[who] += pieceStates[who].length;
       }
       return counts;
    }


    @Override
    public final String getPlayerName(final int who)
	{
		return data.playerNames[who];
	}
	
	//	----------------------------------------------------------------------
	
	@Override
    public final String getOwnerName()
	{
		return getPlayerName(mover);
	}

    //    ----------------------------------------------------------------------

	@Override
    public final TurnType getTurnType()
	{
		return TurnType.CHOICE;
	}

	//	----------------------------------------------------------------------

	@Override
    public final String getTurnTypeDescription()
	{
		return TurnType.CHOICE.toString();
	}

	//	----------------------------------------------------------------------

	@Override
    public final double[] randomActionWeights()
	{
		// Every action gets the same weight.
		return FastMaths.flatDistribution(numActions());
	}

    //    ----------------------------------------------------------------------
	
	@Override
    public final int historyCount()
	{
		return histCount;
	}

	//	----------------------------------------------------------------------

	@Override
    public final String actionDescription(int n)
	{
		// Generates first, so the index refers to the current position's list.
		return (generateActions().get(n)).notation(this);
	}
	
	//	----------------------------------------------------------------------
	
	@Override
    public final Object config()
	{
		return data.config;
	}
	
	//	----------------------------------------------------------------------

	@Override
    public final String getInitialStateDescription()
	{
		return "";
	}

	//	----------------------------------------------------------------------

	@Override
    public final boolean shouldResign(int who)
	{
		return false;
	}

	//	----------------------------------------------------------------------
	
	@Override
    public final Map<String,Object> mglDefaults()
	{
		return new HashMap<>();
	}

	//	----------------------------------------------------------------------

	/**
	 * @return number of agents playing game
	 */
	@Override
    public final int numAgents()
    {
    	return data.numPlayers;
    }
	
	//	----------------------------------------------------------------------

	@Override
    public final String name()
	{
		if (data.isChess960)
			return data.name+" (#"+data.scharnaglNumber+")";
		else
			return data.name;
	}

	//	----------------------------------------------------------------------

	@Override
    public final int getOwner()
	{
		return mover;
	}

	//	----------------------------------------------------------------------

	@Override
	public final String describeMe() {
		return JSONUtilities.stringObject(
				JSONUtilities.stringKV("type", "game"),
				JSONUtilities.stringKV("name", this.getClass().getCanonicalName())
		);
	}

	//	---------------------------------------------------------------------

    @Override
    public long hash() {
		return fullHash;
	}

	//	---------------------------------------------------------------------
	
	@Override
	public long lastHashDelta()
	{
		return lastHashDelta;
	}
	
	//	----------------------------------------------------------------------
	
    @Override
    public final long relativeActionHash(final int i)
    {
		// Generation comes first so the cache size matches the list.
		generateActions();
    	if (actionHashes == null)
		{
			actionHashes = new long[numActions()];
		}

		// Computed on first request by applying the action to a copy; a delta that is truly 0 is
		// recomputed on each request.
		if (actionHashes[i] == 0L)
		{
			ChessEngine g = deepCopy();
			g.applyNthAction(i);
			// The XOR of the hashes before and after is the action's hash delta.
			actionHashes[i] = (fullHash ^ g.hash());
		}
        return actionHashes[i];
	}
	
	//	----------------------------------------------------------------------

	@Override
	public final int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		// A single action needs no ordering and gets the order {0}.
		if (numActions() == 1) return new int[1];
		int[] weights = new int[actions.size()];
		for (int i = 0; i < weights.length; i++)
			weights[i] = actions.get(i).priority(this);
		return FastMaths.weightSort(weights);
	}
	
	//	----------------------------------------------------------------------
	
	@Override
	public final void reify()
	{
	}

	//	----------------------------------------------------------------------

	@Override
	public final void prepareForSearch()
	{
	}

	//	----------------------------------------------------------------------

	@Override
	public final boolean isStable()
	{
		return true;
	}
	
	//	----------------------------------------------------------------------

	@Override
	public final boolean isHeuristic()
	{
		return true;
	}
	
	//	----------------------------------------------------------------------

    @Override
    public final ChessEngine deepCopy()
	{
    	return new ChessEngine(this);
	}

	//	----------------------------------------------------------------------

	@Override
	public final boolean supportsZobristHashing()
	{	
		return true;
	}
	
	//	----------------------------------------------------------------------

	@Override
	public final void nullMove()
	{
		// Applies a pass through the full applyAction path without the legality test.
		applyAction(new Pass());
	}

	//	----------------------------------------------------------------------

	public final boolean isPassable(PieceState piece, int cell)
	{
		// Any occupied cell blocks passage, whoever owns it.
		if (board[cell] == null)
			return true;
		return false;
	}
	
	//	----------------------------------------------------------------------

	public final boolean isLegalPassiveEndpoint(PieceState piece, int cell)
	{
		// When moves are restricted in check, a non-royal piece may only end on a cell the enemy
		// attacks.
		if (data.restrictMovesWhenInCheck && !isWinByCapture(piece) && isInCheck() && !isAttacked(cell))
			return false;
		
		// An empty cell is accepted unless a royal piece would enter an attacked cell while moves
		// are restricted.
		if (board[cell] == null)
			if (!isWinByCapture(piece) || !isAttacked(cell) || !data.restrictMovesWhenInCheck)
				return true;

		return false;
	}

	public final boolean isLegalPassiveEndpoint(Piece pieceType, int cell)
	{
		// Used for drops: the same in-check rule applies to non-royal piece types.
		if (data.restrictMovesWhenInCheck && !pieceType.isRoyal() && isInCheck()  && !isAttacked(cell))
			return false;

		// A royal piece type is never dropped on an attacked cell, even when moves are not
		// restricted.
		if (board[cell] == null)
			if (!pieceType.isRoyal() || !isAttacked(cell))
				return true;

		return false;
	}
	
	//	----------------------------------------------------------------------

	public final boolean canCapture(PieceState piece, int to)
	{
		// Captures need an enemy piece on the target; a royal capturer may not take on an attacked
		// cell while moves are restricted.
		if (isEnemy(piece.owner, to))
			if (!isWinByCapture(piece) || !isAttacked(to) || !data.restrictMovesWhenInCheck)
				return true;
		return false;
	}

	//	----------------------------------------------------------------------
	
	private final boolean isEnemy(int who, int cell)
	{
		// Empty cells hold no enemy; any different owner counts as one.
		if (board[cell] == null) 
			return false;
		if (board[cell].owner != who)
			return true;
		return false;
	}
	
	//	----------------------------------------------------------------------
	
	private final boolean isFriend(int who, int cell)
	{
		if (board[cell] == null) 
			return false;
		if (board[cell].owner == who)
			return true;
		return false;
	}

	//	----------------------------------------------------------------------

	public final boolean canAttack(PieceState piece, int to)
	{
		// Every target is considered attackable.
		return true;
	}
	
	//	----------------------------------------------------------------------
	
	public final boolean lastMoveWasMultiPawn()
	{
		return lastMoveWasMultiPawn;
	}
	
	
	public final PieceState pieceForCell(int cell)
	{
		return board[cell];
	}

	public final boolean isAttacked(int cell)
	{
		// Without threat maps every cell is treated as attacked; otherwise attacks are those of
		// the mover's opponents.
		if (threatMaps != null) {
			if (threatMaps.enemyThreatMap(mover).cellAttacks[cell] <= 0)
				return false;
		}
		return true;
	}

	public final boolean isThreatened(int cell)
	{
		// Without threat maps no cell is threatened; otherwise a cell counts if attacked or marked
		// as threatened.
		if (threatMaps == null)
			return false;
		ThreatMap enemyThreatMap = threatMaps.enemyThreatMap(mover);
		if ((enemyThreatMap.cellAttacks[cell] > 0) || enemyThreatMap.threatenedCells.get(cell))
			return true;
		return false;
	}

	@Override
	public final Object query(String property)
	{
		throw new UnsupportedOperationException();
	}

	//	----------------------------------------------------------------------

	public final void putNewPieceOnBoard(Piece pieceType, int cell, int player)
	{
		// Occupied cells are refused, so setup lists cannot stack pieces.
		if (board[cell] != null)
			throw new IllegalStateException("Tried to add ("+getPlayerName(player)+","+pieceType+","+topology().cellToDescription(cell)+") to an occupied space.");
		// The new piece's pid is the current array length, so it lands in the slot added by the
		// next line.
		final PieceState state = new PieceState(pieceType, cell, player, false, pieceStates[player].length);
		pieceStates[player] = Arrays.copyOf(pieceStates[player], pieceStates[player].length + 1);
		pieceStates[player][state.pid] = state;
		// The piece's key, scores and both value totals are added before consequences run, so
		// rules triggered by the placement see a complete record.
		updateAllHashes(state.hash(data));
		incrementalScoresMid[state.owner] += state.scoreMid(this);
		incrementalScoresEnd[state.owner] += state.scoreEnd(this);
		increaseAllPieceValues(state);
		board[cell] = state;
		// From cell -1 marks the placement as a drop for the consequence rules.
		data.consequence.applyConsequences(this, -1, cell, Consequence.MoveType.DROP);
	}

	//	----------------------------------------------------------------------

	public final void movePiece(final int from, final int to)
	{
		// Recorded before moving, and pawn status is read before pickUp empties the cell.
		setLast(from, to);
		if(pieceForCell(from).pieceType.isPawn())
			setBoredomCounter(0);
		final PieceState state = pickUp(from);
		// moveTo gives the state for the new cell, which putDown stores under the same pid.
		putDown(to, state.moveTo(to));
		data.consequence.applyConsequences(this, from, to, Consequence.MoveType.MOVE_NOPROMOTE);
	}

	private final void setLast(int from, int to)
	{
		if (lastFrom >= 0)
			updateAllHashes(data.lastFromHash[lastFrom]);
		lastFrom = from;
		if (lastFrom >= 0)
			updateAllHashes(data.lastFromHash[lastFrom]);

		if (lastTo >= 0)
			updateAllHashes(data.lastToHash[lastTo]);
		lastTo = to;
		if (lastTo >= 0)
			updateAllHashes(data.lastToHash[lastTo]);
	
		setMoveOrigin(from);
	}

	//	----------------------------------------------------------------------

	public final void simultaneousMove(final int from1, final int to1, final int from2, final int to2)
	{
		// Both pieces are lifted before either is placed, so the two can swap cells. Last-move
		// memory and boredom are left unchanged.
		PieceState state1 = pickUp(from1);
		PieceState state2 = pickUp(from2);
		putDown(to2, state2.moveTo(to2));
		putDown(to1, state1.moveTo(to1));
		data.consequence.applyConsequences(this, from1, to1, Consequence.MoveType.MOVE_NOPROMOTE);
		data.consequence.applyConsequences(this, from2, to2, Consequence.MoveType.MOVE_NOPROMOTE);
	}

	//	----------------------------------------------------------------------

	public final void moveCapture(final int from, final int to)
	{
		setLast(from, to);
		setBoredomCounter(0);
		// The victim is removed before the mover is lifted; deletePiece may renumber a piece and
		// update board[from], which pickUp then reads.
		deletePiece(to);

		final PieceState state = pickUp(from);
		putDown(to, state.moveTo(to));
		data.consequence.applyConsequences(this, from, to, Consequence.MoveType.CAPTURE_NOPROMOTE);
	}

	//	----------------------------------------------------------------------

	public final void moveCapturePromote(final int from, final int to, final int cap, final Piece newType)
	{
		setLast(from, to);
		if(pieceForCell(from).pieceType.isPawn())
			setBoredomCounter(0);
		// cap is the captured cell, which may differ from to; a negative value means no capture.
		if (cap >= 0)
		{
			setBoredomCounter(0);
			deletePiece(cap);
		}

		final PieceState pstate1 = pickUp(from);
		// A null newType moves without promotion; otherwise the piece is replaced by the new type
		// on arrival.
		if (newType == null)
		{
			putDown(to, pstate1.moveTo(to));
			data.consequence.applyConsequences(this, from, to, (cap>=0) ? Consequence.MoveType.CAPTURE_NOPROMOTE : Consequence.MoveType.MOVE_NOPROMOTE);
		}
		else
		{
			putDown(to, pstate1.promote(newType, to));
			data.consequence.applyConsequences(this, from, to, (cap>=0) ? Consequence.MoveType.CAPTURE_PROMOTE : Consequence.MoveType.MOVE_PROMOTE);
		}
	}

	//	----------------------------------------------------------------------

	public final void multiMove(final int from, final int[] path, final Piece newType)
	{
		if(pieceForCell(from).pieceType.isPawn())
			setBoredomCounter(0);
		// The final path cell is the destination.
		final int to = path[path.length - 1];
		
		final PieceState pstate1 = pickUp(from);
		boolean captured = false;
		// Every occupied cell on the path is captured, including the destination. The mover is
		// already lifted, so its own start cell is never counted.
		for (int next : path)
		{
			if (pieceForCell(next) != null)
			{
				setBoredomCounter(0);
				deletePiece(next);
				captured = true;
			}
		}
		
		// Recorded only after captures, since deletePiece changes capture memory, not lastFrom or
		// lastTo.
		setLast(from, to);
		putDown(to, (newType == null) ? pstate1.moveTo(to) : pstate1.promote(newType, to));
		data.consequence.applyConsequences(this, from, to, captured
				? ((newType == null) ? Consequence.MoveType.CAPTURE_NOPROMOTE : Consequence.MoveType.CAPTURE_PROMOTE)
				: ((newType == null) ? Consequence.MoveType.MOVE_NOPROMOTE : Consequence.MoveType.MOVE_PROMOTE));
	}

	//	----------------------------------------------------------------------

	public final void promoteOnly(final int cell, final Piece newType)
	{
		// A promotion in place records the cell as both from and to.
		setLast(cell, cell);
		final PieceState pstate1 = pickUp(cell);
		putDown(cell, pstate1.promote(newType, cell));
		data.consequence.applyConsequences(this, cell, cell, Consequence.MoveType.PROMOTE_ONLY);
	}

	//	----------------------------------------------------------------------

	/**
	 * use move onto "to" to capture on cell "cap" 
	 */
	public final void indirectCapture(final int from, final int to, final int cap)
	{
		// Capture happens at cap while the mover ends on to, so the two cells may differ.
		setLast(from, to);
		setBoredomCounter(0);
		deletePiece(cap);
		final PieceState state = pickUp(from);
		putDown(to, state.moveTo(to));
		data.consequence.applyConsequences(this, from, to, Consequence.MoveType.CAPTURE_NOPROMOTE);
	}

	private final void increaseAllPieceValues(PieceState state) {
		// Royal pieces are left out of the phase totals, so losing one does not shift the game
		// phase.
		if (!isWinByCapture(state)) {
			currentPieceValues += state.baseValueEnd(this);
			totalPieceValues += state.baseValueEnd(this);
		}
	}

	private void increaseCurrentPieceValues(PieceState state) {
		if (!isWinByCapture(state)) {
			currentPieceValues += state.baseValueEnd(this);
		}
	}

	private void decreaseCurrentPieceValues(PieceState state) {
		if (!isWinByCapture(state)) {
			currentPieceValues -= state.baseValueEnd(this);
		}
	}

	//	----------------------------------------------------------------------

	public final void updateAllHashes(long delta)
	{
		// XOR is its own inverse, so applying the same delta twice removes it again.
		fullHash ^= delta;
		stateHash ^= delta;
	}

	private final void updateFullHash(long delta)
	{
		// Keys applied here stay out of stateHash and so do not affect repetition counting.
		fullHash ^= delta;
	}

	//	----------------------------------------------------------------------
	// Update off pieces depending on the piece status
	
	public final void updateOff(Piece piece, final int who, int delta)
	{
		int pieceIndex = piece.ordinal(); 
		// The key for the old count is XORed out and the key for the new count in. Going from 2
		// held to 1 swaps offboardHashes[type][who][2] for [1].
		offCount[who] += delta;
		updateAllHashes(data.offboardHashes[pieceIndex][who][getOff()[who][pieceIndex]]);
		getOff()[who][pieceIndex] += delta;
		updateAllHashes(data.offboardHashes[pieceIndex][who][getOff()[who][pieceIndex]]);
		// With drops enabled, held pieces contribute to scores; the sign of delta decides whether
		// the base value plus offboardWt is added or removed.
		if (data.hasDrops) {
			BasePieceValues vals = data.basePieceValues.get(who).get(piece);
			if (delta > 0) {
				incrementalScoresMid[who] += vals.baseMidValue + data.offboardWt;
				incrementalScoresEnd[who] += vals.baseEndValue + data.offboardWt;
			} else {
				incrementalScoresMid[who] -= vals.baseMidValue + data.offboardWt;
				incrementalScoresEnd[who] -= vals.baseEndValue + data.offboardWt;			
			}
		}
	}

	//	----------------------------------------------------------------------

	public static final boolean isWinByCapture(PieceState s)
	{
		// A piece counts as win-by-capture exactly when its type is royal.
		return s.pieceType.isRoyal();
	}

	//	----------------------------------------------------------------------

	public final PieceState deletePiece(int from)
	{
		// pickUp removes the victim's key, scores and board entry before it is recorded as the
		// last capture.
		final PieceState state = pickUp(from);
		setLastCapture(state);
		// RECYCLE returns the demoted type to the victim's owner, CLAIM gives it to the mover,
		// other behaviours send nothing to a hand.
		switch(data.captureBehaviour)
		{
		case RECYCLE:
			updateOff(data.demotions.get(state.pieceType), state.owner, 1);
			break;
		case CLAIM:
			updateOff(data.demotions.get(state.pieceType), mover, 1);
			break;
		default:
			break;
		}

		// Removal swaps the last piece into the freed slot. With pids 0..4, deleting pid 1
		// renumbers pid 4 as pid 1 and shrinks the array to length 4.
		final PieceState last = pieceStates[state.owner][pieceStates[state.owner].length-1];

		// If the victim was itself the last entry, pickUp already cleared that slot, so only the
		// shrink is needed.
		if(last != null){
			final PieceState newState = last.changePid(state.pid);
			pieceStates[newState.owner][newState.pid] = newState;
			board[newState.cell] = newState;
		}
		pieceStates[state.owner] = Arrays.copyOf(pieceStates[state.owner], pieceStates[state.owner].length - 1);

		return state;
	}

	//	----------------------------------------------------------------------

	private final PieceState pickUp(final int from)
	{		
		// The cell must be occupied. The piece's key, scores and current value are removed, and
		// its slot is nulled until putDown or deletePiece fills it.
		final PieceState state = board[from];
		updateAllHashes(state.hash(data));
		incrementalScoresMid[state.owner] -= state.scoreMid(this);
		incrementalScoresEnd[state.owner] -= state.scoreEnd(this);
		decreaseCurrentPieceValues(state);
		board[from] = null;
		pieceStates[state.owner][state.pid] = null;
		return state;
	}

	//	----------------------------------------------------------------------

	private final void putDown(final int to, final PieceState newState)
	{
		// Reuses the piece's pid slot, so the arrays keep their length across a move.
		pieceStates[newState.owner][newState.pid] = newState;
		updateAllHashes(newState.hash(data));
		incrementalScoresMid[newState.owner] += newState.scoreMid(this);
		incrementalScoresEnd[newState.owner] += newState.scoreEnd(this);
		increaseCurrentPieceValues(newState);
		board[to] = newState;
	}

	//	----------------------------------------------------------------------

	public final boolean isLegalAction(ChessAction action)
	{
		// Not threatened and no constraints means every generated move is accepted without
		// testing.
		if (!isThreatened && data.constraints.length == 0)
			return true;
		
		if (data.trace)
			System.out.println("Testing "+action.notation(this));

		// The action is tried on a copy, so the real state is never changed by testing.
		ChessEngine copy = deepCopy();
		// Clearing the copy's last capture and last drop means a capture or drop by the tested
		// action is the only one recorded when the constraints run.
		copy.setLastCapture(null);
		copy.lastAdd = -1;
		
		action.apply(copy);

		// update check status on copy
		copy.setThreatMaps();
		// Threats and the check flag are recomputed on the copy so the test sees the position
		// after the action.
		copy.setInCheckFlag();
		
		if (copy.isInCheck())
		{
			if (data.trace)
				System.out.println(action.notation(this)+" rejected - check!");
			return false;
		}
			
		// Any forbidding constraint rejects the action.
		for (Constraint constraint : data.constraints)
			if (constraint.isForbidden(copy))
			{
				if (data.trace)
					System.out.println(action.notation(this)+" rejected - constraint!");
				return false;
			}
		
		if (data.trace)
			System.out.println(action.notation(this)+" accepted!");
		return true;
	}

	//----------------------------------------------------------------------

	public final void addCapture(PieceState state, final int from, final int to)
	{
		// When the promotion rule adds promoting versions itself, the plain capture is not added.
		if (data.promotionRule.addCapturePromotes(this, state, from, to, to))
			return;

		Capture action = new Capture(from, to, to);
		if (isLegalAction(action))
		{
			// A legal capture marks the position unstable.
			setStable(false);
			actions.add(action);
		}
	}

	//----------------------------------------------------------------------

	public final void addIndirectCapture(PieceState state, final int from, final int to, final int cap)
	{
		if (data.promotionRule.addCapturePromotes(this, state, from, to, cap))
			return;

		Capture action = new Capture(from, to, cap);
		if (isLegalAction(action))
		{
			setStable(false);
			actions.add(action);
		}
	}

	//----------------------------------------------------------------------

	public final void addTranslate(PieceState state, final int from, final int to)
	{
		// The promotion rule may add promoting versions instead of the plain move.
		if (data.promotionRule.addTranslatePromotes(this, state, from, to))
			return;

		Translate action = new Translate(from, to);
		if (isLegalAction(action))
			actions.add(action);
	}

	//----------------------------------------------------------------------

	public final void addAdd(final int to, Piece piece)
	{
		// Drops pass the same legality test as moves.
		Add action = new Add(to, piece);
		if (isLegalAction(action))
			actions.add(action);
	}

	//----------------------------------------------------------------------

	public final void addMultiMove(final PieceState state, final int from, final int[] path)
	{
		if (data.promotionRule.addMultiMovePromotes(this, state, from, path))
			return;

		MultiStep action = new MultiStep(from, path, null);
		if (isLegalAction(action))
			actions.add(action);
	}

	//----------------------------------------------------------------------

	public final void addPass()
	{
		Pass action = new Pass();
		if (isLegalAction(action))
			actions.add(action);
	}

	//----------------------------------------------------------------------

	public final void addPassPromote(final int cell, final Piece newType)
	{
		ChessAction action = new PassPromote(cell, newType);
		if (isLegalAction(action))
			actions.add(action);
	}

	//----------------------------------------------------------------------

	public final void addMultiPawnMove(final int from, final int[] via, final int to)
	{
		// The promotion rule may take over and add promoting multi-step pawn moves.
		if (data.promotionRule.addPawnMultimovePromotes(this, pieceForCell(from), from, via, to))
			return;

		PawnMultiMove action = new PawnMultiMove(from, via, to, null);
		if (isLegalAction(action))
			actions.add(action);
	}

	//----------------------------------------------------------------------

	public final void addCastle(CastlingRequirements req)
	{
		Castle action = new Castle(req);
		if (isLegalAction(action))
			actions.add(action);
	}

	//----------------------------------------------------------------------

	public final void setResultDraw()
	{
		// A draw is stored as -1 with its own result key; WINNER_HASH_OFFSET shifts negative
		// results to valid table indexes.
		winner = -1;
		updateAllHashes(data.winnerHash[ChessImmutables.WINNER_HASH_OFFSET+winner]);
	}

	//----------------------------------------------------------------------

	public final void setResultWin(final int who)
	{
		winner = who;
		updateAllHashes(data.winnerHash[ChessImmutables.WINNER_HASH_OFFSET+winner]);
	}

	//----------------------------------------------------------------------

	public final void setResultLoss(final int who)
	{
		// if no result yet, it's a loss for who
		if (winner == 0)
		{
			// who^3 maps player 1 to 2 and player 2 to 1, giving the win to the opponent.
			winner = who^3;
			updateAllHashes(data.winnerHash[ChessImmutables.WINNER_HASH_OFFSET+winner]);
		}
		else
		// if already conflicting result, it's a draw
		if (winner != who)
		{
			// The previous result's key is XORed out before the draw key is XORed in.
			updateAllHashes(data.winnerHash[ChessImmutables.WINNER_HASH_OFFSET+winner]);
			winner = -1;
			updateAllHashes(data.winnerHash[ChessImmutables.WINNER_HASH_OFFSET+winner]);			
		}
	}

	//----------------------------------------------------------------------

	public final int getRepetitions()
	{
		// Counts include the current occurrence, since applyAction increments after reaching a
		// position.
		return repetitions.get(stateHash);
	}

	//----------------------------------------------------------------------

	private final void incrementRepetitions()
	{
		// A first sighting stores 1; later sightings add one.
		Long key = stateHash;
		Integer count = repetitions.get(key);
		if (count == null)
			repetitions.put(key, 1);
		else
		{
			int oldVal = count.intValue();
			repetitions.put(key, oldVal+1);
		}
	}

	//----------------------------------------------------------------------

	public final void setBoredomCounter(int newVal)
	{
		// Only fullHash changes, so boredom never splits repetition counts.
		updateFullHash(data.boringTurnHashes[boredomCounter]);
		boredomCounter = newVal;
		updateFullHash(data.boringTurnHashes[boredomCounter]);
	}

	//----------------------------------------------------------------------

	public final int getBoredomCounter()
	{
		return boredomCounter;
	}

	//----------------------------------------------------------------------

	public final boolean hasLegalMoves()
	{
		// With no cached list, a quick search stops at the first legal action, and the partial
		// list is cleared so it is never mistaken for a full one.
		if (actions.isEmpty())
		{
			generateMyMoves(true);
			if (actions.isEmpty() && data.hasDrops)
				generateDrops(true);
			boolean hasLegal = !actions.isEmpty();
			actions.clear();
			return hasLegal;
		}
		else if (actions.size() > 1 || (actions.size() == 1 && !(actions.get(0) instanceof Resign)))
		{
			return true;
		}
		return false;
	}

	//----------------------------------------------------------------------

	public final boolean allRoyalsInCheck(final int who)
	{
		// True only when every royal cell of who is attacked by the enemy.
		return this.threatMaps.enemyThreatMap(who).attackedCellsAll.contains(this.threatMaps.myThreatMap(who).royalCells);
	}

	//----------------------------------------------------------------------

	public final boolean isInCheck()
	{
		return isInCheck;
	}

	//----------------------------------------------------------------------

	public final double interpolate(final double mid, final double end)
	{
		// No linear interpolation if value weight phase is static
		if (currentPieceValues >= totalPieceValues || totalPieceValues == 0)
			return mid;
		// nb. as values get lower (towards endgame), the phase => 0 
		final double phase = currentPieceValues / totalPieceValues;
		// With current 30 and total 40 the phase is 0.75, giving 0.75*mid + 0.25*end.
		return mid*phase + end*(1-phase);
	}
	
	//----------------------------------------------------------------------

	public final boolean isDefending(final PieceState piece, int to)
	{
		// Only cells held by the same owner count as defended.
		return isFriend(piece.owner, to);
	}
	
	//----------------------------------------------------------------------

	public final boolean isEnemyRoyalSquare(final PieceState pieceState, final int to)
	{
		final PieceState piece = pieceForCell(to);
		// True only for a royal piece owned by someone other than the given piece's owner.
		if (piece != null && piece.pieceType.isRoyal())
			if (piece.owner != pieceState.owner)
				return true;
		return false;
	}

	//	----------------------------------------------------------------------

    @Override
    public String toString()
    {
		StringBuilder sb = new StringBuilder();
		Topology t = topology();
		int ROWS = t.dimensions()[1];
		int COLS = t.dimensions()[0];

		sb.append("====== board ======\n");
		sb.append("    ");
		for (int c = 0; c < COLS; c++)
		{
			sb.append(" ").append((char) ('a' + c)).append(" ");
		}
		sb.append("\n");
		sb.append("   +");
		for (int c = 0; c < COLS; c++)
		{
			sb.append("---");
		}
		sb.append("+\n");
		// Rows are printed from top to bottom, with file letters from 'a' above and below.
		for (int r = ROWS - 1; r >= 0; r--)
		{
			sb.append(String.format("%2d", r));
			sb.append(" |");
			for (int c = 0; c < COLS; c++)
			{
				final int cell = t.calcCellId(c, r);
				final PieceState state = pieceForCell(cell);
				if (state == null)
					sb.append(" . ");
				else
				{
					final String notation = state.pieceType.notation();
					// Player 1 pieces show their notation padded to two characters; others are
					// wrapped in # marks.
					if (state.owner == 1)
						sb.append(String.format("%2s", notation)).append(" ");
					else
						sb.append("#").append(notation).append("#");
				}
			}
			sb.append("|").append(String.format("%2d", r)).append("\n");
		}
		sb.append("   +");
		for (int c = 0; c < COLS; c++)
		{
			sb.append("---");
		}
		sb.append("+\n");
		sb.append("    ");
		for (int c = 0; c < COLS; c++)
		{
			sb.append(" ").append((char) ('a' + c)).append(" ");
		}
		sb.append("\n");
		sb.append("\n").append(stateDescription());
		return sb.toString();
	}

	//----------------------------------------------------------------------

	@Override
	public boolean isFogOfWar()
	{
		return data.isFogOfWar;
	}

	//----------------------------------------------------------------------

	@Override
	public String textForCell(int cell) {
		// Cells outside the board array have no tooltip.
		if (cell < 0 || cell >= board.length)
			return null;
		final StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		final PieceState state = pieceForCell(cell);
		if (state == null)
		{
			if (data.showHeuristics)
			{
				sb.append("Heuristics:<hr/>");
				sb.append("Total incremental: w=").append(String.format("%,.2f", incrementalScoresMid[1])).append(", b=").append(String.format("%,.2f", incrementalScoresMid[2])).append("<br/>");
				// On an empty cell, lists the cell weight of each of the mover's piece types,
				// adding a type only when set.add returns true.
				final PieceSet set = data.pieceResolver.emptySet();
				sb.append("Cell Values:<hr/>");
				for (PieceState p: pieceStates[mover])
				{
					if (set.add(p.pieceType))
					{
						BasePieceValues vals = data.basePieceValues.get(mover).get(p.pieceType);
						sb.append(p.pieceType).append(": ").append(String.format("%,.2f", interpolate(vals.midgameCellWeights[cell], vals.endgameCellWeights[cell]))).append(" (").append(String.format("%,.2f", vals.midgameCellWeights[cell])).append("/").append(String.format("%,.2f", vals.endgameCellWeights[cell])).append(")<br/>");
					}
				}
			}
		}
		else
		{
			sb.append(state.pieceType.name()).append(" (").append(state.pieceType.notation()).append(")").append("<hr/>");
			// Footnotes are shown with their first web address turned into a link.
			sb.append(hyperlink(state.pieceType.footnotes()));
			sb.append("<br/>");
			sb.append("<br/>");
			state.pieceType.generator().describeMoves(this, state.pieceType, state.owner, sb);
			sb.append("<br/>");
			// Lists the types this piece may promote to, separated by commas.
			PieceSet promotions = data.promotionRule.promotionsForPiece(this, state.owner, state.pieceType);
			if (promotions.size() > 0)
			{
				sb.append("Promotes to: ");
				boolean first = true;
				for (Piece p: promotions)
				{
					if (!first) sb.append(",");
					first = false;
					sb.append(p);
				}
			}
			if (data.showHeuristics)
			{
				// Heuristic details use the mover's value tables even when the piece belongs to
				// the other player.
				BasePieceValues vals = data.basePieceValues.get(mover).get(state.pieceType);
				double[] scores = new double[data.numPlayers+1];
				SearchtimeEvaluator eval = state.pieceType.pieceEvaluationGenerator();
				eval.addToScores(this, state, scores);
				sb.append("<br/>");
				sb.append("<br/>");
				sb.append("Heuristics:<hr/>");
				sb.append("Total incremental: w=").append(String.format("%,.2f", incrementalScoresMid[1])).append(", b=").append(String.format("%,.2f", incrementalScoresMid[2])).append("<br/>");
				sb.append("piece value<br/>&nbsp;&nbsp;&nbsp;&nbsp;current: ").append(String.format("%,.2f", state.currentValue(this))).append("<br/>");
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;runtime:").append(String.format("%,.2f", scores[state.owner])).append("<br/>");
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;base:").append(String.format("%,.2f", vals.baseMidValue)).append("/").append(String.format("%,.2f", vals.baseEndValue)).append("<br/>");
				sb.append("cell score: ").append("mid=").append(String.format("%,.2f", vals.midgameCellWeights[cell])).append(", end=").append(String.format("%,.2f", vals.endgameCellWeights[cell])).append(", current=").append(String.format("%,.2f", interpolate(vals.midgameCellWeights[cell], vals.endgameCellWeights[cell]))).append("<br/>");
				sb.append(state.pieceType.pieceEvaluationGenerator().explainScores(this, state));
			}
		}
		sb.append("</html>");
		return sb.toString();
	}

	private static String hyperlink(String footnotes)
	{
		// Looks for the first http: address, then https:.
		int urlStart = footnotes.indexOf("http:");
		if (urlStart < 0)
			urlStart = footnotes.indexOf("https:");

		// The link ends after .html, else after .htm; a missing match gives -1+5 = 4 or -1+4 = 3,
		// both below 5, so the link then runs to the end of the text.
		int urlEnd = footnotes.indexOf(".html")+5;
		if (urlEnd < 5)
			urlEnd = footnotes.indexOf(".htm")+4;

		if (urlEnd < 5)
			urlEnd = footnotes.length();

		// The text is returned unchanged when no address is found or the end lies before its
		// start.
		if (urlStart >= 0 && urlEnd > urlStart)
		{
			String url = footnotes.substring(urlStart, urlEnd);
			return footnotes.substring(0, urlStart)+"<a href=\""+url+"\">"+url+"</a>"+footnotes.substring(urlEnd);
		}

		return footnotes;
	}

	//----------------------------------------------------------------------

	public void setLastAdd(int cell)
	{
		// Adds the drop cell's lastToHash key; applyAction removes it when a new action starts or
		// the turn passes.
		lastAdd = cell;
    	updateAllHashes(data.lastToHash[cell]);
	}

	//	----------------------------------------------------------------------

	@Override
	public final int[] calcHeuristics() {
		// interpolated incremental values, plus per-piece and end condition terms
		double[] scores = new double[] { 0, interpolate(incrementalScoresMid[1], incrementalScoresEnd[1]), interpolate(incrementalScoresMid[2], incrementalScoresEnd[2]) };
		// Index 0 is unused; per-piece evaluators and end conditions add their terms on top of the
		// interpolated totals.
		for (int who = 1; who <= data.numPlayers; who++) {
			for (PieceState state : pieceStates[who]) {
				SearchtimeEvaluator eval = state.pieceType.pieceEvaluationGenerator();
				eval.addToScores(this, state, scores);
			}
		}
		for (EndCondition end: data.endConditions)
		{
			end.addToScores(this, null, scores);
		}
		int[] result = new int[3];
		// Casting truncates towards zero, so fractions of a point are lost.
		result[1] = (int) scores[1];
		result[2] = (int) scores[2];
		return result;
	}

	//	----------------------------------------------------------------------
	
	public final boolean isEmptyActionsList()
	{
		return actions.isEmpty();
	}

	//	----------------------------------------------------------------------
	
	public final void setLastExplosion(int lastExplosion)
	{
		this.lastExplosion = lastExplosion;
	}

	//	----------------------------------------------------------------------
	
	public final int lastAdd()
	{
		return lastAdd;
	}

	//	----------------------------------------------------------------------
	
	public final int lastFrom()
	{
		return lastFrom;
	}

	//	----------------------------------------------------------------------
	
	public final boolean isLastVia(int cell)
	{
		// Linear scan, since a multi-step path holds only a few cells.
		for (int test: lastVia)
			if (test == cell)
				return true;
		return false;
	}

	//	----------------------------------------------------------------------
	
	public final int lastTo()
	{
		return lastTo;
	}

	//	----------------------------------------------------------------------
	
	public int turnCount()
	{
		return turnCount;
	}

	//	----------------------------------------------------------------------
	
	public final int[][] getOff()
	{
		return off;
	}

	//	----------------------------------------------------------------------
	
	public final void setStable(boolean isStable)
	{
		// Called with true before generation and false when a capture is added.
		this.isStable = isStable;
	}

	//	----------------------------------------------------------------------
	
	public final void addAction(ChessAction action)
	{
		// Adds without the legality test, so callers must have checked the action.
		actions.add(action);
	}

	//	----------------------------------------------------------------------

	public final void setReason(String reason)
	{
		this.reason = reason;
	}

	//---------------------------------------------------------------------------

	private static final int[] EMPTY_INT_ARRAY = new int[0];
	
}

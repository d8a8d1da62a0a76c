/*
 * Holds a two-player hex-board game state for minimax search, with each side's pieces in six
 * bitboard layers (support, strike and centrepiece for players 1 and 2) plus a shared set of empty
 * cells. init builds the board, lays out the chosen start and precomputes distance weights.
 * generateActions lists legal actions, and applyAction changes the layers and the incremental
 * hash, then calls advanceStep to update the mover, the per-turn step budget and the winner. In
 * the empty start the first 26 actions are placements; after that, support and strike groups move
 * or swap onto cells bordering their group. calcHeuristics scores positions by group connectivity
 * and by closeness to the enemy centrepiece and to the middle cell index.
 */
package game.naylor;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;

public final class Fibonacci extends BaseGame implements MinimaxGame
{
	/**
	 * Indexed by layer, so each name appears twice, once per player; AddPiece reads it for its
	 * notation.
	 */
	final static String[] LAYER_NAMES = new String[]
		{ "Support", "Support", "Strike", "Strike", "Centrepiece", "Centrepiece" };
	/**
	 * These three tables map a player number (1 or 2) to that player's layer, with slot 0 set to
	 * -1 so player numbers index directly: player 1 owns layers 0, 2 and 4, and player 2 owns 1, 3
	 * and 5.
	 */
	private final static int IDX_SUPPORT_LAYER[] = new int[] {-1, 0, 1};
	private final static int IDX_STRIKE_LAYER[] = new int[] {-1, 2, 3};
	private final static int IDX_CENTRE_LAYER[] = new int[] {-1, 4, 5};

	// Starting positions
	private final static int SUPPORT_START[] = new int[] {5, 6, 7, 16, 17, 27};
	private final static int STRIKE_START[] = new int[] {8, 9, 10, 19, 20, 30};
	private final static int CENTRE_START = 18;
	/**
	 * The _X lists serve the "edge" start and the _Y lists the "expert" start. Like the standard
	 * lists, they give player 1's cells, and init places player 2's pieces at the mirrored cells.
	 */
	private final static int SUPPORT_START_X[] = new int[] {5, 6, 7, 8, 9, 15};
	private final static int STRIKE_START_X[] = new int[] {21, 32, 43, 54, 65, 75};
	private final static int CENTRE_START_X = 10;
	private final static int SUPPORT_START_Y[] = new int[] {72, 73, 74, 85, 62, 52};
	private final static int STRIKE_START_Y[] = new int[] {5, 6, 7, 8, 9, 20};
	private final static int CENTRE_START_Y = 10;
	/**
	 * Piece kinds passed to FibonacciPieceSkin.key when drawing; these are not layer indices.
	 */
	final static int TYPE_SUPPORT = 0;
	final static int TYPE_STRIKE = 1;
	final static int TYPE_CENTRE = 2;

	private Context2D context;
	private IBitBoard2D liveCells;
	/**
	 * addPiece clears a cell here and removePiece sets it, so empties tracks the live cells that
	 * hold no piece.
	 */
	private IBitBoard2D empties;
	private IBitBoard2D[] board;
	/**
	 * True only for startType "empty", which turns the first 26 actions into placements.
	 */
	private boolean startEmpty;
	private String startDescription;

	private int turnCount;	// 1-6 inclusive
	private int stepsRemaining;	// steps left in the current turn

	private long stepHashes[];	// Index by steps remaining.
	private long turnHashes[];	// Index by turn count

	// Weights by hexagonal distance: nearer cells weigh more, none beyond 12 steps
	private double DISTANCE_WEIGHTS[][];

	// Heuristic weightings
	private double combinedConnectedWt = 5;
	/**
	 * These defaults repeat the fallbacks that init reads from the definition.
	 */
	private double strikeConnectedWt = 50;
	private double supportConnectedWt = 20;
	private double centreThreatsWt = 1000000;
	private double strikeDistanceWt = 11;
	private double supportDistanceWt = 10;
	private double centreEnemyCentrepieceWt = 100;
	private double pieceCentreWt = 1;

	public Fibonacci()
	{ }

	@Override
	public final Fibonacci deepCopy()
	{
		return new Fibonacci(this);
	}

	/**
	 * Board layers and empties are deep-copied because applyAction changes them. context,
	 * liveCells, the step and turn hash arrays and DISTANCE_WEIGHTS are only read after init, so
	 * copies share them.
	 */
	public Fibonacci(Fibonacci that)
	{
		super(that);
		context = that.context;
		board = new IBitBoard2D[that.board.length];
		for (int who=0; who < board.length; ++who)
			if (that.board[who] != null)
				board[who] = that.board[who].deepCopy();
		empties = that.empties.deepCopy();
		startEmpty = that.startEmpty;
		liveCells = that.liveCells;
		turnCount = that.turnCount;
		stepsRemaining = that.stepsRemaining;
		stepHashes = that.stepHashes;
		turnHashes = that.turnHashes;
		DISTANCE_WEIGHTS = that.DISTANCE_WEIGHTS;
		startDescription = that.startDescription;

		combinedConnectedWt = that.combinedConnectedWt;
		strikeConnectedWt = that.strikeConnectedWt;
		supportConnectedWt = that.supportConnectedWt;
		centreThreatsWt = that.centreThreatsWt;
		strikeDistanceWt = that.strikeDistanceWt;
		supportDistanceWt = that.supportDistanceWt;
		centreEnemyCentrepieceWt = that.centreEnemyCentrepieceWt;
		pieceCentreWt = that.pieceCentreWt;
	}

	@Override
	public final void init(Object parent, Object defObj) throws FactoryException
	{
		super.init(parent, defObj);
		// startType defaults to "standard"; only "empty", in any letter case, sets startEmpty.
		String startType = JSONUtilities.findString(defObj, "startType", "standard");
		startEmpty = "empty".equalsIgnoreCase(startType);

		// Initialise state information
		context = new Context2D(topology.dimensions());
		// Six layers, indexed as in the IDX_*_LAYER tables. Cells outside the live set are never
		// in empties.
		board = new IBitBoard2D[6];
		for (int who = 0; who < board.length; ++who)
			board[who] = context.createBitBoard2D();
		liveCells = context.createBitBoard2D();
		for (int cell : topology.liveCells())
			liveCells.set(cell);
		empties = liveCells.deepCopy();
		// The first player's first turn has a budget of one step.
		turnCount = 1;
		stepsRemaining = 1;

		// Any startType not listed here places no pieces and leaves startDescription unset.
		switch (startType)
		{
		case "empty":
			// Players alternate placing pieces
			startDescription = "go";
			break;

		case "expert":
			startDescription = "expert";
			for (int cell : SUPPORT_START_Y)
			{
				addPiece(IDX_SUPPORT_LAYER[1], cell);
				// Player 2 gets the cell mirrored through the numbering; e.g. on an N-cell board,
				// cell 5 maps to N - 6.
				addPiece(IDX_SUPPORT_LAYER[2], topology.cellCount() - 1 - cell);
			}
			for (int cell : STRIKE_START_Y)
			{
				addPiece(IDX_STRIKE_LAYER[1], cell);
				addPiece(IDX_STRIKE_LAYER[2], topology.cellCount() - 1 - cell);
			}
			addPiece(IDX_CENTRE_LAYER[1], CENTRE_START_Y);
			addPiece(IDX_CENTRE_LAYER[2], topology.cellCount() - 1 - CENTRE_START_Y);
			break;

		case "edge":
			startDescription = "edge";
			for (int cell : SUPPORT_START_X)
			{
				addPiece(IDX_SUPPORT_LAYER[1], cell);
				addPiece(IDX_SUPPORT_LAYER[2], topology.cellCount() - 1 - cell);
			}
			for (int cell : STRIKE_START_X)
			{
				addPiece(IDX_STRIKE_LAYER[1], cell);
				addPiece(IDX_STRIKE_LAYER[2], topology.cellCount() - 1 - cell);
			}
			addPiece(IDX_CENTRE_LAYER[1], CENTRE_START_X);
			addPiece(IDX_CENTRE_LAYER[2], topology.cellCount() - 1 - CENTRE_START_X);
			break;

		case "standard":
			startDescription = "standard";
			for (int cell : SUPPORT_START)
			{
				addPiece(IDX_SUPPORT_LAYER[1], cell);
				addPiece(IDX_SUPPORT_LAYER[2], topology.cellCount() - 1 - cell);
			}
			for (int cell : STRIKE_START)
			{
				addPiece(IDX_STRIKE_LAYER[1], cell);
				addPiece(IDX_STRIKE_LAYER[2], topology.cellCount() - 1 - cell);
			}
			addPiece(IDX_CENTRE_LAYER[1], CENTRE_START);
			addPiece(IDX_CENTRE_LAYER[2], topology.cellCount() - 1 - CENTRE_START);
			break;

		default:
			break;
		}

		// Only generate the distance weights up to 12 distance
		DISTANCE_WEIGHTS = new double[topology.cellCount()][topology.cellCount()];
		for (int cell : topology.liveCells())
		{
			IBitBoard2D visited = context.createBitBoard2D(cell);
			for (int wt = 12; wt > 0; --wt)
			{
				IBitBoard2D next = visited.allHexAdjacentExclusive(context);
				// Masking with liveCells keeps each ring on playable cells, so weights never reach
				// off-board positions.
				next.and(liveCells);
				visited.or(next);
				for (int adj = next.nextSetBit(0); adj >= 0; adj = next.nextSetBit(adj + 1))
					DISTANCE_WEIGHTS[cell][adj] = wt * wt;
			}
		}

		// Optional heuristic weight parameters
		combinedConnectedWt = JSONUtilities.findDouble(defObj, "combinedConnectedWt", 5);
		strikeConnectedWt = JSONUtilities.findDouble(defObj, "strikeConnectedWt", 50);
		supportConnectedWt = JSONUtilities.findDouble(defObj, "supportConnectedWt", 20);
		centreThreatsWt = JSONUtilities.findDouble(defObj, "centreThreatsWt", 1000000);
		strikeDistanceWt = JSONUtilities.findDouble(defObj, "strikeDistanceWt", 11);
		supportDistanceWt = JSONUtilities.findDouble(defObj, "supportDistanceWt", 10);
		centreEnemyCentrepieceWt = JSONUtilities.findDouble(defObj, "centreEnemyCentrepieceWt", 100);
		pieceCentreWt = JSONUtilities.findDouble(defObj, "pieceCentreWt", 1);
	}

	/**
	 * Updates the layer, the hash and empties together. Since the hash key is XORed in,
	 * removePiece is the exact inverse, and adding then removing a piece leaves the hash
	 * unchanged.
	 */
	private void addPiece(int layer, int cell)
	{
		board[layer].set(cell);
		hash ^= hashes[layer][cell];
		empties.clear(cell);
	}

	private void removePiece(int layer, int cell)
	{
		board[layer].clear(cell);
		hash ^= hashes[layer][cell];
		empties.set(cell);
	}

	@Override
	public String name()
	{
		// e.g. the default name followed by " (standard start)".
		return super.defaultName() + " (" + startDescription + " start)";
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		// A non-empty list is returned unchanged, so the cached actions stand for the position
		// until the list is emptied.
		if (!actions.isEmpty())
			return actions;

		if (startEmpty)
		{
			// 12 supporter pieces, then 12 strikers, then a centrepiece each.
			if (histCount < 12)
			{
				// Placements alternate players, so 12 placements give six supporters each, then
				// six strikers each, then one centrepiece each at histCount 24 and 25.
				generateAdd(IDX_SUPPORT_LAYER[mover]);
				return actions;
			}
			else if (histCount < 24)
			{
				generateAdd(IDX_STRIKE_LAYER[mover]);
				return actions;
			}
			else if (histCount < 26)
			{
				generateAdd(IDX_CENTRE_LAYER[mover]);
				return actions;
			}
		}

		// Outside the opening, only support and strike groups generate moves, so these actions
		// never move a centrepiece. A player with no move gets a single forced pass.
		generateMovesForLayer(IDX_SUPPORT_LAYER[mover]);
		generateMovesForLayer(IDX_STRIKE_LAYER[mover]);
		if (actions.isEmpty())
			actions.add(new ForcedPass());
		return actions;
	}

	private void generateMovesForLayer(int layer)
	{
		// For each island (on this board[mover]), and each outer shore cell:
		// Move each possible piece to each outer shore cell.
		IBitBoard2D world = board[layer];
		// islands is a scratch copy; each island's cells are removed from it once handled, so
		// every connected group seeds only one pass.
		IBitBoard2D islands = world.deepCopy();
		for (int cell = islands.nextSetBit(0); cell >= 0; cell = islands.nextSetBit(cell + 1))
		{
			IBitBoard2D island = context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteHex(context, island, world);
			// The shore is the set of live cells bordering the island but outside it, and it may
			// hold pieces of other layers, which applyAction swaps. Every island piece may go to
			// every shore cell; e.g. an island of 3 with 7 shore cells yields 21 actions.
			IBitBoard2D shore = island.allHexAdjacentExclusive(context);
			shore.and(liveCells);
			for (int from = island.nextSetBit(0); from >= 0; from = island.nextSetBit(from + 1))
				for (int to = shore.nextSetBit(0); to >= 0; to = shore.nextSetBit(to + 1))
					actions.add(new MoveOrSwap(layer, from, to));
			islands.andNot(island);
		}
	}

	private void generateAdd(int layer)
	{
		for (int cell = empties.nextSetBit(0); cell >= 0; cell = empties.nextSetBit(cell + 1))
			actions.add(new AddPiece(layer, cell));
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{
		switch (ai.idx())
		{
		case AddPiece.IDX:
			int addLayer = ((AddPiece)ai).layer;
			addPiece(addLayer, ai.toCell(this));
			break;

		case MoveOrSwap.IDX:
			int fromLayer = ((MoveOrSwap)ai).fromLayer;
			int from = ai.fromCell(this);
			int to = ai.toCell(this);
			// getLayer has to run before any piece changes so that it sees the occupant of to; -1
			// means to is empty and the action is a plain move.
			int toLayer = getLayer(to);
			// The mover is removed first and added at to last. Had to been filled before
			// removePiece(toLayer, to), that call would mark to empty again in empties. The
			// displaced piece takes the vacated from cell.
			removePiece(fromLayer, from);
			if (toLayer >= 0)
			{
				removePiece(toLayer, to);
				addPiece(toLayer, from);
			}
			addPiece(fromLayer, to);
			break;

		default:
			break;
		}

		// Every action, placements included, ends by advancing the step, turn and mover state.
		advanceStep();
	}

	/**
	 * Counts the other player's strikers on cells bordering who's centrepiece; who ^ 3 swaps 1 and
	 * 2. A hex cell has at most six neighbours, so 6 means fully surrounded.
	 */
	private int countEnemyStrikersAdjacentToCentrepiece(int who)
	{
		IBitBoard2D adjacent = board[IDX_CENTRE_LAYER[who]].allHexAdjacentExclusive(context);
		adjacent.and(board[IDX_STRIKE_LAYER[who ^ 3]]);
		return adjacent.cardinality();
	}

	private void advanceStep()
	{
		// Handle the opening phase of the game
		if (startEmpty && histCount <= 25)
		{
			// During placement only the mover changes, so only the player key is XORed out and
			// back in, and the step and turn counters keep their start values.
			hash ^= phashes[mover];
			advancePlayer();
			hash ^= phashes[mover];
			return;
		}

		// The old mover, step and turn keys are XORed out here and the updated ones XORed back in
		// at the end, so the hash follows all three.
		hash ^= phashes[mover];
		hash ^= stepHashes[stepsRemaining];
		hash ^= turnHashes[turnCount];

		// Determine win or loss
		int surrounded = countEnemyStrikersAdjacentToCentrepiece(mover^3);
		// surrounded counts the mover's strikers around the opponent's centrepiece. All six make
		// the mover the winner at once, although the step still advances.
		if (surrounded == 6)
			winner = mover;
		
		--stepsRemaining;
		if (stepsRemaining <= 0)
		{
			// surrounded was counted before the hand-over, so here it is the outgoing player's
			// strikers around the incoming player's centrepiece. Each one costs a step; e.g.
			// reaching turnCount 4 with 1 such striker gives 3 steps.
			advancePlayer();
			// turnCount is shared by both players and rises at every hand-over, capped at 6, so
			// the budgets before penalties run 1, 2, 3, 4, 5, 6, 6, … across alternating turns.
			turnCount = Math.min(6, turnCount + 1);
			// Each enemy Striker adjacent to the new mover's Centrepiece costs them one step.
			stepsRemaining = Math.max(0, turnCount - surrounded);
		}

		// At this point stepsRemaining is at least 0 and turnCount at most 6, which stays within
		// the 7-entry hash arrays.
		hash ^= turnHashes[turnCount];
		hash ^= stepHashes[stepsRemaining];
		hash ^= phashes[mover];
	}

	// returns -1 if the cell is empty
	private int getLayer(int to)
	{
		// Searches from the top layer down and returns the first layer holding the cell.
		for (int layer = board.length - 1; layer >= 0; --layer)
			if (board[layer].get(to))
				return layer;
		return -1;
	}

	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new FibonacciPieceSkin());
		return skins;
	}

	@Override
	public final String stateDescription()
	{
		if (isTerminal())
			return super.stateDescription();

		if (startEmpty)
		{
			// These thresholds match generateActions, so the prompt agrees with the actions
			// offered.
			if (histCount < 12)
				return getOwnerName() + " to place a support piece";
			if (histCount < 24)
				return getOwnerName() + " to place a strike piece";
			if (histCount < 26)
				return getOwnerName() + " to place their centrepiece";
		}

		return super.stateDescription() + " (" + stepsRemaining + " actions remaining)";
	}

	@Override
	public String getPlayerName(int who) {

		return who == 1 ? "Green" : "Red";
	}

	@Override
	public final List<DrawableItem> drawables(Object arg)
	{
		List<DrawableItem> drawables = super.drawables(arg);
	
		// Seeding with the position hash keeps each striker's drawn variant (0-5) the same every
		// time a position is redrawn.
		Random r = new Random(this.hash);
		for (int who=1; who<=numPlayers; ++who)
		{
			// Supporters
			for (int cell = board[IDX_SUPPORT_LAYER[who]].nextSetBit(0); cell >= 0; cell = board[IDX_SUPPORT_LAYER[who]].nextSetBit(cell + 1))
				drawables.add(new DrawableItem(cell, FibonacciPieceSkin.key(who, TYPE_SUPPORT, 0)));

			// Strikers
			for (int cell = board[IDX_STRIKE_LAYER[who]].nextSetBit(0); cell >= 0; cell = board[IDX_STRIKE_LAYER[who]].nextSetBit(cell + 1))
				drawables.add(new DrawableItem(cell, FibonacciPieceSkin.key(who, TYPE_STRIKE, r.nextInt(6))));

			// Centrepiece
			for (int cell = centreLocation(who); cell >= 0; cell = board[IDX_CENTRE_LAYER[who]].nextSetBit(cell + 1))
				drawables.add(new DrawableItem(cell, FibonacciPieceSkin.key(who, TYPE_CENTRE, 0)));
		}

		return drawables;
	}

	@Override public int[] getOwnedPieceCounts()
	{
		// Counts are indexed by layer, not by player: one entry for each of the six layers.
		int counts[] = new int[board.length];
		for (int who=0; who < board.length; ++who)
			if (board[who] != null)
				counts[who] = board[who].cardinality();
		return counts;
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random r = HashGenerator.classRng(getClass());
		hashes = HashGenerator.hashArray2D(r, 7, boardDim); // A "layer" is one of the above BitBoard2Ds, i.e. two of each piece and an empty layer.
		phashes = HashGenerator.hashArray1D(r, playerDim);
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		stepHashes = HashGenerator.hashArray1D(r, 7); // 0 - 6 steps remaining.
		turnHashes = HashGenerator.hashArray1D(r, 7); // 1 - 6.
	}

	@Override
	public void nullMove()
	{
		defaultNullMove();
	}

	// Sum of squared island sizes, favouring connected groups
	private double scoreLayer(IBitBoard2D world)
	{
		// Squaring rewards grouping: four pieces in one island score 16, while islands of 3 and 1
		// score only 10.
		double score = 0;
		IBitBoard2D islands = world.deepCopy();
		for (int cell = islands.nextSetBit(0); cell >= 0; cell = islands.nextSetBit(cell + 1))
		{
			IBitBoard2D island = context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteHex(context, island, world);
			int sz = island.cardinality();
			score += sz * sz;
			islands.andNot(island);
		}

		return score;
	}

	/**
	 * Adds wt times the precomputed ring weight from target to each piece on plane, so pieces more
	 * than twelve steps away add nothing.
	 */
	private double proximityWeights(int target, IBitBoard2D plane, double wt)
	{
		int score = 0;
		for (int cell = plane.nextSetBit(0); cell >= 0; cell = plane.nextSetBit(cell + 1))
			score += wt * DISTANCE_WEIGHTS[target][cell];
		return score;
	}

	@Override
	public int[] calcHeuristics()
	{
		// Only indices 1 and 2 are filled, and the same terms are applied to each side in turn.
		double scores[] = new double[numPlayers + 1];
		for (int who = 1; who <= 2; ++who)
		{
			// Favour connected pieces
			scores[who] += scoreLayer(board[IDX_SUPPORT_LAYER[who]]) * supportConnectedWt;
			scores[who] += scoreLayer(board[IDX_STRIKE_LAYER[who]]) * strikeConnectedWt;
			IBitBoard2D temp = board[IDX_SUPPORT_LAYER[who]].deepCopy();
			temp.or(board[IDX_STRIKE_LAYER[who]]);
			scores[who] += scoreLayer(temp) * combinedConnectedWt;

			// Favour strikers adjacent to the enemy centrepiece
			scores[who] += countEnemyStrikersAdjacentToCentrepiece(who^3) * centreThreatsWt;

			// centreLocation gives -1 when the enemy has no centrepiece, as during opening
			// placements, and both enemy-centrepiece terms are then skipped.
			int enemyCentrepiecePos = centreLocation(who ^ 3);

			// Favour proximity to enemy centrepiece
			if (enemyCentrepiecePos >= 0)
			{
				scores[who] += proximityWeights(enemyCentrepiecePos, board[IDX_SUPPORT_LAYER[who]], supportDistanceWt);
				scores[who] += proximityWeights(enemyCentrepiecePos, board[IDX_STRIKE_LAYER[who]], strikeDistanceWt);
			}

			// The middle cell index serves as the centre; e.g. 61 cells give cell 30.
			int centre = topology.cellCount() / 2;

			// Favour proximity to the centre of the board
			scores[who] += proximityWeights(centre, board[IDX_SUPPORT_LAYER[who]], supportDistanceWt);
			// Supporters use supportDistanceWt for this centre term too, while strikers use
			// pieceCentreWt.
			scores[who] += proximityWeights(centre, board[IDX_STRIKE_LAYER[who]], pieceCentreWt);

			// Proximity of the enemy centrepiece to the centre of the board
			if (enemyCentrepiecePos >= 0)
				scores[who] += centreEnemyCentrepieceWt * DISTANCE_WEIGHTS[centre][enemyCentrepiecePos];
		}

		// Each side's total is rounded to the nearest int, e.g. 12.5 becomes 13, and index 0 stays
		// 0.
		int retval[] = new int[3];
		retval[1] = (int)Math.round(scores[1]);
		retval[2] = (int)Math.round(scores[2]);
		return retval;
	}

	/**
	 * Returns the lowest set cell of who's centrepiece layer, or -1 if that layer is empty.
	 */
	private int centreLocation(int who)
	{
		return board[IDX_CENTRE_LAYER[who]].nextSetBit(0);
	}

	@Override
	public boolean isStable()
	{
		return true;
	}
}

package game.crespo.herooj;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.action.hashless.Translate;
import aiai.core.domain.game.MinimaxGame;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The Herooj game.
 * <p>
 * All bitboards are held in the {@code board} field:
 * <ul>
 * <li> {@code board[1]} is the bitboard for White pieces
 * <li> {@code board[2]} is the bitboard for Black pieces
 * <li> {@code board[0]} is the bitboard for White + Black Masters
 * <li> {@code board[3]} is the bitboard for White + Black Hero'js
 * </ul>
 *
 * From these:
 * <li> empty cells = {@code (board[1] | board[2]).complement()}
 * <li> Owned by <b>Mover</b> pawns = {@code board[m] & ~board[0] & ~board[3]}
 * <li> Owned by <b>Mover</b> Masters = {@code board[m] & board[0]}
 * <li> Owned by <b>Mover</b> Hero'j = {@code board[m] & board[3]}
 **/
public final class HeroojGame extends BaseGame implements MinimaxGame
{
	/**
	 * Layer indices into board for the shared Master and Hero'j planes; the player planes sit at 1
	 * and 2 between them.
	 */
	private static final int L_MASTER = 0, L_HEROO = 3;
	// Starting cells of the pawns, per player.
	// @formatter:off
	private static final String[][] PAWNS =
		new String[][] {
			                                      null,
			{ "a1", "b1", "d1", "e1", "g1", "h1", "b2", "c2", "f2", "g2" },
			{ "a8", "b8", "d8", "e8", "g8", "h8", "b7", "c7", "f7", "g7" }
	};
	// Starting cells of the Masters, per player.
	private static final String[][] MASTERS =
		new String[][] {
			                       null,
			{ "c1", "d2", "e2", "f1" },
			{ "c8", "d7", "e7", "f8" }
	};
	// Move directions for pawns, per player.
	private static final int[][] PAWN_DIRNS =
		new int[][] {
					null,
					new int[] { 0, 1, 2 },
					new int[] { 6, 5, 4 }
};

	// All directions, used by Masters.
	private static final int[] ALL = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	// Capture directions for pawns and Hero'js.
	private static final int[] ORTH = new int[] { 1, 3, 5, 7 };
	// Move directions for Hero'js, per player.
	private static final int[][] HEROO_DIRNS =
		new int[][] {
				               null,
				new int[] { 7, 6, 5, 4, 3 },
				new int[] { 7, 0, 1, 2, 3 }
};

	private Context2D context;
	private IBitBoard2D[] board;
	private HeroojImmutables immutables;
	private int[] scores;
	private int[] history;
	private int threshhold;

	public HeroojGame() {}

	@Override
	public final HeroojGame deepCopy() {return new HeroojGame(this);}

	/**
	 * Copy constructor.
	 * <p>
	 * {@code context} is shared across instances so it is not copied.
	 * @param that instance to copy from
	 */
	public HeroojGame(HeroojGame that)
	{
		super(that);
		// Shared rather than copied, as the class comment states.
		this.context = that.context;
		this.board = new IBitBoard2D[that.board.length];
		for (int who = 0; who < board.length; who++)
			this.board[who] = that.board[who].deepCopy();
		this.scores = that.scores.clone();
		this.history = that.history.clone();
		this.immutables = that.immutables; // Shared, immutable
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException
	{
		super.init(resolver, json);
		this.context = new Context2D(this.topology.dimensions());
		// One plane per player plus the Master and Hero'j planes, so numPlayers must be 2 for the
		// layer indices to fit.
		this.board = new IBitBoard2D[this.numPlayers + 2];
		for (int who = 0; who < this.board.length; who++)
			this.board[who] = this.context.createBitBoard2D();
		this.immutables = new HeroojImmutables(resolver, json);
		this.scores = new int[this.numPlayers + 1];
		// Holds one entry per ply and is written without a bounds check, so it must be at least
		// maxMoves long.
		this.history = new int[200];

		int savedMover = this.mover;
		for (int who = 1; who <= this.numPlayers; ++who)
		{
			this.mover = who;
			// First we lay down the pawns from the list above
			for (String cname : PAWNS[who])
			{
				int cell = this.topology.descriptionToCell(cname).cellId;
				this.setPawn(who, cell);
			}
			// Now we set the Masters for this side.
			for (String cname : MASTERS[who])
			{
				int cell = this.topology.descriptionToCell(cname).cellId;
				this.setMaster(who, cell);
			}
		}
		this.mover = savedMover;
		this.maxMoves = 200; // Max length of this game
		this.maxMovesInPlayout = 100; // Max length of a playout in MCTS
	}

	// Lay down a new pawn into a given square of the grid
	private void setPawn(int who, int cell)
	{
		// Every set of a plane bit is paired with an XOR of its hash key so the incremental hash
		// matches the board.
		this.hash ^= this.hashes[who][cell];
		this.board[who].set(cell);
		// Piece values use the current mover's orientation, so pieces are laid down for a side
		// while that side's view applies.
		this.scores[who] += this.pawnValue(cell);
	}

	// Lay down a new Master into a given square of the grid
	private void setMaster(int who, int cell)
	{
		this.hash ^= this.hashes[who][cell];
		this.board[who].set(cell);
		this.hash ^= this.hashes[L_MASTER][cell];
		this.board[L_MASTER].set(cell);
		this.scores[who] += this.masterValue(cell);
	}

	// Lay down a new Hero'j into a given square of the grid
	private void setHeroo(int who, int cell)
	{
		this.hash ^= this.hashes[who][cell];
		this.board[who].set(cell);
		this.hash ^= this.hashes[L_HEROO][cell];
		this.board[L_HEROO].set(cell);
		this.scores[who] += this.herooValue(cell);
	}

	@Override
	public final List<ActionInstance> generateActions()
	{
		// The action list is cached until resetActions; callers must not change the position
		// without resetting it.
		if (!this.actions.isEmpty())
			return this.actions; // Already generated for this position

		// empty cells = (board[1] | board[2]).complement()
		IBitBoard2D empties = this.board[1].deepCopy();
		empties.or(this.board[2]);
		empties.flip(this.context);
		// Owned by Mover pawns = board[m] & ~board[0] & ~board[3]
		final IBitBoard2D pawns = this.board[this.mover].deepCopy();
		pawns.andNot(this.board[L_MASTER]);
		pawns.andNot(this.board[L_HEROO]);
		// Owned by Mover Masters = board[m] & board[0]
		final IBitBoard2D masters = this.board[this.mover].deepCopy();
		masters.and(this.board[L_MASTER]);
		// Owned by Mover Hero'j = board[m] & board[3]
		final IBitBoard2D herooj = this.board[this.mover].deepCopy();
		herooj.and(this.board[L_HEROO]);

		// Hero'j actions come first; threshhold marks the end of the preferred actions
		this.doCaptures(herooj, ORTH);
		this.doMoves(herooj, empties, HEROO_DIRNS[this.mover]);
		// Actions before threshhold are Hero'j actions; if there are none, pawn actions become the
		// preferred block instead.
		this.threshhold = this.actions.size();
		// Pawn captures and moves
		this.doCaptures(pawns, ORTH);
		this.doMoves(pawns, empties, PAWN_DIRNS[this.mover]);
		if (this.threshhold == 0)
			this.threshhold = this.actions.size();
		// Master captures and moves
		this.doCaptures(masters, ALL);
		this.doMoves(masters, empties, ALL);

		if (this.actions.isEmpty())
			this.actions.add(new ForcedPass());

		return this.actions;
	}

	// Moves of one or two steps onto empty cells in each given direction
	private void doMoves(IBitBoard2D pieces, IBitBoard2D empties, int[] dirns)
	{
		for (int dirn : dirns)
		{
			IBitBoard2D test = pieces.deepCopy();
			this.shift(test, dirn);
			// Stepping through any piece blocks both the one and two step moves in that direction.
			test.and(empties); // The first step must land on an empty cell
            IBitBoard2D test2 = test.deepCopy();
            // The second step must also land on an empty cell
            this.shift(test2, dirn);
            test2.and(empties);
			// Shift back to the originating cells
            this.shift(test, this.topology.opp(dirn));
            this.shift(test2, this.topology.opp(dirn));
            this.shift(test2, this.topology.opp(dirn));
			// Now create the actions for the various cases
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
				this.actions.add(new Translate(cell, this.topology.radials()[cell][dirn][0]));
			for (int cell = test2.nextSetBit(0); cell >= 0; cell = test2.nextSetBit(cell + 1))
				this.actions.add(new Translate(cell, this.topology.radials()[cell][dirn][1]));
		}
	}

	// Captures by jumping over an own piece onto an opponent's piece
	private void doCaptures(IBitBoard2D pieces, int[] dirns)
	{
		for (int dirn : dirns)
		{
			IBitBoard2D test = pieces.deepCopy();
			this.shift(test, dirn);
			// The jumped-over cell must hold one of the mover's own pieces.
			test.and(this.board[this.mover]);
			this.shift(test, dirn);
			// mover ^ 3 maps player 1 to 2 and 2 to 1, selecting the opponent plane.
			test.and(this.board[this.mover ^ 0x3]);
			this.shift(test, this.topology.opp(dirn));
			this.shift(test, this.topology.opp(dirn));
			// Now we add the capture actions
			for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1))
				this.actions.add(new Translate(cell, this.topology.radials()[cell][dirn][1]));
		}
	}

	// A shift in a particular direction.  The bitboard is updated "in situ"
	private void shift(IBitBoard2D plane, int dirn)
	{
		BitBoard2DUtils.squareAllShift(this.context, plane, dirn);
	}

	@Override
	public void applyNthAction(int n)
	{
		this.generateActions();
		long oldHash = this.hash;
		// Recorded before applying, indexed by the ply count, which is incremented only
		// afterwards.
		history[histCount] = n;
		ActionInstance ai = this.actions.get(n);
		this.applyAction(ai);
		this.histCount++; // 1 ply has been completed
        // The change in hash for this ply, taken after the player switch so it includes the
        // side-to-move keys.
        this.lastHashDelta = oldHash ^ this.hash;
		this.resetActions();
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action)
	{
		this.applyNthAction(n);
	}

	@Override
	public final void applyAction(ActionInstance ai)
	{
		// Passing is only generated when the mover has no action, and it ends the game for the
		// opponent.
		if (ai.isPass())
		{
			// A player with no move loses
			this.winner = this.mover ^ 0x3;
			this.hash ^= this.chashes[0];
			this.hash ^= this.phashes[this.mover];
			this.advancePlayer();
			this.hash ^= this.phashes[this.mover];
			return;
		}

		int from = ai.fromCell(this);
		int to = ai.toCell(this);
		// Piece type is read before clear removes the bits, because clear needs it to remove the
		// right layer and score.
		boolean isMaster = board[0].get(from);
		boolean isHeroo = board[3].get(from);
		// Cleared before the capture check; the destination is still the opponent's piece at this
		// point.
		this.clear(this.mover, from, isMaster, isHeroo);
		if (this.notEmpty(to)) // An occupied destination means a capture
		{
			this.capture(to);
			// Checked after removing the captured piece, so taking the last non-Master piece wins
			// immediately.
			if (this.noMoreHerooj())
				this.winner = this.mover;
		}

		// Place the moved piece, promoting a pawn on the last row
		if (isHeroo)
		{
			this.setHeroo(this.mover, to);
			if (this.isWinZone(to))
				this.winner = this.mover;
		}
		else if (isMaster)
			this.setMaster(this.mover, to);
		else if (this.isPromotionZone(to))
			this.setHeroo(this.mover, to);
		else
			this.setPawn(this.mover, to);

		// Switch to the next player
		this.hash ^= this.phashes[this.mover];
		this.advancePlayer();
		// The player key is XORed out for the old mover and in for the new one.
		this.hash ^= this.phashes[this.mover];
	}

	// Remove a captured piece
	private final void capture(int cell)
	{
		boolean isMaster = this.board[L_MASTER].get(cell);
		boolean isHeroo = this.board[L_HEROO].get(cell);
		this.clear(this.mover ^ 0x3, cell, isMaster, isHeroo);
	}

	// The opponent has no pieces left other than Masters
	private final boolean noMoreHerooj() {return this.board[this.mover ^ 0x3].isEmpty() || this.board[L_MASTER].contains(this.board[this.mover ^ 0x3]);}

	// A pawn reaching the far row promotes to a Hero'j
	private final boolean isPromotionZone(int cell)
	{
		int row = this.topology.getCell(cell).gridPos[1];
		if (this.mover == 0x1)
			return row == 0x7;
		return row == 0x0;
	}

	// A Hero'j reaching the mover's own two home rows wins
	private final boolean isWinZone(int cell)
	{
		int row = topology.getCell(cell).gridPos[1];
		if (this.mover == 0x1)
			return row <= 0x1;
		// Player 1 wins on rows 0 and 1, player 2 on rows 6 and 7, the side each started on.
		return row >= 0x6;
	}

	// Remove a piece from a cell
	private final void clear(int who, int cell, boolean isMaster, boolean isHeroo)
	{
		int savedMover = this.mover;
		this.mover = who;
		this.hash ^= this.hashes[who][cell];
		this.board[who].clear(cell);
		// Master is tested before Hero'j; a cell is expected to be in at most one of these planes.
		if (isMaster)
		{
			this.hash ^= this.hashes[L_MASTER][cell];
			this.board[L_MASTER].clear(cell);
			// Score is subtracted using the owner's orientation, which is set as mover for the
			// duration of this call.
			this.scores[who] -= this.masterValue(cell);
		}
		else if (isHeroo)
		{
			this.hash ^= this.hashes[L_HEROO][cell];
			this.board[L_HEROO].clear(cell);
			this.scores[who] -= this.herooValue(cell);
		}
		else this.scores[who] -= this.pawnValue(cell);
		this.mover = savedMover;
	}

	// The cell holds a piece of either player
	private final boolean notEmpty(int to) {return this.board[1].get(to) || this.board[2].get(to);}

	@Override
	public final List<Skin> skins()
	{
		List<Skin> skins = super.skins();
		skins.add(new HeroojImageSkin());
		return skins;
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver)
	{
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int who = 1; who <= this.numPlayers; who++)
			for (int cell = this.board[who].nextSetBit(0); cell >= 0; cell = this.board[who].nextSetBit(cell + 1))
			{
				boolean isMaster = this.board[0].get(cell);
				boolean isHeroo = this.board[3].get(cell);
				if (isMaster)
					drawables.add(new DrawableItem(cell, HeroojImageSkin.key(who, HeroojImageSkin.MASTER)));
				else if (isHeroo)
					drawables.add(new DrawableItem(cell, HeroojImageSkin.key(who, HeroojImageSkin.HEROO)));
				else
					drawables.add(new DrawableItem(cell, HeroojImageSkin.key(who, HeroojImageSkin.PAWN)));
			}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts()
	{
		int[] counts = new int[this.board.length];
		// Counts include the Master and Hero'j planes at 0 and 3 as well as the two player planes.
		for (int who = 0; who < this.board.length; who++) if (this.board[who] != null)
			counts[who] = this.board[who].cardinality();
		return counts;
	}

	/**
	 * Initialise hash keys for piece, player and pass states.<br>
	 * {@inheritDoc}
	 */
	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim)
	{
		Random rng = HashGenerator.classRng(this.getClass());
		// Keys for the piece layers on every cell.
		this.hashes = HashGenerator.hashArray2D(rng, pieceDim + 2, boardDim);
		// Keys for the player to move.
		this.phashes = HashGenerator.hashArray1D(rng, playerDim);
		// Keys for pass moves.
		this.chashes = HashGenerator.hashArray1D(rng, playerDim + 2);
	}

	@Override
	public void nullMove()
	{
		this.defaultNullMove();
	}

	@Override
	public boolean isStable() {return true;}

	@Override
	public boolean isHeuristic() {return this.debug;}

	// A MiniMaxSearch specific routine to try probable moves first
	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits)
	{
		// With no preferred block or only preferred actions, a plain shuffle is used; otherwise
		// the first threshhold actions are shuffled ahead of the rest.
		if (this.threshhold == 0 || this.threshhold == this.numActions())
			return FastMaths.randomPermutation(ThreadLocalRandom.current(), this.numActions());
		return FastMaths.permutationWithPartition(ThreadLocalRandom.current(), this.numActions(), this.threshhold);
	}

	// Just return the array of scores.
	@Override
	public final int[] calcHeuristics()
	{
		return scores.clone();
	}

	// Neither a Master nor a Hero'j
	private boolean isPawn(int cell) {return !this.board[0].get(cell) && !this.board[3].get(cell);}

	// Pawn scoring function
	private final int pawnValue(int cell)
	{
		int sum = 0;
		int[] pos = this.topology.getCell(cell).gridPos;
		// Rank counts from each player's own side, so row 2 is rank 2 for player 1 and rank 5 for
		// player 2.
		int rank = this.mover == 0x1 ? pos[1] : 0x7 - pos[1];
		sum += this.immutables.pawnWeight;
		sum += this.immutables.pawnRankWeight[rank];
		// The cell index is mirrored for player 2, e.g. with 64 cells, cell 0 reads weight 63.
		sum += this.immutables.cellWeight[this.mover == 0x1 ? cell : this.topology.cellCount() - 1 - cell];

		if (this.debug)
		{
			// The supported-pawn bonus only applies in debug mode.
			for (int d : ORTH)
				if (this.topology.adjacencies()[cell][d] >= 0 && this.isPawn(this.topology.adjacencies()[cell][d]))
					sum += this.immutables.supportedPawnWeight;
			return sum;
		}

		return sum;
	}

	// Master scoring function
	private final int masterValue(int cell)
	{
		int sum = 0;
		int[] pos = this.topology.getCell(cell).gridPos;
		int rank = this.mover == 0x1 ? pos[1] : 0x7 - pos[1];
		sum += this.immutables.masterWeight;
		sum += this.immutables.masterRankWeight[rank];
		sum += this.immutables.cellWeight[this.mover == 0x1 ? cell : this.topology.cellCount() - 1 - cell];

		return sum;
	}

	// Hero'j scoring function
	private final int herooValue(int cell)
	{
		int sum = 0;
		sum += this.immutables.herooWeight;
		sum += this.immutables.cellWeight[this.mover == 0x1 ? cell : this.topology.cellCount() - 1 - cell];
		return sum;
	}
}

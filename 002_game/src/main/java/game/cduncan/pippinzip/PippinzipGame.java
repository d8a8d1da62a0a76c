/*
 * Implements a two-player connection game whose empty cells and stones of each colour are kept as
 * bitboards. It opens with an auction: the mover places up to three stones of one fixed colour, or
 * takes that colour, which ends the auction. Afterwards colour holds the mover's colour and flips
 * each turn. Colour 1 plays one stone and wins by linking all four edge sets. Colour 2 wins by
 * linking either opposite pair, and in Zipline it plays two stones, the second not orthogonally
 * next to the first. Moves arrive only as indices through applyNthAction, numbered like
 * generateActions and numActions, and placements, counters and turn changes xor their old and new
 * values into hash.
 */
package game.cduncan.pippinzip;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.VoluntaryPass;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.FastMaths;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import world.piece.skin.GoStoneSkin;

public final class PippinzipGame extends BaseGame {
	/**
	 * Index of the empty-cell bitboard in board; indices 1 and 2 hold the stones of each colour.
	 */
	private static final int EMPTIES = 0;
	/**
	 * Adjacency directions treated as orthogonal; emptyList removes the neighbours of lastPlayed
	 * in these four.
	 */
	private static final int[] ORTH = new int[] { 1, 3, 5, 7 };
	private Context2D context;
	/**
	 * topBottom holds cells lacking a neighbour in direction 1 or 5, and leftRight those lacking
	 * one in 7 or 3; these are the edge sets a winning island must touch.
	 */
	private IBitBoard2D[] board, leftRight, topBottom;
	private boolean isZipline, isAuction;
	/**
	 * playCount counts stones placed this turn (0 to 3), colour is the mover's colour once the
	 * auction ends, and lastPlayed is this turn's previous stone or -1.
	 */
	private int playCount, colour, turnCount, lastPlayed;
	private long pchashes[], whashes[], thashes[];

	public PippinzipGame() {
		super();
	}

	@Override
	public final PippinzipGame deepCopy() {
		return new PippinzipGame(this);
	}

	/**
	 * Only the bitboards change during play, so only they are deep-copied; context, edge sets and
	 * hash tables are written only by init and initHashes, so they are shared.
	 */
	public PippinzipGame(PippinzipGame that) {
		super(that);
		this.context = that.context;
		this.board = new IBitBoard2D[that.board.length];
		for (int who = 0; who < board.length; who++) {
			if (that.board[who] != null) {
				this.board[who] = that.board[who].deepCopy();
			}
		}
		this.isAuction = that.isAuction;
		this.playCount = that.playCount;
		this.colour = that.colour;
		this.lastPlayed = that.lastPlayed;
		this.turnCount = that.turnCount;
		this.leftRight = that.leftRight;
		this.topBottom = that.topBottom;
		this.isZipline = that.isZipline;
		this.pchashes = that.pchashes;
		this.whashes = that.whashes;
		this.thashes = that.thashes;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		this.context = new Context2D(topology.dimensions());
		this.board = new IBitBoard2D[numPlayers + 1];
		for (int who = 0; who < board.length; who++) {
			this.board[who] = context.createBitBoard2D();
		}
		this.topBottom = new IBitBoard2D[] { context.createBitBoard2D(), context.createBitBoard2D() };
		this.leftRight = new IBitBoard2D[] { context.createBitBoard2D(), context.createBitBoard2D() };
		// Every live cell starts empty, and a -1 adjacency in a direction puts the cell in that
		// direction's edge set.
		for (int cell : topology.liveCells()) {
			if (topology.adjacencies()[cell][1] == -1) {
				topBottom[0].set(cell);
			}
			if (topology.adjacencies()[cell][5] == -1) {
				topBottom[1].set(cell);
			}
			if (topology.adjacencies()[cell][7] == -1) {
				leftRight[0].set(cell);
			}
			if (topology.adjacencies()[cell][3] == -1) {
				leftRight[1].set(cell);
			}
			board[EMPTIES].set(cell);
		}
		// Any variant other than Zipline, ignoring case, gets the Pipline rules, which are also
		// the default.
		this.isZipline = "Zipline".equalsIgnoreCase(JSONUtilities.findString(json, //
				"variant", "Pipline"));
		this.isAuction = true;
		this.playCount = 0;
		this.colour = mover;
		this.lastPlayed = -1;
		this.turnCount = 0;
	}

	@Override
	public String name() {
		return super.defaultName() + (isZipline ? "(zipline)" : "pipline");
	}

	@Override
	public final List<ActionInstance> generateActions() {
		// The list stays cached until applyNthAction calls resetActions.
		if (!actions.isEmpty()) {
			return actions;
		}
		IBitBoard2D test = emptyList();
		for (int cell = test.nextSetBit(0); cell >= 0; cell = test.nextSetBit(cell + 1)) {
			actions.add(new Add(cell));
		}
		// The option is always offered during the auction, but afterwards only when no empty cell
		// remains; it is Take if no stone was placed this turn, else a pass.
		if (isAuction || actions.isEmpty()) {
			if (playCount == 0) {
				actions.add(new TakeAction());
			} else {
				actions.add(new VoluntaryPass());
			}
		}
		return actions;
	}

	@Override
	public int numActions() {
		IBitBoard2D test = emptyList();
		// Must match generateActions: the empties plus one option during the auction, afterwards
		// the empties, or a single option when none remain.
		return (isAuction ? test.cardinality() + 1 : Math.max(test.cardinality(), 1));
	}

	private final IBitBoard2D emptyList() {
		// Only the second stone of a Zipline colour-2 turn reaches this branch, since in Pipline
		// advp resets playCount straight after the first stone.
		if (!isAuction && colour == 2 && playCount > 0) {
			IBitBoard2D test = board[EMPTIES].deepCopy();
			for (int dir : ORTH) {
				int cell = topology.adjacencies()[lastPlayed][dir];
				if (cell >= 0) {
					test.clear(cell);
				}
			}
			return test;
		}
		return board[EMPTIES];
	}

	@Override
	public void applyNthAction(int n) {
		long oldHash = hash;
		IBitBoard2D test = emptyList();
		// n follows generateActions: below the count it is the nth empty cell in ascending order,
		// otherwise it is the trailing option.
		if (n < test.cardinality()) {
			doAdd(test.nthSetBit(n));
		} else {
			if (playCount == 0) {
				doTake();
			} else {
				doPass();
			}
		}
		++histCount;
		lastHashDelta = oldHash ^ hash;
		resetActions();
	}

	@Override
	public void applyActionOrIndex(int n, ActionInstance action) {
		applyNthAction(n);
	}

	@Override
	public final void applyAction(ActionInstance ai) {
		throw new IllegalStateException("Can't get here!");
	}

	private void doPass() {
		advp();
	}

	private void doAdd(int to) {
		// Auction stones take the colour the taker will receive, and the turn passes after the
		// third, so playCount stays within the four pchashes slots.
		if (isAuction) {
			int pieceColour = (isZipline ? 1 : 2);
			setCell(pieceColour, to);
			checkWinner(pieceColour, to);
			setPlayCount(playCount + 1);
			if (this.playCount >= 3) {
				advp();
			}
		} else {
			setCell(colour, to);
			setLastPlayed(to);
			checkWinner(colour, to);
			// Zipline colour 2 places one stone and playCount becomes 1 with no advance; its next
			// stone makes it 2 and advp runs, while colour 1 and Pipline advance after one stone.
			if (colour != 1) {
				setPlayCount(playCount + 1);
			}
			if (colour == 1 || playCount > 1 || !isZipline) {
				advp();
			}
		}
	}

	private void doTake() {
		// The taker gets the auction colour, and advp then flips colour to the opponent's;
		// chashes[mover] records the take in the hash.
		colour = (isZipline ? 1 : 2);
		hash ^= chashes[mover];
		isAuction = false;
		advp();
	}

	/**
	 * Grows an island from the new stone through stones of the same colour and credits the win to
	 * mover, even during the auction when no colour is owned yet.
	 */
	private void checkWinner(int pieceColour, int cell) {
		IBitBoard2D island = context.createBitBoard2D(cell);
		if (pieceColour == 1) {
			BitBoard2DUtils.accreteAll(context, island, board[pieceColour]);
			if (island.intersects(leftRight[0]) && island.intersects(leftRight[1])
					&& island.intersects(topBottom[0]) && island.intersects(topBottom[1])) {
				this.winner = mover;
				hash ^= whashes[mover];
			}
		} else {
			BitBoard2DUtils.accreteSquareOrtho(context, island, board[pieceColour]);
			if ((island.intersects(leftRight[0]) && island.intersects(leftRight[1]))
					|| (island.intersects(topBottom[0]) && island.intersects(topBottom[1]))) {
				this.winner = mover;
				hash ^= whashes[mover];
			}
		}
	}

	private void setCell(int who, int cell) {
		board[EMPTIES].clear(cell);
		// The EMPTIES row of hashes is reused by setLastPlayed as the key for the lastPlayed
		// marker.
		hash ^= hashes[who][cell];
		board[who].set(cell);
	}

	private void setLastPlayed(int cell) {
		// Xors out the old marker and xors in the new one; -1 contributes nothing.
		if (lastPlayed != -1) {
			hash ^= hashes[EMPTIES][lastPlayed];
		}
		this.lastPlayed = cell;
		if (lastPlayed != -1) {
			hash ^= hashes[EMPTIES][lastPlayed];
		}
	}

	private void setPlayCount(int val) {
		hash ^= pchashes[playCount];
		this.playCount = val;
		hash ^= pchashes[playCount];
	}

	private void advp() {
		// At a turn boundary the player, colour, playCount, lastPlayed and turn number all change,
		// each xored out and back in; thashes has boardDim*2 entries.
		hash ^= phashes[mover];
		super.advancePlayer();
		hash ^= phashes[mover];
		colour ^= 3;
		setPlayCount(0);
		setLastPlayed(-1);
		hash ^= thashes[turnCount];
		++turnCount;
		hash ^= thashes[turnCount];
	}

	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		return skins;
	}

	@Override
	public final String stateDescription() {
		return super.stateDescription();
	}

	@Override
	public String getPlayerName(int who) {
		StringBuilder sb = new StringBuilder();
		sb.append(who == 1 ? "Player 1" : "Player 2");
		if (isAuction) {
			return sb.toString();
		}
		// mover holds colour, so when they are equal, player n holds colour n; for example, mover
		// 2 with colour 1 names player 2 Zip/White and player 1 Pip/Black.
		if (mover == colour) {
			sb.append(who == 1 ? "/Zip/White" : "/Pip/Black");
		} else {
			sb.append(who == 2 ? "/Zip/White" : "/Pip/Black");
		}
		return sb.toString();
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		for (int colr = 1; colr <= this.numPlayers; ++colr) {
			for (int cell = board[colr].nextSetBit(0); cell >= 0; cell = board[colr].nextSetBit(cell + 1)) {
				// Stones are drawn by colour index, not by the player holding that colour.
				drawables.add(new DrawableItem(cell, GoStoneSkin.key(colr)));
			}
		}
		return drawables;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		int[] counts = new int[board.length];
		// Until a colour is taken no player owns the placed stones, so they are all counted in
		// slot 0.
		if (isAuction) {
			counts[0] = board[1].cardinality() + board[2].cardinality();
			return counts;
		}
		for (int who = 0; who < board.length; who++) {
			if (board[who] != null) {
				counts[who] = board[who].cardinality();
			}
		}
		return counts;
	}

	@Override
	public int[] recommendedMoveOrder(int searchPlayer, int maxDepth, int currentDepth, int numVisits) {
		int n = this.numActions();
		Random rand = ThreadLocalRandom.current();
		if (debug && n > emptyList().cardinality()) {
			// the take/pass option goes first, the placements follow in random order
			int[] list = new int[n];
			for (int i = 0; i < n - 1; ++i) {
				// Inside-out shuffle of 0..n-2 into list[1..n-1]. For n=3, i=0 puts 0 in slot 1,
				// then i=1 with r=0 moves 0 to slot 2 and puts 1 in slot 1.
				int r = rand.nextInt(i + 1);
				list[i + 1] = list[r + 1];
				list[r + 1] = i;
			}
			list[0] = n - 1;
			return list;
		}
		return FastMaths.randomPermutation(rand, n);
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		this.whashes = HashGenerator.hashArray1D(r, playerDim);
		// pchashes covers playCount 0 to 3, and thashes is indexed by turnCount in advp.
		this.thashes = HashGenerator.hashArray1D(r, boardDim * 2);
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
		this.pchashes = HashGenerator.hashArray1D(r, 4);
	}

	@Override
	public void nullMove() {
		defaultNullMove();
	}
}

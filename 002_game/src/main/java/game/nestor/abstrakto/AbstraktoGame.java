/*
 * Runs a two-player placement game on a bitboard grid, where each move covers a square of four
 * empty cells. Each move uses one tile from the mover's supply of three kinds, and the kind is
 * fixed by the grid parity of the anchor cell. generateActions, numActions and applyNthAction all
 * rebuild the same target set through calcTargets, so an action's index is its rank among the set
 * bits. applyNthAction either places a tile through doAdd or passes through doPass, updating the
 * incremental hash as it goes. Two passes in a row end the game, and calcWinner then scores the
 * empty islands each side surrounds.
 */
package game.nestor.abstrakto;

import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.ForcedPass;
import aiai.core.domain.Controller;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.BitBoard2DUtils;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;
import aiai.core.utility.json.JSONUtilities;

import game.BaseGame;
import game.BottomFirstGameDrawer;
import game.StrictController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public final class AbstraktoGame extends BaseGame {

	/**
	 * Tile kinds; they also index keyCells and each player's supply row in off.
	 */
	static final int SOLID = 0;
	static final int LINE = 1;
	static final int CROSS = 2;
	
	private Context2D context;
	
	/**
	 * Index 0 holds the empty cells and indexes 1 and 2 hold the cells each player covers; setCell
	 * moves a cell from 0 to the mover.
	 */
	private IBitBoard2D[] board;
	
	/**
	 * Cells with eight neighbours; only empty cells in this area can form scoring islands.
	 */
	private IBitBoard2D scoringArea;
	
	private IBitBoard2D playArea;
	
	/**
	 * Cells of each tile kind, used to bar any kind whose supply is used up.
	 */
	private IBitBoard2D[] keyCells;

	/**
	 * Remaining supply per player and kind; row 0 stays null because player indexes start at 1.
	 */
	private int[][] off;
	
	/**
	 * Move number (histCount) of the tile covering each cell, so all four cells of one tile share
	 * an id.
	 */
	private int[] tileIds;
	
	private long[][][] ohashes;
	
	private int[] toDraw;
	
	public AbstraktoGame() {}		
	
	@Override
	public final AbstraktoGame deepCopy() {
		return new AbstraktoGame(this);
	}

	/**
	 * Boards, supplies, history and tile ids change with each move, so they are copied. Context,
	 * the areas, keyCells and ohashes are only written in init and initHashes, so copies share
	 * them.
	 */
	public AbstraktoGame(AbstraktoGame that) {
		super(that);
		this.context = that.context;

		this.board = new IBitBoard2D[that.board.length];
		for (int who=0; who< board.length; who++) {
			this.board[who] = that.board[who].deepCopy();
		}
		
		this.toDraw = that.toDraw.clone();
		this.tileIds = that.tileIds.clone();
		
		this.off = new int[3][];
		this.off[1] = that.off[1].clone();
		this.off[2] = that.off[2].clone();
		
		this.scoringArea = that.scoringArea;
		this.playArea = that.playArea;
		this.keyCells = that.keyCells;
		this.ohashes = that.ohashes;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		context = new Context2D(topology.dimensions());
		
		keyCells = new IBitBoard2D[3];
		for (int i=0; i<keyCells.length; i++) {
			keyCells[i] = context.createBitBoard2D();
		}
		
		board = new IBitBoard2D[numPlayers+1];
		for (int who=0; who< board.length; who++) {
			board[who] = context.createBitBoard2D();
		}
		scoringArea = context.createBitBoard2D();
		playArea = context.createBitBoard2D();
		// Flipping the fresh empty board sets every bit, so all cells start empty.
		board[0].flip(context);
		
		for (int cell: topology.liveCells()) {
			int type = classify(cell);
			// A cell is interior when it has all eight neighbours.
			if (topology.neighbours()[cell].length==8) {
				scoringArea.set(cell);
			}
			
			keyCells[type].set(cell);
			playArea.set(cell);
			// A cross anchor stays playable only if it and its adjacency-4 neighbour are both
			// interior.
			if (type == CROSS) {
				if (topology.neighbours()[cell].length!=8 
				|| topology.neighbours()[topology.adjacencies()[cell][4]].length!=8
				) {
					playArea.clear(cell);
				}
			}
		}

		// One slot per move, indexed by histCount; passes count as moves too, so doAdd grows it
		// when a placement comes later than 36.
		toDraw = new int[36];
		Arrays.fill(toDraw, -1);
		
		off = new int[3][];
		off[1] = new int[]{
				JSONUtilities.findInt(json, "blueSolid", 6),
				JSONUtilities.findInt(json, "blueLine", 6),
				JSONUtilities.findInt(json, "blueCross", 6)};
		off[2] = new int[]{
				JSONUtilities.findInt(json, "orangeSolid", 6),
				JSONUtilities.findInt(json, "orangeLine", 6),
				JSONUtilities.findInt(json, "orangeCross", 6)};

		tileIds = new int[topology.cellCount()];
	}

	@Override
	public final  List<ActionInstance> generateActions() {

		// Do we already have actions?
		if (!this.actions.isEmpty()) {
			// The cached list is cleared by resetActions after each applied move.
			return actions;
		}
		
		// Actions are added in ascending cell order, which matches nthSetBit in applyNthAction.
		IBitBoard2D targets = calcTargets();
		for (int cell = targets.nextSetBit(0);
				 cell >=0;
				 cell = targets.nextSetBit(cell+1)) {
			this.actions.add(new Add(cell));
		}

		// With no target the mover must pass; numActions reports 1 in that case.
		if (this.actions.isEmpty()) {
			this.actions.add(new ForcedPass());		
		}
		
		return actions;
	}

	private final IBitBoard2D calcTargets() {
		
		// Each shift followed by an intersection keeps only empty cells whose neighbour in that
		// direction was also empty. After the four steps, a bit survives only where the whole
		// square of four cells is empty.
		IBitBoard2D targets = board[0].deepCopy();
		targets.shiftEast(context);
		targets.and(board[0]);
		targets.shiftSouth(context);
		targets.and(board[0]);
		targets.shiftWest(context);
		targets.and(board[0]);
		targets.shiftNorth(context);

		// Kinds with no supply left are removed, so doAdd never takes a count below 0.
		for (int i=0; i< keyCells.length; i++) {
			if (off[mover][i]==0) {
				targets.andNot(keyCells[i]);
			}
		}
		
		targets.and(playArea);

		return targets;
	}

	/**
	 * Example: gridPos (0,1) gives px 1 and py 1, so CROSS; (1,0) gives px 0 and py 0, so SOLID;
	 * (0,0) gives px 1 and py 0, so LINE.
	 */
	final int classify(int cell) {
		int[] coords = topology.getCell(cell).gridPos;
		int px = (coords[0]+1)&1;
		int py = (coords[1]+0)&1;
		if (px == 1 && py == 1) {
			return CROSS;
		}
		if (px == 0 && py == 0) {
			return SOLID;
		}
		return LINE;
	}

	@Override
	public int numActions() {
		IBitBoard2D targets = calcTargets();
		// The result is at least 1, because an empty target set still yields the single forced
		// pass.
		return Math.max(1,  targets.cardinality());
	}

	@Override
	public void applyActionOrIndex(final int n, ActionInstance action) {
		// The action object is ignored and only the index is used, so applyAction is never
		// reached.
		applyNthAction(n);
	}
	
	@Override
	public final void applyAction(final ActionInstance ai) {
		throw new IllegalStateException("Can't get here!");
	}
	
	@Override
	public void applyNthAction(final int n) {
		
		// The old hash is kept so that lastHashDelta records exactly the bits this move flips.
		final long oldHash = hash;

		IBitBoard2D targets = calcTargets();
		// Targets are recomputed here because n is a rank within the current target set.
		if (targets.cardinality() == 0) {
			doPass();
		} else {
			doAdd(targets.nthSetBit(n));
		}
		
		histCount++;
		lastHashDelta = oldHash ^ hash;
		resetActions();
	}
	
	private final void doPass() {

		// The mover and pass-count keys are removed before the state changes and added back
		// afterwards, so the hash tracks the current mover and pass count.
		hash ^= phashes[mover];
		hash ^= chashes[consecutivePasses];
		
		// The second pass in a row is the point where the winner is set.
		if (++consecutivePasses >= 2) {
			calcWinner();
		}

		advancePlayer();
		hash ^= chashes[consecutivePasses];
		hash ^= phashes[mover];
	}

	private final void doAdd(int to) {
		
		hash ^= phashes[mover];
		hash ^= chashes[consecutivePasses];
		consecutivePasses = 0;
		// The history grows so that index histCount exists, and new slots are filled with -1 to
		// mean no tile.
		if (histCount >= toDraw.length) {
			int oldLength = toDraw.length;
			toDraw = Arrays.copyOf(toDraw, histCount + 1);
			Arrays.fill(toDraw, oldLength, toDraw.length, -1);
		}
		toDraw[histCount] = to;
		int type = classify(to);
		
		// The anchor plus adjacencies 3, 4 and 5 are the four cells of the square that calcTargets
		// found empty.
		int[] ns = topology.adjacencies()[to];
		setCell(mover, to);
		setCell(mover, ns[3]);
		setCell(mover, ns[4]);
		setCell(mover, ns[5]);

		// The supply count is part of the hash: the key for the old count is removed and the key
		// for the new count added; ohashes has an entry per kind for each count up to the largest start.
		hash ^= ohashes[mover][type][off[mover][type]];
		off[mover][type]--;
		hash ^= ohashes[mover][type][off[mover][type]];
		
		advancePlayer();
		hash ^= chashes[consecutivePasses];
		hash ^= phashes[mover];
	}
	
	/**
	 * Equal island counts go to the tiebreaker, which can return -1.
	 */
	private void calcWinner() {
		int[] scores = calcScores();
		if (scores[1] > scores[2]) {
			winner = 1;
		} else if (scores[1] < scores[2]) {
			winner = 2;
		} else {
			winner = tiebreaker();
		}
	}
	
	/**
	 * The owner is the player with more distinct tiles orthogonally touching the island; a tie,
	 * including no tiles at all, gives 0.
	 */
	private final int islandOwner(IBitBoard2D island) {
		IBitBoard2D neighbours = island.allOrthAdjacent(context);
		
		IBitBoard2D blues = board[1].deepCopy();
		blues.and(neighbours);
		
		IBitBoard2D oranges = board[2].deepCopy();
		oranges.and(neighbours);
		
		int otiles = countMatchingTiles(oranges);
		int btiles = countMatchingTiles(blues);
		
		if (btiles > otiles) {
			return 1;
		} else if (btiles < otiles) {
			return 2;
		} else {	
			return 0;
		}
	}

	
	private final int countMatchingTiles(IBitBoard2D test) {
		BitSet matches = new BitSet();
		for (int cell = test.nextSetBit(0);
				 cell >=0;
				 cell = test.nextSetBit(cell+1)) {
				// Bits are set by tile id (move number), so each distinct tile is counted once.
				matches.set(tileIds[cell]);
		}
		return matches.cardinality();
	}
	
	
	/**
	 * Among owned islands, the one with the largest total of touching tiles decides. players is a
	 * bitmask of the owners that reach that size. Example: if blue and orange each own an island
	 * of size 5, players becomes 1|2 = 3 and the result is -1. With no owned islands, players
	 * stays 0 and the result is also -1.
	 */
	private int tiebreaker() {
		int bestScore = 0;
		int players = 0;

		IBitBoard2D targets = board[0].deepCopy();
		targets.and(scoringArea);

		for (int cell = targets.nextSetBit(0);
				 cell >=0;
				 cell = targets.nextSetBit(cell+1)) {

			IBitBoard2D island = context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteSquareOrtho(context, island, targets);
			targets.andNot(island);
			
			IBitBoard2D neighbours = island.allOrthAdjacent(context);
			
			IBitBoard2D blues = board[1].deepCopy();
			blues.and(neighbours);
			
			IBitBoard2D oranges = board[2].deepCopy();
			oranges.and(neighbours);
			
			int otiles = countMatchingTiles(oranges);
			int btiles = countMatchingTiles(blues);
			
			int size = otiles + btiles;
			

			int owner = 0;
			if (btiles > otiles) {
				owner = 1;
			}
			if (btiles < otiles) {
				owner = 2;
			}
			
			if (owner!=0) {
				if (size > bestScore) {
					bestScore = size;
					players = owner;
				} else if (size == bestScore) {
					players |= owner;
				}
			}
		}
		
		if (Integer.bitCount(players)!=1) {
			return -1;
		}
		return players;
	}


	/**
	 * Splits the empty scoring cells into orthogonally connected islands by growing one from the
	 * lowest set bit and then removing it from the pool. scores[0] counts islands that nobody
	 * owns.
	 */
	private final int[] calcScores() {
		int[] scores = new int[numPlayers+1];
		IBitBoard2D targets = board[0].deepCopy();
		targets.and(scoringArea);

		for (int cell = targets.nextSetBit(0);
				 cell >=0;
				 cell = targets.nextSetBit(cell+1)) {

			IBitBoard2D island = context.createBitBoard2D(cell);
			BitBoard2DUtils.accreteSquareOrtho(context, island, targets);
			targets.andNot(island);
			int owner = islandOwner(island);
			scores[owner]++;
		}
		
		return scores;
	}


	/**
	 * Also stamps the current move number as the tile id, so histCount must be incremented only
	 * after doAdd.
	 */
	private void setCell(final int who, final int to) {
		board[who].set(to);
		board[0].clear(to);
		hash ^= hashes[who][to];
		tileIds[to] = histCount;
	}
	
	
	@Override
	public final  List<Skin> skins() {
		List<Skin> skins = super.skins();
		skins.add(
			new AbstraktoCounterSkin(
					new Color[]{null, 
								Colours.BLUE.getColour(), 
								Colours.ORANGE.getColour()
								}));
		return skins;
	}

	@Override
	public String getPlayerName(int who) {
		return (who == 1) ? "Blue" : "Orange";
	}

	@Override
	public final  String stateDescription() {
		int[] scores = calcScores();
		return super.stateDescription()
			+ "\nBlue: " + scores[1]
			+ "\nOrange: " + scores[2];
	}
	
	@Override
	public Drawer getDrawer(int width, int height, EnumSet<DisplayFlag> flags) {
		return new BottomFirstGameDrawer(this, width, height, flags);
	}

	@Override
	public  Controller getController(int width, int height) {
		return new StrictController(this, width, height);
	}

	@Override
	public final  List<DrawableItem> drawables(Object resolver) {
		// We need to start with the ones other than pieces
		final List<DrawableItem> drawables = super.drawables(resolver);

		for (int h=0; h<toDraw.length; h++) {
			if (toDraw[h]>=0) {
				// The colour follows history parity: even slots are drawn blue and odd slots
				// orange.
				drawables.add(new DrawableItem(toDraw[h], AbstraktoCounterSkin.key( (h&1)==0 ? 1 : 2)));
			}
		}
		
		// Once the game is over, every cell of an owned island gets a marker keyed by its owner
		// plus an x, and the supplies are not drawn.
		if(isTerminal()) {

			IBitBoard2D targets = board[0].deepCopy();
			targets.and(scoringArea);

			for (int cell = targets.nextSetBit(0);
					 cell >=0;
					 cell = targets.nextSetBit(cell+1)) {

				IBitBoard2D island = context.createBitBoard2D(cell);
				BitBoard2DUtils.accreteSquareOrtho(context, island, targets);
				targets.andNot(island);
				
				int who = islandOwner(island);
				if (who!=0) {
					for (int claimed = island.nextSetBit(0);
						 claimed >= 0;
						 claimed = island.nextSetBit(claimed + 1)) {
						drawables.add(new DrawableItem(claimed, "" + AbstraktoCounterSkin.key(who) + "x"));
					}
				}
			}
			
			return drawables;
		}
		
		// During play, each supply shows its tile only while stock remains, but its count is
		// always drawn, so a count of 0 stays visible.
		for (int who=1; who<=2; who++) {
			for (int type: new int[]{SOLID, LINE, CROSS}) {
				int cell = offset(who, type);
				String key = AbstraktoCounterSkin.key(who, type);
				if (off[who][type] > 0) {
					drawables.add(new DrawableItem(cell, key));
				}
				drawText(drawables, (Drawer) resolver, Integer.toString(off[who][type]), cell, Color.WHITE);
			}
		}
		
		return drawables;
	}
	

	@Override
	protected void drawText(List<DrawableItem> result, Drawer drawer, String text, int cell, Color colour) {
		// Text images are cached in the drawer by text and colour, so each value is rendered once.
		String key = text + "#" + colour.getRGB();
		if (!drawer.containsKey(key)) {
			BufferedImage bi = FontUtilities.createTextImage(text, 1.0d, colour, drawer.cellSize(), drawer.cellSize());
			drawer.add(key, new ImageSet(-bi.getWidth()/2, -bi.getHeight()/2, 16, bi));
		}
		result.add(new DrawableItem(cell, key));
	}
	
	/**
	 * Supply slots lie beyond the board cells. Example: with cellCount 100 and dimensions()[1] of
	 * 10, blue is at 105, 108 and 111 and orange at 135, 138 and 141.
	 */
	final int offset(int who, int type) {
		final int BASE = topology.cellCount() + 5;
		final int OFFSET = topology.dimensions()[1] * 3;
		return BASE + (who == 1 ? 0 : OFFSET) + type * 3;
	}
	
	
	@Override 
	public int[] getOwnedPieceCounts() {
		// Index 0 reports the number of empty cells.
		int[] counts = new int[board.length];
		for (int i=0; i<counts.length; i++) {
			if (board[i]!=null) {
				counts[i] = board[i].cardinality();
			}
		}
		return counts;
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass());
		this.hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		// One supply key per count, from 0 up to the largest starting count init will read (at least 6).
		int most = 6;
		for (String key: new String[]{"blueSolid", "blueLine", "blueCross", "orangeSolid", "orangeLine", "orangeCross"}) {
			most = Math.max(most, JSONUtilities.findInt(config(), key, 6));
		}
		this.ohashes = HashGenerator.hashArray3D(r, playerDim, 3, most + 1);
		this.phashes = HashGenerator.hashArray1D(r, playerDim);
		// chashes is indexed by consecutivePasses, which can reach 2 before the game ends.
		this.chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}
	
	@Override
	public void nullMove() {
		defaultNullMove();
	}
}

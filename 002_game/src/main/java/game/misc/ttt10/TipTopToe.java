/*
 * Runs a two-colour placement game on a 9x9 board split into nine 3x3 grids, where one move also
 * fills every other cell that GRID_IDS gives the same id. init must run before play: it fills the
 * empty-cell board and builds lookup tables for cell to grid, grid to cells, the three-in-a-row
 * lines through each cell, the eight grid-level lines and the id groups. applyAction drops the
 * stones and claims a grid for the colour that completes a line in it, unless the rival already
 * holds that grid. The game ends on a line of claimed grids or when the board fills. A second-move
 * swap lets stone colour and player differ, which colour tracks against mover.
 */
package game.misc.ttt10;

import aiai.core.Definitions;
import aiai.core.action.ActionInstance;
import aiai.core.action.hashless.Add;
import aiai.core.action.hashless.SwapSides;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.utility.HashGenerator;
import aiai.core.utility.bitboard.Context2D;
import aiai.core.utility.bitboard.IBitBoard2D;

import game.BaseGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import world.piece.skin.GoStoneSkin;

public final class TipTopToe extends BaseGame {
	private static final int FREE_PLAY = 9;
	/**
	 * Gives each of the 81 cells, in row-major order, an id; cells sharing an id are filled
	 * together by one move, and the id is drawn on empty cells.
	 */
	private static final int[] GRID_IDS = { 13, 37, 26,	26, 31, 27, 27, 39, 10,
																					33,  7, 21,	19,  8, 30, 37,  9, 38,
																					20, 35, 22,	23, 21, 17, 24, 19, 28,
																					
																					20, 34, 18,	18, 32, 17, 22, 31, 28,
																					30,  4, 38,	29,  5, 31, 37,  6, 29,
																					14, 32, 25,	15, 30, 16, 16, 35, 36,
																					
																					14, 35, 23,	15, 33, 24, 25, 38, 36,
																					34,  1, 33,	39,  2, 29, 21,  3, 39,
																					10, 19, 11,	11, 32, 12, 12, 34, 13 };

	private Context2D context;
	/**
	 * Index 0 holds empty cells and indices 1 and 2 the stones of each colour; meta uses the same
	 * indices for the grids each colour has claimed, stored as grid numbers 0 to 8.
	 */
	private IBitBoard2D[] board, meta;

	// how a cell translates to grid, cells in a grid, lines in grid, and metagrid lines
	private int[] cellToGrid;
	/**
	 * Indices 0 to 8 list the cells of each grid; index 9 lists every live cell.
	 */
	private int[][] gridToCell;
	private IBitBoard2D[][] linesPerCell;
	private IBitBoard2D[] metaLines;
	
	// groups of cells in separate board which also represent the same cell in the playing field
	private int[][] altCells;
	
	/**
	 * The stone colour the mover places; it equals mover until a swap, after which the two stay
	 * opposite.
	 */
	private int colour;
	
	public TipTopToe() {
		super();
	}

	@Override
	public final TipTopToe deepCopy() {
		return new TipTopToe(this);
	}
	
	public TipTopToe(TipTopToe that) {
		super(that);
	
		// The lookup tables below are written only by init and only read elsewhere in this class,
		// so the copy shares them while the mutable boards get deep copies.
		this.context = that.context;
		
		this.board = new IBitBoard2D[that.board.length];
		this.meta = new IBitBoard2D[that.meta.length];		
		
		// Runs to numPlayers inclusive because each array holds numPlayers + 1 boards, the extra
		// one being the empty-cell board.
		for(int who = 0; who <= numPlayers; who++) {
			this.board[who] = that.board[who].deepCopy();
			this.meta[who] = that.meta[who].deepCopy();			
		}		

		this.colour = that.colour;
		
		this.cellToGrid = that.cellToGrid;
		this.gridToCell = that.gridToCell;
		this.linesPerCell = that.linesPerCell;
		this.altCells = that.altCells;
		this.metaLines = that.metaLines;
	}

	@Override
	public final void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);

		context = new Context2D(topology.dimensions());

		// board[0] holds the empty cells
		board = new IBitBoard2D[numPlayers+1];
		meta = new IBitBoard2D[numPlayers+1];
		for(int who = 0; who < board.length; who++) {
			board[who] = context.createBitBoard2D();
			meta[who] = context.createBitBoard2D();
		}

		// Tables start empty, and each entry grows by one element per cell through Arrays.copyOf.
		cellToGrid = new int[81];
		gridToCell = new int[10][0];
		linesPerCell = new IBitBoard2D[81][0];
		metaLines = new IBitBoard2D[8];
		
		intitMetaLines();
		altCells = new int[40][0];
		
		for(int cell : topology.liveCells()) {
			board[0].set(cell);
		
			// Row-major split: for example, cell 40 gives column 4, row 4, grid 4 and position 4
			// within that grid, which is its centre.
			int col = cell % 9;
			int row = cell / 9;

			int metaCol = col / 3;
			int metaRow = row / 3;
			int metaCell = metaCol + 3*metaRow;
			
			cellToGrid[cell] = metaCell;
			gridToCell[metaCell] = Arrays.copyOf(gridToCell[metaCell], gridToCell[metaCell].length + 1);			
			gridToCell[metaCell][gridToCell[metaCell].length-1] = cell;
						
			int relCol = col % 3;
			int relRow = row % 3;
			int relCell = relCol + 3*relRow;
			
			// Registers every three-in-a-row line through the cell inside its own grid: corners
			// get three, edge middles two and the centre four, so cell 40 gets 39-41, 31-49, 30-50
			// and 32-48. Offsets of 9 move one row, and 10 or 8 move diagonally.
			switch(relCell) {
				case 0:
					addLine(cell, cell + 1, cell + 2);
					addLine(cell, cell + 9, cell + 18);
					addLine(cell, cell + 10, cell + 20);
				break;

				case 1:
					addLine(cell, cell - 1, cell + 1);
					addLine(cell, cell + 9, cell + 18);
				break;

				case 2:
					addLine(cell, cell - 1, cell - 2);
					addLine(cell, cell + 9, cell + 18);
					addLine(cell, cell + 8, cell + 16);
				break;

				case 3:
					addLine(cell, cell + 1, cell + 2);
					addLine(cell, cell + 9, cell - 9);
				break;

				case 4:
					addLine(cell, cell - 1, cell + 1);
					addLine(cell, cell + 9, cell - 9);
					addLine(cell, cell - 10, cell + 10);
					addLine(cell, cell + 8, cell - 8);
				break;

				case 5:
					addLine(cell, cell - 1, cell - 2);
					addLine(cell, cell + 9, cell - 9);
				break;

				case 6:
					addLine(cell, cell + 1, cell + 2);
					addLine(cell, cell - 9, cell - 18);
					addLine(cell, cell - 8, cell - 16);
				break;

				case 7:
					addLine(cell, cell - 1, cell + 1);
					addLine(cell, cell - 9, cell - 18);
				break;

				case 8:
					addLine(cell, cell - 1, cell - 2);
					addLine(cell, cell - 9, cell - 18);
					addLine(cell, cell - 10, cell - 20);
				break;				
			}

			int id = GRID_IDS[cell];
			altCells[id] = Arrays.copyOf(altCells[id], altCells[id].length + 1);			
			altCells[id][altCells[id].length-1] = cell;
		}
		
		// Index 9 points at the whole board; the drawing loop stops at 8.
		gridToCell[9] = topology.liveCells();
		
		// Stone colour starts out matching the first mover.
		colour = mover;
	}
	
	private void intitMetaLines() {
		for(int i = 0; i < metaLines.length; i++)
			metaLines[i] = context.createBitBoard2D();
		
		for(int r = 0; r < 3; r++)
			for(int c = 0; c < 3; c++)
				metaLines[r].set(3*r + c);
		
		for(int c = 0; c < 3; c++)
			for(int r = 0; r < 3; r++)
				metaLines[3 + c].set(3*r + c);
		
		metaLines[6].set(0);
		metaLines[6].set(4);
		metaLines[6].set(8);
		metaLines[7].set(2);
		metaLines[7].set(4);
		metaLines[7].set(6);		
	}

	/**
	 * Stores the line as a bitboard, so a completed line is found with one contains test against a
	 * colour board.
	 */
	private void addLine(int cell, int cell2, int cell3) {
		IBitBoard2D line = context.createBitBoard2D();
		
		line.set(cell);
		line.set(cell2);
		line.set(cell3);
	
		int pos = linesPerCell[cell].length;
		
		linesPerCell[cell] = Arrays.copyOf(linesPerCell[cell], pos + 1);
		linesPerCell[cell][pos] = line;
	}
	
	@Override
	public final List<ActionInstance> generateActions() {
		// A list that already holds actions is returned as it stands, without being rebuilt.
		if (!actions.isEmpty())
			return actions;

		for(int cell = board[0].nextSetBit(0); cell >= 0; cell = board[0].nextSetBit(cell+1))
			actions.add(new Add(cell));
		
		// When histCount is 1, a swap is offered as well, carrying the lowest cell that holds a
		// colour-1 stone.
		if (histCount == 1)
			actions.add(new SwapSides( board[1].nextSetBit(0) ));
		
		return actions;
	}
	
	@Override
	public final void applyAction(ActionInstance ai) {
		if (!ai.isSwapSides()) {
			// place a stone on every cell sharing the id of the target cell
			int to = ai.toCell(this);
			
			int id = GRID_IDS[to];
			
			// Each cell of the group is filled and checked on its own, so every grid the group
			// touches gets its line test.
			for(int cell : altCells[id]) {
				board[colour].set(cell);
				board[0].clear(cell);
				
				// Stones are hashed per colour and cell, not per player; the phashes[0] toggle on
				// a swap keeps swapped and unswapped positions apart.
				hash ^= hashes[colour][cell];
				checkGridWinner(cell);
			}
			
			// A full board without a line of grids is decided by more claimed grids, then by fewer
			// stones; equal stone counts go to colour 2.
			if ((winner == 0) && (board[0].isEmpty())) {
				if (meta[1].cardinality() > meta[2].cardinality())
					setWinner(1);
				else if (meta[1].cardinality() < meta[2].cardinality())
					setWinner(2);
				
				else if (board[1].cardinality() < board[2].cardinality())
					setWinner(1);
				else
					setWinner(2);
			}
		} else {
			// a swap
			
			colour = mover ^ 0x03; //swapped			
			// Marks the swap in the hash. Setting colour opposite to mover before the shared
			// toggle below means that, for example, mover 2 with colour 2 becomes colour 1, and
			// after the turn passes to player 1, that player places colour 2.
			hash ^= phashes[0];
		}
		
		// Removes the old mover from the hash and adds the new one; colour flips with the turn, so
		// it keeps naming the stones the next mover places.
		hash ^= phashes[mover];
		advancePlayer();
		colour ^= 0x03;
		hash ^= phashes[mover];		
	}

	/**
	 * Called before the turn passes, so mover is the player who just moved. For example, player 1
	 * holding colour 2 with clr 2 gives colour != mover, so winner is 2 ^ 3 = 1.
	 */
	private final void setWinner(int clr) {		
		// translate a stone colour into a player, taking a swap into account
		winner = colour == mover ? clr : clr ^ 0x03;
	}
	
	/**
	 * A grid goes to the first colour that completes a line in it; once the rival holds it,
	 * further lines there change nothing. Only lines through the placed cell are tested, and
	 * testing stops at the first complete one.
	 */
	private void checkGridWinner(int cell) {
		for(IBitBoard2D line : linesPerCell[cell]) {
			if (board[colour].contains(line)) {
				int metaCell = cellToGrid[cell];
				if (meta[colour ^ 0x03].get(metaCell))
					break;
				meta[colour].set(metaCell);
				
				checkWinner();
				
				break;
				
			}
		}
	}

	/**
	 * Runs after each new claim, so the first line of three claimed grids ends the game for that
	 * colour.
	 */
	private void checkWinner() {
		for(IBitBoard2D line : metaLines)
			if (meta[colour].contains(line)) {
				setWinner(colour);
				
				return;
			}		
	}
	
	@Override
	public final List<Skin> skins() {
		List<Skin> skins = super.skins();
		
		skins.add(new GoStoneSkin());		
		skins.add(new LineSkin());
		
		return skins;
	}

	/**
	 * Hue steps by 2*PHI per index, wrapped into 0..1, at full saturation and 0.8 brightness;
	 * index 0 gives hue 0.
	 */
	private static final Color getExactColour(int index) {
		float hue = (float)(index*2*Definitions.PHI);

		hue %= 1f;

		int rgb = Color.HSBtoRGB(hue, 1f, 0.8f);

		return new Color(rgb);
	}

	@Override
	public String getPlayerName(int who) {
		// colour equals mover exactly while no swap has been made, since both flip together each
		// turn.
		if (who == 1)
			return colour == mover ? "Player 1 (Black)" : "Player 1 (White)";
		
		return colour == mover ? "Player 2 (White)" : "Player 2 (Black)";
	}

	@Override
	public String stateDescription() {
		// Houses are claimed grids and pieces are stones, counted per colour.
		return super.stateDescription() 
			+ "\n" + "Black: " + meta[1].cardinality() + " houses, " +  board[1].cardinality() + " pieces"
			+ "\n" + "White: " + meta[2].cardinality() + " houses, " +  board[2].cardinality() + " pieces";
	}
	
	@Override
	protected void drawText(List<DrawableItem> result, Drawer drawer, String text, int cell, Color color) {
		// Images are cached in the drawer under the text plus the RGB value, so each id and colour
		// is rendered once. White and black copies, offset two pixels either way, sit behind the
		// coloured text as a shadow.
		String key = text + "#" + color.getRGB();
		
		if (!drawer.containsKey(key)) {
			BufferedImage hiImage = FontUtilities.createTextImage(text, 1.0, Color.WHITE, drawer.cellSize(), drawer.cellSize());
			drawer.add(key + ".hi", new ImageSet(-hiImage.getWidth()/2-2, -hiImage.getHeight()/2-2, 16, hiImage));

			BufferedImage loImage = FontUtilities.createTextImage(text, 1.0, Color.BLACK, drawer.cellSize(), drawer.cellSize());
			drawer.add(key + ".lo", new ImageSet(-loImage.getWidth()/2+2, -loImage.getHeight()/2+2, 16, loImage));

			BufferedImage fgImage = FontUtilities.createTextImage(text, 1.0, color, drawer.cellSize(), drawer.cellSize());
			drawer.add(key + ".f", new ImageSet(-fgImage.getWidth()/2, -fgImage.getHeight()/2, 16, fgImage));
		}

		result.add(new DrawableItem(cell, key+".hi"));
		result.add(new DrawableItem(cell, key+".lo"));
		result.add(new DrawableItem(cell, key+".f"));
	}

	@Override
	public final List<DrawableItem> drawables(Object resolver) {
		List<DrawableItem> drawables = super.drawables(resolver);
		
		// houses
		for(int grid = 0; grid < 9; grid++) {
			for(int cell : gridToCell[grid]) {
				// Occupied cells show a stone image; empty ones show their id in that id's colour.
				if (board[2].get(cell))
					drawables.add(new DrawableItem(cell, GoStoneSkin.key(1)));				
				else if (board[1].get(cell))
					drawables.add(new DrawableItem(cell, GoStoneSkin.key(2)));				
				else
					drawText(drawables, (Drawer) resolver, String.format("%2d", GRID_IDS[cell]), cell, getExactColour(GRID_IDS[cell]));
			}
		}
		
		// lines
		for(int cell : topology.liveCells()) {
			// Each cell of a completed line emits its own stroke, so the line is drawn across all
			// three of its cells.
			for(IBitBoard2D line : linesPerCell[cell])
				if ((board[1].contains(line)) || (board[2].contains(line))) {				
					int cell2 = line.nextSetBit(cell + 1);
					
					if (cell2 < 0)
						cell2 = line.nextSetBit(0);
					
					int[] grid1 = topology.getCell(Math.min(cell2, cell)).gridPos;
					int[] grid2 = topology.getCell(Math.max(cell2, cell)).gridPos;
					
					// The stroke key depends on which grid coordinate the pair shares, or, for a
					// diagonal, on how the first coordinate changes from the lower cell to the
					// higher.
					if (grid1[0] == grid2[0])
						drawables.add(new DrawableItem(cell, "B_T"));
					
					else if (grid1[1] == grid2[1])
						drawables.add(new DrawableItem(cell, "L_R"));
					
					else if (grid1[0] < grid2[0])
						drawables.add(new DrawableItem(cell, "BL_TR"));

					else
						drawables.add(new DrawableItem(cell, "BR_TL"));					
				}
		}
		
		return drawables;
	}
	
	@Override
	public int[] getOwnedPieceCounts() {
		// Includes index 0, the count of empty cells; boards that are still null, as before init,
		// count as zero.
		int[] counts = new int[board.length];
		
		for(int who = 0; who < board.length; who++)
			if (board[who] != null)
				counts[who] = board[who].cardinality();

		return counts;		
	}

	@Override
	public final void initHashes(int pieceDim, int boardDim, int playerDim) {
		Random r = HashGenerator.classRng(getClass());
					
		hashes = HashGenerator.hashArray2D(r, pieceDim, boardDim);
		phashes = HashGenerator.hashArray1D(r, playerDim);
		// One generator fills all three tables in this order; chashes has two more entries than
		// players.
		chashes = HashGenerator.hashArray1D(r, playerDim + 2);
	}

	@Override
	public void nullMove() { defaultNullMove(); }		
	
}

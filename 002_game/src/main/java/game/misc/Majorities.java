/*
 * Implements a placement game on a hexagonal-cell board, where players claim lines by holding a
 * majority of each line's playable cells and claim a direction by holding a majority of its lines.
 * init marks forbidden cells, fills the empties list and derives a majority threshold for each
 * line. applyActionForCell calls add, which updates packed per-player counts through
 * increaseAndCheck and sets the winner once the mover has won two of the three directions. Each
 * count packs player 1 in the low byte and player 2 in the next byte of an int. drawables and
 * stateDescription read that same packed state, and the copy constructor duplicates every array so
 * a copy evolves on its own.
 */
package game.misc;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.utility.FactoryException;
import aiai.core.world.topology.Topology;

import game.StrictPlacementGame;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import world.piece.skin.BasePieceSkin;
import world.piece.skin.GoStoneSkin;
import world.piece.skin.XSkin;

public class Majorities extends StrictPlacementGame {
	/**
	 * Used both as indices into gridPos (0 column, 1 row) and as slots of dirnCount.
	 */
	private static final int HORIZONTAL = 0, VERTICAL = 1, DIAGONAL = 2;

	/**
	 * Cell values: 0 is empty and playable, -1 is forbidden, any other value is the player whose
	 * stone is there.
	 */
	int[] board;
	/**
	 * Per-line counts indexed by row, column or diagonal number, each packing both players' counts
	 * as bytes.
	 */
	int[] vertCount, horCount, diagCount;
	/**
	 * Per-line majority threshold: the line's playable cells plus one, halved.
	 */
	int[] vertReqs, horReqs, diagReqs;
	/**
	 * Indexed by player: how many directions that player has won.
	 */
	int[] dirnsWon;
	/**
	 * Indexed by HORIZONTAL, VERTICAL or DIAGONAL, packing each player's number of lines won in
	 * that direction.
	 */
	int[] dirnCount;

	public Majorities() {
	}

	@Override
	public void init(Object resolver, Object json) throws FactoryException {
		super.init(resolver, json);
		board = new int[topology.cellCount()]; // define the board

		final int centre = topology.cellCount() / 2;
		System.out.println("Centre: cell=" + centre + ", label=" + topology.cellToDescription(centre));
		int killed = 0;
		// Walks from the centre along directions 0, 2 and 4, forbidding every second cell (the
		// first neighbour, then the third, and so on) until it reaches the edge or a dead cell.
		for (int dirn = 0; dirn < 6; dirn += 2) {
			int cell = centre;
			while (cell >= 0 && !topology.deadCells()[cell]) {
				cell = topology.adjacencies()[cell][dirn];
				if (cell >= 0 && !topology.deadCells()[cell]) {
					board[cell] = -1;
					killed++;
					cell = topology.adjacencies()[cell][dirn];
				}
			}
		}
		// An odd number of forbidden cells also forbids the centre, so the forbidden total ends up
		// even.
		if ((killed & 1) != 0) {
			board[centre] = -1;
			killed++;
		}
		// Rebuilds empties so that forbidden cells are never offered as moves.
		clearEmpties();

		// Push all the playable empty cells into the empties list.
		for (int cell = 0; cell < topology.cellCount(); cell++)
			if (!topology.deadCells()[cell] && board[cell] == 0)
				pushEmpties(cell);

		// Find the number of lines in each direction
		final int LINES_PER_DIRN = topology.dimensions()[0];
		vertCount = new int[LINES_PER_DIRN];
		vertReqs = new int[LINES_PER_DIRN];

		horCount = new int[LINES_PER_DIRN];
		horReqs = new int[LINES_PER_DIRN];

		diagCount = new int[LINES_PER_DIRN];
		diagReqs = new int[LINES_PER_DIRN];

		// Work out how many points required for each line

		dirnsWon = new int[LINES_PER_DIRN];
		dirnCount = new int[numPlayers + 1];

		// Counts only playable cells, so forbidden cells never add to a line's threshold.
		for (int cell = 0; cell < topology.cellCount(); cell++) {
			if (topology.deadCells()[cell] || board[cell] != 0)
				continue;
			final int[] coords = topology.getCell(cell).gridPos; // 0 is
																	// horiz, 1
																	// is vert
			final int row = coords[VERTICAL];
			final int col = coords[HORIZONTAL];
			// Shifts row+col into array range; with 9 lines per direction, col 6 and row 5 give
			// diagonal 7.
			final int diag = coords[HORIZONTAL] + coords[VERTICAL] - LINES_PER_DIRN / 2;
			vertReqs[col]++;
			horReqs[row]++;
			diagReqs[diag]++;
		}
		for (int i = 0; i < LINES_PER_DIRN; i++) {
			// These are warnings only; a line with an even count still gets a threshold.
			if ((vertReqs[i] & 1) == 0)
				System.out.println("Expected odd number, found vertReqs[" + i + "]=" + vertReqs[i]);
			if ((horReqs[i] & 1) == 0)
				System.out.println("Expected odd number, found horReqs[" + i + "]=" + horReqs[i]);
			if ((diagReqs[i] & 1) == 0)
				System.out.println("Expected odd number, found diagReqs[" + i + "]=" + diagReqs[i]);

			// Majority of the line's playable cells: 7 cells need 4, and 6 cells need (6+1)/2 = 3.
			vertReqs[i] = (vertReqs[i] + 1) / 2;
			horReqs[i] = (horReqs[i] + 1) / 2;
			diagReqs[i] = (diagReqs[i] + 1) / 2;
		}
	}

	/**
	 * Copies every array, so moves made on a deep copy never touch the source game.
	 */
	public Majorities(Majorities target) {
		super(target);
		// Member variables of this class
		board = Arrays.copyOf(target.board, target.board.length);

		vertCount = Arrays.copyOf(target.vertCount, target.vertCount.length);
		vertReqs = Arrays.copyOf(target.vertReqs, target.vertReqs.length);
		horCount = Arrays.copyOf(target.horCount, target.horCount.length);
		horReqs = Arrays.copyOf(target.horReqs, target.horReqs.length);

		diagCount = Arrays.copyOf(target.diagCount, target.diagCount.length);
		diagReqs = Arrays.copyOf(target.diagReqs, target.diagReqs.length);
		dirnsWon = Arrays.copyOf(target.dirnsWon, target.dirnsWon.length);
		dirnCount = Arrays.copyOf(target.dirnCount, target.dirnCount.length);
	}

	private void add(int cell) { // called when a stone is added
		final int[] coords = topology.getCell(cell).gridPos; // 0 is horiz, 1 is
																// vert
		final int row = coords[VERTICAL];
		final int col = coords[HORIZONTAL];
		final int LINES_PER_DIRN = topology.dimensions()[0];
		// A direction is won by holding a majority of its lines; 9 lines need 5.
		final int REQS_PER_DIRN = (LINES_PER_DIRN + 1) / 2;
		final int diag = row + col - LINES_PER_DIRN / 2;
		// Because the checks are nested, a direction's count rises only on the move that completes
		// a line majority, and dirnsWon rises only on the move that completes the direction
		// majority.
		if (increaseAndCheck(horCount, horReqs[row], row))
			if (increaseAndCheck(dirnCount, REQS_PER_DIRN, HORIZONTAL))
				dirnsWon[mover]++;
		if (increaseAndCheck(vertCount, vertReqs[col], col))
			if (increaseAndCheck(dirnCount, REQS_PER_DIRN, VERTICAL))
				dirnsWon[mover]++;
		if (increaseAndCheck(diagCount, diagReqs[diag], diag))
			if (increaseAndCheck(dirnCount, REQS_PER_DIRN, DIAGONAL))
				dirnsWon[mover]++;
		// Winning two of the three directions makes the mover the winner.
		if (dirnsWon[mover] > 1)
			winner = mover;
	}

	/**
	 * Increments the mover's byte of count[index] and returns true only on the call that brings it
	 * up to limit. Once the byte equals limit, later calls change nothing and return false, so
	 * each line or direction is credited once. Example: mover 2, limit 4, count 0x0300 gives byte
	 * 3, which becomes 0x0400, and the call returns true.
	 */
	private boolean increaseAndCheck(int[] count, int limit, int index) {
		int test = count[index] >> (8 * (mover - 1)); // bitshift to get relevant byte
		test &= 255;
		if (test < limit) {
			test++;
			// Clears the mover's byte before writing the new value, so the other player's byte is
			// kept.
			count[index] &= ~(255 << (8 * (mover - 1)));
			count[index] |= test << (8 * (mover - 1));
			if (test >= limit)
				return true;
		} else
			return false;
		return false;
	}

	@Override
	public void applyActionForCell(int cell) {
		// add must run before advancePlayer, because it credits lines to the current mover.
		add(cell);
		board[cell] = mover;
		advancePlayer(); // Updates lastPlayer and mover
	}

	final static int TURNS[] = { 2, 2, 1, 1 };

	@Override
	public void advancePlayer() {
		lastPlayer = mover;
		// histCount modulo 4 picks from TURNS: histCount 0 and 1 give player 2, 2 and 3 give
		// player 1, and the pattern repeats, so histCount 5 gives player 2.
		mover = TURNS[histCount & 3]; // 3 is binary 0b11
	}

	@Override
	public Majorities deepCopy() {
		return new Majorities(this);
	}

	/* -------Graphics------- */

	@Override
	public List<Skin> skins() {
		final List<Skin> skins = super.skins();
		skins.add(new GoStoneSkin());
		skins.add(new XSkin());
		skins.add(new ClaimDirection());
		skins.add(new Forbidden());
		return skins;
	}

	@Override
	public List<DrawableItem> drawables(Object resolver) {
		final List<DrawableItem> results = super.drawables(resolver);

		for (final int cell : topology.liveCells()) {
			if (board[cell] == -1)
				results.add(new DrawableItem(cell, Forbidden.key()));

			final int[] coords = topology.getCell(cell).gridPos; // 0 is horiz,
																	// 1 is vert
			final int row = coords[VERTICAL];
			final int col = coords[HORIZONTAL];
			final int LINES_PER_DIRN = topology.dimensions()[0];
			final int diag = row + col - LINES_PER_DIRN / 2;
			// Each row holds player 1's count, player 2's count and the threshold for one
			// direction; player 2's byte comes from a plain right shift by 8.
			final int[][] vals = { { horCount[row] & 255, horCount[row] >> 8, horReqs[row] },
					{ vertCount[col] & 255, vertCount[col] >> 8, vertReqs[col] },
					{ diagCount[diag] & 255, diagCount[diag] >> 8, diagReqs[diag] } };
			for (int dirn = 0; dirn <= 2; dirn++) {
				for (int who = 1; who <= 2; who++) {
					// Adds an overlay for each player who holds the majority of this cell's line
					// in that direction.
					if (vals[dirn][who - 1] >= vals[dirn][2])
						results.add(new DrawableItem(cell, ClaimDirection.key(who, dirn)));
				}
			}
			// Forbidden and empty cells get no stone.
			switch (board[cell]) {
			case -1:
			case 0:
				break;
			default:
				results.add(new DrawableItem(cell, GoStoneSkin.key(board[cell])));
				break;
			}

		}

		// ---------------debugging----------------
		for (int i = 0; i < horReqs.length; i++) {
			System.out.print("Horizontal[" + i + "] : ");
			debug(horCount[i], horReqs[i]);
			System.out.println();
		}
		for (int i = 0; i < vertReqs.length; i++) {
			System.out.print("Vertical[" + i + "] : ");
			debug(vertCount[i], vertReqs[i]);
			System.out.println();
		}
		for (int i = 0; i < diagReqs.length; i++) {
			System.out.print("Diagonal[" + i + "] : ");
			debug(diagCount[i], diagReqs[i]);
			System.out.println();
		}

		final int LINES_PER_DIRN = topology.dimensions()[0];
		final String[] dirns = { "H", "V", "D" };
		for (int i = 0; i < dirnCount.length; i++) {
			System.out.print(dirns[i] + "[" + i + "] : ");
			debug(dirnCount[i], (LINES_PER_DIRN + 1) / 2);
			System.out.println();
		}
		// Prints the number of directions won by players 1 and 2.
		System.out.println("White: " + dirnsWon[1]);
		System.out.println("Black: " + dirnsWon[2]);
		// ----------------------------------------

		return results;
	}

	@Override
	public int[] getOwnedPieceCounts() {
		return super.countPieces(board);
	}

	// for testing
	static void debug(int vals, int limit) {
		// Player 1's count sits in bits 0-7 and player 2's in bits 8-15.
		final int w = (vals >> 0) & 255;
		final int b = (vals >> 8) & 255;
		System.out.print("w=" + w + ", b=" + b + ", limit=" + limit);
	}

	@Override
	public String stateDescription() {
		if (isTerminal())
			return super.stateDescription();
		final StringBuilder sb = new StringBuilder();
		final String pname = getOwnerName();
		sb.append(pname);
		sb.append(" to move. ");
		// Directions won by the mover, then the mover's line counts per direction
		sb.append(dirnsWon[mover]);
		sb.append("(");
		// Unpacks the mover's byte of each direction's line count.
		sb.append(0xff & (dirnCount[HORIZONTAL] >> (8 * (mover - 1))));
		sb.append(",");
		sb.append(0xff & (dirnCount[VERTICAL] >> (8 * (mover - 1))));
		sb.append(",");
		sb.append(0xff & (dirnCount[DIAGONAL] >> (8 * (mover - 1))));
		sb.append(") vs ");
		// The same for the opponent
		sb.append(dirnsWon[mover ^ 3]);
		sb.append("(");
		sb.append(0xff & (dirnCount[HORIZONTAL] >> (8 * ((mover ^ 3) - 1))));
		sb.append(",");
		sb.append(0xff & (dirnCount[VERTICAL] >> (8 * ((mover ^ 3) - 1))));
		sb.append(",");
		sb.append(0xff & (dirnCount[DIAGONAL] >> (8 * ((mover ^ 3) - 1))));
		sb.append(")");
		return sb.toString();
	}

	// ---------Graphics Classes------------

	private static class ClaimDirection extends BasePieceSkin {
		public ClaimDirection() {
		}

		@Override
		public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
				EnumSet<DisplayFlag> flags) {
			// The extra 10 pixels make each overlay image slightly larger than the cell.
			final int spacing = Math.min(width, height) + 10;
			final int LINE_W = width / 10;
			// The hexagon is centred on (cX, cY) with half-width cX and vertex radius cY =
			// spacing/sqrt(3), with a vertex at the top.
			final double cX = spacing / 2;
			final double cY = spacing / Math.sqrt(3);
			final Point2D vN = new Point2D.Double(0.0, -cY); // Hexagon vertices,
																// starting at
																// the top.
			final Point2D vNE = new Point2D.Double(cX, -cY / 2.0);
			final Point2D vSE = new Point2D.Double(cX, cY / 2.0);
			final Point2D vS = new Point2D.Double(0.0, cY);
			final Point2D vSW = new Point2D.Double(-cX, cY / 2.0);
			final Point2D vNW = new Point2D.Double(-cX, -cY / 2.0);
			GeneralPath p;
			p = new GeneralPath();
			p.moveTo(cX + vNW.getX(), cY + vNW.getY());
			p.lineTo(cX + vN.getX(), cY + vN.getY());
			p.lineTo(cX + vNE.getX(), cY + vNE.getY());
			p.lineTo(cX + vSE.getX(), cY + vSE.getY());
			p.lineTo(cX + vS.getX(), cY + vS.getY());
			p.lineTo(cX + vSW.getX(), cY + vSW.getY());
			p.closePath();

			// A bar across the hexagon's centre, 2*LINE_W thick, marks the horizontal direction.
			GeneralPath hline = new GeneralPath();
			hline.moveTo(0, cY - LINE_W);
			hline.lineTo(0, cY + LINE_W);
			hline.lineTo(2 * cX, cY + LINE_W);
			hline.lineTo(2 * cY, cY - LINE_W);
			hline.closePath();
			final AffineTransform tx = new AffineTransform();
			// Rotating the bar by -60 degrees about the centre gives the vertical overlay, and
			// rotating that again gives the diagonal one, matching direction indices 0, 1 and 2 in
			// shapes.
			tx.rotate(-Math.PI * 1 / 3.0, cX, cY);
			final Shape vline = tx.createTransformedShape(hline);
			final Shape dline = tx.createTransformedShape(vline);
			Shape[] shapes = { hline, vline, dline };

			for (int dirn = 0; dirn <= 2; dirn++) {
				for (int who = 1; who <= 2; who++) {
					BufferedImage img = new BufferedImage((int) cX * 2, (int) cY * 2, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = img.createGraphics();
					// Clipping to the hexagon keeps the bar inside the cell outline.
					g2d.setClip(p);
					g2d.setColor(who == 1 ? Colours.WHITE.getColour(150) : Colours.BLACK.getColour(150));
					g2d.fill(shapes[dirn]);
					// Offsets by half the image size so the image is drawn centred on the cell.
					ImageSet imgSet = new ImageSet(-img.getWidth() / 2, -img.getHeight() / 2, 16, img);
					imageSets.put(key(who, dirn), imgSet);
				}
			}
			return spacing;
		}

		public static String key(int who, int dirn) {
			// Keys encode player and direction; player 2 on the diagonal gives
			// "ClaimDirection#2/2", which is what drawables requests.
			return ClaimDirection.class.getSimpleName() + "#" + who + "/" + dirn;
		}
	}

	private static class Forbidden extends BasePieceSkin {
		public Forbidden() {
		}

		@Override
		public int createGraphics(Topology t, int width, int height, Map<String, ImageSet> imageSets, int numPlayers,
				EnumSet<DisplayFlag> flags) {
			final int spacing = Math.min(width, height);
			final double cX = spacing / 2;
			final double cY = spacing / Math.sqrt(3);
			final Point2D vN = new Point2D.Double(0.0, -cY); // Hexagon vertices,
																// starting at
																// the top.
			final Point2D vNE = new Point2D.Double(cX, -cY / 2.0);
			final Point2D vSE = new Point2D.Double(cX, cY / 2.0);
			final Point2D vS = new Point2D.Double(0.0, cY);
			final Point2D vSW = new Point2D.Double(-cX, cY / 2.0);
			final Point2D vNW = new Point2D.Double(-cX, -cY / 2.0);
			GeneralPath p;
			p = new GeneralPath();
			p.moveTo(cX + vNW.getX(), cY + vNW.getY());
			p.lineTo(cX + vN.getX(), cY + vN.getY());
			p.lineTo(cX + vNE.getX(), cY + vNE.getY());
			p.lineTo(cX + vSE.getX(), cY + vSE.getY());
			p.lineTo(cX + vS.getX(), cY + vS.getY());
			p.lineTo(cX + vSW.getX(), cY + vSW.getY());
			p.closePath();
			BufferedImage img = new BufferedImage((int) cX * 2, (int) cY * 2, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = img.createGraphics();
			// A semi-transparent red hexagon marks each forbidden cell.
			g2d.setColor(Colours.RED.getColour(150));
			g2d.fill(p);

			// The image is centred on the cell and raised by 2 pixels.
			ImageSet imgSet = new ImageSet(-img.getWidth() / 2, -2 - img.getHeight() / 2, 16, img);
			imageSets.put(key(), imgSet);
			return spacing;
		}

		public static String key() {
			return Forbidden.class.getSimpleName();
		}
	}
}

/*
 * Models a stack of single pieces that move as one unit, storing each layer's prong bitmask with
 * the top layer first. generate first offers rotate/flip actions for each distinct layout. It then
 * runs a depth-first search in which each step spends one unused layer's prong, so a stack of n
 * layers lands exactly n steps away, and the search also handles wrapping from the owner's back
 * row and merges. render draws each layer's prongs as shrinking triangles cached in the drawer by
 * key, and score sums heuristic weights for prongs, level, rank, treasure distance and centrality.
 */
package game.ae.acnos.piece;

import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosRotateFlip;
import game.ae.acnos.actions.AcnosMergeAction;
import game.ae.acnos.actions.AcnosMoveAction;
import game.ae.acnos.actions.AcnosRotateFlipAction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A stack of more than one ordinary piece.
 * 
 */
public class AcnosCompoundPiece implements AcnosPiece {

	/**
	 * Fill colours indexed first by owner and then by layer index. Index 0 holds no colours, and
	 * each of the other two rows has eight entries.
	 */
	final Color[][] coloursByLayer = {
			new Color[]{},
			new Color[]{new Color(0xFF, 0xFF, 0xF0), new Color(0xE4, 0xE4, 0xBE),
						new Color(0xC0, 0xC0, 0x96), new Color(0xC0, 0xC0, 0x96), new Color(0xC0, 0xC0, 0x96),
						new Color(0xC0, 0xC0, 0x96), new Color(0xC0, 0xC0, 0x96), new Color(0xC0, 0xC0, 0x96)
						},
			new Color[]{new Color(0x5E, 0x26, 0x12), new Color(0x96, 0x50, 0x28),
						new Color(0xBE, 0x6B, 0x35), new Color(0xBE, 0x6B, 0x35), new Color(0xBE, 0x6B, 0x35),
						new Color(0xBE, 0x6B, 0x35), new Color(0xBE, 0x6B, 0x35), new Color(0xBE, 0x6B, 0x35)
						}
	};
	/**
	 * 64 random values drawn per instance at construction. getHash picks one by cell index, so
	 * cells must be below 64, and each new compound, including those made by perturb and levelUp,
	 * hashes differently from the piece it came from.
	 */
	final long[] hashes;
	final int uid;
	/**
	 * One prong bitmask per layer, top layer first; bit d set means a prong in direction d.
	 */
	final int[] stack;
	final int owner;
	final int level;


	/**
	 * Copies top's layers and then bottom's into a new array, so the moving piece stays on top,
	 * and takes the owner from top. Both pieces must return a non-null stack.
	 */
	public AcnosCompoundPiece(AcnosGame game, AcnosPiece top, AcnosPiece bottom, int level) {
		this.uid = game.newUid();
		this.owner = top.getOwner();
		this.level = level;

		if ((top.getStack() == null) || (bottom.getStack() == null)) System.out.println("Can't merge " + top.getKey() + " with " + bottom.getKey());
		int len = top.getStack().length + bottom.getStack().length;
		stack = Arrays.copyOf(top.getStack(), len);
		int ptr = top.getStack().length;
		for (int s : bottom.getStack()) stack[ptr++] = s;

		hashes = new long[64];
		for (int r = 0; r < 64; r++) hashes[r] = ThreadLocalRandom.current().nextLong();

	}


	/**
	 * Keeps the given array as is. perturb passes a fresh one, while levelUp shares this piece's
	 * array.
	 */
	public AcnosCompoundPiece(AcnosGame game, int owner, int[] stack, int level) {
		this.uid = game.newUid();
		this.owner = owner;
		this.stack = stack;
		this.level = level;

		hashes = new long[64];
		for (int r = 0; r < 64; r++) hashes[r] = ThreadLocalRandom.current().nextLong();
	}


	public int getOwner() {
		return owner;
	}


	public int[] getStack() {
		return stack;
	}


	public int getUid() {
		return uid;
	}


	/**
	 * Applies the rotation or flip to every layer and keeps owner and level; the result is a new
	 * compound with a new uid and new hashes.
	 */
	public AcnosPiece perturb(AcnosGame game, AcnosRotateFlip peturbation) {
		int[] newStack = new int[stack.length];
		for (int i = 0 ; i < stack.length ; i++) newStack[i] = peturbation.peturb(stack[i]);
		return new AcnosCompoundPiece(game, owner, newStack, level);
	}


	public void generate(AcnosGame game, int cell) {
		//Rotations/flips
		Set<Long> allAdded = new HashSet<>();
		// Seeding with this layout's key stops a perturbation that leaves every direction's prong
		// count unchanged from being offered, and the set also drops a second perturbation with
		// the same result.
		allAdded.add(stackToKey(stack));  //don't generate self-perturbations
		// The buffer is reused for every perturbation; only its key is kept between iterations.
		int[] newS = new int[stack.length];
		for (AcnosRotateFlip p : AcnosRotateFlip.R_PETURBATIONS) {
			for (int j = 0 ; j < stack.length ; j++) newS[j] = p.peturb(stack[j]);
			if (allAdded.add(stackToKey(newS))) game.actions.add(new AcnosRotateFlipAction(cell, p));
		}


		Set<Integer> destinations = new HashSet<>();
		// Putting the start cell in the set stops a path that returns to it from becoming a move.
		destinations.add(cell);
		recurseGenerate(game, destinations, cell, 0, 0, false, cell);
	}


	/**
	 * depth counts steps taken, piecesVisited is a bitmask of layers already spent, to is the
	 * current cell, and wasWrap records whether any earlier step wrapped. Each step picks an
	 * unused layer and one of its prongs and moves one cell that way. For layers with prongs a and
	 * b, the paths are a then b, or b then a.
	 */
	private void recurseGenerate(AcnosGame game, Set<Integer> destinations, int from, int depth, int piecesVisited, boolean wasWrap, int to) {
		// A full-length path ends here, and the set keeps only the first path to reach each cell,
		// so that path's wrap flag is the one recorded. A later path to the same cell falls
		// through to the loop, finds no unused layer and stops.
		if ((depth == stack.length) && (destinations.add(to))) {
			//this is a valid destination
			if ((game.board[to] == null) || ((game.board[to].getOwner() != owner) && game.board[to].canBeCaptured())) game.actions.add(new AcnosMoveAction(from, to, wasWrap));
			if ((game.board[to] != null) && (game.board[to].getOwner() == owner) && game.isMergeTurn && canMerge(game.board[to], wasWrap)) game.actions.add(new AcnosMergeAction(from, to, wasWrap));
			return;
		}

		//can't go past a blockade
		if ((game.board[to] != null) && (game.board[to].isBlockade())) return;

		for (int s = 0 ; s < stack.length ; s++) {
			if ((piecesVisited & (1 << s)) == 0) {  //this piece can move
				//try each direction
				for (int d = 0 ; d < 8 ; d++) {
					if ((stack[s] & (1 << d)) != 0) {
						//explore that direction
						int newCell = game.topology().adjacencies()[to][d];
						boolean isWrap = wasWrap;
						// A negative adjacency means the step leaves the board. It becomes the
						// WRAPS target only from the owner's back row, and once set, the wrap flag
						// stays set for the rest of the path.
						if (newCell < 0) {
							//we may be able to wrap here
							int[] coords = game.topology().getCell(to).gridPos;
							if (coords[1] == AcnosConstants.BACK_ROW[owner]) {  //rotate through the board
								newCell = AcnosConstants.WRAPS[to][d];
								isWrap = true;
							}
						}
						if (newCell >= 0) {  //can move in this direction
							recurseGenerate(game, destinations, from, depth + 1, piecesVisited | (1 << s), isWrap, newCell);
						}
					}
				}
			}
		}
	}



	/**
	 * For each direction bit, counts how many layers have that prong, so layer order is ignored.
	 * Bit 0 ends in the highest nibble: stack {1, 3} gives count 2 for bit 0 and 1 for bit 1,
	 * which yields 0x21000000.
	 */
	private static Long stackToKey(int[] stack) {
		//puts each direction into a 4-bit tile
		long key = 0;
		for (int bit = 0 ; bit < 8 ; bit++) {
			int sum = 0;
			int flag = 1 << bit;
			for (int s : stack) if ((flag & s) > 0) sum++;
			key <<= 4;
			key += sum;
		}
		return key;
	}


	/**
	 * The combined height must not exceed the larger of two values: this piece's level, raised by
	 * one when arriving by wrap, and the target's level. A level-2 compound of height 2 onto a
	 * level-2 single needs 3 ≤ 2 and fails, but by wrap the limit becomes 3 and it passes.
	 */
	private boolean canMerge(AcnosPiece bottom, boolean isWrap) {
		if (bottom == null) {
			return false;
		}

		//get the piece's level
		int myLevel = level;
		if (isWrap) myLevel++;	//can go one level above when wrapping around the board

		int newHeight = bottom.getHeight() + getHeight();
		if (newHeight > Math.max(myLevel, bottom.getLevel())) return false;

		return true;
	}


	public long getHash(AcnosGame game, int cell) {
		return hashes[cell];
	}


	@Override
	public int getLevel() {
		return level;
	}


	@Override
	public int getHeight() {
		return stack.length;
	}


	@Override
	public AcnosPiece levelUp(AcnosGame game) {
		// Keeps owner and stack, but gets a new uid and fresh random hashes.
		return new AcnosCompoundPiece(game, owner, stack, level + 1);
	}


	@Override
	public boolean isTreasure() {
		return false;
	}


	@Override
	public boolean isBlockade() {
		return false;
	}


	@Override
	public String getKey() {
		// The key is built from owner, level and the per-direction prong counts from stackToKey;
		// compounds sharing all three share one cached image.
		return AcnosCompoundPiece.class.getSimpleName() + "#" + owner + "/" + level + "/" + stackToKey(stack);
	}


	@Override
	public void render(Drawer drawer) {
		String key = getKey();
		if (drawer.containsKey(key)) return;
		int sz = drawer.cellSize();
		BufferedImage bi = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();

		int[] heights = new int[8];
		// Layers are drawn from the bottom of the stack up, so the top layer's prongs are painted
		// last and sit over the others.
		for (int s = stack.length - 1 ; s >= 0 ; s--) {
			int directions = stack[s];
			for (int d = 0 ; d < 8 ; d++) {
				if ((directions & (1 << d)) != 0) {
					//draw a prong
					int majorR = (sz / 2) - ((heights[d]++ * sz) / (3 * stack.length)); 	//major radius shrinks for each layer already drawn in this direction
					// With a 60 pixel cell and two layers both pointing in direction d, the first
					// prong drawn has major radius 30 and the next 30 - 60/6 = 20; the base
					// half-width is a quarter of that.
					int minorR = majorR / 4;
					Polygon p = null;
					// The tip sits at (d - 3) × 45 degrees, with the base corners 90 degrees to
					// either side, measured with y pointing down. So d = 3 points along +x and d =
					// 1 points up.
					double a1 = (Math.PI / 4) * (d - 3);
					double a2 = (Math.PI / 4) * (d - 1);
					double a3 = (Math.PI / 4) * (d - 5);
					p = new Polygon(new int[]{(int) (sz / 2 + (majorR * Math.cos(a1))), (int) (sz / 2 + (minorR * Math.cos(a2))), (int) (sz / 2 + (minorR * Math.cos(a3)))}, new int[]{(int) (sz / 2 + (majorR * Math.sin(a1))), (int) (sz / 2 + (minorR * Math.sin(a2))), (int) (sz / 2 + (minorR * Math.sin(a3)))}, 3);
					g2d.setColor(coloursByLayer[owner][s]);
					g2d.fill(p);
					// Outline colour index owner ^ 3 swaps 1 and 2, so an owner-1 piece is
					// outlined in owner 2's colour.
					g2d.setColor(AcnosConstants.ARROW_COLOURS[owner ^ 0x03]);
					g2d.draw(p);
				}
			}
		}
		int majorR = sz / 2;
		int minorR = majorR / 4;
		g2d.setColor(AcnosConstants.ARROW_COLOURS[owner]);
		g2d.fillOval(sz / 2 - minorR, sz / 2 - minorR, minorR * 2, minorR * 2);
		g2d.setColor(AcnosConstants.ARROW_COLOURS[owner ^ 0x03]);
		g2d.drawOval(sz / 2 - minorR, sz / 2 - minorR, minorR * 2, minorR * 2);

		// A level number is drawn only above level 2, the default level of a simple piece.
		if (level > 2) {
			//put the level in this piece
			BufferedImage txt = FontUtilities.createTextImage(Integer.toString(level), 1.0, Colours.GOLD.getColour(), minorR * 2, minorR * 2);
			g2d.drawImage(txt, sz / 2 - minorR, sz / 2 - minorR, null);
		}

		g2d.dispose();
		drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
		// A second image, made by shrimpify from the same picture, is stored under the key with
		// "x" appended.
		drawer.add(key + "x", new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, ImageProcessing.shrimpify(bi, 100)));
	}


	@Override
	public String description() {
		StringBuilder sb = new StringBuilder();
		// Joins the DIRN_NAMES of each layer's set bits in ascending bit order, putting "/"
		// between layers.
		for (int s = 0 ; s < stack.length ; s++) {
			if (sb.length() > 0) sb.append("/");
			for (int d = 0 ; d < 8 ; d++) {
				if ((stack[s] & (1 << d)) != 0) {
					if (sb.length() > 0) sb.append("-");
					sb.append(AcnosConstants.DIRN_NAMES[d]);
				}
			}
		}
		return sb.toString();
	}


	@Override
	public int score(AcnosGame game, int cell, boolean isStart) {
		// The prong score covers every prong of every layer, so a direction shared by two layers
		// counts twice; the level term adds nothing at level 2.
		int score = game.heuristics.compoundPieceWt(game);
		for (int s : stack) {
			for (int d = 0 ; d < 8 ; d++) {
				if ((s & (1 << d)) != 0) {
					//add a score for this prong
					score += game.heuristics.prongWt(game) * AcnosConstants.PRONG_DIRN_SCORES[owner][d];
				}
			}
		}
		score += game.heuristics.levelWt(game) * (level - 2);

		//add a score for being close to the back row or the treasure
		int[] coords = game.topology().getCell(cell).gridPos;
		// The rank bonus is looked up by the owner and the cell's row, coords[1].
		score += game.heuristics.rankWt(game) * game.heuristics.rankBonus[owner][coords[1]];

		// Applies only when the opposing treasure's cell is known (not negative). The Chebyshev
		// distance is subtracted, so a treasure 3 columns and 1 row away costs 3 × colWt.
		if (game.treasureLocations[owner ^ 0x03] >= 0) {
			int[] tc = game.topology().getCell(game.treasureLocations[owner ^ 0x03]).gridPos;
			score -= game.heuristics.colWt(game) * Math.max(Math.abs(tc[0] - coords[0]), Math.abs(tc[1] - coords[1])); 	//negative, so being nearer the enemy treasure scores higher
		}

		//favour moving to the middle
		score += game.heuristics.neighbourBonus(game) * game.topology().neighbours()[cell].length;
		return score;
	}


	@Override
	public boolean canBeCaptured() {
		return true;
	}


	@Override
	public int directions() {
		int directions = 0;
		// ORs every layer's mask: layers 0b001 and 0b100 report 0b101.
		for (int s : stack) directions |= s;
		return directions;
	}

}

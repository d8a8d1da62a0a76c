/*
 * Models a one-layer piece whose prongs form an 8-bit direction mask, with level 2 as the default.
 * generate adds rotate/flip actions for each distinct resulting mask, then one-step moves,
 * captures and merges along each prong, wrapping from the owner's back row. perturb maps masks to
 * the templates in PIECES, render caches images in the drawer by owner, level and mask, and score
 * sums heuristic weights for prongs, level, rank, enemy treasure distance and centrality.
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

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

/**
 * A single-layer piece.
 * 
 */
public class AcnosSimplePiece implements AcnosPiece {

	/**
	 * Together with owner, level and cell, uid indexes LEVEL_HASHES; perturb takes it from the
	 * PIECES template for the mask.
	 */
	final int uid;
	final int owner;
	final int directions;
	final int level;


	public AcnosSimplePiece(int owner, int uid, int directions) {
		this.uid = uid;
		this.owner = owner;
		this.directions = directions;
		this.level = 2;
	}


	public AcnosSimplePiece(int owner, int uid, int directions, int level) {
		this.uid = uid;
		this.owner = owner;
		this.directions = directions;
		this.level = level;
	}


	public int getOwner() {
		return owner;
	}


	/**
	 * Returns a fresh one-element array on every call.
	 */
	public int[] getStack() {
		return new int[]{directions};
	}


	public AcnosPiece perturb(AcnosGame game, AcnosRotateFlip peturbation) {
		int newDs = peturbation.peturb(directions);
		// Level-2 pieces return the shared PIECES template for the new mask. Other levels build a
		// new piece at the same level, borrowing the template's uid so the hash lookup follows the
		// layout. A template must exist for the new mask.
		if (level == 2) {
			return AcnosConstants.PIECES[owner][newDs];   	//we can take shortcut for level 2 pieces
		}
		else {
			if (AcnosConstants.PIECES[owner][newDs] == null) System.out.println(Integer.toBinaryString(directions) + "--" + peturbation + "-->" + Integer.toBinaryString(newDs) + " is invalid");
			return new AcnosSimplePiece(owner, AcnosConstants.PIECES[owner][newDs].getUid(), newDs, level);
		}
	}


	public void generate(AcnosGame game, int cell) {
		//Rotations/flips
		Set<Integer> allAdded = new HashSet<>();
		// Seeding with the current mask stops a perturbation that maps the piece onto itself from
		// being offered, and the set drops a second perturbation giving the same mask.
		allAdded.add(directions);  //don't generate self-perturbations
		for (AcnosRotateFlip p : AcnosRotateFlip.R_PETURBATIONS) {
			int result = p.peturb(directions);
			if (allAdded.add(result)) game.actions.add(new AcnosRotateFlipAction(cell, p));
		}

		//Create any moves
		for (int d = 0 ; d < 8 ; d++) {
			// Unlike a compound, each prong yields exactly one single-step move.
			if ((directions & (1 << d)) != 0) {
				//explore that direction
				int newCell = game.topology().adjacencies()[cell][d];
				boolean isWrap = false;
				// A negative adjacency leaves the board; it becomes the WRAPS target only from the
				// owner's back row.
				if (newCell < 0) {
					//we may be able to wrap here
					int[] coords = game.topology().getCell(cell).gridPos;
					if (coords[1] == AcnosConstants.BACK_ROW[owner]) {  //rotate through the board
						newCell = AcnosConstants.WRAPS[cell][d];
						isWrap = true;
					}
				}
				if (newCell >= 0) {  //can move in this direction
					// A move is allowed onto an empty cell or onto a capturable enemy piece. A
					// merge is allowed only onto one of the mover's own pieces.
					if ((game.board[newCell] == null) || ((game.board[newCell].getOwner() != owner) && game.board[newCell].canBeCaptured())) game.actions.add(new AcnosMoveAction(cell, newCell, isWrap));
					// A merge also needs the game's merge-turn flag and canMerge. A move and a
					// merge are never both added for one target, since their owner tests exclude
					// each other.
					if ((game.board[newCell] != null) && (game.board[newCell].getOwner() == owner) && game.isMergeTurn && canMerge(game.board[newCell], isWrap)) game.actions.add(new AcnosMergeAction(cell, newCell, isWrap));
				}
			}
		}
	}


	/**
	 * Two level-2 single pieces give combined height 2 against max(2, 2), which passes. A level-2
	 * single onto a level-2 compound of height 2 needs 3, so it passes only when wrapping raises
	 * the limit to 3.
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
		// Precomputed table indexed by owner, level, uid and cell, so pieces sharing those values
		// on one cell hash alike.
		return AcnosConstants.LEVEL_HASHES[owner][level][uid][cell];
	}


	public int getUid() {
		return uid;
	}


	@Override
	public int getLevel() {
		return level;
	}


	@Override
	public AcnosPiece levelUp(AcnosGame game) {
		// Keeps owner, uid and mask, so the hash moves to the next level's table row.
		return new AcnosSimplePiece(owner, uid, directions, level + 1);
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
		return AcnosSimplePiece.class.getSimpleName() + "#" + owner + "/" + level + "/" + directions;
	}


	@Override
	public void render(Drawer drawer) {
		String key = getKey();
		if (drawer.containsKey(key)) return;

		int sz = drawer.cellSize();
		BufferedImage bi = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();

		// The prong tip reaches half the cell, while the base corners and centre disc use an
		// eighth. The angles follow (d - 3) × 45 degrees with y down, so d = 3 points right.
		int majorR = sz / 2;
		int minorR = sz / 8;
		for (int d = 0 ; d < 8 ; d++) {
			if ((directions & (1 << d)) != 0) {
				//draw a prong
				Polygon p = null;
				double a1 = (Math.PI / 4) * (d - 3);
				double a2 = (Math.PI / 4) * (d - 1);
				double a3 = (Math.PI / 4) * (d - 5);
				p = new Polygon(new int[]{(int) (sz / 2 + (majorR * Math.cos(a1))), (int) (sz / 2 + (minorR * Math.cos(a2))), (int) (sz / 2 + (minorR * Math.cos(a3)))}, new int[]{(int) (sz / 2 + (majorR * Math.sin(a1))), (int) (sz / 2 + (minorR * Math.sin(a2))), (int) (sz / 2 + (minorR * Math.sin(a3)))}, 3);
				g2d.setColor(AcnosConstants.ARROW_COLOURS[owner]);
				g2d.fill(p);
				// Outline colour index owner ^ 3 swaps 1 and 2, using the other owner's colour.
				g2d.setColor(AcnosConstants.ARROW_COLOURS[owner ^ 0x03]);
				g2d.draw(p);
			}
		}
		g2d.setColor(AcnosConstants.ARROW_COLOURS[owner]);
		g2d.fillOval(sz / 2 - minorR, sz / 2 - minorR, minorR * 2, minorR * 2);
		g2d.setColor(AcnosConstants.ARROW_COLOURS[owner ^ 0x03]);
		g2d.drawOval(sz / 2 - minorR, sz / 2 - minorR, minorR * 2, minorR * 2);

		if (level > 2) {
			//put the level in this piece
			BufferedImage txt = FontUtilities.createTextImage(Integer.toString(level), 1.0, Colours.GOLD.getColour(), minorR * 2, minorR * 2);
			g2d.drawImage(txt, sz / 2 - minorR, sz / 2 - minorR, null);
		}

		g2d.dispose();
		drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
		drawer.add(key + "x", new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, ImageProcessing.shrimpify(bi, 100)));
	}


	@Override
	public String description() {
		StringBuilder sb = new StringBuilder();
		for (int d = 0 ; d < 8 ; d++) {
			if ((directions & (1 << d)) != 0) {
				if (sb.length() > 0) sb.append("-");
				sb.append(AcnosConstants.DIRN_NAMES[d]);
			}
		}
		return sb.toString();
	}


	@Override
	public int getHeight() {
		return 1;
	}


	@Override
	public int score(AcnosGame game, int cell, boolean isStart) {
		int score = game.heuristics.pieceWt(game);
		for (int d = 0 ; d < 8 ; d++) {
			if ((directions & (1 << d)) != 0) {
				//add a score for this prong
				score += game.heuristics.prongWt(game) * AcnosConstants.PRONG_DIRN_SCORES[owner][d];
				// In test mode only, each prong whose direct, non-wrapping neighbour is the
				// opposing treasure's cell adds a flat 1000. The >= 0 test keeps an off-board
				// neighbour from matching an unknown treasure stored as a negative value.
				if (game.heuristics.isTest && (game.topology().adjacencies()[cell][d] >= 0) && (game.topology().adjacencies()[cell][d] == game.treasureLocations[owner ^ 0x03])) {
					//this piece menaces the treasure
					score += 1000;
				}
			}
		}
		// The level term is zero at the default level 2 and grows by levelWt for each level above
		// it.
		score += game.heuristics.levelWt(game) * (level - 2);

		//add a score for being close to the back row or the treasure
		int[] coords = game.topology().getCell(cell).gridPos;
		score += game.heuristics.rankWt(game) * game.heuristics.rankBonus[owner][coords[1]];
		// Applies only when the opposing treasure's cell is known. The larger of the column and
		// row gaps is subtracted, times colWt.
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
		return directions;
	}

}

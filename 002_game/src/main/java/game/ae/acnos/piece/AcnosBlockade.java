/*
 * Models an ownerless wall square. It cannot move, level up, be captured or change when rotated,
 * and it adds no score. Its only work is to draw itself once as a cached brick image and to supply
 * a position hash.
 */
package game.ae.acnos.piece;

import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosRotateFlip;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A square on which no piece may be moved.
 * 
 */
public class AcnosBlockade implements AcnosPiece {
	public static final String KEY = "Blockade";


	public int getUid() {
		return 0;
	}

	public int getOwner() {
		return 0;
	}

	public int[] getStack() {
		// A blockade has no layers to report, so callers that merge stacks must not pass it in.
		return null;
	}

	public AcnosPiece perturb(AcnosGame game, AcnosRotateFlip peturbation) {
		return this;
	}


	public String getKey() {
		return KEY;
	}

	public void render(Drawer drawer) {
		String key = getKey();
		// Returns early when the drawer already holds an image under this key, so the bricks are
		// drawn once per drawer.
		if (drawer.containsKey(key)) return;

		// The image is 4 pixels narrower and shorter than a cell. It is filled black, then
		// outlined with white bricks a third of its width and a ninth of its height.
		BufferedImage bi = new BufferedImage(drawer.cellSize() - 4, drawer.cellSize() - 4, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();
		g2d.setColor(Color.BLACK);
		g2d.fillRect(0,  0,  bi.getWidth(), bi.getHeight());

		int brickW = bi.getWidth() / 3;
		int brickH = bi.getHeight() / 9;
		g2d.setColor(Color.WHITE);
		for (int dy = 0 ; dy < bi.getHeight() ; dy += brickH) {
			// Odd rows start half a brick to the right, which gives a staggered bond. With a 40
			// pixel cell the image is 36 wide, bricks are 12 by 4, and odd rows begin at x = 6.
			for (int dx = (brickW / 2 * ((dy / brickH) & 0x01)) ; dx < bi.getWidth() ; dx += brickW) {
				g2d.drawRect(dx, dy, brickW, brickH);
			}
		}
		drawer.add(key, new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi));
	}

	public void generate(AcnosGame game, int cell) {
	}

	public long getHash(AcnosGame game, int cell) {
		// Takes the game's row-0 hash for the cell, so every blockade on a given cell hashes alike
		// whatever its uid.
		return game.hashes[0][cell];
	}

	public int getLevel() {
		return 0;
	}

	public AcnosPiece levelUp(AcnosGame game) {
		return this;
	}

	public boolean isTreasure() {
		return false;
	}

	public boolean isBlockade() {
		return true;
	}

	public String description() {
		return "Barrier";
	}

	public int getHeight() {
		return 100;
	}

	public int score(AcnosGame game, int cell, boolean isStart) {
		return 0;
	}

	public boolean canBeCaptured() {
		return false;
	}

	public int directions() {
		return 0;
	}


}

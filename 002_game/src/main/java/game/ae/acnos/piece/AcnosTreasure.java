/*
 * An Acnos treasure piece owned by one player. It has no uid, stack, level or directions, and
 * perturb and levelUp both return it unchanged. It can be captured and always scores 100000.
 * render draws its image only once per owner and caches it in the Drawer, together with a second
 * variant stored under the same key plus "x".
 */
package game.ae.acnos.piece;

import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.Drawer;

import game.ae.acnos.AcnosConstants;
import game.ae.acnos.AcnosGame;
import game.ae.acnos.AcnosRotateFlip;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class AcnosTreasure implements AcnosPiece {
    final int owner;

    public AcnosTreasure(int p) {
        this.owner = p;
    }

    public int getUid() {
        return 0;
    }

    public int getOwner() {
        return owner;
    }

    public int[] getStack() {
        return null;
    }

    public AcnosPiece perturb(AcnosGame game, AcnosRotateFlip arf) {
        return this;
    }

    public String getKey() {
        return keyForOwner(owner);
    }

    public static String keyForOwner(int p) {
        return "Treasure#" + p;
    }

    public void render(Drawer g) {
        String key = getKey();
        // Images are cached per owner key, so only the first render for each owner draws anything.
        if (g.containsKey(key))
            return;

        int sz = g.cellSize();
        BufferedImage bi = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        {
            // The disc is three quarters of the cell wide and centred: sz 40 gives a 30-pixel disc
            // whose corner is at 5,5.
            int majorR = 3 * sz / 4;
            g2d.setColor(AcnosConstants.ARROW_COLOURS[owner]);
            g2d.fillOval(sz / 2 - majorR / 2, sz / 2 - majorR / 2, majorR, majorR);
            // owner ^ 3 pairs owners 0 with 3 and 1 with 2, so the outline takes a different
            // ARROW_COLOURS entry from the fill.
            g2d.setColor(AcnosConstants.ARROW_COLOURS[owner ^ 3]);
            g2d.drawOval(sz / 2 - majorR / 2, sz / 2 - majorR / 2, majorR, majorR);
        }
        g2d.dispose();
        // Both variants use the same negative half-size offsets, so they line up over the same
        // point.
        ImageSet x1 = new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, bi);
        g.add(key, x1);
        String key2 = key + "x";
        // The variant comes from ImageProcessing.shrimpify(bi, 100), and its key is the plain key
        // with "x" appended.
        ImageSet x2 = new ImageSet(-bi.getWidth() / 2, -bi.getHeight() / 2, 16, ImageProcessing.shrimpify(bi, 100));
        g.add(key2, x2);
    }

    public void generate(AcnosGame game, int cell) {
    }

    public long getHash(AcnosGame game, int cell) {
        // Row 0 of game.hashes is used whatever the owner, so the hash depends only on the cell.
        return game.hashes[0][cell];
    }

    public int getLevel() {
        return 0;
    }

    public AcnosPiece levelUp(AcnosGame game) {
        return this;
    }

    public boolean isTreasure() {
        return true;
    }

    public boolean isBlockade() {
        return false;
    }

    public String description() {
        return "Treasure";
    }

    public boolean canBeCaptured() {
        return true;
    }

    public int getHeight() {
        return 100;
    }

    public int score(AcnosGame game, int cell, boolean isStartCell) {
        // The value is fixed and ignores the cell and isStartCell.
        return 100000;
    }

    public int directions() {
        return 0;
    }
}

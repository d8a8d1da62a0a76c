/*
 * Builds and caches every base-tile image a board can need, given the players' powers.
 * createGraphics reads each player's power into a few shared switches, then walks every
 * combination of height, owner, style and effect bits. For each combination it calls makePiece,
 * which draws a square image and stores it in imageSets under the string from key. The display
 * code looks images up with that same key, so the bit layout here and in key must match.
 */
package game.Jotunheim;

import aiai.core.graphics.ImageSet;
import aiai.core.skin.DisplayFlag;
import aiai.core.world.topology.Topology;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import world.piece.skin.BasePieceSkin;

public class JotunheimBaseSkin extends BasePieceSkin  {

    /**
     * Layer number passed to every ImageSet this skin creates.
     */
    private static final int BASE_LAYER = 15;
    /**
     * Indexed by player number from 1 to numPlayers, so the array needs at least numPlayers + 1
     * entries.
     */
    final JotunheimPowers[] powers;

    JotunheimBaseSkin(JotunheimPowers[] powers) {
        this.powers = powers;
    }

    @Override
    public int createGraphics(Topology t,
                               int width, int height,
                               Map<String,ImageSet> imageSets,
                               int numPlayers,
                               EnumSet<DisplayFlag> flags) {
        // Square image side; it is also the return value.
        int spacing = Math.min(width, height);
        boolean wind = false;
        boolean mad = false;
        boolean tragic = false;
        boolean frozen = false;
        int maze_owner = 0;
        // Index 0 adds no maze bits, while 0x200 and 0x100 select the cross and plus marks drawn
        // in makePiece.
        int[] daedalusFlags = new int[3];
        daedalusFlags[1] = 0x200;
        daedalusFlags[2] = 0x100;
        // One slot per player, with slot 0 unused so player numbers index directly.
        int[] powerFlags = new int[numPlayers + 1];
        for (int player = 1; player <= numPlayers; ++player) {
            powerFlags[player] = powers[player].powerFlags;
            switch (powers[player]) {
                case DAEDALUS:
                case ARIADNE:
                    maze_owner = player;
                    break;
                case KHIONE:
                    frozen = true;
                    break;
                case ATE:
                case MANIAE:
                    mad = true;
                    break;
                case MELPOMENE:
                    tragic = true;
                    break;
                case AEOLUS:
                case AEOLUS_LULL:
                case AEOLUS_TURN:
                    wind = true;
                    break;
                case CIRCE:
                    // CIRCE takes the other player's flags via 3 - player, which maps 1 and 2 onto
                    // each other.
                    powerFlags[player] = powers[3-player].powerFlags;
                    break;
                default:
            }
        }
        // who is the piece owner, with 0 meaning no owner; each loop level below becomes one bit
        // field of the flags argument.
        for (int who = 0; who <= numPlayers; ++who) {
            // Bit 0 of the player's power flags doubles the g range, giving an extra variant with
            // bit 0x10 set.
            int gCount = (who > 0 && (powerFlags[who] & 1) != 0) ? 2 : 1;
            int mCount = (who > 0 && mad) ? 2 : 1;
            int sCount = (who > 0 && tragic) ? 2 : 1;
            int fCount = (who > 0 && frozen) ? 2 : 1;
            int wCount = wind ? 2 : 1;
            // Only unowned tiles get heights 4 to 7, the domed forms.
            int hCount = who > 0 ? 4 : 8;
            int dCount = maze_owner == 0 ? 1 : daedalusFlags.length;
            for (int h = 0; h < hCount; ++h) {
                // Tiles that may carry a token owner use heights 0 to 3; domed heights are drawn
                // only with tile owner 0.
                int tCount = h < 4 ? numPlayers + 1 : 1;
                for (int tileOwner = 0; tileOwner < tCount; ++tileOwner) {
                    // One pass per style in the owner's styleOwnedBlocks, using the same CIRCE
                    // swap; an unowned tile gets a single pass.
                    for (
                            int ts = 0;
                            ts < (
                                    tileOwner == 0
                                            ? 1
                                            : powers[
                                            powers[tileOwner] == JotunheimPowers.CIRCE
                                                    ? 3 - tileOwner
                                                    : tileOwner
                                                    ]
                                            .styleOwnedBlocks().length
                            );
                            ts++
                    ) {
                        for (int g = 0; g < gCount; ++g) {
                            // Owned pieces with g == 0 are drawn twice, once as a prize.
                            int pCount = who > 0 && g == 0 ? 2 : 1;
                            for (int w=0; w < wCount; ++w)
                                for (int m = 0; m < mCount; ++m)
                                    for (int s = 0; s < sCount ; ++s)
                                        for (int d = 0; d < dCount; ++d)
                                            for (int f = 0; f < fCount; ++f)
                                                for (int p = 0; p < pCount; ++p) {
                                                    // Flags layout: bits 0-1 tile owner, bits 2-3 style
                                                    // index, 0x10 g, 0x20 wind, 0x40 m, 0x80 s,
                                                    // 0x100/0x200 maze mark, 0x400 f. For example, tile
                                                    // owner 1 with wind and the cross mark gives 0x221.
                                                    makePiece(imageSets, spacing, h, who,
                                                            p == 1,
                                                            tileOwner
                                                                    | (g << 4)
                                                                    | (w << 5)
                                                                    | (m << 6)
                                                                    | (s << 7)
                                                                    | (f << 10)
                                                                    | daedalusFlags[d]
                                                                    | ts << 2,
                                                            maze_owner);
                                                }
                        }
                    }
                }
            }
        }
        return spacing;
    }


    private void makePiece(Map<String, ImageSet> imageSets, int size, int height, int owner,
                           boolean isPrize,  int flags,
                           int daedalus) {
        // The low two bits carry the tile owner, which selects the token colours.
        int tokenOwner = flags & 0x3;
        JotunheimTokenStyles[] styles
                = tokenOwner == 0
                ? null
                : powers[powers[tokenOwner] == JotunheimPowers.CIRCE ? 3 - tokenOwner : tokenOwner].styleOwnedBlocks();
        // Only styles[0] is consulted. ALL_BLOCKS colours every level in the owner's colour.
        int blockOwner = tokenOwner > 0 && styles[0] == JotunheimTokenStyles.ALL_BLOCKS
                ? tokenOwner : 0;
        // TOP_BLOCK colours only the highest block level; ALL_BLOCKS implies it too.
        int topBlockOwner
                = blockOwner > 0
                || (tokenOwner > 0 && styles[0] == JotunheimTokenStyles.TOP_BLOCK)
                ? tokenOwner :  0;
        final Color[] TOWER_FILL
                = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN
        };
        final Color[] TOWER_BORDER
                ={Color.DARK_GRAY, Color.LIGHT_GRAY, Color.BLACK, Color.BLACK};
        // One colour table per block level, so the top level can be recoloured without touching
        // the others.
        final Color[][] towerFill = new Color[3][];
        final Color[][] towerBorder = new Color[3][];
        for (int h = 0; h < 3; ++h) {
            towerFill[h] = Arrays.copyOf(TOWER_FILL, TOWER_FILL.length);
            towerBorder[h] = Arrays.copyOf(TOWER_BORDER, TOWER_FILL.length);
        }
        // Unowned level 0 gets its own tan fill and brown border.
        towerBorder[0][0] = new Color(165,113,78);
        towerFill[0][0] = new Color(213,196,161);
        // Writing slot 0 means the top block shows the owner's colour even when blockOwner is 0
        // and the rest of the stack uses slot 0.
        if (topBlockOwner != 0 && height > 0 && height < 4) {
                towerFill[height - 1][0] = TOWER_FILL[topBlockOwner];
                towerBorder[height - 1][0] = TOWER_BORDER[topBlockOwner];
        }
        BufferedImage img_master = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d_master = (Graphics2D) img_master.getGraphics();
        g2d_master.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d_master.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // With size 60, dh is 10 (block height) and hdh is 5 (frame inset).
        int dh = size / 6;
        int hdh = size / 12;
        boolean imageRequired = false;
        // The wind bit draws a blue frame inset by hdh on every side.
        if ((flags & 0x20) != 0) {
            g2d_master.setColor(Color.BLUE);
            g2d_master.drawRect(hdh, hdh, size - dh, size - dh);
            imageRequired = true;
        }
        // A maze bit draws a circle of diameter 1.5 * dh in the top-right corner, in the maze
        // owner's colours.
        if ((flags & 0x300) != 0) {
            g2d_master.setColor(TOWER_FILL[daedalus]);
            g2d_master.fill(new Arc2D.Double(size - 1.5 * dh, 0, 1.5 * dh, 1.5 * dh, 0, 360, Arc2D.OPEN));
            g2d_master.setColor(TOWER_BORDER[daedalus]);
            g2d_master.draw(new Arc2D.Double(size - 1.5 * dh, 0, 1.5 * dh, 1.5 * dh, 0, 360, Arc2D.OPEN));
            int shift = size - (3 * dh) / 2;
            // 0x200 draws an X across the circle; otherwise 0x100 draws a plus.
            if ((flags & 0x200) != 0) {
                int off = (9*dh)/20;
                int full = 3 * dh / 2 - off;
                g2d_master.drawLine(shift + off, off, shift + full, full);
                g2d_master.drawLine(shift + off, full, shift + full, off);
            }
            else {
                int full = 3 * dh/2;
                int half = full/2;
                int off = (7*dh)/20;
                g2d_master.drawLine(shift + off,half, shift+full-off, half);
                g2d_master.drawLine(shift + half, off, shift+half, full -off);
            }
            imageRequired = true;
        }
        // Only heights 1 to 7 draw a tower.
        if (height > 0) {
            // Heights above 3 add a dome above the blocks. With dh 10 and height 5, the ellipse
            // box starts at y 20 and the drawn upper half ends at y 50.
            if (height > 3) {
                g2d_master.setColor(TOWER_FILL[blockOwner]);
                g2d_master.fill(new Arc2D.Double(0, dh*(7-height), size, size, 0, 180, Arc2D.OPEN));
                g2d_master.setColor(TOWER_BORDER[blockOwner]);
                g2d_master.draw(new Arc2D.Double(0, dh*(7-height), size, size, 0, 180, Arc2D.CHORD));
            }
            // height & 3 gives the block count. Block i's top sits at size - (i + 1) * dh - 2, so
            // with size 60, i = 0 gives y 48.
            for (int i = 0; i < (height & 0x3); ++i) {
                g2d_master.setColor(towerFill[i][blockOwner]);
                g2d_master.fillRect(0, size-i*dh-dh-2, size, dh);
                g2d_master.setColor(towerBorder[i][blockOwner]);
                g2d_master.drawRect(0, size-i*dh-dh-2, size, dh);
            }
            imageRequired = true;
        }
        // Combinations with nothing drawn store no image, so callers may find no entry for a plain
        // tile. Bits 0x10, 0x40, 0x80 and 0x400 change only the key, not the drawing.
        if (imageRequired) {
            ImageSet imgSetA = new ImageSet(-size / 2, -size / 2, BASE_LAYER, img_master);
            imageSets.put(key(flags, height, owner, isPrize), imgSetA);
        }
    }

    /**
     * Builds the class name, then "#owner" plus "P" for a prize when owner > 0, then "/height"
     * when height > 0, then the flags in binary when nonzero. For example, flags 0x21, height 2,
     * owner 1 and prize give "JotunheimBaseSkin#1P/2(100001)".
     */
    public static String key(int flags, int height, int owner, boolean isPrize) {
        StringBuilder sb = new StringBuilder();
        sb.append(JotunheimBaseSkin.class.getSimpleName());
        if (owner > 0) {
            sb.append("#").append(owner);
            if (isPrize) {
                sb.append("P");
            }
        }
        if (height > 0) {
            sb.append("/").append(height);
        }
        if (flags > 0) {
            sb.append("(").append(Integer.toBinaryString(flags)).append(")");
        }
        return sb.toString();
    }


}// JotunheimBaseSkin

/*
 * Runs Conway's Game of Life on a bit-packed grid with 64 cells per long and two generation
 * buffers chosen by tick parity. advance reads buffer tick&1 and writes the other, and display
 * draws that written buffer over a fading trail. step repeats both for about 10 ms, then
 * increments tick so the buffers swap roles. A text image built once in the constructor is centred
 * over every frame.
 */
package aiai.gui.animations;

import aiai.core.graphics.Colours;
import aiai.core.utility.FastMaths;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.ThreadLocalRandom;

public class FastLife extends BaseAnimator {
    /**
     * Pixel side length of one cell; the grid dimensions are the screen size divided by it.
     */
    int CELL_SIZE = 1;
    final int width;
    final int height;

    /**
     * Indexed as [generation][row][word], with cell w of a row held in bit w & 63 of word w / 64;
     * a width of 100 gives 1 + 163/64 = 3 words per row.
     */
    final long[][][] screen;
    final long endtime;
    int tick = 0;

    boolean drawComplete = false;
    int contY = Integer.MAX_VALUE;
    int contD;

    private BufferedImage timg;

    public FastLife(int swidth, int sheight, int time, int size) {
        CELL_SIZE = size;
        this.width = swidth / CELL_SIZE;
        this.height = sheight / CELL_SIZE;

        this.endtime = System.currentTimeMillis() + time * 1000;
        // init a cyclic state
        this.screen = new long[2][height][1 + (63 + width) / 64];

        // randomise generation 0; generation 1 starts zeroed
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < screen[0][h].length; w++) {
                screen[0][h][w] = FastMaths.nextLong(ThreadLocalRandom.current());
            }
        }

        int w = swidth / 2;
        int h = sheight / 3;
        this.timg = super.renderText(Colours.WHITE.getColour(), w, h);
    }

    private void advance() {
        // Tick 5, for example, reads buffer 1 and writes buffer 0.
        int t = tick & 1;
        int u = 1 ^ t;

        // Neighbour words beyond the grid edges read as zero, so the board does not wrap.
        final int maxW = screen[0][0].length;
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < maxW; c++) {
                // grab the cell neighbourhood
                long cUL = (r == 0 || c == 0) ? 0 : screen[t][r - 1][c - 1];
                long cUM = (r == 0) ? 0 : screen[t][r - 1][c];
                long cUR = (r == 0 || c == maxW - 1) ? 0 : screen[t][r - 1][c + 1];
                long cML = (c == 0) ? 0 : screen[t][r][c - 1];
                long cMM = screen[t][r][c];
                long cMR = (c == maxW - 1) ? 0 : screen[t][r][c + 1];
                long cBL = (r == height - 1 || c == 0) ? 0 : screen[t][r + 1][c - 1];
                long cBM = (r == height - 1) ? 0 : screen[t][r + 1][c];
                long cBR = (r == height - 1 || c == maxW - 1) ? 0 : screen[t][r + 1][c + 1];
                screen[u][r][c] = adder(cUL, cUM, cUR, cML, cMM, cMR, cBL, cBM, cBR);
            }
        }
    }

    // returns a result where a bit is on if that cell has exactly 3 live
    // neighbours, or exactly 2 and is already alive
    private static long adder(long cUL, long cUM, long cUR,
                              long cML, long cMM, long cMR,
                              long cBL, long cBM, long cBR) {
        // Shifting right brings column w+1 into bit w, and bit 63 takes bit 0 of the word to the
        // right; shifting left brings in column w-1, with bit 0 taken from bit 63 of the word to
        // the left.
        long r00 = (cUM >>> 1) | (cUR << 63);
        long r10 = cUM;
        long r20 = (cUM << 1) | (cUL >>> 63);

        long r01 = (cMM >>> 1) | (cMR << 63);
        long r11 = cMM;
        long r21 = (cMM << 1) | (cML >>> 63);

        long r02 = (cBM >>> 1) | (cBR << 63);
        long r12 = cBM;
        long r22 = (cBM << 1) | (cBL >>> 63);

        // Sums the eight neighbour planes for all 64 cells at once, with r11 left out: topBit is
        // the ones bit of each count, bottomBit the twos bit, and overflow marks counts of four or
        // more.
        long topBit = r00;
        long bottomBit = r01 & topBit;
        topBit ^= r01;

        bottomBit ^= r02 & topBit;
        topBit ^= r02;

        long carry1 = r10 & topBit;
        long overflow = carry1 & bottomBit;
        bottomBit ^= carry1;
        topBit ^= r10;

        carry1 = r12 & topBit;
        long carry2 = carry1 & bottomBit;
        overflow |= carry2;
        bottomBit ^= carry1;
        topBit ^= r12;

        carry1 = r20 & topBit;
        carry2 = carry1 & bottomBit;
        overflow |= carry2;
        bottomBit ^= carry1;
        topBit ^= r20;


        carry1 = r21 & topBit;
        carry2 = carry1 & bottomBit;
        overflow |= carry2;
        bottomBit ^= carry1;
        topBit ^= r21;


        carry1 = r22 & topBit;
        carry2 = carry1 & bottomBit;
        overflow |= carry2;
        bottomBit ^= carry1;
        topBit ^= r22;


        // With 3 neighbours, ones and twos are both set and there is no overflow, so the cell
        // turns on; with 2 neighbours ones is clear, so only a live cell (r11) stays on.
        return (r11 | topBit) & bottomBit & (~overflow);
    }

    private void display(BufferedImage img) {
        Graphics2D g2d = img.createGraphics();
        int t = tick & 1;
        int u = 1 ^ t;

        // fade to black
        g2d.setColor(new Color(0, 0, 0, 20));
        g2d.fillRect(0, 0, img.getWidth(), img.getHeight());

        // Hue advances with tick, taking 1000 ticks per full cycle.
        Color c = Color.getHSBColor(tick / 1000.0f, 1f, 1f);
        g2d.setColor(c);
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int idx = w / 64;
                long flag = 1L << (w & 63);
                if ((screen[u][h][idx] & flag) != 0) {
                    // Cells larger than 2 px leave a one-pixel gap, so size 4 draws 3x3 squares.
                    int blockSize = (CELL_SIZE <= 2) ? CELL_SIZE : (CELL_SIZE - 1);
                    g2d.fillRect(w * CELL_SIZE, h * CELL_SIZE, blockSize, blockSize);
                }
            }
        }

        g2d.dispose();
    }

    @Override
    public boolean step(BufferedImage img) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 10) {
            advance();
            display(img);
        }

        tick++;

        if (timg != null) {
            Graphics2D g2d = img.createGraphics();
            // Centres the prerendered text over the grid area.
            g2d.drawImage(timg, (width * CELL_SIZE - timg.getWidth()) / 2, (height * CELL_SIZE - timg.getHeight()) / 2, null);
            g2d.dispose();
        }
        if (System.currentTimeMillis() < endtime) {
            return true;
        } else {
            return false;
        }
    }
}

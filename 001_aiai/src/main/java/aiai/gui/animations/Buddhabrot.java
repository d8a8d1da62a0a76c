/*
 * Renders a Buddhabrot view of the Mandelbrot set in two phases driven by step. First,
 * boundaryScan fills in escape counts row by row from the middle upwards. It traces each region's
 * outline through scan and peek and mirrors each row into the lower half. Then buddha keeps
 * sampling random points and paints every pixel their orbits cross. The shared dvells grid ties
 * the phases together: zero means not yet computed, a negative value means a computed pixel whose
 * region is still to be traced, and a positive value means a settled pixel.
 */
package aiai.gui.animations;

import aiai.core.graphics.Colours;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.concurrent.ThreadLocalRandom;

public class Buddhabrot extends BaseAnimator {
    private final static int MaxIts = 100;
    /**
     * Used both as the squared escape radius and as the width of the complex plane spanned by the
     * longer image side.
     */
    private final static int HUGE = 4;

    final int width;
    final int height;
    final long endtime;

    final double pixSize;
    /**
     * dvells holds a dwell per pixel, with Integer.MAX_VALUE meaning the orbit never escaped;
     * counts tallies how often sampled orbits have landed on each pixel.
     */
    final int[][] dvells, counts;

    int tick = 0;

    private static final int START_DX = 0;
    private static final int START_DY = -1;
    /**
     * Heading of the contour tracer; scan resets it to (START_DX, START_DY) and stops once it is
     * back at its start with that heading.
     */
    int dx = 1;
    int dy = 0;


    boolean drawComplete = false;
    /**
     * Row that boundaryScan processes next; the initial MAX_VALUE makes step call boundaryScan
     * first, which resets it to height/2. contD carries the last dwell seen across interior pixels
     * of a row.
     */
    int contY = Integer.MAX_VALUE;
    int contD;

    public Buddhabrot(int width, int height, int time) {
        this.width = width;
        this.height = height;
        this.endtime = System.currentTimeMillis() + time * 1000;
        this.dvells = new int[width][height];
        this.counts = new int[width][height];
        // For an 800x600 image pixSize is 4/800 = 0.005, so x spans -2 to 1.995 and y spans -1.5
        // to 1.495.
        this.pixSize = HUGE / (double) Math.max(width, height);
    }

    /**
     * Escape-time iteration of z = z² + c that keeps the squares xx and yy so that the escape test
     * and the next real part reuse them; returns the iteration of escape, or Integer.MAX_VALUE
     * when MaxIts is reached or a cycle is found.
     */
    private int calcDwell(int x, int y) {
        double cx = calcX(x);
        double cy = calcY(y);
        double xx = 0;
        double yy = 0;
        int its = 0;
        double zx = 0;
        double zy = 0;

        double xtest = 0;
        double ytest = 0;
        int testIts = 1;


        while (its < MaxIts && ((xx + yy) < HUGE)) {
            // Together with the next line this forms 2*zx*zy + cy, which must happen before zx is
            // overwritten below.
            zy *= zx;
            zy += zy + cy;

            zx = xx - yy + cx;

            xx = zx * zx;
            yy = zy * zy;
            its++;
            // Cycle check: z is snapshotted at iterations 1, 2, 4, 8 and so on, and an exact
            // repeat of the snapshot means the orbit is periodic and never escapes.
            if (zx == xtest && zy == ytest) {
                return Integer.MAX_VALUE;
            }

            if (testIts == its) {
                xtest = zx;
                ytest = zy;
                testIts <<= 1;
            }
        }
        return (its < MaxIts) ? its : Integer.MAX_VALUE;
    }

    private double calcX(int x) {
        return (x - width / 2) * pixSize;
    }

    private double calcY(int y) {
        return (y - height / 2) * pixSize;
    }

    /**
     * Quarter turn of the heading: left maps (0,-1) to (1,0), while right maps (0,-1) to (-1,0),
     * so each undoes the other.
     */
    private void left() {
        int temp = dy;
        dy = dx;
        dx = -temp;
    }

    private void right() {
        int temp = dx;
        dx = dy;
        dy = -temp;
    }


    private static final int[] BLACK = new int[]{0, 0, 0, 255};

    /**
     * Stores the dwell with its sign and paints the pixel black for 0 or Integer.MAX_VALUE,
     * otherwise with hue |dwell|/100, so dwells 25 and -25 share a colour.
     */
    private void setDwell(WritableRaster raster, int x, int y, int dwell) {
        dvells[x][y] = dwell;
        if (dwell == 0 || dwell == Integer.MAX_VALUE) {
            raster.setPixel(x, y, BLACK);
        } else {
            Color c = Color.getHSBColor(Math.abs(dwell) / 100f, 1f, 1f);
            int[] pix = new int[]{c.getRed(), c.getGreen(), c.getBlue(), 255};
            raster.setPixel(x, y, pix);
        }

    }

    /**
     * Computes a neighbour's dwell on first visit; a match with the region being traced is stored
     * positive, and a mismatch is stored negated so that boundaryScan later traces that
     * neighbour's own region.
     */
    boolean peek(WritableRaster raster, int x, int y, int dwell) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }

        int current = Math.abs(dvells[x][y]);
        if (current == 0) {
            current = calcDwell(x, y);
        }
        if (current == dwell) {
            setDwell(raster, x, y, current);
            return true;
        }
        setDwell(raster, x, y, -current);
        return false;
    }

    /**
     * Walks the outline of the region that shares the start pixel's dwell, stepping forward and
     * turning right on a match and turning left otherwise; the returned dwell becomes contD for
     * filling the rest of the row.
     */
    int scan(WritableRaster raster, int testX, int testY) {
        int current = Math.abs(dvells[testX][testY]);
        setDwell(raster, testX, testY, current);
        int x = testX;
        int y = testY;
        dx = START_DX;
        dy = START_DY;
        do {
            if (peek(raster, x + dx, y + dy, current)) {
                x += dx;
                y += dy;
                right();
            } else {
                left();
            }

        } while (!(x == testX && y == testY && dx == START_DX && dy == START_DY));

        return current;
    }

    void boundaryScan(WritableRaster raster) {
        long start = System.currentTimeMillis();
        // Seeding marks the leftmost pixel of the middle row negative, so its region is traced
        // first.
        if (tick == 0) {
            contY = height / 2;
            contD = calcDwell(0, height / 2);
            setDwell(raster, 0, height / 2, -contD);
        }
        // Works in slices of about 10 ms and resumes at contY on the next call.
        while (contY >= 0 && System.currentTimeMillis() - start < 10) {
            // Uses real-axis symmetry, since calcY(height - y) equals -calcY(y) for even heights;
            // with height 600, row 1 copies to 599, row 300 maps to itself and is skipped, and row
            // 0 maps to 600, which the bounds check drops.
            final int mirrorY = height - contY;
            for (int contX = 0; contX < width; contX++) {
                int current = dvells[contX][contY];
                if (current < 0) {
                    // boundary
                    contD = scan(raster, contX, contY);

                } else if (current > 0) {
                    // interior
                    contD = current;
                }
                // A pixel still at zero gets contD, the dwell of the region most recently entered
                // to its left.
                setDwell(raster, contX, contY, contD);
                if (contY != mirrorY && mirrorY < height) {
                    setDwell(raster, contX, mirrorY, dvells[contX][contY]);
                }
            }
            contY--;
        }
    }

    /**
     * Samples c uniformly in [-2,2) on both axes for about 20 ms and skips samples whose pixel is
     * settled as never escaping. Each remaining orbit runs for up to 100 steps or until it
     * escapes, counting every in-image pixel it visits and colouring it by hue count/1000, dimmed
     * to brightness 0.3 outside the set.
     */
    void buddha(WritableRaster raster) {
        int newX, newY;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 20) {
            double cx = ThreadLocalRandom.current().nextDouble() * 4 - 2;
            double cy = ThreadLocalRandom.current().nextDouble() * 4 - 2;

            // Inverse of calcX and calcY; with 800x600, c = (-1, 0.5) lands near pixel (200, 400).
            newX = (int) (cx / pixSize) + width / 2;
            newY = (int) (cy / pixSize) + height / 2;

            if (newX >= 0 && newY >= 0 && newX < width && newY < height) {
                if (dvells[newX][newY] != Integer.MAX_VALUE) {
                    double zx = 0;
                    double zy = 0;
                    double xx = 0;
                    double yy = 0;
                    int count = 0;
                    do {
                        zy = 2 * zx * zy + cy;
                        zx = xx - yy + cx;
                        xx = zx * zx;
                        yy = zy * zy;
                        newX = (int) (zx / pixSize) + width / 2;
                        newY = (int) (zy / pixSize) + height / 2;
                        count++;
                        if (newX >= 0 && newY >= 0 && newX < width && newY < height) {
                            int val = ++counts[newX][newY];
                            boolean isOutside = Math.abs(dvells[newX][newY]) != Integer.MAX_VALUE;
                            Color c = Color.getHSBColor(val / 1000.0f, 1f, isOutside ? 0.3f : 1f);
                            int[] pix = new int[]{c.getRed(), c.getGreen(), c.getBlue(), 255};
                            raster.setPixel(newX, newY, pix);
                        }
                    } while ((xx + yy) < HUGE && count < 100);
                }
            }
        }
    }

    @Override
    public boolean step(BufferedImage img) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 10) {
            // Boundary filling continues while contY is above 0; after that every slice goes to
            // orbit sampling.
            if (contY > 0) {
                boundaryScan(img.getRaster());
            } else {
                buddha(img.getRaster());
            }

        }

        tick++;

        Graphics2D g2d = img.createGraphics();
        renderText(g2d, Colours.WHITE.getColour(), width, height);
        g2d.dispose();
        // Keeps animating until the given number of seconds after construction has passed.
        if (System.currentTimeMillis() < endtime) {
            return true;
        } else {
            return false;
        }
    }
}

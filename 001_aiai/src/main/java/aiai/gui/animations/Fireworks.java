/*
 * Animates recursive firework bursts. Each Spark moves in a straight line, drawn as a dot or a
 * streak in a random hue. When its age runs out it splits into 5 to 10 smaller sparks spread
 * evenly round a circle. step fades the frame, advances every spark and keeps what they return as
 * the next generation. A new spark is launched when all have died before the time limit, and the
 * animation ends once none remain.
 */
package aiai.gui.animations;

import aiai.core.graphics.Colours;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class Fireworks extends BaseAnimator {
    public static final class Spark {
        public double x;
        public double y;
        public double dx;
        public double dy;
        /**
         * Frames left before the spark bursts, 3 to 9.
         */
        public int age = ThreadLocalRandom.current().nextInt(7) + 3;
        public int size;
        public int type;

        public Spark(int x, int y, double dx, double dy, int maxSize) {
            // Size is 1 to maxSize; children are only made from sparks larger than 1, so maxSize
            // stays at least 1, as nextInt requires.
            this.size = ThreadLocalRandom.current().nextInt(maxSize) + 1;
            this.x = x;
            this.y = y;
            this.dx = dx;
            this.dy = dy;
            this.type = ThreadLocalRandom.current().nextInt(2);
        }

        /**
         * Returns the sparks that replace this one next frame: itself while alive, its children
         * after a burst, or an empty list when a size-1 spark expires.
         */
        public List<Spark> step(Graphics2D g2d) {
            List<Spark> children = new ArrayList<>();
            int startX = (int) x;
            int startY = (int) y;
            x += dx;
            y += dy;

            int rgb = Color.HSBtoRGB(ThreadLocalRandom.current().nextFloat(), 1, 1);
            g2d.setColor(new Color(rgb));

            switch (type) {
                case 0:
                    g2d.fillOval((int) x, (int) y, size, size);
                    break;
                case 1:
                default:
                    g2d.drawLine(startX, startY, (int) x, (int) y);
                    break;
            }

            age--;
            if (age <= 0) {
                if (size <= 1) return children;

                int nPieces = ThreadLocalRandom.current().nextInt(6) + 5;
                int initialAngle = ThreadLocalRandom.current().nextInt(360);
                // With 8 pieces, for example, the children are 45 degrees apart, starting from a
                // random angle.
                double dA = 360 / (double) nPieces;

                for (int n = 0; n < nPieces; n++) {
                    double angle = Math.toRadians(initialAngle + n * dA);
                    // Children fly at 2*size pixels per frame, so a size-5 spark bursts into
                    // pieces moving 10 px per frame, each of size 1 to 4.
                    double newDx = Math.cos(angle) * 2 * size;
                    double newDy = Math.sin(angle) * 2 * size;
                    children.add(new Spark((int) x, (int) y, newDx, newDy, size - 1));
                }
            }
            if (children.isEmpty()) children.add(this);
            return children;
        }
    }

    private List<Spark> sparks = new ArrayList<>();
    final int width;
    final int height;
    final long endtime;

    public Fireworks(int width, int height, int time) {
        // First spark starts in the middle half of each axis, moving 10 px per frame on both axes
        // with size up to 20; width and height must be at least 2 so the nextInt bounds are
        // positive.
        sparks.add(new Spark(ThreadLocalRandom.current().nextInt(width/2) + width/4,
                ThreadLocalRandom.current().nextInt(height/2) + height/4, 10, 10, 20));

        this.width = width;
        this.height = height;
        endtime = System.currentTimeMillis() + time * 1000;
    }

    @Override
    public boolean step(BufferedImage img) {
        Graphics2D g2d = img.createGraphics();
        // A translucent black wash each frame leaves fading trails.
        g2d.setColor(new Color(0, 0, 0, 10));
        g2d.fillRect(0, 0, width, height);

        List<Spark> nextPass = new ArrayList<Spark>();
        for (Spark s : sparks) {
            nextPass.addAll(s.step(g2d));
        }
        renderText(g2d, Colours.WHITE.getColour(), width, height);
        sparks = nextPass;
        if (sparks.isEmpty() && System.currentTimeMillis() < endtime) {
            // add a new random spark
            sparks.add(new Spark(ThreadLocalRandom.current().nextInt(width/2) + width/4,
                    ThreadLocalRandom.current().nextInt(height/2) + height/4, 10, 10, 20));
        }

        // The list can only be empty here after endtime, since a new spark is added otherwise.
        return !sparks.isEmpty();
    }
}

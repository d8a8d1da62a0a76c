/*
 * Bounces a text image around the frame and shifts its hue every tick, until the given number of
 * seconds has passed; a translucent black wash each frame leaves a fading trail.
 */
package aiai.gui.animations;

import aiai.Context;
import aiai.core.graphics.Colours;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ScrollingText extends BaseAnimator {
    final int width;
    final int height;
    final long timestamp = System.currentTimeMillis();

    int tick = 0;

    int x;
    int y;
    int dx;
    int dy;
    final long endtime;
    final String result;

    public ScrollingText(int width, int height, int time) {
        this.width = width;
        this.height = height;
        this.dx = 20;
        this.dy = 20;
        this.endtime = System.currentTimeMillis() + time * 1000;
        this.result = Context.getDomainWrapper().stateDescription();
        // Rendered here only to measure its size, so the text starts centred.
        BufferedImage renderedText = renderText(Colours.BLACK.getColour(), width / 2, height / 3);
        this.x = (width >> 1) - (renderedText.getWidth() / 2);
        this.y = (height >> 1) - (renderedText.getHeight() / 2);
    }

    @Override
    public boolean step(BufferedImage img) {
        Graphics2D g2d = img.createGraphics();
        g2d.setColor(new Color(0, 0, 0, 10));
        g2d.fillRect(0, 0, width, height);

        // Hue completes one cycle every 180 ticks.
        Color color = Color.getHSBColor(tick++ / 180.0f, 1f, 1f);
        BufferedImage renderedText = renderText(color, width / 2, height / 3);

        // Reverses a velocity before a move would cross an edge; with width 800, text 300 wide and
        // x at 490, 490 + 300 + 20 reaches 800, so dx flips to -20.
        if (x + renderedText.getWidth() + dx >= width) {
            dx = -dx;
        } else if (x + dx < 0) {
            dx = -dx;
        }

        if (y + renderedText.getHeight() + dy >= height) {
            dy = -dy;
        } else if (y + dy < 0) {
            dy = -dy;
        }
        x += dx;
        y += dy;
        g2d.drawImage(renderedText, x, y, null);
        g2d.dispose();
        if (System.currentTimeMillis() < endtime) {
            return true;
        } else {
            return false;
        }
    }
}

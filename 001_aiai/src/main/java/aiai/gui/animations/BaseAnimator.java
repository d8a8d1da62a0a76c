package aiai.gui.animations;

import aiai.Context;
import aiai.core.domain.DomainWrapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for the end-of-game animations: renders the game result as text that the animations draw
 * over their frames.
 */
public abstract class BaseAnimator implements Animator {
    private static final String FONT_NAME = Font.SANS_SERIF;
    private static final int MAX_FONT_SIZE = 200;
    private static final int MIN_FONT_SIZE = 6;

    /**
     * The result text, one entry per line, read once when the animation is made.
     */
    private final List<String> lines = resultLines();

    /**
     * Last image drawn by renderText(Graphics2D, ...), kept while colour and size stay the same.
     */
    private BufferedImage cachedText;
    private Color cachedColour;
    /**
     * -1 never matches a requested size, so the first call always renders.
     */
    private int cachedW = -1;
    private int cachedH = -1;

    private static List<String> resultLines() {
        List<String> result = new ArrayList<>();
        DomainWrapper dw = Context.getDomainWrapper();
        // With no domain or no description there are no lines, and renderText returns a 1x1
        // transparent image.
        String text = (dw == null) ? "" : dw.stateDescription();
        if (text == null) text = "";
        // Line-ending tags become breaks before other tags are stripped. For example, "<b>Red</b>
        // wins<br>Score 3" gives "Red wins" and "Score 3". &amp; is replaced last, so "&amp;lt;"
        // becomes "&lt;", not "<".
        text = text.replaceAll("(?i)<br\\s*/?>|</p>|</h[1-6]>|</li>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    /**
     * Renders the result text in the given colour on a transparent image of at most w by h pixels,
     * using the largest font that fits. The image is cropped to the text.
     */
    protected BufferedImage renderText(Color colour, int w, int h) {
        // Zero or negative sizes are clamped to 1 pixel.
        int width = Math.max(1, w);
        int height = Math.max(1, h);
        if (lines.isEmpty()) return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

        // The 1x1 image exists only to measure fonts.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = scratch.createGraphics();
        int size = MAX_FONT_SIZE;
        FontMetrics fm = sg.getFontMetrics(new Font(FONT_NAME, Font.BOLD, size));
        // Shrinks the font until every line fits across and all lines fit down.
        while (size > MIN_FONT_SIZE && (widest(fm) > width || fm.getHeight() * lines.size() > height)) {
            // Steps down one point at a time, at most from 200 to 6. Text that still does not fit
            // at size 6 is clipped below.
            size--;
            fm = sg.getFontMetrics(new Font(FONT_NAME, Font.BOLD, size));
        }
        sg.dispose();

        // Never larger than w by h. Overflowing lines are cut at the image edges.
        int textW = Math.max(1, Math.min(width, widest(fm)));
        int textH = Math.max(1, Math.min(height, fm.getHeight() * lines.size()));
        BufferedImage img = new BufferedImage(textW, textH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setFont(fm.getFont());
        g2d.setColor(colour);
        // The first baseline sits at the ascent, so the top line starts at y = 0.
        int y = fm.getAscent();
        for (String line : lines) {
            // Each line is centred within the image.
            g2d.drawString(line, (textW - fm.stringWidth(line)) / 2, y);
            y += fm.getHeight();
        }
        g2d.dispose();
        return img;
    }

    /**
     * Draws the result text, sized to half the width and a third of the height, centred on a
     * width by height frame.
     */
    protected void renderText(Graphics2D g2d, Color colour, int width, int height) {
        // colour must not be null. A new image is made only when the colour or frame size changes.
        if (cachedText == null || !colour.equals(cachedColour) || cachedW != width || cachedH != height) {
            // For example, an 800 by 600 frame gives text at most 400 by 200.
            cachedText = renderText(colour, width / 2, height / 3);
            cachedColour = colour;
            cachedW = width;
            cachedH = height;
        }
        // For example, a 400 by 200 image on an 800 by 600 frame is drawn at (200, 200).
        g2d.drawImage(cachedText, (width - cachedText.getWidth()) / 2, (height - cachedText.getHeight()) / 2, null);
    }

    private int widest(FontMetrics fm) {
        int widest = 0;
        for (String line : lines) widest = Math.max(widest, fm.stringWidth(line));
        return widest;
    }
}

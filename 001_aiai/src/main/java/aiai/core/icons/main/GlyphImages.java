package aiai.core.icons.main;

import aiai.core.graphics.IconDecorations;
import aiai.core.graphics.ImageProcessing;
import aiai.core.utility.ResourceUtilities;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The toolbar and tree glyphs. Each is a PNG named after the constant in lower case (e.g.
 * save_as.png), found beside this class or else in the drawable resources, and shown as a
 * 32 pixel square icon.
 */
public enum GlyphImages {
	// Files and games
	OPEN, SAVE_AS, SAVE_MOVIE, CLOSE, DELETE, FOLDER_OPEN, FOLDER_CLOSED, GAME_FILE, RANDOM,
	FAVOURITE, NOT_FAVOURITE,
	// Online play
	INTERNET, UPLOAD_CLOSE, RESIGN, CLAIM,
	// Moves and navigation
	PASS, SWAP, FORCED, RESEED, RESTART, REDO, UNDO, LEFT, RIGHT, UP, DOWN, TO_START, TO_END,
	NUMBERING, ANNOTATE,
	// Thinking
	THINK, STOP, HINT, EXAMINE_AI_CHOICES,
	// Seats
	PLAY_FIRST, PLAY_SECOND, ALL_AI, ALL_HUMAN,
	// Evaluations, from lost to won
	LOST, V_SAD, SAD, NEUTRAL, DRAWN, HAPPY, V_HAPPY, WON, UNKNOWN_OR_ILLEGAL;

	public static final int ICON_SIZE = 32;

	/**
	 * Loaded on the first call to image() and then kept. It is guarded by the constant's own lock.
	 */
	private BufferedImage image;
	private final Map<IconDecorations, Icon> icons = new EnumMap<>(IconDecorations.class);

	public String fileName() {
		return name().toLowerCase(Locale.ROOT) + ".png";
	}

	/**
	 * The glyph scaled to ICON_SIZE square. A glyph whose file cannot be read is a transparent
	 * square, after a message saying so.
	 */
	public synchronized BufferedImage image() {
		if (image == null) {
			BufferedImage raw = null;
			// A file beside this class wins, and the drawable folder is tried only when there is
			// none.
			URL url = GlyphImages.class.getResource(fileName());
			if (url == null) url = ResourceUtilities.locateResource("/res/drawable/", fileName());
			try {
				if (url != null) raw = ImageIO.read(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (raw == null) {
				System.out.println("Can't load glyph " + fileName());
				// The blank square is cached like a real glyph, so a missing file is reported only
				// once per constant.
				image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			} else {
				image = ImageProcessing.scaledImage(raw, ICON_SIZE, ICON_SIZE, ImageProcessing.Fit.TRANSPARENT_PAD);
			}
		}
		return image;
	}

	/**
	 * @return the glyph as an icon with the given decoration, made once and then reused.
	 */
	public synchronized Icon toIcon(IconDecorations decoration) {
		// image() takes the same lock again. Java monitors are reentrant, so this nested call does
		// not block.
		return icons.computeIfAbsent(decoration, d -> new ImageIcon(d.decorate(image()), name()));
	}
}

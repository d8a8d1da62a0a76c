/*
 * Draws tic-tac-toe and Hex positions into 300 by 300 ARGB images and checks them pixel by pixel:
 * where a played stone appears and how light it is, which layers the display flags turn on, how
 * ImageProcessing fits a 100 by 50 picture into a 60 by 60 box, and the frame count and size of a
 * GIF export. The render helpers draw a Domain into a fresh image. changed compares two images and
 * returns the box around the pixels that differ, which shows where a move or a flag drew
 * something. A Drawer made once keeps drawing later positions of the same game.
 */
package aiai.core.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.ImageProcessing.Fit;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.utility.json.JSONUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A real game's position drawn: the board and its pieces, the display flags, the fit rules of
 * image scaling, and a GIF of a played game.
 */
class GameDrawingTest {

	/**
	 * Width and height of every rendered image. Cell checks compare against SIZE / 2, which is
	 * 150, the board centre.
	 */
	private static final int SIZE = 300;

	/** Tic-tac-toe on the default square board skin. */
	private static final String TIC_TAC_TOE = "{\"class\": \"game.LineGamesRadials\","
			+ " \"topology\": {\"class\": \"topology.SquareAll\", \"size\": 3}, \"skin\": {\"class\": \"skin.RectangleBoard\"},"
			+ " \"lineDefinitions\": [{\"direction\": \"N\", \"min\": 3}, {\"direction\": \"E\", \"min\": 3},"
			+ " {\"direction\": \"NE\", \"min\": 3}, {\"direction\": \"NW\", \"min\": 3}]}";

	@TempDir
	Path tmp;

	/**
	 * The Drawer is passed in so that one made for the empty board can draw later positions.
	 * Disposing the Graphics2D releases it once drawing is done.
	 */
	private static BufferedImage render(Drawer drawer, Domain domain, EnumSet<DisplayFlag> flags) {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		drawer.render(g2d, domain, flags, false);
		g2d.dispose();
		return img;
	}

	/**
	 * Builds a new Drawer on each call, so every flag set gets a Drawer made for it.
	 */
	private static BufferedImage render(Domain domain, EnumSet<DisplayFlag> flags) {
		return render(domain.getDrawer(SIZE, SIZE, flags), domain, flags);
	}

	/** @return the box around the pixels that differ, or null if none do. */
	private static Rectangle changed(BufferedImage a, BufferedImage b) {
		// The box stays null until the first differing pixel. Each later pixel grows it with
		// Rectangle.add, so the result is the smallest box that holds them all. b must be at least
		// as large as a.
		Rectangle box = null;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					if (box == null)
						box = new Rectangle(x, y, 1, 1);
					else
						box.add(new Rectangle(x, y, 1, 1));
				}
		return box;
	}

	private static int brightness(BufferedImage img, int x, int y) {
		Color c = new Color(img.getRGB(x, y));
		// A plain average of the three channels, from 0 to 255. The Color(int) constructor drops
		// alpha.
		return (c.getRed() + c.getGreen() + c.getBlue()) / 3;
	}

	@Test
	void piecesAreDrawnOnTheirCells() throws Exception {
		DomainWrapper dw = new DomainWrapper(JSONUtilities.stringToMap(TIC_TAC_TOE), false);
		EnumSet<DisplayFlag> flags = DisplayFlag.uncluttered();
		Drawer drawer = dw.domain().getDrawer(SIZE, SIZE, flags);
		BufferedImage empty = render(drawer, dw.domain(), flags);
		// Drawing the same position twice must give identical pixels, or changed could not find
		// the moves below.
		assertNull(changed(empty, render(drawer, dw.domain(), flags)));

		dw.applyAction("a1");
		BufferedImage a1 = render(drawer, dw.domain(), flags);
		Rectangle white = changed(empty, a1);
		// Image y grows downward and board rows are numbered upward, so a1 is left of the middle
		// and below it.
		assertTrue(white.getMaxX() < SIZE / 2 && white.getMinY() > SIZE / 2, "a1 is bottom left: " + white);
		assertTrue(brightness(a1, (int) white.getCenterX(), (int) white.getCenterY()) > 180);

		dw.applyAction("b2");
		BufferedImage b2 = render(drawer, dw.domain(), flags);
		Rectangle black = changed(a1, b2);
		// b2 is the centre cell, so the box that changed must be centred on 150, give or take 10
		// pixels.
		assertEquals(SIZE / 2, black.getCenterX(), 10);
		assertEquals(SIZE / 2, black.getCenterY(), 10);
		assertTrue(brightness(b2, SIZE / 2, SIZE / 2) < 80);
		assertEquals(white.width, black.width, 4); // stones are sized to the cells

		dw.undoMove();
		// Undoing b2 must redraw the a1 image exactly.
		assertNull(changed(a1, render(drawer, dw.domain(), flags)));
	}

	@Test
	void displayFlagsChooseTheLayersDrawn() throws Exception {
		Domain game = new DomainWrapper(JSONUtilities.stringToMap(TIC_TAC_TOE), false).domain();
		EnumSet<DisplayFlag> all = DisplayFlag.uncluttered();
		BufferedImage full = render(game, all);
		Color wood = new Color(full.getRGB(SIZE / 2, SIZE / 2));
		// With every uncluttered layer the centre shows the board: red and green over 150 and blue
		// under, a yellowish wood.
		assertTrue(wood.getRed() > 150 && wood.getGreen() > 150 && wood.getBlue() < 150, "wood: " + wood);

		EnumSet<DisplayFlag> noBoard = EnumSet.copyOf(all);
		noBoard.remove(DisplayFlag.BOARD);
		// Without the BOARD layer the centre shows what lies beneath, which must be at least 30
		// greener than red.
		Color felt = new Color(render(game, noBoard).getRGB(SIZE / 2, SIZE / 2));
		assertTrue(felt.getGreen() > felt.getRed() + 30, "table: " + felt);

		EnumSet<DisplayFlag> noGrid = EnumSet.copyOf(all);
		noGrid.remove(DisplayFlag.GRID);
		BufferedImage gridless = render(game, noGrid);
		assertTrue(changed(full, gridless) != null);
		assertEquals(full.getRGB(SIZE / 2, SIZE / 2), gridless.getRGB(SIZE / 2, SIZE / 2)); // a cell centre, not a line

		EnumSet<DisplayFlag> labelled = EnumSet.copyOf(all);
		labelled.add(DisplayFlag.OUTER_LABELS);
		assertTrue(changed(full, render(game, labelled)) != null);

		// flagsFromMgl accepts the boolean false and the string "true" alike, and leaves BOARD on.
		EnumSet<DisplayFlag> fromMgl = DisplayFlag.flagsFromMgl(Map.of("showGrid", false, "showBoardLabels", "true"));
		assertFalse(fromMgl.contains(DisplayFlag.GRID) || fromMgl.contains(DisplayFlag.DIAMOND_GRID));
		assertTrue(fromMgl.contains(DisplayFlag.OUTER_LABELS) && fromMgl.contains(DisplayFlag.BOARD));
	}

	@Test
	void scalingFitsPadsOrCropsKeepingProportions() {
		BufferedImage src = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = src.createGraphics();
		g2d.setColor(Color.RED);
		g2d.fillRect(0, 0, 50, 50);
		g2d.setColor(Color.BLUE);
		g2d.fillRect(50, 0, 50, 50);
		g2d.dispose();
		int red = Color.RED.getRGB();
		int blue = Color.BLUE.getRGB();

		// A 100 by 50 source scaled to 60 wide is 30 high and centred, so 15 rows above and below
		// are padding. The point (55, 5) lies in the top-left red padding, and (55, 30) lies in
		// the blue half.
		BufferedImage pad = ImageProcessing.scaledImage(src, 60, 60, Fit.PAD);
		assertEquals(60, pad.getWidth());
		assertEquals(60, pad.getHeight());
		assertEquals(red, pad.getRGB(55, 5)); // padded with the top-left colour
		assertEquals(blue, pad.getRGB(55, 30));

		// TRANSPARENT_PAD leaves alpha 0 both above and below the 30-row band, while pixels inside
		// the band keep their colour.
		BufferedImage clear = ImageProcessing.scaledImage(src, 60, 60, Fit.TRANSPARENT_PAD);
		assertEquals(0, clear.getRGB(30, 5) >>> 24);
		assertEquals(0, clear.getRGB(30, 55) >>> 24);
		assertEquals(red, clear.getRGB(5, 30));
		assertEquals(blue, clear.getRGB(55, 30));

		// To cover the box, the 50-pixel height becomes 60, so the width becomes 120, and 30
		// columns are cut from each side. The red–blue border therefore falls at x = 30, between
		// 25 and 35.
		BufferedImage crop = ImageProcessing.scaledImage(src, 60, 60, Fit.TRUNCATE);
		assertEquals(red, crop.getRGB(5, 1)); // covers the box, the sides cut off
		assertEquals(blue, crop.getRGB(55, 58));
		assertNotEquals(crop.getRGB(25, 30), crop.getRGB(35, 30));

		// With flip true the halves trade places, so red shows on the right.
		assertEquals(red, ImageProcessing.scaledImageWithFlip(src, 60, true).getRGB(55, 30));
		assertNull(ImageProcessing.scaledImage(null, 60, 60, Fit.PAD));
	}

	@Test
	void gifHasOneFramePerPosition() throws Exception {
		DomainWrapper dw = DomainWrapper.defaultForTesting("mgl/Hex.mgl", 7);
		for (String move : new String[] {"a1", "b2", "c3"})
			dw.applyAction(move);
		File plain = tmp.resolve("plain.gif").toFile();
		dw.saveGifAnimation(plain.getPath(), 160, 120, DisplayFlag.uncluttered(), 100, true, true, false, 0, 0,
				false, null, null, Color.BLACK, Color.WHITE, null);
		// Three moves give four positions, counting the empty start, and each position is one
		// frame at the size asked.
		assertEquals(4, frames(plain, 160, 120));

		dw.annotate(2, "the centre");
		File extras = tmp.resolve("extras.gif").toFile();
		// The array keeps positions 1, 3 and 4. With the prelude and afterword frames, 3 + 3 + 2
		// gives 8 frames, each 120 + 12 high.
		dw.saveGifAnimation(extras.getPath(), 160, 120, DisplayFlag.uncluttered(), 100, false, false, true, 2, 1,
				true, "Hex", "The end", Color.BLACK, Color.WHITE, new boolean[] {true, false, true, true});
		// the prelude and its 2 repeats, 3 of the 4 positions, the afterword and 1 repeat; the
		// annotation adds a strip of a tenth of the height below the board
		assertEquals(8, frames(extras, 160, 132));

		// an annotated game exported without its annotations has no caption strip
		File bare = tmp.resolve("bare.gif").toFile();
		dw.saveGifAnimation(bare.getPath(), 160, 120, DisplayFlag.uncluttered(), 100, true, true, false, 0, 0,
				false, null, null, Color.BLACK, Color.WHITE, null);
		assertEquals(4, frames(bare, 160, 120));
	}

	/**
	 * Checks the size of the first frame only, then counts every frame; getNumImages(true) reads
	 * the whole stream to do so. The reader is disposed in finally, even when an assertion fails.
	 */
	private static int frames(File gif, int width, int height) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			reader.setInput(in);
			BufferedImage first = reader.read(0);
			assertEquals(width, first.getWidth());
			assertEquals(height, first.getHeight());
			return reader.getNumImages(true);
		} finally {
			reader.dispose();
		}
	}
}

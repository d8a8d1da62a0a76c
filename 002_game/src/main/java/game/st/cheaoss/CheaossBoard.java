/*
 * Paints a board skin made of coloured squares plus a panel of piece cards. init reads the colour
 * count and the piece list from JSON. drawBoard first draws a grid of cards into a sub-rectangle
 * placed by fractional offsets, then paints the coloured board image over the whole area. Each
 * board cell takes its colour from a fixed 7 by 7 layout chosen by colour count and looked up
 * through the cell's grid position. Each card takes its slot and colours from the Colours helpers
 * for its piece index.
 */
package game.st.cheaoss;

import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import game.st.cheaoss.pieces.PieceType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

import world.board.skin.NewBoardSkin;

public class CheaossBoard extends NewBoardSkin {

    final String[] powerName = new String[4];
    /**
     * Fixed 7 by 7 colour layouts, one per supported colour count. The two-colour layout uses only
     * Green and Red, and each higher count adds one more colour: Blue, then Yellow, then Magenta,
     * then Cyan.
     */
    static final Colours[][] BOARD_LAYOUT_2 = new Colours[][]{
            new Colours[]{Colours.Green, Colours.Red, Colours.Green, Colours.Red, Colours.Green, Colours.Red, Colours.Green},
            new Colours[]{Colours.Red, Colours.Red, Colours.Green, Colours.Red, Colours.Green, Colours.Red, Colours.Red},
            new Colours[]{Colours.Green, Colours.Green, Colours.Green, Colours.Red, Colours.Green, Colours.Green, Colours.Green},
            new Colours[]{Colours.Red, Colours.Red, Colours.Red, Colours.Green, Colours.Red, Colours.Red, Colours.Red},
            new Colours[]{Colours.Green, Colours.Green, Colours.Green, Colours.Red, Colours.Green, Colours.Green, Colours.Green},
            new Colours[]{Colours.Red, Colours.Red, Colours.Green, Colours.Red, Colours.Green, Colours.Red, Colours.Red},
            new Colours[]{Colours.Green, Colours.Red, Colours.Green, Colours.Red, Colours.Green, Colours.Red, Colours.Green},
    };
    static final Colours[][] BOARD_LAYOUT_3 = new Colours[][]{
            new Colours[]{Colours.Green, Colours.Red, Colours.Blue, Colours.Red, Colours.Blue, Colours.Red, Colours.Green},
            new Colours[]{Colours.Red, Colours.Blue, Colours.Green, Colours.Blue, Colours.Green, Colours.Blue, Colours.Red},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Blue, Colours.Red, Colours.Blue, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Red, Colours.Blue, Colours.Red, Colours.Green, Colours.Red, Colours.Blue, Colours.Red},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Blue, Colours.Red, Colours.Blue, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Red, Colours.Blue, Colours.Green, Colours.Blue, Colours.Green, Colours.Blue, Colours.Red},
            new Colours[]{Colours.Green, Colours.Red, Colours.Blue, Colours.Red, Colours.Blue, Colours.Red, Colours.Green},
    };
    static final Colours[][] BOARD_LAYOUT_4 = new Colours[][]{
            new Colours[]{Colours.Yellow, Colours.Red, Colours.Blue, Colours.Yellow, Colours.Blue, Colours.Red, Colours.Yellow},
            new Colours[]{Colours.Red, Colours.Blue, Colours.Green, Colours.Blue, Colours.Green, Colours.Blue, Colours.Red},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Yellow, Colours.Red, Colours.Yellow, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Yellow, Colours.Blue, Colours.Red, Colours.Green, Colours.Red, Colours.Blue, Colours.Yellow},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Yellow, Colours.Red, Colours.Yellow, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Red, Colours.Blue, Colours.Green, Colours.Blue, Colours.Green, Colours.Blue, Colours.Red},
            new Colours[]{Colours.Yellow, Colours.Red, Colours.Blue, Colours.Yellow, Colours.Blue, Colours.Red, Colours.Yellow},
    };
    static final Colours[][] BOARD_LAYOUT_5 = new Colours[][]{
            new Colours[]{Colours.Magenta, Colours.Red, Colours.Blue, Colours.Yellow, Colours.Blue, Colours.Red, Colours.Magenta},
            new Colours[]{Colours.Red, Colours.Yellow, Colours.Green, Colours.Magenta, Colours.Green, Colours.Yellow, Colours.Red},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Blue, Colours.Red, Colours.Blue, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Yellow, Colours.Magenta, Colours.Red, Colours.Green, Colours.Red, Colours.Magenta, Colours.Yellow},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Blue, Colours.Red, Colours.Blue, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Red, Colours.Yellow, Colours.Green, Colours.Magenta, Colours.Green, Colours.Yellow, Colours.Red},
            new Colours[]{Colours.Magenta, Colours.Red, Colours.Blue, Colours.Yellow, Colours.Blue, Colours.Red, Colours.Magenta},
    };
    static final Colours[][] BOARD_LAYOUT_6 = new Colours[][]{
            new Colours[]{Colours.Magenta, Colours.Red, Colours.Blue, Colours.Yellow, Colours.Blue, Colours.Red, Colours.Magenta},
            new Colours[]{Colours.Cyan, Colours.Yellow, Colours.Green, Colours.Magenta, Colours.Green, Colours.Yellow, Colours.Cyan},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Cyan, Colours.Red, Colours.Cyan, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Yellow, Colours.Magenta, Colours.Red, Colours.Green, Colours.Red, Colours.Magenta, Colours.Yellow},
            new Colours[]{Colours.Blue, Colours.Green, Colours.Cyan, Colours.Red, Colours.Cyan, Colours.Green, Colours.Blue},
            new Colours[]{Colours.Cyan, Colours.Yellow, Colours.Green, Colours.Magenta, Colours.Green, Colours.Yellow, Colours.Cyan},
            new Colours[]{Colours.Magenta, Colours.Red, Colours.Blue, Colours.Yellow, Colours.Blue, Colours.Red, Colours.Magenta},
    };
    /**
     * Indexed directly by numColours, so only counts 2 to 6 have a layout; entries 0 and 1 are
     * null.
     */
    public static final Colours[][][] BOARDS = {null, null, BOARD_LAYOUT_2, BOARD_LAYOUT_3, BOARD_LAYOUT_4, BOARD_LAYOUT_5, BOARD_LAYOUT_6};
    /**
     * Piece types read from JSON; the piece at list position i gets its card colours from
     * Colours.coloursForIndex(numColours, i).
     */
    List<PieceType> pieces;
    /**
     * Number of board colours, 4 when the JSON omits it; it selects both the layout in BOARDS and
     * the card grid size.
     */
    int numColours;

    @Override
    public void init(Object resolver, Object json) {
        super.init(resolver, json);
        numColours = JSONUtilities.findInt(json, "numColours", 4);
        pieces = JSONUtilities.findList(json, "pieces", null);
    }

    @Override
    public void drawBoard(Graphics2D g2dBoard, Topology topology, int width, int height, Color lo, Color hi, Object json) {
        // Offset and size of the card area are fractions of the full image. With width 800 and
        // xOff1 0.25 the cards start at x = 200, and the defaults 0, 0, 1, 1 cover the whole
        // image.
        double x1 = JSONUtilities.findDouble(json, "xOff1", 0.0) * width;
        double y1 = JSONUtilities.findDouble(json, "yOff1", 0.0) * height;
        double w1 = JSONUtilities.findDouble(json, "width1", 1.0) * width;
        double h1 = JSONUtilities.findDouble(json, "height1", 1.0) * height;
        // Cards are drawn first and the coloured board second at full size, so the board image
        // lies over the cards wherever it paints.
        g2dBoard.drawImage(drawCards(topology, (int)w1, (int)h1, lo, hi, json), (int)x1, (int)y1, null);
        g2dBoard.drawImage(drawColouredBoard(topology, width, height, json), 0, 0, null);
    }

    /**
     * Builds a new image of the given size and fills one cellSize square per cell. Each square is
     * centred on the cell's position from posns and uses the base colour of the layout entry at
     * the cell's grid coordinates. The first grid coordinate picks the layout row, and the json
     * argument is not read.
     */
    public BufferedImage drawColouredBoard(Topology topology, int width, int height, Object json) {
        final BufferedImage imgBoard = newImage(width, height);
        final Graphics2D g2dBoard = imgBoard.createGraphics();
        g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        final int numCells = topology.cellCount();
        for (int cell=0; cell<numCells; ++cell) {
            final XYZ posn = posns.get(cell);
            // Grid positions index the 7 by 7 layout directly, so both have to fall in 0 to 6.
            final int[] coords = topology.getCell(cell).gridPos;
            g2dBoard.setColor(BOARDS[numColours][coords[0]][coords[1]].baseColour);
            g2dBoard.fillRect(posn.x-cellSize/2, posn.y-cellSize/2, cellSize, cellSize);
        }
        return imgBoard;
    }

    /**
     * Lays out one card per piece in a grid whose columns and rows come from
     * Colours.gridForColourCount. The cards are sized to the largest that fits both dimensions at
     * the fixed aspect ratio; lo, hi and json are not read.
     */
    public BufferedImage drawCards(Topology topology, int width, int height, Color lo, Color hi, Object json) {
        final BufferedImage imgBoard = newImage(width, height);
        final Graphics2D g2dBoard = imgBoard.createGraphics();
        g2dBoard.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2dBoard.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        final int[] gridSize = Colours.gridForColourCount(numColours);
        // card width is a fixed fraction of card height
        final int cardH = Math.min(height/gridSize[1], (int)(width/(0.5748502994011976*gridSize[0])));
        // Height is the smaller of the row limit and the column limit converted back through the
        // ratio. Example with a 3 by 2 grid in a 300 by 400 area: height/2 = 200, and
        // 300/(0.57485*3) ≈ 173.96 truncates to 173. That gives cardH 173 and cardW
        // (int)(173*0.57485) = 99.
        final int cardW = (int)(cardH*0.5748502994011976);
        for (int i=0; i<pieces.size(); ++i) {
            // A null colour pair is placed in the Red/Red slot and passes black for the first two
            // colour arguments and 0xffd700 for the last two. Coloured cards pass their two base
            // colours first and then black.
            final Colours[] colours = Colours.coloursForIndex(numColours, i);
            final int[] coords = (colours == null)?
                    Colours.gridPosForColourCombination(numColours, Colours.Red, Colours.Red):
                    Colours.gridPosForColourCombination(numColours, colours[0], colours[1]);
            BufferedImage imgCard = (colours == null)?
                    pieces.get(i).toImage(cardW, cardH, Color.BLACK, Color.BLACK, new Color(0xffd700), new Color(0xffd700)):
                    pieces.get(i).toImage(cardW, cardH, colours[0].baseColour, colours[1].baseColour, Color.BLACK, Color.BLACK);
            // Grid coordinates are scaled by card size, so column c and row r land at (c*cardW,
            // r*cardH).
            g2dBoard.drawImage(imgCard, coords[0]*cardW, coords[1]*cardH, null);
        }
        return imgBoard;
    }

}

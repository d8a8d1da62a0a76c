/*
 * Draws the Benediction board on a hex-hex grid. prepare derives the cell spacing, the per-axis
 * pixel steps dX and dY, the pixel origin of row 0, col 0 and a six-corner outline frame from the
 * view size. drawBoard, drawGrid and createPositions each call prepare first, so these fields
 * always match the width and height being drawn. drawBoard cuts a wood texture down to the frame
 * with an alpha mask. drawGrid draws neighbour links and two coloured border lines. drawTable,
 * drawAdjacencies and drawLabels are replaced by a black fill or by nothing.
 */
package game.ae.benediction;

import aiai.core.graphics.Colours;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.WoodTexture;
import aiai.core.graphics.XYZ;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.world.topology.Topology;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.board.skin.BaseBoardSkin;

public class BenedictionBoard extends BaseBoardSkin {
    /**
     * Index 0 is paired with BORDERS row 0 or 2 and drawn shifted down; index 1 is paired with row
     * 1 or 3 and drawn shifted up.
     */
    private static Color[] BORDER_COLOURS = {Colours.RED.getColour(), Colours.BLUE.getColour()};
    /**
     * Rows 0 and 1 are the two border polylines for the small board, and rows 2 and 3 are for
     * boards wider than 9. Each row is three cell descriptions joined in order.
     */
    private static final String[][] BORDERS =
            {
                    {"e1", "a5", "a9"},
                    {"i1", "i5", "e9"},
                    {"g1", "a7", "a13"},
                    {"m1", "m7", "g13"}
            };
    /**
     * The spacing is odd and set by prepare; it also shrinks the frame and sets the offset of the
     * border lines.
     */
    protected int spacing;
    protected int sz; // Diameter of outer hexagon
    /**
     * Per-axis pixel steps between cells, kept even by prepare.
     */
    protected int dX, dY;
    /**
     * The pixel of row 0, col 0, chosen so that the centre cell falls at the middle of the view.
     */
    protected Point origin;
    /**
     * Hexagon corners after being pulled in toward the centre.
     */
    protected Point[] frame;
    /**
     * These initial colours are overwritten in init from JSON or from mglDefaults.
     */
    protected Color boardHi = new Color(225, 220, 85);
    protected Color boardLo = new Color(215, 200, 80);

    @Override
    public void init(Object resolver, Object json) {
        super.init(resolver, json);
        // A missing key falls back to mglDefaults, which holds the same two colours as the field
        // initialisers.
        Map<String, Object> defaults = mglDefaults();
        int temp = JSONUtilities.findInt(json, "boardBackgroundHi", defaults);
        boardHi = new Color(temp);
        temp = JSONUtilities.findInt(json, "boardBackgroundLo", defaults);
        boardLo = new Color(temp);
    }

    @Override
    public Map<String, Object> mglDefaults() {
        Map<String, Object> defaults = super.mglDefaults();
        Color lo = new Color(215, 200, 80);
        Color hi = new Color(225, 220, 85);
        defaults.put("boardBackgroundHi", hi.getRGB());
        defaults.put("boardBackgroundLo", lo.getRGB());
        return defaults;
    }

    /**
     * Each row steps right by dX and up by dY/2, and each column steps straight up by dY. For
     * example, origin 100,500 with dX 26 and dY 30 puts row 2, col 1 at 152,440.
     */
    protected static final Point pixel(int dX, int dY, Point origin, int row, int col) {
        int y = origin.y - col * dY - row * dY / 2;
        int x = origin.x + row * dX;
        return new Point(x, y);
    }

    protected void prepare(int width, int height) {
        final int maxFit = Math.min(width, height);
        final int marginOuter = maxFit / 20;

        sz = maxFit - 2 * marginOuter;
        // The spacing is rounded down to even, then 1 is added, so it is always odd; sz is then
        // made an exact fit. For example, with maxFit 300 and 9 rows: sz 270, 270/9.5 is 28.4,
        // giving spacing 29 and sz 275.
        spacing = ((int) (sz / (rows + 0.5))) / 2 * 2 + 1;
        sz = spacing * rows + spacing / 2;
        Point mid = new Point();
        mid.setLocation(width / 2, height / 2);

        // u is three quarters of the inner span divided by rows + 2, made even. For example,
        // maxFit 300 with 9 rows gives u 18, dY 30 (31 rounded down to even) and dX 26.
        int u = (int) (0.75 * (maxFit - 2 * marginOuter) / (rows + 2));
        u = u / 2 * 2;
        dY = (int) (u * Math.sqrt(3)) / 2 * 2; // deltas must be even
        dX = (u * 3 / 2) / 2 * 2;

        // This places cell (cellsPerSide - 1, cellsPerSide - 1) exactly at mid. Because dY is
        // even, 3 * (cellsPerSide - 1) * dY / 2 matches the sum of the col and row terms in pixel
        // with no rounding loss.
        int oY = mid.y + 3 * (cellsPerSide - 1) * dY / 2;
        int oX = mid.x - (cellsPerSide - 1) * dX;
        origin = new Point(oX, oY);

        // Each corner lies one step beyond the outermost cells: at row or col -1, at row rows, or
        // at col 2 * cellsPerSide - 1.
        frame = new Point[6];
        frame[0] = pixel(dX, dY, origin, rows, -1); //NW
        frame[1] = pixel(dX, dY, origin, rows, cellsPerSide - 1);        //N
        frame[2] = pixel(dX, dY, origin, cellsPerSide - 1, 2 * cellsPerSide - 1); //NE
        frame[3] = pixel(dX, dY, origin, -1, 2 * cellsPerSide - 1);        //SE
        frame[4] = pixel(dX, dY, origin, -1, cellsPerSide - 1); //S
        frame[5] = pixel(dX, dY, origin, cellsPerSide - 1, -1);             //SW

        // Each corner is pulled toward mid by (maxFit - spacing) / maxFit; maxFit 300 with spacing
        // 29 gives about 0.903.
        double sf = (maxFit - spacing) * 1.0 / maxFit;
        for (int f = 0; f < 6; ++f) {
            frame[f] = new Point((int) (mid.x + (frame[f].x - mid.x) * sf),
                    (int) (mid.y + (frame[f].y - mid.y) * sf));
        }
    }

    /**
     * This uses a wider margin (maxFit/12) than prepare (maxFit/20). For example, maxFit 300 gives
     * margin 25, u 16 and a cell size of 26.
     */
    public int cellSize(Topology topology, int width, int height) {
        int maxFit = Math.min(width, height);
        int marginOuter = maxFit / 12;

        int u = (int) (0.75 * (maxFit - 2 * marginOuter) / (rows + 2));
        u = u / 2 * 2;
        return (int) (1.65 * u);
    }

    /**
     * Override; plain black table
     */
    protected BufferedImage drawTable(Topology t, int width, int height, Color boardHi, Color boardLo) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, width, height);
        return bi;
    }

    /**
     * Override; no adjacencies on board
     */
    protected void drawAdjacencies(Graphics2D g2dBoard, Topology t, int width, int height, Color lo, Color hi) {
    }

    public void drawBoard(Graphics2D g2dBoard, Topology t, int width, int height, Color boardHi, Color boardLo) {
        // Must run first so that frame reflects this width and height.
        prepare(width, height);

        // Base wooden layer; fake grain
        BufferedImage imgWood = new WoodTexture(width, height, boardHi, boardLo);
        Graphics2D g2d = (Graphics2D) imgWood.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        Color clrOff = new Color(0f, 0f, 0f, 0f);
        Color clrOn = new Color(1f, 1f, 1f, 1f);

        // Surface shape; CLIP
        GeneralPath path = new GeneralPath();
        for (int f = 0; f < 6; ++f) {
            if (f == 0) path.moveTo(frame[0].x, frame[0].y);
            else path.lineTo(frame[f].x, frame[f].y);
        }
        path.closePath();

        // The mask is opaque inside the frame path and transparent elsewhere.
        BufferedImage imgClip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2dClip = (Graphics2D) imgClip.getGraphics();
        g2dClip.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2dClip.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2dClip.setPaint(clrOff);
        g2dClip.fillRect(0, 0, width, width);
        g2dClip.setPaint(clrOn);
        g2dClip.fill(path);

        // Clip
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1));
        g2d.drawImage(imgClip, 0, 0, null);

        g2dBoard.drawImage(imgWood, 0, 0, null);
    }

    /**
     * Joins the cells named in cells through their posns entries, shifting every point vertically
     * by offset, then draws the path with a glow.
     */
    private void drawLine(Topology t, Graphics2D g2d, int offset, Color color, String[] cells) {
        GeneralPath p = new GeneralPath();

        for (int i = 0; i < cells.length; ++i) {
            int cell = t.descriptionToCell(cells[i]).cellId;
            XYZ p1 = posns.get(cell);
            if (i == 0) p.moveTo(p1.x, p1.y + offset);
            else p.lineTo(p1.x, p1.y + offset);
        }
        // The glow width is a third of the offset, ignoring its sign; spacing 29 gives offset 9
        // and glow 3.
        ImageProcessing.drawWithGlowingOutline(g2d, color, p, 1, Math.abs(offset / 3), 2);
    }

    /**
     * Override; draw the grid lines and the coloured border lines
     */
    @Override
    public void drawGrid(Graphics2D g2dBoard, Topology t, int width, int height, Color boardHi, Color boardLo) {
        prepare(width, height);

        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();

        // Lines; round end and join
        Stroke stroke = new BasicStroke(4f,
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        g2d.setStroke(stroke);
        Color BC = new Color(125, 110, 84);
        g2d.setPaint(BC);

        // Only directions 0 to 2 are followed, and a negative entry means there is no neighbour.
        // Where links pair d with (d + 3) % 6, as relink does, each edge is drawn once.
        for (int cellId : t.liveCells()) {
            XYZ p1 = posns.get(cellId);
            for (int d = 0; d < 3; ++d) {
                int to = t.adjacencies()[cellId][d];
                if (to >= 0) {
                    XYZ p2 = posns.get(to);
                    g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
                }
            }
        }

        // Coloured border lines
        boolean isLarge = t.dimensions()[0] > 9;
        // Positive offsets move down the screen, so the first colour sits below its cells and the
        // second sits above its own.
        drawLine(t, g2d, +spacing / 3, BORDER_COLOURS[0], BORDERS[isLarge ? 2 : 0]);
        drawLine(t, g2d, -spacing / 3, BORDER_COLOURS[1], BORDERS[isLarge ? 3 : 1]);

        g2d.dispose();
        g2dBoard.drawImage(bi, 0, 0, null);
    }

    /**
     * Override; do NOT show cell labels
     */
    @Override
    public void drawLabels(Graphics2D g2dBoard, Topology t, int width, int height, Color boardHi, Color boardLo) {
    }

    public List<XYZ> createPositions(Topology t, int width, int height) {
        prepare(width, height);
        List<XYZ> positions = new ArrayList<>();

        // Positions are added row by row, so the entry for row r, col c is at index r * cols + c.
        for (int row = 0; row < rows; ++row)
            for (int col = 0; col < cols; ++col) {
                Point pixel = pixel(dX, dY, origin, row, col);
                positions.add(new XYZ(pixel.x, pixel.y));
            }

        return positions;
    }
}

/*
 * Draws a game board and its pieces with Java2D, and overlays move highlights, action arrows and
 * numbers on it. The constructor has the game's skins build images: board skins set the cell size
 * and give the cell centre positions and a "background" image. The other skins then draw piece
 * images at that cell size into a shared key-to-ImageSet map. render paints the background, then
 * each drawable item's image in stacked order. Every overlay places its marks through
 * posAfterFlip, which mirrors a position through the centre of the drawing area when the view is
 * flipped.
 */
package aiai.core.graphics.drawable;

import aiai.core.action.ActionDisplayStyle;
import aiai.core.action.ActionDisplayType;
import aiai.core.action.ActionInstance;
import aiai.core.action.standard.CompositeAction;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.DomainWrapper;
import aiai.core.domain.game.Game;
import aiai.core.graphics.Colours;
import aiai.core.graphics.FontUtilities;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.world.board.BoardSkin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.Heuristic;

/**
 * A generic way to draw a game
 * by keeping a collection of components
 * and drawing them on demand
 * In this sense, a drawer operates on a game type (not instance)
 */
public abstract class AbstractGameDrawer implements Drawer {

    /**
     * Image sets looked up by the key each drawable item carries. Filled by the skins in the
     * constructor and later by add; the background image is kept apart from them.
     */
    protected final Map<String, ImageSet> imageSets;
    /**
     * Pixel centre of each cell, indexed by cell id. A cell id can be placed only when it lies in
     * 0..posns.size()-1.
     */
    protected final List<XYZ> posns;
    /**
     * Side of one cell in pixels, as given by the board skin and capped at the width. Piece skins
     * draw at this size, and every highlight is scaled from it. It stays 0 if the game has no
     * board skin.
     */
    protected int cellSize;
    protected BufferedImage background;
    /**
     * Size of the drawing area. Flipped drawing reflects coordinates across these extents.
     */
    protected final int width, height;
    protected final EnumSet<DisplayFlag> displayFlags;


    /**
     * Board skins must run before the other skins, because those skins draw at cellSize and the
     * board pass is what sets it.
     */
    public AbstractGameDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
        imageSets = new HashMap<>();
        posns = new ArrayList<>();
        width = w;
        height = h;
        displayFlags = flags;

        List<Skin> skins = game.skins();

        // create background
        {
            // Board skins write into their own map so the "background" entry can be taken out
            // before the rest is merged.
            Map<String, ImageSet> bgImageSets = new HashMap<>();
            for (Skin s : skins) {
                if (s instanceof BoardSkin) {
                    BoardSkin bs = (BoardSkin) s;
                    // If there are several board skins, the last one's cell size wins while the
                    // positions of all of them are appended in order. Board skins are passed -1 as
                    // the agent count.
                    this.cellSize = Math.min(w, s.createGraphics(game.topology(), w, h, bgImageSets, -1, flags));
                    this.posns.addAll(bs.getPositions());
                }
            }

            // A board skin must have stored a "background" entry. Otherwise get returns null and
            // getImage throws, so construction fails.
            this.background = bgImageSets.get("background").getImage();
            // The other board images are merged into the shared map so that drawable items can
            // refer to them by key.
            for (Map.Entry<String, ImageSet> e : bgImageSets.entrySet()) {
                if ("background".equals(e.getKey())) continue;
                imageSets.put(e.getKey(), e.getValue());
            }
        }

        // create images
        {
            for (Skin s : skins){
                if (s instanceof BoardSkin) {
                } else {
                    // Piece skins draw into the shared map at cellSize by cellSize and get the
                    // game's agent count. A key already stored by a board skin is replaced by
                    // HashMap.put.
                    s.createGraphics(game.topology(), cellSize,
                            cellSize, imageSets, game.numAgents(), flags);
                }
            }
        }
    }

    /**
     * Items whose key has no image set are skipped. An item with a negative cellId is drawn at its
     * image offset alone. An item on a valid cell is drawn at the cell position plus the offset,
     * and an item past the last cell is dropped. Example: cell at (120, 80) with offset (-20, -20)
     * puts the image's corner at (100, 60).
     */
    @Override
    public void render(Graphics2D g2d, Domain domain, EnumSet<DisplayFlag> flags, boolean isFlip) {
        Game game = (Game) domain;
        List<DrawableItem> items = game.drawables(this);

        // create image stack
        List<ImageStack> stack = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            DrawableItem item = items.get(i);
            ImageSet imgSet = imageSets.get(item.key);
            if (imgSet != null) {
                int itemLayer = imgSet.getLayer();
                Point off = imgSet.getOffset();
                BufferedImage img = isFlip ? imgSet.getRotatedImage() : imgSet.getImage();
                // Only the position comes from posAfterFlip; the offset itself is not mirrored,
                // and flipped views use the set's rotated image instead.
                if (item.cellId < 0) {
                    stack.add(new ImageStack(itemLayer, 0, img,
                            off.x, off.y));
                } else if (item.cellId < posns.size()) {
                    XYZ posn = posAfterFlip(item.cellId, isFlip);
                    // The range is already checked, so null here means the stored position itself
                    // is null.
                    if (posn == null) continue;
                    stack.add(new ImageStack(itemLayer, 0, img,
                            posn.x + off.x, posn.y + off.y));
                }
            }
        }

        // sort stack
        stack.sort(null);

        // render
        drawBackground(g2d, isFlip);
        // stack.sort(null) orders the entries by ImageStack's natural ordering, which is built
        // with the layer as its first argument. The background is drawn first, then the entries in
        // that order, so later entries paint over earlier ones.
        for (ImageStack entry : stack) {
            g2d.drawImage(entry.image, entry.x, entry.y, null);
        }
    }


    private void drawBackground(Graphics2D g2d, boolean isFlip) {
        drawImage(g2d, background, 0, 0, isFlip);
    }

    /**
     * Flipped drawing passes a negative width and height, which mirrors the image on both axes, a
     * half turn. It is anchored at (width - x, height - y). Example: a 40x40 image at (10, 20) in
     * a 400x300 area fills x 350..390 and y 240..280.
     */
    private void drawImage(Graphics2D g2d, BufferedImage image, int x, int y, boolean isFlip) {
        if (isFlip) {
            g2d.drawImage(image, width - x, height - y, -image.getWidth(), -image.getHeight(), null);
        } else {
            g2d.drawImage(image, x, y, null);
        }
    }

    /**
     * Step i is labelled i+1 on every cell of positionHistory[i]. A brighter copy shifted by -1
     * and a darker copy shifted by +1 are drawn under the plain orange label to give an embossed
     * edge. Out-of-range cells are skipped. Positions come straight from posns because drawImage
     * mirrors them: a label centred on x lands centred on width - x. The rendering hints set here
     * stay on g2d after the method returns.
     */
    @Override
    public void renderActionHistory(Domain dom, int[][] positionHistory, Graphics2D g2d, EnumSet<DisplayFlag> flags, boolean isFlip) {
        for (int i = 0; i < positionHistory.length; ++i) {
            String label = (i+1)+"";
            BufferedImage high = FontUtilities.createTextImage(label, 0.6, Color.ORANGE.brighter(), cellSize, cellSize);
            BufferedImage front = FontUtilities.createTextImage(label, 0.6, Color.ORANGE, cellSize, cellSize);
            BufferedImage low = FontUtilities.createTextImage(label, 0.6, Color.ORANGE.darker(), cellSize, cellSize);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF); 
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY); 
            for (int cellId : positionHistory[i]) {
                if (cellId < 0 || cellId >= posns.size()) continue;
                XYZ posn = posns.get(cellId);
                drawImage(g2d, high, posn.x - high.getWidth() / 2 - 1, posn.y - high.getHeight() / 2 - 1, isFlip);
                drawImage(g2d, low, posn.x - low.getWidth() / 2 + 1, posn.y - low.getHeight() / 2 + 1, isFlip);
                drawImage(g2d, front, posn.x - front.getWidth() / 2, posn.y - front.getHeight() / 2, isFlip);
            }
        }
    }
    
    /**
     * moveId is an index into dom.generateActions(), so dom must be the state the move was made
     * from. The colour pair is picked by owner modulo 3: owner 4 gives index 1, so the from-cell
     * glows yellow and the to-cell green. Each glow is a cell-sized square centred on the cell,
     * with a width of cellSize/20. Any exception, such as moveId being out of range, is printed
     * and swallowed.
     */
    @Override
    public void highlightLastMove(Domain dom, Graphics2D g2d, EnumSet<DisplayFlag> flags, int moveId, boolean isFlip) {
        Color[][] HIGHLIGHTS = {
                {Colours.CYAN.getColour(), Colours.BLUE.getColour()}, 
                {Colours.YELLOW.getColour(), Colours.GREEN.getColour()}, 
                {Colours.MAGENTA.getColour(), Colours.RED.getColour()},
        };
        int pIdx = dom.getOwner();
        pIdx %= HIGHLIGHTS.length;
        try {
            ActionInstance last = dom.generateActions().get(moveId);
            int from = last.fromCell(dom);
            int to = last.toCell(dom);
            if (from >= 0 && from < posns.size()) {
                XYZ posn = posAfterFlip(from, isFlip);
                int cx = posn.x - cellSize / 2;
                int cy = posn.y - cellSize / 2;
                ImageProcessing.drawWithGlowingOutline(g2d, HIGHLIGHTS[pIdx][0], 
                        new Rectangle2D.Double(cx, cy, cellSize, cellSize), 1, cellSize/20, 2);
            }
            if (to >= 0 && to < posns.size()) {
                XYZ posn = posAfterFlip(to, isFlip);
                int cx = posn.x - cellSize / 2;
                int cy = posn.y - cellSize / 2;
                ImageProcessing.drawWithGlowingOutline(g2d, HIGHLIGHTS[pIdx][1], 
                        new Rectangle2D.Double(cx, cy, cellSize, cellSize), 1, cellSize/20, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Replays play forward from the state one player turn back, highlighting each move on the
     * state it was made from and then applying it. It stops once that state's history reaches the
     * current count or its owner is the current player again. The history entries serve as indices
     * into generateActions at each step. With an empty history nothing is drawn.
     */
    @Override
    public void highlightLastTurn(DomainWrapper dw, Graphics2D g2d, EnumSet<DisplayFlag> flags, boolean isFlip) {
        try {
            int histCount = dw.historyCount();
            if (histCount == 0) return;
            int[] hist = dw.actionHistory();
            int currentPlayer = dw.domain().getOwner();
            Domain dom = dw.onePlayerTurnBefore();
            while (dom.historyCount() < histCount && dom.getOwner() != currentPlayer) {
                highlightLastMove(dom, g2d, flags, 
                        hist[dom.historyCount()], isFlip);
                dom.applyNthAction(hist[dom.historyCount()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the action's display type. ADD uses only the target cell and REMOVE only the
     * source. A composite recurses into its sub-actions, each resolving its own cells against the
     * same dom.
     */
    protected void renderOneAction(Graphics2D g2d, Domain dom, ActionInstance ai, boolean isFlip) {
        int from = ai.fromCell(dom), to = ai.toCell(dom);
        switch (ai.displayType()) {
            case ADD:
                highlightAdd(g2d, to, isFlip);
                break;
            case REMOVE:
                highlightRemove(g2d, from, isFlip);
                break;
            case TRANSLATE:
                highlightMove(g2d, ai.displayStyle(), from, to, isFlip);
                break;
            case EXCHANGE:
                highlightSwap(g2d, from, to, isFlip);
                break;
            case COMPOSITE:
                for (ActionInstance x : ((CompositeAction) ai).actions()) {
                    renderOneAction(g2d, dom, x, isFlip);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws action n, then optionally a number on its target cell, or on its source cell when
     * there is no target. HEURISTIC_DELTA adds each player's heuristic change from index 1 up,
     * positive for the owner and negative for the others. Example: owner 1, before {_,10,8}, after
     * {_,14,5} gives (14-10) - (5-8) = 7. HEURISTIC_ABSOLUTE scores the state after the action the
     * same way: {_,14,5} gives 14 - 5 = 9. PRIORITY shows the action's own priority.
     */
    @Override
    public void renderAction(Graphics2D g2d, Domain dom, EnumSet<DisplayFlag> flags,
                             int n, ActionDisplayOption option, boolean isFlip) {
        try {
            ActionInstance ai = dom.generateActions().get(n);
            renderOneAction(g2d, dom, ai, isFlip);
            int from = ai.fromCell(dom), to = ai.toCell(dom);

            int cell = to >= 0 ? to : from;

            switch (option) {
                case HEURISTIC_DELTA:
                    if (cell >= 0 && dom instanceof Heuristic) {
                        dom.prepareForSearch();
                        Domain domCopy = dom.deepCopy();
                        domCopy.applyNthAction(n);
                        int[] values1 = ((Heuristic) dom).calcHeuristics();
                        int[] values2 = ((Heuristic) domCopy).calcHeuristics();
                        int total = 0;
                        for (int p = 1; p < values1.length; ++p) {
                            total += (p == dom.getOwner() ? 1 : -1) * (values2[p] - values1[p]);
                        }
                        drawString(g2d, cell, total + "", isFlip);
                    }
                    break;
                case HEURISTIC_ABSOLUTE:
                    if (cell >= 0 && dom instanceof Heuristic) {
                        Domain domCopy = dom.deepCopy();
                        domCopy.applyNthAction(n);
                        domCopy.prepareForSearch();
                        int[] values2 = ((Heuristic) domCopy).calcHeuristics();
                        int total = 0;
                        for (int p = 1; p < values2.length; ++p) {
                            total += (p == dom.getOwner() ? 1 : -1) * (values2[p]);
                        }
                        drawString(g2d, cell, total + "", isFlip);
                    }
                    break;
                case PRIORITY:
                    Domain domCopy = dom.deepCopy();
                    domCopy.applyNthAction(n);
                    if (cell >= 0) {
                        drawString(g2d, cell, ai.priority() + "", isFlip);
                    }
                    break;
                case NONE:
                default: 
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label is centred on the cell at up to 0.9 of a cell's size. cell must be a valid index,
     * since posAfterFlip returns null otherwise.
     */
    private void drawString(Graphics2D g2d, int cell, String label, boolean isFlip) {
        BufferedImage front = FontUtilities.createShadowedText(label, 0.9, Color.GRAY, cellSize, cellSize);
        XYZ posn = posAfterFlip(cell, isFlip);
        int cx = posn.x - front.getWidth() / 2;
        int cy = posn.y - front.getHeight() / 2;
        g2d.drawImage(front, cx, cy, null);
    }

    /**
     * Nothing is drawn unless both endpoints are valid cells. The arrow is drawn three times:
     * black shifted up-left, white shifted down-right, then the coloured one on top, which gives
     * it an outline. The colour is blue for coloured styles and orange otherwise. Dashed styles
     * use 9 pixels on and 3 off. The last stroke set stays on g2d.
     */
    protected void highlightMove(Graphics2D g2d, ActionDisplayStyle style, int from, int to, boolean isFlip) {
        XYZ p1 = posAfterFlip(from, isFlip);
        if (p1 == null) return;
        XYZ p2 = posAfterFlip(to, isFlip);
        if (p2 == null) return;
        Stroke stroke = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2d.setStroke(stroke);
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        dx *= cellSize / 2 / Math.sqrt(dx * dx + dy * dy);
        dy *= cellSize / 2 / Math.sqrt(dx * dx + dy * dy);
        g2d.setColor(Color.BLACK);
        g2d.draw(Shapes.createArrowShape2(cellSize, p1.x - 1, p1.y - 1, p2.x - 1, p2.y - 1));
        g2d.setColor(Color.WHITE);
        g2d.draw(Shapes.createArrowShape2(cellSize, p1.x + 1, p1.y + 1, p2.x + 1, p2.y + 1));
        g2d.setColor(style.isColoured ? Color.BLUE : Color.ORANGE);
        if (style.isDashed) {
            float[] dash = {9, 3};
            BasicStroke dashed = new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5, dash, 0);
            g2d.setStroke(dashed);
        }
        g2d.draw(Shapes.createArrowShape2(cellSize, p1.x, p1.y, p2.x, p2.y));
    }


    /**
     * Returns null for a cell outside posns. Unflipped, the stored object itself is returned.
     * Flipped, a new XYZ is reflected through the centre with z kept: in a 400x300 area, (50, 60)
     * becomes (350, 240).
     */
    protected XYZ posAfterFlip(int cell, boolean isFlip) {
        if (cell < 0 || cell >= posns.size()) {
            return null;
        }
        XYZ pos = posns.get(cell);
        if (pos != null && isFlip) {
            return new XYZ(width - pos.x, height - pos.y, pos.z);
        }
        return pos;
    }

    /**
     * Same three-layer outline as highlightMove, but with a solid orange double-headed arrow and
     * mitered corners.
     */
    protected void highlightSwap(Graphics2D g2d, int from, int to, boolean isFlip) {
        XYZ p1 = posAfterFlip(from, isFlip);
        if (p1 == null) return;
        XYZ p2 = posAfterFlip(to, isFlip);
        if (p2 == null) return;
        Stroke stroke = new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        g2d.setStroke(stroke);
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        dx *= cellSize / 2 / Math.sqrt(dx * dx + dy * dy);
        dy *= cellSize / 2 / Math.sqrt(dx * dx + dy * dy);
        g2d.setColor(Color.BLACK);
        g2d.draw(Shapes.createDoubleArrowShape(p1.x - 1, p1.y - 1, p2.x - 1, p2.y - 1));
        g2d.setColor(Color.WHITE);
        g2d.draw(Shapes.createDoubleArrowShape(p1.x + 1, p1.y + 1, p2.x + 1, p2.y + 1));
        g2d.setColor(Color.ORANGE);
        g2d.draw(Shapes.createDoubleArrowShape(p1.x, p1.y, p2.x, p2.y));
    }

    /**
     * Only negative cells are rejected here, so from must also be below posns.size() for
     * drawString to place the mark.
     */
    protected void highlightRemove(Graphics2D g2d, int from, boolean isFlip) {
        if (from < 0) return;
        drawString(g2d, from, "X", isFlip);
    }

    /**
     * Draws a dot a third of a cell across in three layers, black and white offsets under orange.
     * With cellSize 60, sz is 20, and the orange dot spans the centre ±10 pixels.
     */
    protected void highlightAdd(Graphics2D g2d, int to, boolean isFlip) {
        XYZ posn = posAfterFlip(to, isFlip);
        if (posn == null) return;
        int sz = cellSize / 3;
        g2d.setColor(Color.BLACK);
        g2d.fillOval(posn.x - sz / 2 - 1, posn.y - sz / 2 - 1, sz, sz);
        g2d.setColor(Color.WHITE);
        g2d.fillOval(posn.x - sz / 2 + 1, posn.y - sz / 2 + 1, sz, sz);
        g2d.setColor(Color.ORANGE);
        g2d.fillOval(posn.x - sz / 2, posn.y - sz / 2, sz, sz);
    }

    /**
     * Darkens the whole w×h area with black at alpha 200 of 255. It then draws every action
     * leaving cell from, without numbers. If none leaves it, it draws the actions arriving there.
     * The indices i match those renderAction looks up because both call generateActions on the
     * same unchanged dom.
     */
    @Override
    public void renderActionsForPiece(Graphics2D g2d, int w, int h,
                                      Domain dom, EnumSet<DisplayFlag> flags, int from,
                                      boolean isFlip) {
        try {
            g2d.setColor(new Color(0, 0, 0, 200));
            g2d.fillRect(0, 0, w, h);
            List<? extends ActionInstance> actions = dom.generateActions();
            boolean found = false;

            for (int i = 0; i < actions.size(); ++i) {
                ActionInstance ai = actions.get(i);
                if (ai.fromCell(dom) == from) {
                    Domain domCopy = dom.deepCopy();
                    domCopy.applyNthAction(i);
                    renderAction(g2d, dom, flags, i, ActionDisplayOption.NONE, isFlip);
                    found = true;
                }
            }

            if (found) return;

            // no action starts at this cell, so show the actions ending there
            for (int i = 0; i < actions.size(); ++i) {
                ActionInstance ai = actions.get(i);
                if (ai.toCell(dom) == from) {
                    Domain domCopy = dom.deepCopy();
                    domCopy.applyNthAction(i);
                    renderAction(g2d, dom, flags, i, ActionDisplayOption.NONE, isFlip);
                    found = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int cellSize() {
        return cellSize;
    }

    @Override
    public void add(String key, ImageSet image) {
        imageSets.put(key, image);
    }

    @Override
    public ImageSet get(String key) {
        return imageSets.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return imageSets.containsKey(key);
    }


    /**
     * Returns null for a terminal state or when no action leaves the cell. Only the first action
     * leaving the cell is checked: the method returns that cell's image or null on that pass. When
     * flipped, a new ImageSet is built from the rotated image with the same unflipped offset,
     * rather than returning the shared set.
     */
    @Override
    public ImageSet getDraggableImage(Domain domain, Controller controller, int cell, int clickX, int clickY, boolean isFlip) {
        try {
            if (domain.isTerminal()) return null;
            for (ActionInstance ai : domain.generateActions()) {
                if (ai.fromCell(domain) != cell) continue;
                List<DrawableItem> items = ((Game) domain).drawables(this);
                for (int index = items.size() - 1; index >= 0; --index) {
                    DrawableItem d = items.get(index);
                    if (d.cellId == cell) { // topmost drawable on the cell wins
                        if (imageSets.containsKey(d.key)) {
                            ImageSet set = imageSets.get(d.key);
                            if (isFlip) {
                                return new ImageSet(set.getOffset().x, set.getOffset().y, 16, set.getRotatedImage());
                            }
                            return set;
                        }
                    }
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Outlines the target of every action leaving cell from; actions without a target are ignored.
     * The square is a little smaller than a cell. With cellSize 60, thickness is 3 and size 57,
     * and a black glow of width 7 lies under a white one of width 3.
     */
    @Override
    public void highlightDestinations(Domain dom, Graphics2D g2d, int from, boolean isFlip) {
        try {
            if (dom.isTerminal()) return;
            for (ActionInstance ai : dom.generateActions()) {
                if (ai.fromCell(dom) == from) {
                    int to = ai.toCell(dom);
                    if (to >= 0) {
                        XYZ posn = posAfterFlip(to, isFlip);
                        int thickness = cellSize / 20;
                        int size = cellSize - thickness;
                        ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),
                                new Rectangle2D.Double(posn.x - size / 2, posn.y - size / 2, size, size),
                                1, thickness + 4, 2);
                        ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(),
                                new Rectangle2D.Double(posn.x - size / 2, posn.y - size / 2, size, size),
                                1, thickness, 2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Actions with a valid source outline that source cell, so a cell with several moves is
     * outlined once per move. Actions with no valid source but a valid target get a small dot
     * instead. With cellSize 60: thickness 3, dot size 12, black glow 12/20+4 = 4, yellow glow
     * 12/20 = 0 by integer division, then the dot is filled with g2d's current colour.
     */
    @Override
    public void highlightMoves(Domain dom, Graphics2D g2d, boolean isFlip) {
        try {
            if (dom.isTerminal()) return;
            for (ActionInstance ai : dom.generateActions()) {
                int from = ai.fromCell(dom);
                int to = ai.toCell(dom);
                if (from >= 0 && from < posns.size()) {
                    XYZ posn = posAfterFlip(from, isFlip);
                    int thickness = cellSize / 20;
                    int size = cellSize - thickness;
                    ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),
                            new Rectangle2D.Double(posn.x - size / 2, posn.y - size / 2, size, size),
                            1, thickness + 4, 2);
                    ImageProcessing.drawWithGlowingOutline(g2d, Colours.WHITE.getColour(),
                            new Rectangle2D.Double(posn.x - size / 2, posn.y - size / 2, size, size),
                            1, thickness, 2);
                } else if (to >= 0 && to < posns.size()) {
                    XYZ posn = posAfterFlip(to, isFlip);
                    int thickness = cellSize / 20;
                    int size = thickness * 4;
                    ImageProcessing.drawWithGlowingOutline(g2d, Colours.BLACK.getColour(),
                            new Ellipse2D.Double(posn.x - size/2, posn.y - size/2, size, size),
                            1, size / 20 + 4, 2);
                    ImageProcessing.drawWithGlowingOutline(g2d, Colours.YELLOW.getColour(),
                            new Ellipse2D.Double(posn.x - size/2, posn.y - size/2, size, size), 
                            1, size / 20, 2);
                    g2d.fill(new Ellipse2D.Double(posn.x - size/2, posn.y - size/2, size, size));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions and images are fixed at construction, so this reports no change.
     */
    @Override
    public boolean geometryHasChanged() {
        return false;
    }

    /**
     * Tooltips come from the domain only when it implements ToolTipGenerator. Otherwise there is
     * no text.
     */
    @Override
    public String textForCell(Domain dom, int cell) {
        if (dom instanceof ToolTipGenerator) {
            return ((ToolTipGenerator) dom).textForCell(cell);
        }
        return null;
    }

    /**
     * Returns a new transparent image the size of the background, with the background drawn on it.
     * Each cell with a nonzero value gets a disc of its colour whose diameter is sqrt(value) ×
     * cellSize, so the area grows with the value: 0.25 at cellSize 60 gives a diameter of 30.
     * Cells stop at the shorter of cellValues and posns, and colours needs an entry for each cell
     * drawn.
     */
    @Override
    public BufferedImage renderOver(Color[] colours, double[] cellValues, boolean isFlip) {
        BufferedImage bi = new BufferedImage(background.getWidth(), background.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        drawBackground(g2d, isFlip);
        for (int cell = 0; cell < cellValues.length && cell < posns.size(); ++cell) {
            XYZ posn = posAfterFlip(cell, isFlip);
            if (posn == null) continue;
            if (cellValues[cell] != 0)
            {
                g2d.setColor(colours[cell]);
                double r = Math.sqrt(cellValues[cell]) * cellSize;
                g2d.fill(new Ellipse2D.Double(posn.x - r/2., posn.y - r/2., r, r));
            }
        }
        // Releases the Graphics2D made for bi before the finished image is returned.
        g2d.dispose();
        return bi;
    }
}

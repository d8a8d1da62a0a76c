/*
 * Draws a chess game's move overlays: when a piece is chosen, it dims the board and marks each
 * legal move from that cell as an orange curved path ending in a dot. It picks the marker from the
 * action's display type and recurses through composite actions. It also builds small grid diagrams
 * of a piece's multi-step path and caches them in the drawer's image-set map under a key that
 * describes the path. It supplies the image to drag when a movable piece is picked up. Fog of war,
 * read once from the engine when the drawer is built, suppresses move highlighting.
 */
package game.chess;

import aiai.core.action.ActionInstance;
import aiai.core.action.standard.CompositeAction;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.ImageProcessing;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.Shapes;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.graphics.drawable.DrawableItem;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;

import game.chess.actions.MultiStep;
import game.chess.piece.Piece;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class ChessDrawer extends AbstractGameDrawer {
    /** The colour used when rendering grid lines */
    private static final Color LINE_COLOUR = Color.BLACK;

    /** The colour used when rendering moves */
    private static final Color MOVE_COLOUR = new Color(243, 146, 0);

    /** The colour used when rendering captures */
    private static final Color CAPTURE_COLOUR = new Color(233, 78, 26);

    /** The colour used when rendering the centre */
    private static final Color CENTRE_COLOUR = Color.GRAY;

    /** The background colour */
    private static final Color BG_COLOUR = new Color(244, 223, 131);

    /**
     * Fog-of-war flag copied from the engine data at construction, so later changes to that data
     * are not seen here. When true, the highlighting methods return before drawing anything.
     */
    private final boolean isFogOfWar;

    public ChessDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
        super(game, w, h, flags);

        // The game is cast to ChessEngine, so passing any other Game throws ClassCastException
        // here.
        this.isFogOfWar = ((ChessEngine)game).data.isFogOfWar;
    }

    @Override
    public final void render(final Graphics2D g2d,
                             final Domain domain,
                             final EnumSet<DisplayFlag> flags,
                             final boolean isFlip) {
        super.render(g2d, domain, flags, isFlip);
    }

    @Override
    public final void renderActionsForPiece(final Graphics2D g2d,
                                            final int w,
                                            final int h,
                                            final Domain dom,
                                            final EnumSet<DisplayFlag> flags,
                                            final int from,
                                            final boolean isFlip) {
        // Under fog of war the board is neither dimmed nor marked, so the player gets no hint of
        // legal moves.
        if (this.isFogOfWar) {
            return;
        }

        // darken the screen down
        g2d.setColor(new Color(0, 0, 0, 200));
        // Alpha 200 out of 255 leaves the board faintly visible under the markers drawn next.
        g2d.fillRect(0, 0, w, h);

        // highlight possible moves
        final List<? extends ActionInstance> actions = dom.generateActions();

        // Every legal action is scanned and only those whose source cell equals the chosen cell
        // are drawn. i is the action's position in the list just generated and is passed on as its
        // index.
        for (int i = 0; i < actions.size(); ++i) {
            if (actions.get(i).fromCell(dom) == from) {
                final Domain domCopy = dom.deepCopy();
                domCopy.applyNthAction(i);

                renderAction(g2d,
                             dom,
                             flags,
                             i,
                             Drawer.ActionDisplayOption.NONE,
                             isFlip);
            }
        }
    }

    @Override
    protected void renderOneAction(final Graphics2D g2d,
                                   final Domain dom,
                                   final ActionInstance ai,
                                   final boolean isFlip) {
        if (this.isFogOfWar) {
            return;
        }

        final int from = ai.fromCell(dom);
        final int to = ai.toCell(dom);

        // action markers depend on the type of action.
        if (ai instanceof MultiStep) {
            // MultiStep is tested before displayType, so a multi-step action is always drawn as
            // its full path through every intermediate cell, whatever its display type.
            highlightPath(g2d, from, ((MultiStep) ai).path, isFlip);
        } else {
            switch (ai.displayType()) {
                case ADD:
                    highlightAdd(g2d, to, isFlip);
                    break;

                case REMOVE:
                    highlightRemove(g2d, from, isFlip);
                    break;

                case TRANSLATE:
                    // A plain move becomes a one-element path, giving the same curved line and end
                    // dot as a multi-step move.
                    highlightPath(g2d, from, new int[] { to }, isFlip);
                    break;

                case EXCHANGE:
                    highlightSwap(g2d, from, to, isFlip);
                    break;

                case COMPOSITE:
                    // recurse!
                    for (final ActionInstance a : ((CompositeAction) ai).actions()) {
                        // Each sub-action is drawn by the same rules, so a composite nested inside
                        // another composite is unwound too.
                        renderOneAction(g2d, dom, a, isFlip);
                    }
                    break;

                // Any other display type draws nothing.
                default:
                    // nothing to display
                    break;
            }
        }
    }

    /**
     * highlightPath
     *
     * @param g2d  the graphics context
     * @param from the initial position
     * @param tos  the positions to move to
     * @param isFlip if the view is flipped *or* the target is the second player
     */
    private void highlightPath(final Graphics2D g2d,
                               final int from,
                               final int[] tos,
                               final boolean isFlip) {
        if (this.isFogOfWar) {
            return;
        }

        final List<Point> pts = new ArrayList<>();
        // The start cell and each target cell are converted to screen points with the flip
        // applied, so the path follows the board's orientation.
        XYZ fpt = posAfterFlip(from, isFlip);

        pts.add(new Point(fpt.x, fpt.y));

        for (final int pos : tos) {
            final XYZ tpt = posAfterFlip(pos, isFlip);
            pts.add(new Point(tpt.x, tpt.y));
        }

        // Path and glow sizes scale with cellSize; for cellSize 60 the last two glow arguments are
        // 5 and min(2, 1) = 1.
        final Shape shape = Shapes.pointsToCurvedPathSquare(pts, (cellSize / 2));

        ImageProcessing.drawWithGlowingOutline(g2d,
                               Color.ORANGE,
                               shape,
                               3,
                               cellSize / 12,
                               Math.min(2, cellSize / 50));

        // last position, draw the dot
        final XYZ posn = posAfterFlip(tos[tos.length - 1], isFlip);
        // tos must hold at least one cell, because the dot goes on its last entry. The dot is a
        // third of a cell wide and centred on that cell, so cellSize 60 gives a 20-pixel dot
        // spanning 10 pixels either side.
        final int w = cellSize / 3;
        g2d.setColor(Color.ORANGE);
        g2d.fillOval(posn.x - w / 2, posn.y - w / 2, w, w);
        // The black outline is drawn after the fill so the dot's edge stays visible over the
        // orange glow.
        g2d.setColor(Color.BLACK);
        g2d.drawOval(posn.x - w / 2, posn.y - w / 2, w, w);
    }

    /**
     * pathWithOptionalPromotion
     *
     * @param engine the engine
     * @param from the initial position
     * @param path the path to follow
     * @param pt the piece type to promote to (or null if no promotion occurs)
     * @param isFlip if the view is flipped *or* the target is the second player
     * @return the key of the image set for the path
     */
    public String pathWithOptionalPromotion(final ChessEngine engine,
                                            final int from,
                                            final int[] path,
                                            final Piece pt,
                                            final boolean isFlip) {
        // Each path step is stored as its grid offset from the starting cell. The key holds the
        // start piece's notation, then for each step "-" for an empty cell or "x" for an occupied
        // one followed by the offset, then "=" and the resulting piece. A single unpromoted step
        // to an empty cell at offset (1,2) gives the start notation, "-(1,2)=", and the start
        // notation again.
        final int[] origin = engine.topology().getCell(from).gridPos;
        final int[][] deltas = new int[path.length][];
        final Piece startPiece = engine.pieceForCell(from).pieceType;
        // A null promotion means the diagram shows the moving piece's own type at the end.
        final Piece target = (pt == null) ? startPiece : pt;
        final StringBuilder key = new StringBuilder();
        // max starts at 2, so the diagram is at least 5 cells across even for a one-square move.
        int max = 2;

        key.append(startPiece.notation());

        // what size do we need to be? We need to work out the maximum delta
        // first, then order the deltas from the initial position.
        for (int i = 0; i < path.length; ++i) {
            final int pos = path[i];
            deltas[i] = engine.topology()
                              .getCell(pos)
                              .gridPos
                              .clone();
            deltas[i][0] -= origin[0];
            deltas[i][1] -= origin[1];

            max = Math.max(max, Math.abs(deltas[i][0]));
            max = Math.max(max, Math.abs(deltas[i][1]));

            key.append((engine.pieceForCell(pos) == null) ? "-" : "x");
            key.append("(");
            key.append(deltas[i][0]);
            key.append(",");
            key.append(deltas[i][1]);
            key.append(")");
        }

        key.append("=");
        key.append(target.notation());

        // Each diagram is built once per key; a repeated request returns the cached key without
        // redrawing.
        if (containsKey(key.toString())) {
            return key.toString();
        }

        // To centre the image, we need to make sure we're odd.
        final int gridDim = (2 * max + 1);
        // With max 2 and cellSize 60, gridDim is 5, gridSz is 60/3 = 20 and the image is 100×100.
        // A step three squares away gives max 3, gridSz 60/5 = 12 and gridDim 7, so the image is
        // 84×84.
        final int gridSz = cellSize / ((2 * max) - 1);
        final BufferedImage image = new BufferedImage(gridSz * gridDim,
                                                      gridSz * gridDim,
                                                      BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = image.createGraphics();

        // 2nd step: draw onto the image:
        // - place the initial position marker
        // - plot the target cells
        // - plot the lines
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                             RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                             RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        g2d.setStroke(new BasicStroke(0.5f));

        // clear...
        g2d.setColor(BG_COLOUR);
        g2d.fillRect(0, 0, image.getWidth(), image.getHeight());

        // The origin cell sits at column and row max, the centre of the odd-sized grid; max 2 with
        // gridSz 20 places it at pixel 40.
        final int xOff = max * gridSz;
        final int yOff = max * gridSz;

        //plot the initial position
        g2d.setColor(CENTRE_COLOUR);
        // Rows are counted up from the image bottom, so positive y offsets move up. The marker is
        // half a cell wide and inset by a quarter cell, so in the 100-pixel case it sits at
        // (45,45) with size 10.
        g2d.fillOval(xOff + (gridSz / 4),
                     image.getHeight() - yOff - gridSz + (gridSz / 4),
                     gridSz / 2,
                     gridSz / 2);
        g2d.setColor(LINE_COLOUR);
        g2d.drawOval(xOff + (gridSz / 4),
                     image.getHeight() - yOff - gridSz + (gridSz / 4),
                     gridSz / 2,
                     gridSz / 2);

        // For each point on the path, fill the cell in the move or
        // capture colour
        for (int idx = 0; idx < path.length; ++idx) {
            final int[] pos = deltas[idx];
            final int to = path[idx];

            // find the correct position for relative to the max
            final int xOff1 = (pos[0] + max) * gridSz;
            final int yOff1 = (pos[1] + max) * gridSz;

            // A step back onto the start cell, or onto an empty cell, counts as a move; only an
            // occupied other cell gets the capture colour.
            g2d.setColor((to == from) || (engine.pieceForCell(to) == null)
                                    ? MOVE_COLOUR
                                    : CAPTURE_COLOUR);
            g2d.fillRect(xOff1,
                         image.getHeight() - yOff1 - gridSz,
                         gridSz,
                         gridSz);
        }

        // highlight the target cell and ensure it's above the path!
        final String targetKey = target.skin()
                                       .key(engine.getOwner(), engine.data.pieceImageIndex);
        // The target piece image is looked up by its skin key for the current mover and piece
        // image index. If no set is loaded under that key, the final cell just keeps its colour.
        final ImageSet targetSet = this.get(targetKey);

        if (targetSet != null) {
            final BufferedImage tbi = targetSet.getImage();
            final int[] pos = deltas[path.length - 1];

            // find the correct position for relative to the max
            final int xOff1 = (pos[0] + max) * gridSz;
            final int yOff1 = (pos[1] + max) * gridSz;

            // The piece is drawn after the coloured cells so it sits on top of the last step's
            // cell, scaled to one grid cell.
            g2d.drawImage(tbi,
                          xOff1,
                          image.getHeight() - yOff1 - gridSz,
                          gridSz,
                          gridSz,
                          null);
        }

        // finally the grid overlay
        g2d.setColor(LINE_COLOUR);
        // One loop draws both vertical and horizontal lines because the image is square. Lines
        // fall at each multiple of gridSz inside the image, e.g. 20, 40, 60 and 80 for 100 pixels.
        for (int line = gridSz; line < image.getWidth(); line += gridSz) {
            g2d.drawLine(line, 0, line, image.getHeight());
            g2d.drawLine(0, line, image.getWidth(), line);
        }

        g2d.dispose();

        // The image is stored with offsets of minus half its size, as the piece skins use, under
        // the key already built, so the lookup above finds it next time.
        imageSets.put(key.toString(),
                      new ImageSet(-image.getWidth() / 2,
                                   -image.getHeight() / 2,
                                   16,
                                   image,
                                   true));
        System.out.println("key=" + key.toString());
        return key.toString();
    }

    @Override
    public ImageSet getDraggableImage(final Domain domain,
                                      final Controller controller,
                                      final int cell,
                                      final int clickX,
                                      final int clickY,
                                      final boolean isFlip) {
        try {
            // No piece can be dragged once the game is over.
            if (domain.isTerminal()) {
                return null;
            }

            for (final ActionInstance ai : domain.generateActions()) {
                final int from = ai.fromCell(domain);

                // Only the first action leaving the clicked cell matters. The loop stops after it
                // whether or not a drawable was found, and null is returned if no drawable sits on
                // that cell.
                if (from == cell) {
                    // is there an image?
                    final List<DrawableItem> items =
                            ((Game)domain).drawables(this);
                    for (int index = 0; index < items.size(); ++index) {
                        final DrawableItem d = items.get(index);

                        if (d.cellId == cell) {
                            final ImageSet imageSet = this.imageSets.get(d.key);
                            // For a flipped view a new set is built from the rotated image with
                            // the same offsets; otherwise the stored set itself is returned and
                            // shared with the caller.
                            if (isFlip) {
                                return new ImageSet(imageSet.getOffset().x,
                                                    imageSet.getOffset().y,
                                                    16,
                                                    imageSet.getRotatedImage());
                            } else {
                                return imageSet;
                            }
                        }
                    }
                    break;
                }
            }
        } catch (final Exception e) {
            // Any exception while generating actions or drawables is printed, and the method falls
            // through to return null.
            e.printStackTrace();
        }

        return null;
    }
}

/*
 * Renders the game through AbstractGameDrawer, rebuilding its images and cell positions whenever
 * the game's isZoom flag differs from the one last seen. forceReset draws the board skins first,
 * taking the cell size, the cell positions and the background image from them, and then draws
 * every other skin at that cell size. Each overridden render and highlight method calls reset
 * before delegating to the superclass, so the inherited drawing works from images made for the
 * current zoom state.
 */
package game.cf.storisende;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Controller;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.ImageSet;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.skin.DisplayFlag;
import aiai.core.skin.Skin;
import aiai.core.world.board.BoardSkin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorisendeDrawer extends AbstractGameDrawer {

    /**
     * Zoom state that the current images and positions were built for; starts false.
     */
    public boolean isZoom = false;

    public StorisendeDrawer(Game game, int w, int h, EnumSet<DisplayFlag> flags) {
        super(game, w, h, flags);
    }

    private void reset(Storisende game) {
        if (isZoom == game.isZoom) {
            return;
        }

        // Needs a reset.
        forceReset(game);
        isZoom = game.isZoom;
    }

    public void forceReset(Game game) {
        // Clearing both collections first keeps repeated rebuilds from piling up entries. Board
        // skins must be drawn before the rest because the others are sized by the cellSize those
        // produce.
        posns.clear();
        imageSets.clear();

        List<Skin> skins = game.skins();
        Map<String, ImageSet> bgImageSets = new HashMap<>();

        for (Skin s : skins) {
            if (s instanceof BoardSkin) {
                long start = System.currentTimeMillis();
                BoardSkin bs = (BoardSkin) s;
                // cellSize never exceeds width; with more than one board skin each assignment
                // overwrites the previous one, so the last board skin decides.
                cellSize = Math.min(
                        width,
                        s.createGraphics(game.topology(), width, height, bgImageSets, -1, displayFlags));
                // Positions are read after that skin's createGraphics call for the current width
                // and height.
                posns.addAll(bs.getPositions());
                System.out.println("Rendered boardSkin in " + (System.currentTimeMillis() - start) + "ms");
            }
        }
        // Some board skin must have stored a "background" entry in bgImageSets; otherwise
        // HashMap.get returns null and getImage throws NullPointerException.
        background = bgImageSets.get("background").getImage();
        for (Skin s : skins) {
            // Now for the other skins, we know the cell-size so are set for more interesting rendering.
            if (!(s instanceof BoardSkin)) {
                long start = System.currentTimeMillis();
                // Non-board skins get a square area one cellSize wide and the agent count, where
                // board skins were given -1.
                s.createGraphics(game.topology(), this.cellSize, this.cellSize, imageSets, game.numAgents(), displayFlags);
                System.out.println("Rendered " + s.getClass().getSimpleName() + ":" + s.toString() + " in " + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    @Override
    public void render(Graphics2D g2d, Domain domain, EnumSet<DisplayFlag> flags, boolean isFlip) {
        // reset must run before super.render so the inherited code sees images and positions for
        // the current zoom state.
        reset((Storisende) domain);
        super.render(g2d, domain, flags, isFlip);
    }

    @Override
    public void renderActionHistory(Domain dom, int[][] positionHistory, Graphics2D g2d, EnumSet<DisplayFlag> flags, boolean isFlip) {
        reset((Storisende) dom);
        super.renderActionHistory(dom, positionHistory, g2d, flags, isFlip);

    }

    @Override
    public void highlightLastMove(Domain dom, Graphics2D g2d, EnumSet<DisplayFlag> flags, int moveId, boolean isFlip) {
        reset((Storisende) dom);
        super.highlightLastMove(dom, g2d, flags, moveId, isFlip);
    }

    @Override
    protected void renderOneAction(Graphics2D g2d, Domain dom, ActionInstance ai, boolean isFlip) {
        reset((Storisende) dom);
        super.renderOneAction(g2d, dom, ai, isFlip);
    }

    @Override
    public void renderAction(Graphics2D g2d, Domain dom, EnumSet<DisplayFlag> flags, int n, Drawer.ActionDisplayOption overlay, boolean isFlip) {
        reset((Storisende) dom);
        super.renderAction(g2d, dom, flags,n, overlay, isFlip);
    }

    @Override
    public void renderActionsForPiece(Graphics2D g2d, int w, int h, Domain dom, EnumSet<DisplayFlag> flags, int from, boolean isFlip) {
        reset((Storisende) dom);
        try {
            // Dim the whole area before showing the moves.
            g2d.setColor(new Color(0, 0, 0, 200));
            g2d.fillRect(0, 0, w, h);
            // And now for each possible move from that, show it.
            List<? extends ActionInstance> actions = dom.generateActions();
            // Actions are chosen by index among all generated actions, and renderAction receives
            // that same index; any exception is printed and ends drawing for the remaining
            // actions.
            for (int i = 0; i < actions.size(); ++i) {
                if (actions.get(i).fromCell(dom) == from) {
                    Domain domCopy = dom.deepCopy();
                    domCopy.applyNthAction(i);
                    this.renderAction(g2d, dom, flags, i, Drawer.ActionDisplayOption.NONE, isFlip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    /** Draw a moving image, handling flips if necessary. */
    public ImageSet getDraggableImage(Domain domain, Controller controller, int cell, int clickX, int clickY, boolean isFlip) {
        reset((Storisende) domain);
        return super.getDraggableImage(domain, controller, cell, clickX, clickY, isFlip);
    }

    @Override
    public void highlightDestinations(Domain dom, Graphics2D g2d, int from, boolean isFlip) {
        reset((Storisende) dom);
        super.highlightDestinations(dom, g2d, from, isFlip);
    }


    @Override
    public void highlightMoves(Domain dom, Graphics2D g2d, boolean isFlip) {
        reset((Storisende) dom);
        super.highlightMoves(dom, g2d, isFlip);
    }

    @Override
    public boolean geometryHasChanged() {
        return true;
    }
}

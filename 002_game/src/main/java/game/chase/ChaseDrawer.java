package game.chase;

import aiai.core.action.ActionInstance;
import aiai.core.domain.Domain;
import aiai.core.domain.game.Game;
import aiai.core.graphics.XYZ;
import aiai.core.graphics.drawable.AbstractGameDrawer;
import aiai.core.skin.DisplayFlag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.EnumSet;
import java.util.List;

/**
 * Chase board renderer/drawer ...
 *
 */
public class ChaseDrawer extends AbstractGameDrawer {

    /**
     * There is no runtime state for the drawer, only the domain and dim for reference and drawing.
     * Any state would have to be read from the involved domain instance
     */
    public ChaseDrawer(final Game game1,int w, int h, EnumSet<DisplayFlag> flags)
        {
        super(game1, w, h,flags);
        }

    /**
     * Marks the destination cells of every action that starts from the given cell.
     * This should work for all games that have moves as - move from cell X to cell Y;
     * Don't expect this to work for any game with more complicated move logic.
     */
    @Override
    public void renderActionsForPiece(Graphics2D g2d, int w, int h, Domain dom, EnumSet<DisplayFlag> flags, int from,boolean isFlip) {

        try {
            // Darkens the whole board first so the markers stand out.
            g2d.setColor(new Color(0,0,0,200)); // semi-transparent overlay
            g2d.fillRect(0, 0, w, h);
            // easy to get the list of actions available from any one mover.
            List<? extends ActionInstance> actions = dom.generateActions();
            for (int i = 0; i < actions.size(); i++) {
                if (actions.get(i).fromCell(dom) == from) {
                    // apply the action to a temporary state-copy.
                    Domain domCopy = dom.deepCopy();
                    domCopy.applyNthAction(i);
                    int to = actions.get(i).toCell(dom);
                    // Skips actions with no destination cell or with the same cell as start and
                    // end.
                    if (to < 0 || to == from) continue ;
                    // if the destination has no screen position, stop rendering
                    XYZ posn = posAfterFlip(to,isFlip);
                    // Returns instead of skipping, so later destinations are left unmarked once
                    // one has no screen position.
                    if (posn == null) return;
                    // draw a marker on the destination cell
                    int sz = cellSize/3 ;

                    g2d.setColor(Color.BLACK);
                    g2d.fillOval(posn.x - sz/2 - 1, posn.y - sz/2 -1, sz, sz); // offset a bit
                    g2d.setColor(Color.WHITE);
                    g2d.fillOval(posn.x - sz/2 + 1, posn.y - sz/2 + 1, sz, sz); // offset a bit
                    g2d.setColor(Color.ORANGE);
                    g2d.fillOval(posn.x - sz/2 + 0, posn.y - sz/2 + 0, sz, sz);

                    }
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    }

/*
 * When a piece is selected, this dims the whole view and marks each cell that the piece at the
 * selected cell can move to with a small three-layer dot. It finds those cells by generating every
 * action and keeping the ones whose source cell matches.
 */
package game.ae.acnos;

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

public class AcnosGameDrawer extends AbstractGameDrawer
{
	public AcnosGameDrawer(Game game, final int w, final int h, EnumSet<DisplayFlag> mode)
	{
		super(game, w, h, mode);
	}
	
	@Override
	public void renderActionsForPiece(Graphics2D g2d, int w, int h, Domain dom, 
			EnumSet<DisplayFlag> displayFlags, final int from, boolean isFlip)
	{
		try {
			// Dim the board, then mark every destination of the piece at 'from'
			final Color transparentBlack = new Color(0,0,0,200);
			g2d.setColor(transparentBlack);
			g2d.fillRect(0, 0, w, h);
			final List<? extends ActionInstance> actions = dom.generateActions();
				for (int i = 0; i < actions.size(); i++)
				{
					// Only actions that start at the selected cell are drawn.
					if(actions.get(i).fromCell(dom) == from){
					final Domain domCopy = dom.deepCopy();
					domCopy.applyNthAction(i);
					
					final int to = actions.get(i).toCell(dom);
				
					// Skips negative targets and moves that stay on the same cell.
					if (to >= 0 && to != from)
					{
						final XYZ posn = posAfterFlip(to, isFlip);
						// A missing position stops the drawing of every remaining marker, not just
						// this one.
						if (posn == null) return;
						final int sz = cellSize/3;
						
						g2d.setColor(Color.BLACK);
						// The black oval is drawn shifted up and left and the white one down and
						// right, so the orange oval on top shows a shadow and a highlight.
						g2d.fillOval(posn.x - sz/2 - 1, posn.y - sz/2 - 1, sz, sz);
						g2d.setColor(Color.WHITE);
						g2d.fillOval(posn.x - sz/2 + 1, posn.y - sz/2 + 1, sz, sz);
						g2d.setColor(Color.ORANGE);
						g2d.fillOval(posn.x - sz/2, posn.y - sz/2, sz, sz);
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the drawing early and prints the stack trace; the partly drawn
			// overlay stays on screen.
			e.printStackTrace();
		}	
	}			
}

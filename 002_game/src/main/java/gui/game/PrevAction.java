/*
 * Steps the parent game view one move back by asking undoRedoMovesTo for one less than the current
 * history count. updateState enables the action only while that count is above zero.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toolbar action that steps the game view back by one move.
 */
public class PrevAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = 6473329183736521860L;
  private final ViewOrEditGameDlg parent;

  private static final Icon disabledIcon = GlyphImages.LEFT.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.LEFT.toIcon(IconDecorations.NONE);

  public PrevAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Previous move");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // For example, with 3 moves in the history the target is 2; the enabled check keeps the target
    // from going below 0.
    parent.undoRedoMovesTo(parent.dw().historyCount() - 1);
  }

  @Override
  public void updateState()
  {
    // Zero moves means the view already shows the starting position.
    boolean isEnabled = parent.dw().historyCount() > 0;
    this.setEnabled(isEnabled);
    this.putValue(SMALL_ICON,isEnabled ? enabledIcon : disabledIcon);
  }

}

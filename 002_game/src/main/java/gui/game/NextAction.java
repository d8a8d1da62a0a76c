/*
 * Steps the parent game view one move forward by asking undoRedoMovesTo for one past the current
 * history count. updateState enables the action and swaps its icon according to dw().canRedo().
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toolbar action that steps the game view forward by one of the moves stepped back over.
 */
public class NextAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = -8950186014838203476L;
  private final ViewOrEditGameDlg parent;

  private static final Icon disabledIcon = GlyphImages.RIGHT.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.RIGHT.toIcon(IconDecorations.NONE);

  public NextAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Next move");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // For example, with 3 moves in the history the target is 4; updateState disables the action
    // when nothing can be redone.
    parent.undoRedoMovesTo(parent.dw().historyCount() + 1);
  }

  @Override
  public void updateState()
  {
    // The lowlight icon marks the disabled state, so the button looks dimmed when no undone move
    // is left.
    boolean isEnabled = parent.dw().canRedo();
    this.setEnabled(isEnabled);
    this.putValue(SMALL_ICON,isEnabled ? enabledIcon : disabledIcon);
  }

}

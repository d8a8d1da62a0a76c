/*
 * Takes the parent game view back to the starting position by asking undoRedoMovesTo for move 0.
 * updateState enables the action only while the history count is above zero, and shows the
 * lowlight icon otherwise.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toolbar action that takes the game view back to the starting position.
 */
public class ToStartAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = -2209176251460365745L;
  private final ViewOrEditGameDlg parent;

  private static final Icon disabledIcon = GlyphImages.TO_START.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.TO_START.toIcon(IconDecorations.NONE);

  public ToStartAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "To start");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Target 0 undoes every move in the history at once; for example, at move 4 all four are
    // undone.
    parent.undoRedoMovesTo(0);
  }

  @Override
  public void updateState()
  {
    // With an empty history the view already shows the start, so the button is dimmed.
    boolean isEnabled = parent.dw().historyCount() > 0;
    this.setEnabled(isEnabled);
    this.putValue(SMALL_ICON,isEnabled ? enabledIcon : disabledIcon);
  }

}

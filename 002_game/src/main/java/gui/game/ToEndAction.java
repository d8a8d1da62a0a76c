/*
 * Takes the parent game view to the last known move by asking undoRedoMovesTo for the length of
 * pastAndFutureMoves. updateState enables the action on the same canRedo test as the next-move
 * action.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toolbar action that takes the game view forward to the last move made.
 */
public class ToEndAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = 4401930645158391982L;
  private final ViewOrEditGameDlg parent;

  private static final Icon disabledIcon = GlyphImages.TO_END.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.TO_END.toIcon(IconDecorations.NONE);

  public ToEndAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "To end");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The target counts every move, made and undone; with 5 in all and the view at move 2 it is 5,
    // which redoes the remaining 3.
    parent.undoRedoMovesTo(parent.dw().pastAndFutureMoves().length);
  }

  @Override
  public void updateState()
  {
    // When nothing can be redone the view is already at the end, so the button is dimmed.
    boolean isEnabled = parent.dw().canRedo();
    this.setEnabled(isEnabled);
    this.putValue(SMALL_ICON,isEnabled ? enabledIcon : disabledIcon);
  }

}

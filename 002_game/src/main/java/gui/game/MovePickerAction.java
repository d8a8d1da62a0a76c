package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toolbar action that picks the next move from a list of all legal moves, with a picture of the
 * position each one leads to, for moves that are hard to make on the board.
 */
public class MovePickerAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = -1536842079316694183L;
  private final ViewOrEditGameDlg parent;

  private static final Icon disabledIcon = GlyphImages.NUMBERING.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.NUMBERING.toIcon(IconDecorations.NONE);

  public MovePickerAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Choose move from list");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // The chooser is built from the domain as the view shows it now.
      MoveChooser chooser = new MoveChooser(parent, parent.dw().domain());
      // Modal: returns once a move is picked or the chooser is closed.
      chooser.setVisible(true);
      String move = chooser.selectedMove;
      chooser.dispose();
      // A closed chooser leaves selectedMove null. canMove is checked again after the modal
      // chooser returns, so a move is applied only if the user may still move.
      if (move != null && parent.canMove())
        parent.applyAction(move);
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }

  @Override
  public void updateState()
  {
    // Only offered when the user may move now (which excludes random turns).
    boolean isEnabled = parent.canMove();
    this.setEnabled(isEnabled);
    // The icon is swapped with the enabled state so a disabled button shows the lowlighted glyph.
    this.putValue(SMALL_ICON,isEnabled ? enabledIcon : disabledIcon);
  }

}

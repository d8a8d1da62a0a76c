/*
 * Closes the game view: it hides the view, removes it from the poller's listeners and then
 * disposes it. Nothing is uploaded, and updateState keeps the action enabled.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import utility.MessageAndGamePoller;

/**
 * Toolbar action that closes the game view without uploading anything.
 */
public class CloseAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = -4021829711270342466L;
  private final ViewOrEditGameDlg parent;

  private static final Icon enabledIcon = GlyphImages.CLOSE.toIcon(IconDecorations.NONE);

  public CloseAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Close");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    parent.setVisible(false);
    // Without this the poller's listener list would keep the disposed view and go on calling
    // notifyChange on it after every poll.
    MessageAndGamePoller.removeFromListeners(parent);
    parent.dispose();
  }

  @Override
  public void updateState()
  {
    // Closing is always possible.
    this.setEnabled(true);
  }

}

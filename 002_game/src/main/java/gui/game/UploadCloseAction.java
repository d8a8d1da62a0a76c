/*
 * An upload variant that closes the game dialog on success. It supplies its own icons to
 * AbstractUploadAction, and its success hook shows a main-window message before tearing the dialog
 * down.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import gui.MainWindow;

import javax.swing.Icon;

import utility.MessageAndGamePoller;

public class UploadCloseAction extends AbstractUploadAction
{
  private static final long serialVersionUID = 2161410211416805308L;
  private static final Icon disabledIcon = GlyphImages.UPLOAD_CLOSE.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.UPLOAD_CLOSE.toIcon(IconDecorations.NONE);

  public UploadCloseAction(final ViewOrEditGameDlg parent)
  {
    super(parent,enabledIcon);
    putValue(SHORT_DESCRIPTION, "Upload and Close");
  }

  @Override
  protected Icon disabledIcon()
  {
    return disabledIcon;
  }

  @Override
  protected Icon enabledIcon()
  {
    return enabledIcon;
  }

  @Override
  protected void successBehaviour()
  {
    MainWindow.showInfo("Moves sent for #" + parent.game_instance_id
        + " (" + parent.currentGame.domain().name() + ")");
    // The dialog is hidden first. It is then removed from the poller's listeners before the change
    // notification goes out, and it is disposed only after that.
    parent.setVisible(false);
    MessageAndGamePoller.removeFromListeners(parent);
    MessageAndGamePoller.notifyChange();
    parent.dispose();
  }
 
}

/*
 * An upload variant that keeps the game dialog open. It hands its own normal and lowlighted icons
 * to AbstractUploadAction and, on success, reports in the dialog's chat widget rather than in a
 * popup.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;

import javax.swing.Icon;

import utility.MessageAndGamePoller;

public class UploadAction extends AbstractUploadAction
{
  private static final long serialVersionUID = 2161410211416805308L;
  private static final Icon disabledIcon = GlyphImages.INTERNET.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.INTERNET.toIcon(IconDecorations.NONE);

  public UploadAction(final ViewOrEditGameDlg parent)
  {
    super(parent,enabledIcon);
    putValue(SHORT_DESCRIPTION, "Upload (no Close)");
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
    // The confirmation stays inside the open dialog's chat. The poller is then told that the game
    // has changed.
    parent.chatWidget.localInfoMessage("Moves sent for #" + parent.game_instance_id
        + " (" + parent.currentGame.domain().name() + ")");
    MessageAndGamePoller.notifyChange();
  }  
}

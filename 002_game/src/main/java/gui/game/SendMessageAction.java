/*
 * Prompts for a message and posts it to the chat of the game the parent view shows, using the
 * stored credentials with RemoteCalls.sendMessage. The outcome is reported through
 * messageOnCompletion, and on success the parent's chat widget reloads so the new message can be
 * listed. updateState keeps the action always enabled.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.core.swing.StandardDialogs;
import aiai.core.web.WebResponse;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

/**
 * Toolbar action that sends a message to the chat of this game, which all its players read.
 */
public class SendMessageAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = 3023659447861392630L;
  private final ViewOrEditGameDlg parent;

  private static final Icon enabledIcon = GlyphImages.INTERNET.toIcon(IconDecorations.HIGHLIGHT);

  public SendMessageAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Send message to the players");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    String message = StandardDialogs.promptForString(parent, "Message to the players of game #" + parent.game_instance_id, "");
    // A cancelled prompt (null) or empty text sends nothing.
    if (message == null || message.isEmpty()) return;
    try
    {
      WebResponse response = RemoteCalls.sendMessage(Identity.getUsername(), Identity.getPassword(),
          message, parent.game_instance_id);
      RemoteCalls.messageOnCompletion("Message", response);
      // The chat is reloaded only after a successful send; updateMessages skips records already
      // shown.
      if (response.isSuccess())
        parent.chatWidget.updateMessages();
    }
    catch (IOException ex)
    {
      // A network failure is printed and shown in a dialog instead of being passed up to the
      // toolbar.
      ex.printStackTrace();
      RemoteCalls.showException("Message", ex);
    }
  }

  @Override
  public void updateState()
  {
    this.setEnabled(true);
  }

}

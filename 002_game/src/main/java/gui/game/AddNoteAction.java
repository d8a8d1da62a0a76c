/*
 * Prompts for a note on the game the parent view shows and sends it with the stored username and
 * password through RemoteCalls.addNote. It reports the result, and on success reloads the parent's
 * chat widget. updateState keeps the action enabled at all times.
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
 * Toolbar action that adds a note to this game, kept on the site and shown only to the user.
 */
public class AddNoteAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = -7302385216413069742L;
  private final ViewOrEditGameDlg parent;

  /**
   * Built once and shared by every instance; the action has no disabled icon because it is never
   * disabled.
   */
  private static final Icon enabledIcon = GlyphImages.ANNOTATE.toIcon(IconDecorations.NONE);

  public AddNoteAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Add note");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    String note = StandardDialogs.promptForString(parent, "Note on game #" + parent.game_instance_id, "");
    // A cancelled prompt (null) or an empty note adds nothing.
    if (note == null || note.isEmpty()) return;
    try
    {
      // The credentials are read at click time, so they always match the identity stored then.
      WebResponse response = RemoteCalls.addNote(Identity.getUsername(), Identity.getPassword(),
          parent.game_instance_id, note);
      RemoteCalls.messageOnCompletion("Note", response);
      // The chat is reloaded only on success; updateMessages adds just the records not shown yet.
      if (response.isSuccess())
        parent.chatWidget.updateMessages();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      RemoteCalls.showException("Note", ex);
    }
  }

  @Override
  public void updateState()
  {
    this.setEnabled(true);
  }

}

package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.gui.dialogue.RulesDlg;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toolbar action that shows the rules and details of the game in a window of their own.
 */
public class RulesAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = 1739618320514418357L;
  private final ViewOrEditGameDlg parent;

  private static final Icon enabledIcon = GlyphImages.GAME_FILE.toIcon(IconDecorations.NONE);

  public RulesAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Rules");
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Each click builds a new window from the current domain's metadata, placed over the game
      // view.
      RulesDlg dlg = new RulesDlg(parent.dw().metadataAsHtml(600, true));
      dlg.setLocationRelativeTo(parent);
      dlg.setVisible(true);
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }

  @Override
  public void updateState()
  {
    // The rules can always be read.
    this.setEnabled(true);
  }

}

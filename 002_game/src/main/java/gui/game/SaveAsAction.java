/*
 * Saves the game shown in the dialog to a file the user picks. The file chooser is keyed
 * "saveGame", so it remembers its last location, and it filters on the "mgs" extension. The action
 * is enabled only for history lists, with the icon lowlighted otherwise.
 */
package gui.game;

import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.core.swing.StandardDialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import remote.ListType;

public class SaveAsAction extends AbstractAction implements Changeable
{
  private static final long serialVersionUID = -510922573818888300L;
  private final ViewOrEditGameDlg parent;
  
  private static final Icon disabledIcon = GlyphImages.SAVE_AS.toIcon(IconDecorations.LOWLIGHT);
  private static final Icon enabledIcon = GlyphImages.SAVE_AS.toIcon(IconDecorations.NONE);
  
  public SaveAsAction(final ViewOrEditGameDlg parent)
  {
    super("",enabledIcon);
    this.parent = parent;
    putValue(SHORT_DESCRIPTION, "Save game");
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try 
    {
      String fileName = StandardDialogs.persistentSelectFile("saveGame", false, "Save Game", "mgs");
      // A null name means the chooser was cancelled, so nothing is written.
      if (fileName!=null)
      {
        // The extension is added only when missing. For example, "match" becomes "match.mgs",
        // while "match.mgs" is left as it is.
        if (!fileName.endsWith("mgs")) fileName=fileName+".mgs";  
        parent.dw().save(fileName, true, null);
      }
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }
  
  @Override
  public void updateState()
  {
    boolean isEnabled = parent.listType==ListType.HISTORY;
    this.setEnabled(isEnabled);
    this.putValue(SMALL_ICON,isEnabled ? enabledIcon : disabledIcon); 
  }
  
}

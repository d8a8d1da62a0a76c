/*
 * Menu option that lets the user choose a role in a dialogue and, on OK, stores the role's name in
 * Context under "userRole", telling the user it applies after a restart.
 */
package aiai.gui.menus.optionprovider;

import aiai.Context;
import aiai.gui.dialogue.SelectRoleDialogue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import springutils.GuiGlobals;

public class SelectRoleOption extends CommonOptionProvider
{

  public SelectRoleOption()
  {
    super();
  }

  @Override
  public String displayName()
  {
    return "Select Role...";
  }

  @Override
  public char mnemonic()
  {
    return 'R';
  }

  @Override
  public KeyStroke accelerator()
  {
    // Returning null overrides the inherited default, which would turn mnemonic R into a
    // menu-shortcut+R accelerator, so the option keeps only its mnemonic.
    return null;
  }

  @Override
  public ActionListener toListener()
  {
    return new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        SelectRoleDialogue dlg = new SelectRoleDialogue();
        dlg.setVisible(true);
        
        if(dlg.isOK)
        {
          Context.put("userRole", dlg.role.name());
          JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "This option will take effect the next time you start Ai Ai");
        }
      }
    };
  }

}

/*
 * Contract for a menu option: its label, tooltip, shortcuts and access level, and adding itself to
 * a menu while reporting success.
 */
package aiai.gui.menus.optionprovider;

import javax.swing.JMenu;
import javax.swing.KeyStroke;

public interface OptionProvider
{
  public String displayName();
  public String tooltip();
  public KeyStroke accelerator();
  public char mnemonic();
  public boolean addToMenu(JMenu menu);
  public OptionAccessType accessLevel();
}

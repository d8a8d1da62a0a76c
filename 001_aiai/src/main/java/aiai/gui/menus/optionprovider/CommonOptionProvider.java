/*
 * Shared base for menu options: it installs an option as a JMenuItem, derives a default
 * accelerator from the mnemonic, and runs actions on background workers. Two static registries,
 * shared by every provider and by ToggleOption, record which option owns each accelerator and each
 * per-menu mnemonic. On a clash the error is printed and the later option goes without that
 * shortcut. addToMenu ties these together and returns whether an item was added, which menu
 * builders use to place separators.
 */
package aiai.gui.menus.optionprovider;

import aiai.core.utility.json.JSONUtilities;
import aiai.gui.actor.ActorInterface;
import aiai.gui.actor.ActorManager;
import aiai.gui.dialogue.AiSelectionDialog;
import aiai.gui.utility.Workers;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import search.AlphaBeta;

/***
 * Defaults
 *
 */
public abstract class CommonOptionProvider implements OptionProvider
{
  /**
   * Keyed by KeyStroke.toString() and valued by the owning option's display name; being static, it
   * spans all menus.
   */
  private static final Map<String, String> accelerators = new TreeMap<>();
  /**
   * Keyed by "<menu text>-<mnemonic char>", so the same letter may be reused in different menus.
   */
  private static final Map<String, String> mnemonics    = new TreeMap<>();
  
  public static final char NO_MNEMONIC = '\0';
  
  
  protected JMenuItem menuItem;
  
  /**
   * Starts from AlphaBeta's default parameters and pins the depth. For example, depth 6 yields
   * searchDepth 6 with maxSearchSecs set to -1.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> fixedABDefaults(final int depth)
  {
    Map<String, Object> defaults = new AlphaBeta().defaults();
    JSONUtilities.setParameter(defaults, "maxSearchSecs" , -1.0); // turn off max time
    JSONUtilities.setParameter(defaults, "searchDepth", depth);
    return defaults;
  }

  
  public ActionListener toListener(String displayName, final Workers.BackgroundAction action)
  {
    
    // A null action yields a null listener, which addToMenu treats as a reason not to add the
    // item.
    if(action==null) return null;
    
    return e -> 
    { 
      final Workers.BackgroundWorker worker = Workers.getWorker(displayName);
     
      worker.setBackgroundAction(action);
      worker.execute();
    };
  }
  
  public abstract ActionListener toListener();

  public OptionAccessType accessLevel()
  {
    // Default is to make available at user level
    return OptionAccessType.ALWAYS;
  }

  public static final KeyStroke verifyAccelerator(final String displayName, final KeyStroke recommended)
  {
    
    // Any rejection is caught and printed below, so the caller receives null and installs no
    // accelerator instead of failing.
    try
    {
      if(recommended==null) return null;
      String key = recommended.toString();
      
      // Only a keystroke whose modifiers equal ALT_MASK exactly is refused here.
      if(recommended.getModifiers()==java.awt.Event.ALT_MASK) throw new IllegalArgumentException("Accelerator " + key + " uses ALT");
      
      if(accelerators.containsKey(key))
      {
        String value = accelerators.get(key);
        // Registering the same key again for the same display name is accepted, so an option can
        // be added to a menu again without tripping this check.
        if(!value.equals(displayName))
          throw new IllegalArgumentException("Accelerator [" + key + "] for " + displayName + " already in use by "  + value + ": " + accelerators.toString());
      }

      accelerators.put(key, displayName);
      return recommended;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }

  }
  
  public static Map<String, String> getAccelerators() {
    return accelerators;
  }
  
  public static Map<String, String> getMnemonics() {
    return mnemonics;
  }


  /*****
   * 
   * Check that the accelerator is not used for any other option
   * 
   * @param recommended
   * @return
   */
  public final KeyStroke verifyAccelerator(KeyStroke recommended)
  {
    return verifyAccelerator(displayName(), recommended);
  }
  
  /*****
   * 
   * Check that the mnemonic is not used for any other option in the same menu
   * 
   */
  public static final int verifyMnemonic(String displayName, String menuName, int code)
  {
    try
    {
      // NO_MNEMONIC is '\0', so it and any non-positive code map to -1 without touching the
      // registry.
      if(code<=0) return -1;
      String key = menuName + "-" + (char)code;
      
      if(mnemonics.containsKey(key))
      {
        String value = mnemonics.get(key);
        if(!value.equals(displayName))
          throw new IllegalArgumentException("Mnemonic [" + key + "] for " + displayName + " already in use by "  + value + ": " + mnemonics);
      }

      mnemonics.put(key, displayName);
      return code;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return -1;
    }

  }
  
  
  /*****
   * 
   * Check that the mnemonic is not used for any other option in the same menu
   * 
   */
  public final int verifyMnemonic(String menuName, int code)
  {
    return verifyMnemonic(displayName(), menuName, code);
  }
  
  
  @Override
  public  boolean addToMenu(JMenu menu) {

    
    // Inaccessible options return before registering any mnemonic or accelerator, so they never
    // reserve shortcuts.
    if(! accessLevel().isAccessible() ) return false;
    
    ActionListener listener = toListener();
    
    if(listener==null) return false;
    
    // The mnemonic is checked before the accelerator; a mnemonic clash leaves -1 here, while the
    // accelerator is still checked on its own.
    int mnemonic = verifyMnemonic(menu.getText(), mnemonic());
    
    menuItem = new JMenuItem(displayName(), mnemonic );
    
    KeyStroke ks = verifyAccelerator(accelerator());
    if(ks!=null) menuItem.setAccelerator(ks);
    
    String tooltip = tooltip();
    if(tooltip!=null) menuItem.setToolTipText(tooltip);
    menuItem.addActionListener(listener);

    menu.add(menuItem);
    
    return true;
  }
  
  public static KeyStroke osAccelerator(final char c)
  {
    return KeyStroke.getKeyStroke(c, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
  }
  
  public static KeyStroke osAcceleratorExtended(int keycode)
  {
    return KeyStroke.getKeyStroke(keycode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
  }
  
  public static KeyStroke osAccelerator2(final char c)
  {
    return KeyStroke.getKeyStroke(c, java.awt.event.InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
  }
  

  public KeyStroke accelerator()
  {
    char mnemonic = mnemonic();
    // The default accelerator reuses the mnemonic with the platform menu-shortcut modifier, so
    // mnemonic 'R' becomes Ctrl+R on most platforms and Command+R on macOS. Subclasses return null
    // to suppress this.
    if(mnemonic <= NO_MNEMONIC) return null;
    return osAccelerator(mnemonic);
  }

  public String tooltip()
  {
    return null;
  }


  public static ActorInterface requestAI()
  {
    // Shows the AI selection dialogue seeded with the default actor and returns its updatedActor
    // field once setVisible returns; callers treat null as no selection.
    AiSelectionDialog aiDlg = new AiSelectionDialog(-1, ActorManager.defaultActor(), false);
    aiDlg.setVisible(true);
    return aiDlg.updatedActor;
  }

}

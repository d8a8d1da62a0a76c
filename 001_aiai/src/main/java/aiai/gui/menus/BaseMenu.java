package aiai.gui.menus;

import aiai.gui.menus.optionprovider.OptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Shared helpers for building menus; a key of -1 means no mnemonic and no accelerator.
 */
public abstract class BaseMenu
{
    /**
     * Helper to make a menu item which is also a checkbox.  labels and accelerators are looked up in keys
     * 
     * @param menu           The menu to which the item is added
     * @param optionName     The name of the option/menu item
     * @param keys           Map of option names to their accelerator keys
     * @param il             Listener for the menu item selection
     * @return               The menu item.
     */
    protected static JCheckBoxMenuItem addCheckboxToMenu(JMenu              menu,
                                                         String             optionName,
                                                         Map<String,Integer> keys,
                                                         ItemListener       il)
    {
        Integer klookup = keys.get(optionName);
        int key = (klookup == null ? -1 : klookup);
        JCheckBoxMenuItem cbMenuItem = new JCheckBoxMenuItem(optionName);
        // The mnemonic is set even when key is -1, unlike the accelerator below.
        cbMenuItem.setMnemonic(key);
        if (key >= 0)
        {
            // Checkbox items use the Meta modifier, while plain items below use Alt.
            cbMenuItem.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.META_MASK));
        }
        cbMenuItem.addItemListener(il);
        menu.add(cbMenuItem);
        return cbMenuItem;
    }
    
    /**
     * Helper to make a menu item which isn't a checkbox.  labels and accelerators are looked up in keys
     * 
     * @param menu           The menu to which the item is added
     * @param optionName     The name of the option/menu item
     * @param keys           Map of option names to their accelerator keys
     * @param al             Action for the menu item
     * @return               The menu item.
     */
    protected static JMenuItem addToMenu(JMenu menu,String optionName,Map<String,Integer> keys,ActionListener al)
    {
        Integer klookup = keys.get(optionName);
        int key = (klookup == null ? -1 : klookup);
        JMenuItem menuItem = new JMenuItem(optionName, key);
        if (key >= 0)
        {
            menuItem.setAccelerator(KeyStroke.getKeyStroke(key, ActionEvent.ALT_MASK));
        }
        menuItem.addActionListener(al);
        menu.add(menuItem);
        return menuItem;
    }

    /**
     * Helper to let an option provider add its item to a menu.
     * 
     * @param menu           The menu to which the item is added
     * @param op             The option provider
     * @return               Always null.
     */
    protected static JMenuItem addToMenu(JMenu menu,OptionProvider op)
    {
        op.addToMenu(menu);
        return null;
    }
    
    /**
     * Helper to make a menu item with the given mnemonic and accelerator key.
     * 
     * @param menu           The menu to which the item is added
     * @param optionName     The name of the option/menu item
     * @param keyName        The mnemonic and accelerator for the action
     * @param al             Action for the menu item
     * @return               The menu item.
     */
    protected static JMenuItem addToMenu(JMenu menu,String optionName,int keyName,ActionListener al)
    {
        JMenuItem menuItem = new JMenuItem(optionName, keyName);
        if (keyName >= 0)
        {
            menuItem.setAccelerator(KeyStroke.getKeyStroke(keyName, ActionEvent.ALT_MASK));
        }
        menuItem.addActionListener(al);
        menu.add(menuItem);
        return menuItem;
    }
    
    /**
     * Helper to make a new top level menu add it to the menu bar.
     * 
     * @param menuBar        The menu bar
     * @param menuName       The name of the menu
     * @param key            The mnemonic for this menu
     * @param context        Context string
     * @return               The menu 
     */
    protected static JMenu newMenu(JMenuBar menuBar,String menuName,int key,String context)
    {
        JMenu menu = new JMenu(menuName);
        if (key >= 0)
        {
            menu.setMnemonic(key);
        }
        menu.getAccessibleContext().setAccessibleDescription(context);
        menuBar.add(menu);        
        return menu;
    }
    
}

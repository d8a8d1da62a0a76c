/*
 * Toggles whether the currently loaded file is a favourite and keeps the favourite indicators in
 * step. The listener flips a boolean in the user Preferences node for this package, keyed by the
 * file's relative name, then calls refresh. refresh reads the same key back and updates the menu
 * item and status bar button it finds in Context, then the categories menu. addToMenu must have
 * run for the menu item to be registered under "menuItemFavourite"; refresh skips either control
 * if it is absent.
 */
package aiai.gui.menus.optionprovider.categories;

import aiai.Context;
import aiai.core.graphics.IconDecorations;
import aiai.core.icons.main.GlyphImages;
import aiai.core.utility.FileUtils;
import aiai.gui.menus.CategoriesMenu;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Add/remove file from favourites.
 * Uses user preferences to store an xtra field with boolean value
 */
public class AddRemoveFavourite extends CommonOptionProvider
    {
    @Override
    public String displayName()
        {
        return "Add/Remove from favourites";
        }

    @Override
    public char mnemonic()
        {
        return 0;
        }

    @Override
    public OptionAccessType accessLevel()
        {
        return OptionAccessType.ALWAYS;
        }

    @Override
    public ActionListener toListener()
        {
        return e ->
            {
            try
                {
                String name = FileUtils.relativeFilename(Context.getDomainWrapper().getFileName());

                // A favourite is stored as the key being present with value true. Unfavouriting
                // removes the key rather than writing false, so getBoolean with default false
                // reads both states correctly.
                if(Preferences.userNodeForPackage(getClass()).getBoolean(name,false))
                    Preferences.userNodeForPackage(getClass()).remove(name);
                else
                    Preferences.userNodeForPackage(getClass()).putBoolean(name,true);

                // Refreshing after the write makes the label, tooltip and icon show the new state.
                refresh();
                }
            catch(Exception ex)
                {
                ex.printStackTrace();
                }
            };
        }

    /**
     * Static, and uses AddRemoveFavourite.class, which names the same package node the listener
     * writes through getClass().
     */
    public static void refresh()
        {
        try
            {
            String name = FileUtils.relativeFilename(Context.getDomainWrapper().getFileName());
            boolean isFavourite =
                    Preferences.userNodeForPackage(AddRemoveFavourite.class).getBoolean(name,false);
            String altText = isFavourite ? "Remove from favourites" : "Add to favourites";
            GlyphImages glyph = isFavourite ? GlyphImages.FAVOURITE : GlyphImages.NOT_FAVOURITE;
            JMenuItem item = ((JMenuItem) Context.get("menuItemFavourite"));
            if(item!=null)
                item.setText(altText);
            JButton button = ((JButton) Context.get("statusBarFavourite"));
            if(button!=null)
                {
                button.setIcon(glyph.toIcon(IconDecorations.NONE));
                button.setToolTipText(altText);
                }
            // The categories menu is refreshed even when neither the menu item nor the button was
            // found.
            CategoriesMenu.refreshFavourites();
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }
        }

    @Override
    public boolean addToMenu(final JMenu menu)
        {
        if(!super.addToMenu(menu))
            return false;
        // Published so refresh can relabel this item. The item is enabled and visible only while
        // the loaded domain is parameterised.
        Context.put("menuItemFavourite",menuItem);
        if(menuItem!=null) menuItem.setEnabled(Context.getDomainWrapper().isParameterised());
        if(menuItem!=null) menuItem.setVisible(Context.getDomainWrapper().isParameterised());
        return true;
        }
    }

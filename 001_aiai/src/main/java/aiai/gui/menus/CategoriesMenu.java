/*
 * Builds the Categories menu from two JSON index resources: one maps category names to game files,
 * the other maps authors to their game files. Option providers add the index and fix items first,
 * followed by favourites, awards, authors and selected categories. Authors with too few distinct
 * games are pooled into alphabetic "Others" submenus. The favourites submenu is stored in the
 * shared context so refreshFavourites can rebuild it later from user preferences.
 */
package aiai.gui.menus;

import aiai.Context;
import aiai.core.utility.FileUtils;
import aiai.core.utility.json.JSONUtilities;
import aiai.gui.menus.optionprovider.OptionAccessType;
import aiai.gui.menus.optionprovider.categories.AddRemoveFavourite;
import aiai.gui.menus.optionprovider.categories.FixMglOption;
import aiai.gui.menus.optionprovider.categories.IndexOption;
import aiai.gui.menus.optionprovider.categories.LoadNamedFile;
import aiai.gui.menus.optionprovider.categories.SpecifiedCategory;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class CategoriesMenu extends BaseMenu
{
    /**
     * Minimum number of distinct game names an author needs to get a submenu of their own.
     */
    private static final int THRESHHOLD = 2;
    
    public static void createMenu(JMenuBar menuBar)
    {
        // Stays null if the category index fails to load; the error is only printed, and menu
        // building carries on.
        Map<String,Object> allCategories = null;
        
        try
        {
            String catFileBody = FileUtils.loadResFile("configuration/indexes/categories.mgi");
            allCategories = JSONUtilities.stringToMap(catFileBody);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        JMenu menu = new JMenu("Categories");
        menu.setMnemonic(KeyEvent.VK_C);
        menu.getAccessibleContext().setAccessibleDescription("Categories menu; load games by category, author, etc.");
        menuBar.add(menu);

        boolean found = new IndexOption().addToMenu(menu);

        // The provider call sits on the left of the OR, so it always runs, and found stays true if
        // either provider added an item.
        found = new FixMglOption().addToMenu(menu) || found;

        if (found)
        {
            // The separator appears only when at least one of the two items above was added.
            menu.addSeparator();
        }

        // Add favourites menu, with a ref so that it can be updated later.
        JMenu favourites = new JMenu("Favourites");
        menu.add(favourites);
        Context.put("menuFavourite", favourites);
        // Must come after the Context.put so the refresh can find the menu.
        refreshFavourites();
        
        addCatgegoryIfItExists(menu, allCategories, "Recent Changes");
        
        JMenu awards = new JMenu("Awards");
        menu.add(awards);
        new SpecifiedCategory("Combinatorial 2012").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2013").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2014").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2015").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2016").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2017").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2018").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2019").addToMenu(awards);
        new SpecifiedCategory("Combinatorial 2020").addToMenu(awards);

        JMenu authors = new JMenu("By Author");
        menu.add(authors);
        JMenu others = new JMenu("Others");
        menu.add(others);
        JMenu ai = new JMenu("A-I");
        JMenu jr = new JMenu("J-R");
        JMenu sz = new JMenu("S-Z");
        others.add(ai);
        others.add(jr);
        others.add(sz);
        
        try
        {
            String mglDefinitionString = FileUtils.loadResFile("configuration/indexes/authors.mgi");
            Map<String,Object> allConfig = JSONUtilities.stringToMap(mglDefinitionString);
            // A TreeSet puts the author submenus in alphabetical order.
            Set<String> authNames = new TreeSet<>();
            authNames.addAll(allConfig.keySet());
            List<String> unindexed = new ArrayList<String>();

            for (String auth : authNames)
            {
                List<String> games = (List<String>) allConfig.get(auth);
                // Games are ordered by base file name, ignoring their directories.
                games.sort((a,b) -> new File(a).getName().compareTo(new File(b).getName()));
                // If < threshold games by the author, put then in the "other" categories.
                Set<String> unique = new TreeSet<String>();
                List<String> accepted = new ArrayList<String>();
                JMenu authM = new JMenu(auth);

                for (String file : games)
                {
                    String name = new File(file).getName();
                    // Games that share a base file name are listed once, keeping the first after
                    // sorting.
                    if (unique.add(name))
                    {
                        new LoadNamedFile(name, file).addToMenu(authM);
                        accepted.add(file);
                    }
                }
                // With THRESHHOLD at 2, an author with only one distinct game goes to Others
                // instead of By Author.
                if (unique.size() >= THRESHHOLD)
                {
                    authors.add(authM);
                }
                else
                {
                    unindexed.addAll(accepted);
                }
            }

            // Bin-ned games are sorted into categories by first letter of game.
            unindexed.sort((a,b) -> new File(a).getName().compareTo(new File(b).getName()));
            String lastName = null;
            for (String f : unindexed)
            {
                String name = new File(f).getName();
                // After sorting, equal names sit next to each other, so comparing with the
                // previous name drops duplicates across authors.
                if (name.equals(lastName))
                {
                    continue;
                }
                // The split uses character codes: "Chess" ('C') goes to A-I, "Nim" to J-R and
                // "Tak" to S-Z, and a name starting with a digit goes to A-I.
                if (name.charAt(0) <= 'I')
                {
                    new LoadNamedFile(name, f).addToMenu(ai);
                }
                else if (name.charAt(0) <= 'R')
                {
                    new LoadNamedFile(name, f).addToMenu(jr);
                }
                else
                {
                    new LoadNamedFile(name, f).addToMenu(sz);
                }
                lastName = name;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        addCatgegoryIfItExists(menu, allCategories,"Variable Powers");
        
        // These maintenance categories appear only when the NEVER access level reports itself
        // accessible.
        if (OptionAccessType.NEVER.isAccessible())
        {
            // Uncategorised / issues categories.
            menu.addSeparator();

            addCatgegoryIfItExists(menu, allCategories,"broken");
            addCatgegoryIfItExists(menu, allCategories,"uncategorised");            
            addCatgegoryIfItExists(menu, allCategories,"No instructions");
            addCatgegoryIfItExists(menu, allCategories,"No author!");
            addCatgegoryIfItExists(menu, allCategories,"BadHashes");

            menu.addSeparator();
            
            addCatgegoryIfItExists(menu, allCategories,"parameters");
            addCatgegoryIfItExists(menu, allCategories,"external");
            addCatgegoryIfItExists(menu, allCategories,"heuristics");
        }
    }
    
    /**
     * Adds a submenu for the category only when it lists at least one file, labelling each entry
     * with its relative file name, and returns whether a submenu was added.
     */
    private static boolean addCatgegoryIfItExists(JMenu menu, Map<String,Object> allConfig, String category)
    {
        String [] files = JSONUtilities.findStringArray(allConfig, category);
        if (files != null && files.length != 0)
        {
            JMenu mCat = new JMenu(category);
            menu.add(mCat);
            for (String file : files)
            {
                new LoadNamedFile(FileUtils.relativeFilename(file), file).addToMenu(mCat);
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuild the favourites menu.
     */
    public static void refreshFavourites()
    {
        JMenu favourites = (JMenu) Context.get("menuFavourite");
        // Does nothing until createMenu has stored the submenu in the context.
        if (favourites != null)
        {
            // Clears the old entries first so repeated refreshes don't duplicate favourites.
            favourites.removeAll();
            try
            {
                System.out.println("Processing "+Arrays.toString(Preferences.userNodeForPackage(AddRemoveFavourite.class).keys()));
                // Each preference key is a favourite file path; keys() returns an array, so
                // removing a key inside the loop doesn't disturb the iteration.
                for (String file : Preferences.userNodeForPackage(AddRemoveFavourite.class).keys())
                {
                    // A null result means the file can be loaded; any error text causes the
                    // favourite to be dropped from preferences.
                    String errors = FileUtils.validateLoadFile(file);
                    if (errors == null)
                    {
                        new LoadNamedFile(file, file).addToMenu(favourites);
                    }
                    else
                    {
                        System.out.println("Can't load "+file+", removing from favourites.  Reason="+errors);
                        Preferences.userNodeForPackage(AddRemoveFavourite.class).remove(file);
                    }
                }
            }
            catch (BackingStoreException e)
            {
                e.printStackTrace();
            }
        }
    }
}

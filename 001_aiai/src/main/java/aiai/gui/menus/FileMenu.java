package aiai.gui.menus;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.domain.DomainWrapper;
import aiai.core.utility.FileUtils;
import aiai.gui.DomainView;
import aiai.gui.SaveGameViewer;
import aiai.gui.menus.optionprovider.file.ChooseGameOption;
import aiai.gui.menus.optionprovider.file.FindFileOption;
import aiai.gui.menus.optionprovider.file.LoadOption;
import aiai.gui.menus.optionprovider.file.LoadRandomOption;
import aiai.gui.menus.optionprovider.file.LoadRecentFileOption;
import aiai.gui.menus.optionprovider.file.QuitOption;
import aiai.gui.menus.optionprovider.file.ReviewGameOption;
import aiai.gui.menus.optionprovider.file.SaveConfigOption;
import aiai.gui.menus.optionprovider.file.SaveGamePositionImageOption;
import aiai.gui.menus.optionprovider.file.SaveGamePositionOption;
import aiai.gui.menus.optionprovider.file.SaveGameSettingsOption;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import springutils.GuiGlobals;

//-----------------------------------------------------------------
/** Loading and saving games, positions and configurations, and the recent files list.
  */
public class FileMenu extends BaseMenu
    {
    private static final int DEFAULT_RECENT_SIZE = 6;

    /**
     * The "Recent Files" submenu; null until the menu bar is built.
     */
    private static JMenu recentMenu = null;

    public static void createMenu(final JMenuBar parent)
        {
        final JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menu.getAccessibleContext().setAccessibleDescription("File menu; load and save games, positions and configurations.");
        parent.add(menu);
        // Stored in Context under "fileMenu" so the menu can be looked up there.
        Context.put("fileMenu", menu);

        boolean hasOptions = new ChooseGameOption().addToMenu(menu);
        hasOptions |= new LoadOption().addToMenu(menu);
        // Recent Files is always added and does not count towards hasOptions. With no entries,
        // refreshRecentMenu disables it.
        recentMenu = new JMenu("Recent Files");
        menu.add(recentMenu);
        refreshRecentMenu();
        hasOptions |= new LoadRandomOption().addToMenu(menu);
        hasOptions |= new FindFileOption().addToMenu(menu);

        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        hasOptions |= new SaveGamePositionOption().addToMenu(menu);
        hasOptions |= new SaveGameSettingsOption().addToMenu(menu);
        hasOptions |= new SaveConfigOption().addToMenu(menu);
        hasOptions |= new SaveGamePositionImageOption().addToMenu(menu);

        if (hasOptions)
            menu.addSeparator();

        hasOptions = false;
        hasOptions |= new ReviewGameOption().addToMenu(menu);
        // This item is always added but does not set hasOptions, so the separator below appears
        // only when ReviewGameOption added an item.
        addToMenu(menu, "Browse saved positions...", -1, e -> browseSavedPositions());

        if (hasOptions)
            menu.addSeparator();

        // Last group, so no separator follows.
        new QuitOption().addToMenu(menu);
        }

    /**
     * Opens the saved positions of the current game (the .mgs files under mgs/<game name>/) and
     * loads the one the user opens.
     */
    private static void browseSavedPositions()
        {
        try
            {
            final DomainWrapper dw = Context.getDomainWrapper();
            final String gameName = dw.domain().name();
            // listLogs is only called for a game that has a file name. With no current game, dw is
            // null and the call above ends in the catch below.
            if (!dw.hasFileName() || dw.listLogs("").isEmpty())
                {
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(),
                        "There are no saved positions for " + gameName + " in mgs/" + gameName + ".",
                        "Saved positions", JOptionPane.INFORMATION_MESSAGE);
                return;
                }
            final SaveGameViewer viewer = new SaveGameViewer(dw.getFileName(), "");
            viewer.setLocationRelativeTo((Component) Context.get("mainWindow"));
            viewer.setVisible(true);
            // With no file chosen, the current game is left untouched.
            if (viewer.selectedFile == null)
                return;
            DisplayController.setDomainWrapperFromPos(viewer.selectedFile);
            final DomainView dv = (DomainView) Context.get("domainView");
            // The view may not exist yet, so the redraw is skipped in that case.
            if (dv != null)
                dv.forceRedraw();
            // Reads the game from Context again, after the load has run.
            DisplayController.refreshView("Loaded " + Context.getDomainWrapper().domain().name());
            }
        catch (Exception e)
            {
            // Any failure is printed and the action ends without a message to the user.
            e.printStackTrace();
            }
        }

    /**
     * Puts fileName at the top of the recent files list in Context, dropping an earlier entry for
     * the same file and trimming the list to "recentFileNamesMaxSize", then rebuilds the submenu
     * if it exists. Files inside the application folder are listed relative to it.
     */
    @SuppressWarnings("unchecked")
    public static void updateFileList(final String fileName)
        {
        if (fileName == null || fileName.isEmpty())
            return;
        // Entries are compared by listName. With the app in /opt/aiai, /opt/aiai/mgs/x.mgs and
        // mgs/x.mgs both become mgs/x.mgs and count as one entry.
        final String entry = listName(fileName);
        List<String> recent = (List<String>) Context.get(Context.KEY_RECENT_FILE_LIST);
        // A fresh list is always stored, so a list loaded from a config file is never changed in
        // place.
        final List<String> updated = new ArrayList<>();
        updated.add(entry);
        if (recent != null)
            {
            for (String old : recent)
                {
                // Null and empty old entries are dropped along with the duplicate.
                if (old != null && !old.isEmpty() && !listName(old).equals(entry))
                    updated.add(old);
                }
            }
        // A negative size counts as 0. With size 0 even the new entry is removed, leaving an empty
        // list.
        final int maxSize = Math.max(0, Context.get(Context.KEY_RECENT_FILE_LIST_SIZE, DEFAULT_RECENT_SIZE));
        while (updated.size() > maxSize)
            updated.remove(updated.size() - 1);
        Context.put(Context.KEY_RECENT_FILE_LIST, updated);

        // The list is stored at once; only the submenu rebuild waits for the event thread.
        if (SwingUtilities.isEventDispatchThread())
            refreshRecentMenu();
        else
            SwingUtilities.invokeLater(FileMenu::refreshRecentMenu);
        }

    /**
     * Rebuilds the recent files submenu from Context, most recent first.
     */
    @SuppressWarnings("unchecked")
    private static void refreshRecentMenu()
        {
        if (recentMenu == null)
            return;
        recentMenu.removeAll();
        final List<String> recent = (List<String>) Context.get(Context.KEY_RECENT_FILE_LIST);
        final int maxSize = Math.max(0, Context.get(Context.KEY_RECENT_FILE_LIST_SIZE, DEFAULT_RECENT_SIZE));
        int index = 0;
        if (recent != null)
            {
            for (String file : recent)
                {
                // The limit is applied here too, since the stored list may be longer than the
                // current size setting.
                if (index >= maxSize)
                    break;
                // index counts the items added so far and gives each option its position.
                new LoadRecentFileOption(index++, file).addToMenu(recentMenu);
                }
            }
        // Disabled when empty, so the submenu never opens onto nothing.
        recentMenu.setEnabled(index > 0);
        }

    /**
     * Absolute names inside the application folder become relative with forward slashes; other
     * names are kept, normalised.
     */
    private static String listName(final String fileName)
        {
        try
            {
            final Path path = Paths.get(fileName);
            if (!path.isAbsolute())
                return fileName.replace('\\', '/');
            final Path normal = path.normalize();
            final Path app = Paths.get(FileUtils.getAppLocation()).toAbsolutePath().normalize();
            if (normal.startsWith(app))
                return app.relativize(normal).toString().replace('\\', '/');
            // Names outside the app folder stay absolute and keep the platform's separators.
            return normal.toString();
            }
        catch (Exception e)
            {
            // A name that is not a valid path is listed as given.
            return fileName;
            }
        }
    }

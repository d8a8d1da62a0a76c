package aiai.gui.utility;

import aiai.gui.StatusBar;
import aiai.gui.menus.FileMenu;

import javax.swing.SwingUtilities;

/**
 * Keeps the window in step with a DomainWrapper: games loaded and files saved go to the recent
 * files list, and a save is reported in the status bar.
 */
public class GuiDomainNotifier implements aiai.core.utility.DomainNotifier
{
    /**
     * A wrapper built from a definition held only in memory has a blank name, which is not listed.
     */
    @Override
    public void domainChange(String fileName)
    {
        // A null name is skipped like a blank one.
        if (fileName == null || fileName.isEmpty())
            return;
        // This may be called off the event thread while a game loads, so the menu update is moved
        // onto it.
        onEventThread(() -> FileMenu.updateFileList(fileName));
    }

    @Override
    public void savedFile(String fileName)
    {
        if (fileName == null || fileName.isEmpty())
            return;
        onEventThread(() ->
        {
            // A saved file goes on the recent list before the status bar reports it.
            FileMenu.updateFileList(fileName);
            StatusBar.setMessage("Saved " + fileName);
        });
    }

    private static void onEventThread(Runnable r)
    {
        // On the event thread the update runs at once; otherwise it is queued.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }
}

package aiai.gui.utility;

import aiai.core.utility.FileUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import springutils.GuiGlobals;

/**
 * File choosers that remember the last folder used for each file type and ask before a save
 * overwrites an existing file.
 */
public final class ExtraDialogs
{
    /**
     * Last approved folder per first extension, kept for the life of the JVM.
     */
    private static final Map<String, File> lastFolder = new ConcurrentHashMap<>();

    private ExtraDialogs()
    {
    }

    /**
     * Starts in the folder last used for this file type, else the app folder's subfolder named
     * after the first extension (e.g. "mgs"), else the app folder.
     */
    public static String selectFile(Component parent, boolean isOpen, String description, String... extensions)
    {
        File start = lastFolder.get(key(extensions));
        if (start == null)
        {
            String base = FileUtils.getAppLocation();
            start = new File(base + (extensions.length > 0 ? extensions[0] : ""));
            if (!start.isDirectory())
                start = new File(base);
        }
        return selectFile(parent, isOpen, start, description, extensions);
    }

    /**
     * @param parent      owner of the chooser; null uses the default dialog parent
     * @param isOpen      true for an open dialog, false for a save dialog
     * @param path        folder to start in
     * @param description file type description shown in the filter
     * @param extensions  accepted extensions, without dots
     * @return the absolute path chosen, or null when cancelled
     */
    public static String selectFile(Component parent, boolean isOpen, File path, String description, String... extensions)
    {
        Component owner = (parent != null) ? parent : GuiGlobals.getDefaultDialogParent();
        JFileChooser dlg = new JFileChooser(path);
        dlg.setPreferredSize(new Dimension(800, 600));
        if (extensions.length > 0)
            dlg.setFileFilter(new FileNameExtensionFilter(description, extensions));
        dlg.setDialogTitle(description);

        while (true)
        {
            int response = isOpen ? dlg.showOpenDialog(owner) : dlg.showSaveDialog(owner);
            if (response != JFileChooser.APPROVE_OPTION)
                return null;
            File chosen = dlg.getSelectedFile();
            if (!isOpen && chosen.exists())
            {
                int answer = JOptionPane.showConfirmDialog(owner, chosen.getName() + " already exists. Replace it?",
                        "Confirm save", JOptionPane.YES_NO_CANCEL_OPTION);
                if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
                    return null;
                // No lets the user pick another name in the same chooser.
                if (answer != JOptionPane.YES_OPTION)
                    continue;
            }
            File folder = chosen.getAbsoluteFile().getParentFile();
            if (folder != null)
                lastFolder.put(key(extensions), folder);
            return chosen.getAbsolutePath();
        }
    }

    private static String key(String... extensions)
    {
        return extensions.length > 0 ? extensions[0].toLowerCase() : "";
    }
}

package aiai.gui.utility;

import aiai.core.swing.StandardDialogs;

import java.io.File;

import javax.swing.JFrame;

/**
 * File choosers for the menu options; they hand off to StandardDialogs.
 */
public final class ExtraDialogs
{
    private ExtraDialogs()
    {
    }

    /**
     * A chooser that remembers the last folder used for this file type, keyed by the first
     * extension; the parent is the default dialog parent.
     */
    public static String selectFile(JFrame parent, boolean isOpen, String description, String... extensions)
    {
        // At least one extension must be given. Choosers with the same first extension share the
        // remembered folder.
        return StandardDialogs.persistentSelectFile(extensions[0], isOpen, description, extensions);
    }

    /**
     * A chooser that starts in the given folder.
     */
    public static String selectFile(JFrame parent, boolean isOpen, File path, String description, String... extensions)
    {
        // The given folder is used for this call; no folder is remembered.
        return StandardDialogs.selectFile(parent, isOpen, path, description, extensions);
    }
}

/*
 * Lists the fixed startup problems, each pairing a dialog title with its message text.
 * `displayMessage` runs the message through `String.format` with the caller's arguments and shows
 * it in a modal error dialog.
 */
package aiai;

import aiai.core.utility.Environment;

import javax.swing.JOptionPane;

import springutils.GuiGlobals;

public enum StartupErrors
{
    NO_CONFIG(
        "Ai Ai Startup Error",
        "Ai Ai cannot load a configuration file (default.mgc).  This may mean you are trying to run from within the .zip file!\n\n"+
        "- Please make sure you have unzipped the \"ai ai.zip\" file with the folder structure intact.\n"+
        "- Please make sure all files in the extracted \"ai ai\" folder have suitable permissions.\n"+
        "- Try starting a command/terminal session in the Ai Ai folder, and running from there.\n\n"+
        "If the problems persist, please email support@games.example"        
    ),
    /**
     * The heap size is read once, when the enum class initialises, and is fixed into the message
     * text from then on.
     */
    LOW_MEMORY(
        "Low memory mode",
        "For optimal performance, Ai Ai requires at least " + Environment.getPreferredHeapspace() + "mb of heap space\n"+
        "Trying to run with low memory settings, but no promises.  In future, please run from the command line with the following settings:\n"+
        "java -jar -Xmx"+ Environment.getPreferredHeapspace() + "m \"ai ai.jar\""
    ),
    WRONG_VERSION(
        "Old Java Version",
        "Ai Ai requires java version 8 or later.  You can download it from https://java.com/en/download/.\n\nNote: Ai Ai will run in either 32 or 64 bit java.  The performance doesn't change much, but memory usage is lower when running with 32-bit."
    ),
    /**
     * The `%s` is filled by the first argument to `displayMessage`, which `Main` passes as the
     * `java.version` property.
     */
    UNKNOWN_VERSION(
        "Unknown Java Version",
        "Ai Ai failed to recognise your version of Java (%s), and may not run successfully (java 8 (version 1.8) or higher required)."
    ),
    ;
    private final String title;
    private final String message;
    private StartupErrors(String title, String message) { this.title = title; this.message = message; }
    public void displayMessage(Object ... params)
    {
        // Messages without format specifiers pass through unchanged, and any extra arguments are
        // ignored; a literal `%` in a message would need escaping as `%%`.
        String msg = String.format(message, params);
        // `showMessageDialog` is modal, so the calling thread blocks until the user dismisses it,
        // which is before `Main` continues or returns.
        JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent() , msg, title ,  JOptionPane.ERROR_MESSAGE);
    }
}

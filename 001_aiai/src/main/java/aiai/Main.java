/*
 * Starts the application: it installs a default uncaught-exception logger and a shutdown hook that
 * can save the session, warns about low memory or an unrecognised Java version, and exits early on
 * a Java version that is too old. It then loads the domain and schedules the main window on the
 * Swing event thread, turning any startup failure into an error dialog.
 */
package aiai;

import aiai.core.utility.Environment;
import aiai.core.utility.FileUtils;
import aiai.gui.MainWindow;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import springutils.GuiGlobals;

/**
 * Ai Ai entry point: checks the environment, then starts the main window.
 */
public class Main
{
    public static void main(String[] args) 
    {
        System.out.println(System.getProperty("java.class.path"));
        // Uncaught exceptions on any thread are only logged, so a failing background thread does
        // not bring up a dialog.
        Thread.setDefaultUncaughtExceptionHandler((Thread thread, Throwable e) ->
        {
            System.out.println("Thread death: " + thread.getName());
            e.printStackTrace();
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            // Nothing is saved unless `saveConfigOnExit` is set (with `false` passed as the
            // default). When it is set, the window position, the current game as `<user>.mgs` and
            // the configuration as `<user>.mgc` are written to the app folder.
            boolean doSave = Context.get("saveConfigOnExit" , false);
            if (!doSave)
                return;
            String userName = System.getProperty("user.name");
            try
            {
                String baseFolder = FileUtils.getAppLocation();
                MainWindow.savePosition();
                String savegamefile = baseFolder + userName+".mgs";
                Context.getDomainWrapper().save(savegamefile, true, null);
                String filename = baseFolder + userName+".mgc";
                Context.saveConfig(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        },
        "Shutdown-thread"));
        // Low memory only produces a warning; startup continues.
        if (Environment.isLowMemory())
            StartupErrors.LOW_MEMORY.displayMessage();
        int version = Utility.getJavaVersion();
        // An undetermined version (`getJavaVersion` returns -1) warns but continues, while a known
        // version below `MIN_JAVA_VERSION` stops startup.
        if (version <= 0)
            StartupErrors.UNKNOWN_VERSION.displayMessage(System.getProperty("java.version"));
        else if (version < Environment.MIN_JAVA_VERSION)
        {
            StartupErrors.WRONG_VERSION.displayMessage();
            return;
        }
        try
        {
            Context.setDomain();
            // `MainWindow` is constructed on this thread, but its `run` executes later on the
            // event thread, so failures there reach the default handler above rather than this
            // catch.
            SwingUtilities.invokeLater(new MainWindow());
        }
        catch (Throwable t)
        {
            // A specific startup error set in `Context` takes precedence over the generic dialog
            // that shows the message, type and stack trace.
            if (Context.startupErrors != null)
                Context.startupErrors.displayMessage();
            else
            {
                t.printStackTrace();
                StringWriter errors = new StringWriter();                
                t.printStackTrace(new PrintWriter(errors));                
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), "Please email a screen grab of this message to support@games.example\n"+
                "Message: " + t.getMessage() +"\n"+
                "Type: "+t.getClass().getSimpleName()+ "\n" +
                "Stack: " + errors.toString(), "Ai Ai failed with a fatal error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}

package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.utility.FileUtils;
import aiai.gui.DomainView;
import aiai.gui.menus.AIMenu;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import javax.swing.JOptionPane;

import springutils.GuiGlobals;

/**
 * Loads a .mgl, .mgs or .mgc file
 *
 */
public abstract class AbstractLoadOption extends CommonOptionProvider {

    /**
     * Load the file according to its extension. Errors are passed up to the caller.
     *
     * @param fileName file to load
     * @throws Exception if loading fails
     */
    public void doLoad(String fileName) throws Exception {
        // A null result means the file passed validation; any non-null result stops the load here.
        String errorMessage = FileUtils.validateLoadFile(fileName);
        if (errorMessage != null) {    // Can be a 'nice' message or ""
            // An empty message aborts the load silently, with no dialog.
            if (!errorMessage.isEmpty())
                JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(), errorMessage,
                        "File load error", JOptionPane.ERROR_MESSAGE);
            return;          // Problem; bug out
        }

        // Now load up models and whatnot

        if (fileName.toLowerCase().endsWith("mgl"))
            DisplayController.setDomainWrapper(
                    fileName, -1);                // New MGL
        else if (fileName.toLowerCase().endsWith("mgs"))
            DisplayController.setDomainWrapperFromPos
                    (fileName);
        else if (fileName.toLowerCase().endsWith("mgc")) {
            // The config is applied first; its "file" entry names the game to open, and the AI
            // menu is updated after both.
            Context.loadConfig(fileName);
            DisplayController.setDomainWrapper((String) Context.get(Context.KEY_GAME_FILE), -1);
            AIMenu.updateAIs();
        }
        // Any other extension skips every branch above and only redraws the domain already loaded.
        DomainView dv = (DomainView) Context.get("domainView");
        dv.forceRedraw();
        DisplayController.refreshView("Loaded " + Context.getDomainWrapper().domain().name());
    }
}

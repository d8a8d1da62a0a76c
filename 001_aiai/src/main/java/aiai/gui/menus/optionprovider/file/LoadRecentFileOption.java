/*
 * One entry in the recent files menu, whose label is the stored path itself. Choosing it hands
 * that path to doLoad. Any exception is printed and shown in a dialog that lists the message of
 * the exception and of each of its causes.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.DisplayController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import springutils.GuiGlobals;

/**
 * Load a specific game in the RECENT FILES menu.
 *
 */
public class LoadRecentFileOption extends AbstractLoadOption {
    /**
     * Used both as the menu label and as the path to load.
     */
    final String filename;
    /**
     * Position supplied by the caller when the entry is built.
     */
    protected final int index;

    public LoadRecentFileOption(int index, String filename) {
        this.filename = filename;
        this.index = index;
    }

    @Override
    public String displayName() {
        return filename;
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // doLoad returns quietly after its own error dialog when validation fails, so
                    // the catch only sees exceptions thrown during loading.
                    doLoad(filename);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    StringBuilder messages = new StringBuilder();
                    Throwable ex = e1;
                    // One line per exception in the cause chain, starting with the outermost.
                    while (ex != null) {
                        messages.append(ex.getMessage()).append("\n");
                        ex = ex.getCause();
                    }
                    JOptionPane.showMessageDialog(GuiGlobals.getDefaultDialogParent(),
                            "Error loading file " + filename + "\n\n" + messages.toString(),
                            "Game load error", JOptionPane.PLAIN_MESSAGE);
                }
                // Refreshes the status even after a failed load.
                DisplayController.refreshView("Loaded " + Context.getDomainWrapper().domain().name());
            }
        };

    }

}

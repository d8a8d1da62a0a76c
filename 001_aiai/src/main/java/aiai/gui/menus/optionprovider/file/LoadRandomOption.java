/*
 * Loads a random .mgl file found under the "mgl" folder at the application location, bound to an
 * extended accelerator on the slash key. The random walk in recursiveRandomSelection picks a file,
 * and doLoad then loads it by extension.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.utility.FileUtils;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.KeyStroke;

/**
 * Load a random MGL file from the application's mgl directory
 *
 */
public class LoadRandomOption extends AbstractLoadOption {
    @Override
    public String displayName() {
        return "Load Random Game";
    }

    @Override
    public char mnemonic() {
        return 0;
    }

    @Override
    public KeyStroke accelerator() {
        return CommonOptionProvider.osAcceleratorExtended(KeyEvent.VK_SLASH);
    }

    @Override
    public ActionListener toListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The folder name is joined to getAppLocation() with no separator added, so
                    // the location string must already end with one.
                    File selection = recursiveRandomSelection(new File(FileUtils.getAppLocation() + "mgl"));
                    if (selection != null) {
                        System.out.println("Loading " + selection.toString());
                        doLoad(selection.toString());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Runs even when no file was found or loading failed.
                DisplayController.refreshView("Loaded " + Context.getDomainWrapper().domain().name());

            }
        };
    }

    /**
     * Recursively descend a directory structure, selecting a single non-subdirectory file (hopefully) randomly along
     * the way. If a subdir is encountered, repeat.
     */
    File recursiveRandomSelection(File start) {
        // File.list gives null when start is not a directory or cannot be read.
        String[] files = start.list();
        if (files == null || files.length == 0)
            return null;
        // Each recursion level has its own counter, so the cap applies per directory and not to
        // the whole walk.
        int count = 0;    // Local, so nested calls do not disturb it.
        while (true) {
            // Since count is pre-incremented, at most 999 draws are made at one level before
            // giving up with null.
            if (++count >= 1000)
                return null;
            // Entries are drawn with replacement, so the same entry may come up again.
            int idx = ThreadLocalRandom.current().nextInt(files.length);
            File test = new File(start, files[idx]);
            // A subdirectory yields either an .mgl file found beneath it or null, and on null the
            // loop draws again at this level.
            if (test.isDirectory())
                test = recursiveRandomSelection(test);
            // The lowercased full path is tested, so ".MGL" also matches, while any other file
            // triggers another draw.
            if (test != null && test.toString().toLowerCase().endsWith("mgl"))
                return test;
        }
    }

}

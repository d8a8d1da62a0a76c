/*
 * Static helpers that show modal Swing choosers and input prompts and turn the user's answer into
 * a path, string or int. The file helpers build a JFileChooser with one extension filter and open
 * it as an open or save dialog. They return the absolute path of the chosen file, or null when the
 * dialog is not approved. The persistent variant shares a map between calls: it records, under a
 * caller-supplied key, the folder of the last approved file and starts there on the next call with
 * that key. Otherwise the start folder comes from the app location plus the first extension,
 * falling back to the app location itself.
 */
package aiai.core.swing;

import aiai.core.utility.FileUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import springutils.GuiGlobals;

public final class StandardDialogs {

	/**
	 * Maps a caller key to the parent folder of its last approved file; the shown code only adds
	 * or overwrites entries, never removes them.
	 */
	private static Map<String, String> lastUsedFolder = new ConcurrentHashMap<>();
	
	public static final String selectFile(final JFrame parent, boolean isOpen,
			String description, String...extensions) {
		String mglFolder = defaultFolder(extensions);
		
		return selectFile(parent, isOpen, new File(mglFolder), description, extensions);
	}


	private static String defaultFolder(String... extensions) {
		final String baseFolder = FileUtils.getAppLocation();
		// The first extension is appended directly, with no separator added here, so extensions
		// must hold at least one element or this throws ArrayIndexOutOfBoundsException.
		String mglFolder = baseFolder + extensions[0];
		
		File testFile = new File(mglFolder);
		// If that extension-named folder does not exist, the chooser opens in the app location
		// instead.
		if (!testFile.exists()) {
			mglFolder = baseFolder;
		}
		return mglFolder;
	}
	
	
	public static final String selectFile(final JFrame parent, boolean isOpen, 
			File path,
			String description, String...extensions) {
		final JFileChooser dlg = new JFileChooser(path);
		dlg.setPreferredSize(new Dimension(800,600));
		
		FileFilter filter = 	new FileNameExtensionFilter(description, extensions);
		dlg.setFileFilter(filter);

		int response;
		
		if (isOpen) {
			response = dlg.showOpenDialog(parent);
		} else {
			response = dlg.showSaveDialog(parent);
		}
		
		// Cancel, closing the window or a dialog error all end in the null return below.
		if (response == JFileChooser.APPROVE_OPTION) {
			return dlg.getSelectedFile().getAbsolutePath();
		} 
		
		return null;
	}
	
	
	public static final String persistentSelectFile(
			String key,
			boolean isOpen,
			String description, String...extensions) {
		
		String startFolder = lastUsedFolder.get(key);
		if (startFolder == null) {
			startFolder = defaultFolder(extensions);
		}
		
		JFileChooser dlg = new JFileChooser(startFolder);
		dlg.setPreferredSize(new Dimension(800,600));
		FileFilter filter = new FileNameExtensionFilter(description, extensions);
		dlg.setFileFilter(filter);

		int response;
		
		// The parent comes from GuiGlobals, not from the caller as in selectFile.
		Frame parent = GuiGlobals.getDefaultDialogParent();
		
		if (isOpen) {
			response = dlg.showOpenDialog(parent);
		} else {
			response = dlg.showSaveDialog(parent);
		}
		
		if (response == JFileChooser.APPROVE_OPTION) {
			// Only an approved selection updates the remembered folder, so a cancelled dialog
			// leaves the previous start folder in place.
			lastUsedFolder.put(key, dlg.getSelectedFile().getParent());
			return dlg.getSelectedFile().getAbsolutePath();
		}
		
		return null;
	}

	public static final String selectString(final JFrame parent, final String description,
			String... list) {
		
		// The first item is preselected, so list must be non-empty; cancelling returns null.
		final String s = (String) JOptionPane.showInputDialog(
                parent,
                description,
                "Select item",
                JOptionPane.PLAIN_MESSAGE,
                null,
                list,
                list[0]);

		return s;
	}

	public static final int getThreads(final JFrame parent) {
		int processors = Runtime.getRuntime().availableProcessors();
		int choice = 1;
		
		if (processors > 1) {
			// Index i stands for i+1 threads: with 4 processors the prompts are "Single threaded",
			// "2 threads", "3 threads", "Max (4)". A single processor skips the dialog and returns
			// 1.
			String[] prompts = new String[processors];
			
			for (int i = 1 ; i < (processors - 1) ; i++) {
				prompts[i] = ""+(i+1)+" threads";
			}
			
			prompts[0] = "Single threaded";
			prompts[processors-1] = "Max ("+processors+")";

			String s = (String) JOptionPane.showInputDialog(
	                parent,
					 "Select a number of threads from the list:",
					 "Select threads",
					 JOptionPane.PLAIN_MESSAGE,
					 null,
					 prompts,
					 prompts[0]);
			if (s == null) {
				return -1;
			}
			// Maps the chosen string back to its index, so picking "Max (4)" gives index 3 and
			// returns 4; cancel returns -1.
			int selection = Arrays.asList(prompts).indexOf(s);
			choice = 1 + selection;
	
			return choice;
		}
		
		return choice;
	}

	public static final int getUnicode(final JFrame parent) {
		String s = JOptionPane.showInputDialog(
                parent,
				"Please enter one unicode character / unicode value (decimal) / hex value prefixed with 0x");
		
		if (s == null || s.isEmpty()) {
			return -1;
		}
		
		// Checks run in this order, so "0x41" gives 65 and "65" gives 65, while the single
		// character "7" gives its code point 55, not 7.
		if (s.startsWith("0x")) {
			return Integer.parseInt(s.substring(2), 16);
		}
		
		if (s.length() > 1) {
			// Any input longer than one character without the prefix must be a decimal number, or
			// this throws NumberFormatException.
			return Integer.parseInt(s);
		}
		
		return s.codePointAt(0);
	}


	public static final int getInt(final JFrame parent, int base, String prompt, String initialValue) {
		String s = JOptionPane.showInputDialog(
                parent,
				prompt,
				initialValue);
		
		// Cancel returns base; an empty or non-numeric entry throws NumberFormatException from the
		// parse below.
		if (s == null) {
			return base;
		}
		
		if (s.startsWith("0x")) {
			return Integer.parseInt(s.substring(2), 16);
		}
		
		return Integer.parseInt(s);
	}

	public static final int getInt(final JFrame parent, int base, String prompt) {
		String s = JOptionPane.showInputDialog(
                parent,
				prompt);
		
		// Same parsing as the overload above, without a preset value in the prompt.
		if (s == null) {
			return base;
		}
		
		if (s.startsWith("0x")) {
			return Integer.parseInt(s.substring(2), 16);
		}
		
		return Integer.parseInt(s);
	}

	public static final String promptForString(final JFrame parent, String description,
			String initialValue) {
		return JOptionPane.showInputDialog(parent, description, initialValue);
	}
}

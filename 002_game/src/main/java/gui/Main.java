/*
 * Starts the client: installs a default handler that prints uncaught exceptions, redirects
 * standard output and error to online.out and online.err in the application folder, warns if the
 * Java version is judged old, then creates the main window and schedules it on the Swing event
 * thread. It also keeps a registry of Managed components that are told when the user's identity
 * changes.
 */
package gui;

import aiai.core.utility.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utility.Managed;

public class Main {
	
	/**
	 * Keyed by simple class name, so registering a second component of the same class replaces the
	 * first.
	 */
	private static Map<String, Managed> managedComponents = new HashMap<String, Managed>();
	
	/**
	 * Set in main before the window is scheduled; dialogs use it as their parent.
	 */
	public static MainWindow mainWindow;

	
	public static void main(final String[] args) {
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					System.out.println("Thread death: " + t.getName());
					e.printStackTrace();
				}
			}
		);
		
		// If redirection fails, output stays on the original streams; once it succeeds, the
		// uncaught-exception handler above prints into these files too.
		try {
			String baseFolder = FileUtils.getAppLocation();
			File out = new File(baseFolder + "online.out");
			out.createNewFile();
			File err = new File(baseFolder + "online.err");
			err.createNewFile();			

			FileOutputStream outfs = new FileOutputStream(out);
			FileOutputStream errfs = new FileOutputStream(err);
		    System.setOut(new PrintStream(outfs));
		    System.setErr(new PrintStream(errfs));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!checkJavaVersion()) {
			JOptionPane.showMessageDialog(null, 
					"You are running an old version of Java.\n"				
					+ "If you encounter certificate and/or security errors, please upgrade to a later version of java.\n"
					+ "The latest version of java 8 (1_8_191), or any version of Java 9 or greater should do.",
					"Old java version!",
					JOptionPane.ERROR_MESSAGE);
		}

		// invokeLater takes a Runnable, so MainWindow is constructed on the main thread but run on
		// the event thread.
		mainWindow = new MainWindow();
		SwingUtilities.invokeLater(mainWindow);
	}
	
	
	private static boolean checkJavaVersion() {
		try {
			String version = System.getProperty("java.version");
			
			// Cuts the version at its second dot: "1.8.0_191" gives "1.8" with sub-version
			// "0_191", so test is ["0", "191"] and 191 >= 191 returns true; "11.0.2" gives "11.0",
			// which the default case parses as 11, greater than 8; "9" has no dot and stays "9".
			int pos = version.indexOf('.');
			pos = version.indexOf('.', pos + 1);			
			String subVersion = (pos > 0) ? version.substring(pos+1) : "";
			version = (pos > 0) ? version.substring(0, pos) : version;	
			
			System.out.println("java.version=" + version);
			
			switch (version) {
			
			case "1.4":
			case "1.5":
			case "1.6":
			case "1.7":
				return false;
				
			case "1.8":
				String[] test = subVersion.split("_");
				if (Integer.parseInt(test[0]) > 0)
					return true;
				
				return (Integer.parseInt(test[1]) >= 191) ?
						true : false;
				
			case "9":
				return true;
				
			default:
				int v = (int) Double.parseDouble(version);
				return (v > 8) ? 
						true : false ;				
			}
		} 
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	
	}

	
	public static void addToManagedComponents(final Managed component) {
		managedComponents.put(component.getClass().getSimpleName(), component);
	}
	
	/**
	 * Calls identityChange on every registered component, in HashMap order.
	 */
	public static void notifyIdentityChanged() {
		for (Managed m : managedComponents.values())		
			m.identityChange();
	}
	
}

/*
 * Menu option that builds one HTML report of JVM memory figures, environment variables and system
 * properties, and shows it in a scrolling dialogue. The listener only calls the static
 * showInfoDialog, which can also be called directly.
 */
package aiai.gui.menus.optionprovider.info;

import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Produce a scrolling dialogue containing various JVM parameters.
 */
public class SystemInfoOption extends CommonOptionProvider {
	
	@Override
	public String displayName() {
		return "System Properties...";
	}

	@Override
	public KeyStroke accelerator() {
		return null;
	}

	@Override
	public char mnemonic() {
		return 'S';
	}

	@Override
	public OptionAccessType accessLevel() {
		return OptionAccessType.NEVER;
	}
	
	@Override
	public ActionListener toListener() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showInfoDialog();
				
			}
			
		};
	}

	/**
	 * Show the system info dialogue
	 */
	public static final void showInfoDialog() {
		
		// The report is one HTML string with three tables in a fixed order (JVM, Environment,
		// System), and ScrollingTextDialogue receives it as its text.
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		sb.append("<H1>JVM</H1>");
		Runtime runtime = Runtime.getRuntime();
		sb.append("<TABLE>");
		sb.append("<TR><TH>runtime.freeMemory</TH>");
		// Both figures are byte counts appended unformatted; maxMemory reports Long.MAX_VALUE when
		// the JVM has no limit.
		sb.append("<TD>").append(runtime.freeMemory()).append("</TD></TR>");
		sb.append("<TR><TH>runtime.maxMemory</TH>");
		sb.append("<TD>").append(runtime.maxMemory()).append("</TD></TR>");
		
		sb.append("</TABLE>");
		sb.append("<H1>Environment</H1>");
		sb.append("<TABLE>");
		Map<String, String> env = System.getenv();
		// Rows follow the iteration order of the map from System.getenv, which is not sorted, and
		// names and values are appended as they are.
		for (String envName : env.keySet()) {
			sb.append("<TR><TH>").append(envName).append("</TH>");
			sb.append("<TD>").append(env.get(envName)).append("</TD></TR>");
		}
		sb.append("</TABLE>");
		sb.append("<H1>System</H1>");
		sb.append("<TABLE>");
		
		// Print all system properties
		Properties p = System.getProperties();
		// Properties is a Hashtable, so rows come out in hash order, and each Object key is
		// appended through its string form.
		for (Object pName : p.keySet()) {
			sb.append("<TR><TH>").append(pName).append("</TH>");
			sb.append("<TD>").append(p.get(pName)).append("</TD></TR>");
		}
		sb.append("</TABLE>");
		sb.append("</BODY></HTML>");
		JDialog d =
				new ScrollingTextDialogue("System properties", sb.toString());
		// A new dialogue is built and shown on every call.
		d.setVisible(true);
	}

}

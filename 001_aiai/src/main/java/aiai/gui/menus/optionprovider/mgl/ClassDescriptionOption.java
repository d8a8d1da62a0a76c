/*
 * Menu option that lists the classes implementing MglCompliant and lets the user pick one by
 * canonical name. It then builds an instance of that class through its public no-argument
 * constructor and shows the text from describeMe in a scrolling dialogue. The listener calls
 * classDef and prints any of its many checked exceptions rather than passing them on.
 */
package aiai.gui.menus.optionprovider.mgl;

import aiai.core.MglCompliant;
import aiai.core.utility.MglDescriberLister;
import aiai.gui.dialogue.ScrollingTextDialogue;
import aiai.gui.menus.optionprovider.CommonOptionProvider;
import aiai.gui.menus.optionprovider.OptionAccessType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Provide a menu option that allows the user to choose an MglCompliant
 * subclass and obtain a description of it.
 * 
 * @see aiai.core.MglCompliant#describeMe()
 */
public class ClassDescriptionOption extends CommonOptionProvider {

	@Override
	public String displayName() {
		return "Class Description...";
	}

	@Override
	public KeyStroke accelerator() {
		return null;
	}

	@Override
	public char mnemonic() {
		return 'C';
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
				try {
					classDef();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
	}

	/**
	 * Produce a class description.
	 */
	static void classDef() 
			throws IOException, URISyntaxException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		
		List<Class<MglCompliant>> classes =
					MglDescriberLister.implementingClasses(MglCompliant.class);
				
				// prompts is filled in the same order as classes, so a chosen name's index in
				// prompts is also its index in classes.
				String[] prompts = new String[classes.size()];
				for (int i=0; i<classes.size(); i++) {
					Class<MglCompliant> c = classes.get(i);
					prompts[i] = c.getCanonicalName();
				}
				// With a choices array, showInputDialog returns the chosen element or null on
				// cancel. Using prompts[0] as the default needs at least one implementing class,
				// since an empty list makes that index throw.
				String s = (String)JOptionPane.showInputDialog(
				                    null,
				                    "Select a class to describe",
				                    "Select class",
				                    JOptionPane.PLAIN_MESSAGE,
				                    null,
				                    prompts,
				                    prompts[0]);
				                
				if (s == null) {
	        System.out.println("User cancelled action");
	        return;
				}
				
				// Mapping back by string needs distinct names, because indexOf returns the first
				// match, so a duplicate name always resolves to its first class.
				int selection = Arrays.asList(prompts).indexOf(s);
				Class<MglCompliant> c = classes.get(selection);
				
				// A class without a public no-argument constructor makes getConstructor throw
				// NoSuchMethodException, which ends up printed by the listener's catch.
				String description =
							c.getConstructor().newInstance().describeMe();
				
				// Show description in scrolling dialogue
				JDialog d =
						new ScrollingTextDialogue("Class Description", description);
				d.setVisible(true);
	}
}

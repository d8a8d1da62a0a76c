/*
 * Menu option, bound to an OS-specific accelerator on F, that opens a FindFileDialogue over the
 * main window stored in Context. The chosen path becomes the current game, and then the view is
 * redrawn and the status line updated.
 */
package aiai.gui.menus.optionprovider.file;

import aiai.Context;
import aiai.DisplayController;
import aiai.core.swing.FindFileDialogue;
import aiai.gui.DomainView;
import aiai.gui.menus.optionprovider.CommonOptionProvider;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

public class FindFileOption extends CommonOptionProvider {


		public String displayName() {
			return "Search for game...";
		}

		public char mnemonic() {

			return 0;
		}

		@Override
		public KeyStroke accelerator(){
			return osAccelerator2('F');
		}

		public ActionListener toListener() {
			return new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						FindFileDialogue lister = new FindFileDialogue((Frame)Context.get("mainWindow"));
						lister.setVisible(true);
						String selection = lister.selection;
						// Both null and an empty string mean nothing was chosen, so the current
						// game stays.
						if(selection==null || selection.isEmpty())
							return;
						// Unlike doLoad, the path is not validated or dispatched by extension: it
						// is always opened the way doLoad opens an .mgl.
						DisplayController.setDomainWrapper(selection,-1);
						DomainView dv = (DomainView) Context.get("domainView");
						dv.forceRedraw();
						DisplayController.refreshView("Loaded " + Context.getDomainWrapper().domain().name());
					}
					catch (Exception e2) {
						// Errors are printed only.
						e2.printStackTrace();
					}
				}
			};
	}
}

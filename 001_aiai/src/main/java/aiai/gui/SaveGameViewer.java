/*
 * A modal dialog for browsing the saved game logs of one domain, listed from a subfolder. A combo
 * box of log names sits above a GameViewPanel that shows the chosen game, with a toolbar of
 * navigation and file buttons below. Every button and the combo box send an action command to
 * actionPerformed, which moves between games or moves, deletes or renames the selected log, or
 * hides the dialog. The combo box selection decides which log is current, and each command that
 * changes it reloads the view from that entry. Open stores the chosen name in selectedFile and
 * hides the dialog, so code that showed it can read the field once the modal setVisible call
 * returns.
 */
package aiai.gui;

import aiai.Context;
import aiai.core.domain.DomainWrapper;
import aiai.core.graphics.drawable.Drawer;
import aiai.core.icons.main.GlyphImages;
import aiai.gui.utility.ControlUtilities;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;

import springutils.GuiGlobals;

public class SaveGameViewer extends JDialog implements ActionListener {

	private static final long serialVersionUID = 8236658412722648031L;
	private static final String X = "Delete";
	private static final String UP = "UP";
	private static final String DOWN = "DOWN";
	private static final String LEFT = "LEFT";
	private static final String RIGHT = "RIGHT";
	private static final String SEARCH_BOX_CMD = "SEARCH_BOX";
	private static final String RENAME = "RENAME";
	private static final String OPEN = "OPEN";

	GameViewPanel view;
	private JComboBox<String> searchBox;

	DomainWrapper currentGame;
	String moveList[];
	List<String> allLogs;
	protected BufferedImage imgBackground = null;

	/**
	 * Used to store the clicked file inside the window. 
	 */
	public String selectedFile = null;

	public SaveGameViewer(String subfolder, String domain ) throws Exception {
		super((Frame)Context.get("mainWindow"),	"File viewer",Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.PAGE_AXIS));
		getContentPane().add(topPanel);

		// An empty log list makes setSelectedIndex(0) and get(0) below throw, and the constructor
		// passes the exception on.
		allLogs = DomainWrapper.defaultForTesting(subfolder).listLogs(domain);
		searchBox = new JComboBox<String>(allLogs.toArray(new String[0]));
		topPanel.add(searchBox);

		view = new GameViewPanel(true, false, Drawer.ActionDisplayOption.NONE);

		searchBox.setSelectedIndex(0);
		view.loadGame(allLogs.get(0));
		// The listener is attached only after the first log is selected and loaded, so that first
		// selection does not trigger a second load.
		searchBox.setActionCommand(SEARCH_BOX_CMD);
		searchBox.addActionListener(this);
		topPanel.add(view);


		JButton left = ControlUtilities.makeNavigationButton(GlyphImages.LEFT, LEFT, "Previous game", "Prev. Game",this);
		JButton right = ControlUtilities.makeNavigationButton(GlyphImages.RIGHT, RIGHT, "Next game", "Next Game", this);
		JButton up = ControlUtilities.makeNavigationButton(GlyphImages.UP, UP, "Previous move", "Prev. Move", this);
		JButton down = ControlUtilities.makeNavigationButton(GlyphImages.DOWN, DOWN, "Next move", "Next Move", this);
		JButton x = ControlUtilities.makeNavigationButton(GlyphImages.DELETE, X, "Delete", "Delete", this);
		JButton rename = ControlUtilities.makeNavigationButton(GlyphImages.SAVE_AS, RENAME, "Rename", "Rename", this);
		JButton open = ControlUtilities.makeNavigationButton(GlyphImages.OPEN, OPEN, "Open in main window", "Open", this);

		JToolBar toolBar = new JToolBar("Still draggable");
		toolBar.setFloatable(false);
		toolBar.add(left);
		toolBar.add(up);
		toolBar.add(down);
		toolBar.add(right);
		toolBar.add(x);
		toolBar.add(rename);
		toolBar.add(open);


		topPanel.add(toolBar);		
		pack();
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {		
		try{
			switch(e.getActionCommand()){
			case RENAME:
			{
				JFileChooser saveFile = new JFileChooser();
				saveFile.setFileFilter(new FileNameExtensionFilter("MGS file", "mgs"));
				int retVal = saveFile.showSaveDialog(null);
				// Any result other than approval, such as cancel, returns without renaming.
				if (!(retVal == JFileChooser.APPROVE_OPTION))
					return; // we didn't save any files this time
				int index = searchBox.getSelectedIndex();
				String fileName = searchBox.getItemAt(index);
				File destName = saveFile.getSelectedFile();
				// The log name taken from the combo box is used directly as the file path.
				File f = new File(fileName);
				// An existing destination is refused rather than overwritten.
				if(destName.exists()){
					JOptionPane.showMessageDialog(
							GuiGlobals.getDefaultDialogParent(),
							destName.getAbsolutePath()+" already exists",
							"Can't rename file.",
							JOptionPane.PLAIN_MESSAGE);
					return;
				}
				if(!f.renameTo(destName)){
					JOptionPane.showMessageDialog(
							GuiGlobals.getDefaultDialogParent(),
							"Error renaming "+fileName+" to "+destName.getAbsolutePath(),
							"Can't rename file.",
							JOptionPane.PLAIN_MESSAGE);
					return;
				}
				// The renamed log leaves the list and is not added back under its new name. The
				// selection stays at the same position, or moves to the new last entry if the
				// removed one was last.
				searchBox.removeItemAt(index);
				if(index>=searchBox.getItemCount()) index = searchBox.getItemCount()-1;
				searchBox.setSelectedIndex(index);
				view.loadGame(searchBox.getItemAt(index));

			}
			break;

			case OPEN:
				// Declared here, but because all cases share the switch scope, this is also the
				// variable assigned in the Delete, LEFT and RIGHT cases.
				int index = searchBox.getSelectedIndex();
				selectedFile  = searchBox.getItemAt(index);
				setVisible(false);
				break;
				
			case SEARCH_BOX_CMD: 
				view.loadGame((String)searchBox.getSelectedItem()); 
			break;
			case UP: 
				view.up();
				break;
			case DOWN:
				view.down();
				break;

			case X:
			{
				index = searchBox.getSelectedIndex();
				String fileName = searchBox.getItemAt(index);
				// The entry is removed from the list whether or not the file is actually deleted.
				// Example: with five logs and the fifth selected, index 4 is out of range after
				// removal, so it becomes 3; removing the only log leaves index -1.
				searchBox.removeItemAt(index);
				File f = new File(fileName);
				f.delete();
				if(index>=searchBox.getItemCount()) index = searchBox.getItemCount()-1;
				searchBox.setSelectedIndex(index);
				view.loadGame(searchBox.getItemAt(index));
			}
			break;

			case LEFT:
				// At the first game LEFT returns without change, and RIGHT does the same at the
				// last game.
				index = searchBox.getSelectedIndex()-1;
				if (index <0) return;
				searchBox.setSelectedIndex(index);
				view.loadGame(searchBox.getItemAt(index));
				break;

			case RIGHT:
				index = searchBox.getSelectedIndex()+1;
				if (index >=searchBox.getItemCount()) return;
				searchBox.setSelectedIndex(index);
				view.loadGame(searchBox.getItemAt(index));
				break;
			default: System.out.println("Unexpected message "+e.getActionCommand()
			+" in AiSelectionDialog/actionPerformed");
			break;
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}

	}

}

/*
 * Modal dialog that asks the server for the current user's games, fills a combo box with "name
 * (file)" entries, and on OK stores the game file of the chosen row in the public gameFile field.
 * The caller reads that field after the dialog closes. The constructor does all the remote work.
 * If the call fails or throws, the dialog disposes itself before any buttons are built, and
 * gameFile stays null.
 */
package gui;

import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import aiai.core.identity.Identity;
import remote.RemoteCalls;

/**
 * Displays a list of all the games the user can enter moves for, using a combobox.
 */
public class SelectActiveGameDlg extends JDialog implements ActionListener
{
	private static final String TITLE = "List Games";
	private static final long serialVersionUID = -5336356256162114249L;

	private static final String BUTTON_TEXT_OK     = "OK";
	private static final String BUTTON_TEXT_CANCEL = "Cancel";

	/**
	 * Parallel to the combo box entries: index i here holds the game file for entry i, so both
	 * must be filled in the same loop and order.
	 */
	private List<String> filenames = new ArrayList<String>();
	private JComboBox<String> list;

	/** Return value; will be null if the user did not pick a candidate */
	public String gameFile;

	/** Constructor */
	public SelectActiveGameDlg(String title)
		{
		// Application-modal, so a caller that shows this dialog blocks until it is hidden and then
		// reads gameFile.
		super(Main.mainWindow,title,Dialog.ModalityType.APPLICATION_MODAL);

		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
		add(top);

		try
			{
			List<String> selections = new ArrayList<String>();
			WebResponse response = RemoteCalls.listGames(Identity.getUsername(), Identity.getPassword());
			if (response.isSuccess() == false)
				{
				RemoteCalls.showError(TITLE, response);
				// Disposing inside the constructor still hands the caller an object, with gameFile
				// left null.
				setVisible(false);
				dispose();
				return;
				}

			System.out.println("=====" + response.responseBody + "=====");
			Map<String, Object> json = (Map<String, Object>) JSONUtilities.stringToJSON(response.responseBody);
			// Expects a top-level object with a "records" array; if the key is missing, the loop
			// throws and the catch below reports it.
			List<Map<String, Object>> records = (List<Map<String, Object>>) json.get("records");
			for(Map<String, Object> record : records)
				{
				filenames.add((String)record.get("game_file"));
				// A record with game_name "Alpha" and game_file "a1" is shown as "Alpha (a1)",
				// while filenames gets "a1" at the same index.
				selections.add(record.get("game_name") + " (" + record.get("game_file") + ")");
				}

			list = new JComboBox<>(selections.toArray(new String[0]));
			System.out.println(selections);
			top.add(list);
			}
		catch (Exception e)
			{
			RemoteCalls.showException(TITLE, e);
			e.printStackTrace();
			setVisible(false);
			dispose();
			return;
			}

		JPanel buttonArea = new JPanel();
		buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
		top.add(buttonArea);

		JButton okButton = new JButton(BUTTON_TEXT_OK);
		okButton.setActionCommand(BUTTON_TEXT_OK);
		okButton.addActionListener(this);
		buttonArea.add(okButton);

		JButton cancelButton = new JButton(BUTTON_TEXT_CANCEL);
		cancelButton.setActionCommand(BUTTON_TEXT_CANCEL);
		cancelButton.addActionListener(this);
		buttonArea.add(cancelButton);

		pack();
		setLocationRelativeTo(Main.mainWindow);
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		// Reset first so Cancel, or OK with no selection (index -1), reports null.
		gameFile = null;
		switch (e.getActionCommand())
			{
			case BUTTON_TEXT_OK:
				int idx = list.getSelectedIndex();
				if (idx >= 0)
					gameFile = filenames.get(idx);
				System.out.println(idx + ": " + gameFile);
				//$FALL-THROUGH$
			case BUTTON_TEXT_CANCEL:
	        	// OK falls through to here, so both buttons close the dialog.
	        	setVisible(false);
	        	dispose();
	        	break;
			default:
				break;
			}
		}
	}

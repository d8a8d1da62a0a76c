/*
 * Shows a modeless table of game instances supplied by a subclass, with Close and Refresh buttons
 * plus per-row action buttons whose action commands carry the row index. Subclasses provide the
 * headers, the cells and the fetch of records, and record each row's instance id through
 * setInstanceIds, so row i maps to instanceIds[i]. actionPerformed splits the command and sends it
 * to a handler that calls RemoteCalls with the current Identity credentials. Resign and claim
 * first download the game detail, end the game locally with a result and reason, and send the
 * ended description and state back to the server.
 */
package gui;

import aiai.core.domain.DomainWrapper;
import aiai.core.domain.Result;
import aiai.core.swing.StandardDialogs;
import aiai.core.swing.table.JTableThatWorks;
import aiai.core.utility.Environment;
import aiai.core.utility.json.JSONParserException;
import aiai.core.utility.json.JSONUtilities;
import aiai.core.web.WebResponse;

import gui.game.ViewOrEditGameDlg;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

import aiai.core.identity.Identity;
import remote.ListType;
import remote.RemoteCalls;

public abstract class InstanceListDlg extends JDialog implements ActionListener {
	private static final long serialVersionUID = 676564709153944757L;

	private static final String BUTTON_TEXT_CLOSE = "Close";
	private static final String BUTTON_TEXT_REFRESH = "Refresh";		

	protected static final String BUTTON_TEXT_MOVE = "Move";
	protected static final String BUTTON_TEXT_VIEW = "View";
	protected static final String BUTTON_TEXT_JOIN = "Join";
	protected static final String BUTTON_TEXT_CLAIM = "Claim";
	protected static final String BUTTON_TEXT_RESIGN = "Resign";
	protected static final String BUTTON_TEXT_DECLINE = "Decline";
	protected static final String BUTTON_TEXT_MESSAGE = "Message";
	protected static final String BUTTON_TEXT_SAVE_AS = "Save as...";
	
	/**
	 * Row indexes from button commands index this array directly, so subclasses must keep it
	 * aligned with the rows produced by buildCells and set it before any row button is pressed.
	 */
	private int[] instanceIds;
	protected void setInstanceIds(final int[] instanceIds) {
		this.instanceIds = instanceIds;
	}

	private final JTable table;
	private final remote.ListType listType;	
	private final String[] headers;
	

	public InstanceListDlg(final String title, 
							final List<Map<String, Object>> records,
							final remote.ListType listType) {
		// Modeless, so the main window stays usable while the list is open.
		super(Main.mainWindow, title, Dialog.ModalityType.MODELESS);

		this.listType = listType;			

		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));
		getContentPane().add(top);	
		
		// These abstract calls run inside this constructor, before any subclass field initialisers
		// have run, so subclass implementations cannot rely on their own instance fields here;
		// headers come first because buildCells needs the column count.
		headers = buildHeaders();		
		Object[][] cells = buildCells(records, headers.length);
		// The table is sized to half the screen width and half the view height, and refreshData
		// reuses the same sizing.
		table = JTableThatWorks.createJTable(Environment.screenWidth() / 2,  Environment.viewHeight() / 2, headers, cells);	
		
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		top.add(scrollPane);

		JPanel buttonArea = new JPanel();
		buttonArea.setLayout(new BoxLayout(buttonArea, BoxLayout.LINE_AXIS));
		top.add(buttonArea);
		
		JButton close = new JButton(BUTTON_TEXT_CLOSE);
		close.setActionCommand(BUTTON_TEXT_CLOSE);
		close.addActionListener(this);
		buttonArea.add(close);
	
		JButton refresh = new JButton(BUTTON_TEXT_REFRESH);
		refresh.setActionCommand(BUTTON_TEXT_REFRESH);
		refresh.addActionListener(this);
		buttonArea.add(refresh);
		
		pack();
		setLocationRelativeTo(Main.mainWindow);
	}	


	protected abstract Object[][] buildCells(final List<Map<String, Object>> records, final int headerLength);
	protected abstract String[] buildHeaders();

	/**
	 * Re-fetches every record, rebuilds all cells with the original column count and repacks,
	 * since the number of rows may have changed.
	 */
	protected void refreshData() {
		List<Map<String, Object>> records = fetchRecords();
		Object[][] cells = buildCells(records, headers.length);
		JTableThatWorks.replaceCells(Environment.screenWidth() / 2, Environment.viewHeight() / 2, table, cells);	
		pack();
		repaint();
	}

	protected abstract List<Map<String, Object>> fetchRecords();	
	


	/**
	 * Returns a hidden, empty button with no command or listener, usable as a cell that shows
	 * nothing and does nothing.
	 */
	protected Object makeDisabledButton() {
		JButton button =  new JButton("");
		button.setVisible(false);
		return button;
	}
	
	
	/**
	 * For example makeButton("Join", 3) gives the command "Join,3", which actionPerformed splits
	 * into "Join" and "3", so joinGame uses instanceIds[3].
	 */
	protected JButton makeButton(final String name, final int rowIndex) {
		JButton button = new JButton(name);
		button.setActionCommand(name + "," + rowIndex);
		button.addActionListener(this);	
		return button;
	}
	
	

	// Action commands are "<button text>" or "<button text>,<row index>".
	@Override
	public void actionPerformed(ActionEvent e) {		
		// Close and Refresh carry no index, so options has one element and only those two cases
		// avoid reading options[1].
		String[] options = e.getActionCommand().split(",");
		// Any exception from a handler, including a bad index or a parse error, is printed here
		// rather than reaching the Swing event thread.
		try {
			switch(options[0]) {
			case BUTTON_TEXT_CLOSE:
				setVisible(false);
				dispose();
				break;
			case BUTTON_TEXT_REFRESH:
				refreshData();
				break;			
			// Move and View both open the same detail dialog.
			case BUTTON_TEXT_MOVE:
			case BUTTON_TEXT_VIEW:
				showDomainDialogue(options[1]);
				break;
			case BUTTON_TEXT_JOIN:
				joinGame(options[1]);
				break;
			// Decline and Resign follow the same path.
			case BUTTON_TEXT_DECLINE:
			case BUTTON_TEXT_RESIGN:
				resignGame(options[1]);
				break;
			case BUTTON_TEXT_CLAIM:
				claimGame(options[1]);
				break;
			case BUTTON_TEXT_MESSAGE:
				messageGame(options[1]);
				break;
			case BUTTON_TEXT_SAVE_AS:
				saveGame(options[1]);
				break;				
			default:
				System.out.println("Option not recognised: " + options[0]);
				return;				
			}	
		}
		catch(Exception ex) {
			System.out.println("Could not perform action: " + e.getActionCommand());
			ex.printStackTrace();
		}
	}

	// ------- Saving games -----------------------------------------------------------
		
	private void saveGame(final String rowId) throws Exception {
		// The detail for this row's instance is fetched and wrapped in a DomainWrapper, and the
		// user then picks a file; cancelling (null) saves nothing.
		final int rowIndex = Integer.parseInt(rowId);
		WebResponse response = RemoteCalls.instanceDetail(Identity.getUsername(), Identity.getPassword(), instanceIds[rowIndex]);
		Map<String, Object> responseBody = JSONUtilities.stringToMap(response.responseBody);		
		// As in endGamePrematurely, the detail response is read from the first element of
		// "records".
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> jsonList = (List<Map<String, Object>>) responseBody.get("records");
		Map<String, Object> json = jsonList.get(0);
		String game_file = JSONUtilities.findString(json, "game_file", "");
		@SuppressWarnings("unchecked")
		Map<String, Object> mgl = (Map<String, Object>) json.get("mgl");
		DomainWrapper dw = new DomainWrapper(game_file, mgl);
		String fileName = StandardDialogs.persistentSelectFile("saveGame", false, "Save Game", "mgs");
		if (fileName != null) {
			// A name such as "game1" becomes "game1.mgs", while any name already ending in "mgs"
			// is kept as typed.
			if(!fileName.endsWith("mgs"))
				fileName += ".mgs";
			dw.save(fileName, true, null);
		}
	}
	
	
	/**
	 * The raw response body is handed to ViewOrEditGameDlg along with this list's type.
	 */
	private void showDomainDialogue(final String rowId) throws JSONParserException, Exception {
		final int rowIndex = Integer.parseInt(rowId);		
		System.out.println("---- Viewing game #" + instanceIds[rowIndex]);
		WebResponse response = RemoteCalls.instanceDetail(Identity.getUsername(), Identity.getPassword(), instanceIds[rowIndex]);
		ViewOrEditGameDlg dlg = new ViewOrEditGameDlg(response.responseBody, listType);			
		dlg.setVisible(true);				
	}	


	
	
	// ************************************************************************
	// --------- Resign --------------------------------------------------------
	// ************************************************************************
	
	
	private void resignGame(final String rowId) throws Exception {
		final int rowIndex = Integer.parseInt(rowId);

		try {		
			// Any answer other than Yes returns before any remote call and without refreshing.
			int resp = JOptionPane.showConfirmDialog(Main.mainWindow, "This will end the current game.  Are you sure?", "Confirm Resign/Decline", JOptionPane.YES_NO_OPTION);
			if (resp != JOptionPane.YES_OPTION)
				return;

			// The game is ended locally as RESIGNED so that its final description and state can be
			// sent with the resign call.
			DomainWrapper dw = endGamePrematurely(instanceIds[rowIndex], Result.RESIGNED, Identity.getUsername() + " resigned");			

			WebResponse result = RemoteCalls.resign(Identity.getUsername(), Identity.getPassword(), 
					instanceIds[rowIndex],
					dw.fullMglDescription(true),
					dw.stateDescription());			
			RemoteCalls.messageOnCompletion("Resign " + rowIndex + " ", result);
		}
		catch (IOException e) {
			e.printStackTrace();
			RemoteCalls.showException("Message", e);
		}
		// Refreshes after both success and a reported IOException.
		invalidate(rowIndex);
	}

	private void joinGame(final String rowId) throws NumberFormatException {
		final int rowIndex = Integer.parseInt(rowId);		
		try {		
			// IOException is reported in a dialog; a bad row index throws out of this method
			// before any call is made.
			WebResponse result = RemoteCalls.join(Identity.getUsername(), Identity.getPassword(), instanceIds[rowIndex]);			
			RemoteCalls.messageOnCompletion("Join " + rowIndex + " ", result);
		}
		catch (IOException e) {
			e.printStackTrace();
			RemoteCalls.showException("Join", e);
		}
		invalidate(rowIndex);
	}
	
	private void claimGame(final String rowId) throws Exception {	
		final int rowIndex = Integer.parseInt(rowId);

		try {		
			// Same flow as resign but with CLAIMED and a slow-play reason, and without a
			// confirmation prompt.
			DomainWrapper dw = endGamePrematurely(instanceIds[rowIndex], Result.CLAIMED, Identity.getUsername() + " ended the game (slow play)");
			WebResponse result = RemoteCalls.claim(Identity.getUsername(), Identity.getPassword(), instanceIds[rowIndex],
					dw.fullMglDescription(true),
					dw.stateDescription());			
			RemoteCalls.messageOnCompletion("Claim " + rowIndex + " ", result);
		}
		catch (IOException e) {
			e.printStackTrace();
			RemoteCalls.showException("Claim", e);
		}
		invalidate(rowIndex);		
	}

	
	/**
	 * Shared by resign and claim: only the first element of "records" is read, so an empty list
	 * throws, and to_move falls back to -1 when the field is absent.
	 */
	@SuppressWarnings("unchecked")
	private static DomainWrapper endGamePrematurely(final int gameId, 
														final Result result, final String reason) throws Exception {
		WebResponse response = RemoteCalls.instanceDetail(Identity.getUsername(), Identity.getPassword(), gameId);
		final Map<String, Object> body = JSONUtilities.stringToMap(response.responseBody);
		List<Map<String, Object>> jsonList = (List<Map<String, Object>>) body.get("records");
		Map<String, Object> json = jsonList.get(0);
		
		String game_file = JSONUtilities.findString(json, "game_file", "");
		Map<String, Object> mgl = (Map<String, Object>) json.get("mgl");
		int to_move = JSONUtilities.findInt(json, "to_move", -1);

		DomainWrapper dw = new DomainWrapper(game_file, mgl);
		dw.endGame(result, to_move, reason);
		return dw;
	}	

	
	/**
	 * The row index is not used yet; the whole table is reloaded.
	 */
	private void invalidate(final int rowIndex) {		
		// TODO: targeted invalidation.
		refreshData();
	}


	private void messageGame(final String rowid) throws NumberFormatException {		
		// A cancelled prompt (null) or an empty message sends nothing; unlike join, resign and
		// claim, the table is not refreshed afterwards.
		final String message = StandardDialogs.promptForString(Main.mainWindow, "Enter Message", "");
		if (message == null || message.isEmpty())
			return;
		try {
			WebResponse result = RemoteCalls.sendMessage(Identity.getUsername(), Identity.getPassword(), message, instanceIds[Integer.parseInt(rowid)]);			
			RemoteCalls.messageOnCompletion("Message", result);
		}
		catch (IOException e) {
			e.printStackTrace();
			RemoteCalls.showException("Message", e);
		}		
	}	

	
	@SafeVarargs
	protected static final <T> T[] toArray(final T... entries) {
		return entries;
	}
}

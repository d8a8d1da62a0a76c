package aiai.gui.sidebar;

import aiai.Context;
import aiai.core.domain.DomainWrapper;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Side bar table of the moves played so far, with their annotations.
 */
public class MoveHistoryTable extends JPanel {
	private static final long serialVersionUID = -4313958437740061265L;
	private static final String[] COLUMNS = { "#", "Move", "Note" };

	private final DefaultTableModel model;
	private final JTable table;

	public MoveHistoryTable() {
		setLayout(new BorderLayout());
		// Cells are read-only, so a double click does not open an editor in the history.
		model = new DefaultTableModel(COLUMNS, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(0).setMaxWidth(40);
		add(new JScrollPane(table), BorderLayout.CENTER);
		// This runs before any game may be loaded; with no DomainWrapper in Context the table is
		// left empty.
		updateList();
	}

	/**
	 * Reloads the moves from the current game and scrolls to the latest one.
	 */
	public void updateList() {
		DomainWrapper dw = Context.getDomainWrapper();
		// Rows are cleared before the null check, so with no game the table shows nothing rather
		// than the old moves.
		model.setRowCount(0);
		if (dw == null) return;
		String[] moves = dw.movesSoFar();
		String[] notes = dw.annotation();
		for (int i = 0; i < moves.length; i++) {
			// Annotations may be shorter than the move list or hold nulls.
			String note = (notes != null && i < notes.length && notes[i] != null) ? notes[i] : "";
			// The move number counts from 1.
			model.addRow(new Object[] { i + 1, moves[i], note });
		}
		if (moves.length > 0) {
			// The view scrolls to the last row so the latest move stays in view; an empty list has
			// no row to scroll to.
			table.scrollRectToVisible(table.getCellRect(moves.length - 1, 0, true));
		}
	}
}

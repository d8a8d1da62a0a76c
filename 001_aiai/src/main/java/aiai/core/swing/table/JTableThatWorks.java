package aiai.core.swing.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Builds read-only tables whose cells may hold, besides plain values, buttons (which can be
 * clicked) and String arrays (shown one line per element), with rows as tall as their content.
 */
public final class JTableThatWorks {

	/**
	 * Pixels added on each side of every column's widest content.
	 */
	private static final int MARGIN = 5;

	private JTableThatWorks() {
	}

	/**
	 * @param width preferred width of the table's scroll view
	 * @param height preferred height of the table's scroll view
	 * @param headers column titles
	 * @param cells rows of cell values
	 */
	public static JTable createJTable(int width, int height, String[] headers, Object[][] cells) {
		// Registered for Object, so every column uses this renderer and editor whatever its
		// values.
		JTable table = new JTable(new CellModel(cells, headers));
		table.setDefaultRenderer(Object.class, new CellRenderer());
		table.setDefaultEditor(Object.class, new ButtonEditor());
		table.setRowSelectionAllowed(false);
		fit(width, height, table);
		return table;
	}

	/**
	 * Shows new rows in a table made by createJTable, keeping its columns.
	 */
	public static void replaceCells(int width, int height, JTable table, Object[][] cells) {
		// An edit in progress holds a button from the old rows, so it is cancelled before the data
		// is swapped.
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		CellModel model = (CellModel) table.getModel();
		// The column names are read back because setDataVector needs them again, which keeps the
		// same headers.
		Object[] headers = new Object[model.getColumnCount()];
		for (int c = 0; c < headers.length; c++)
			headers[c] = model.getColumnName(c);
		// This rebuilds the columns and drops their widths, so fit must run again afterwards.
		model.setDataVector(cells, headers);
		fit(width, height, table);
	}

	private static void fit(int width, int height, JTable table) {
		TableUtility.setRowHeights(table);
		for (int c = 0; c < table.getColumnCount(); c++)
			TableUtility.packColumn(table, c, MARGIN, 0);
		// Sets only the scroll view's size. The columns keep the widths just packed.
		table.setPreferredScrollableViewportSize(new Dimension(width, height));
		table.revalidate();
		table.repaint();
	}

	private static boolean isShown(Object value) {
		// Plain values always count as shown. Only a component that is not visible counts as
		// hidden.
		return !(value instanceof Component) || ((Component) value).isVisible();
	}

	/** Only visible components, such as buttons, can be "edited", i.e. clicked. */
	private static final class CellModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		CellModel(Object[][] cells, Object[] headers) {
			super(cells, headers);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			Object value = getValueAt(row, column);
			// Only a visible component can take clicks. A hidden one is drawn blank and cannot be
			// edited.
			return value instanceof Component && isShown(value);
		}
	}

	/** Shows components as they are, String arrays as lines, and other values as text. */
	private static final class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// A hidden component is drawn as an empty text cell, never selected or focused.
			if (value instanceof Component)
				return isShown(value) ? (Component) value : super.getTableCellRendererComponent(table, "", false, false, row, column);
			if (value instanceof Object[]) {
				JPanel lines = new JPanel();
				lines.setLayout(new BoxLayout(lines, BoxLayout.PAGE_AXIS));
				// The line panel takes the table's background, so selection and focus are not
				// shown on it.
				lines.setBackground(table.getBackground());
				for (Object line : (Object[]) value)
					lines.add(new JLabel(line == null ? "" : line.toString()));
				return lines;
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Hands the cell's button to the table while it is clicked, so the button's own listeners act,
	 * then ends the edit.
	 */
	private static final class ButtonEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		private static final long serialVersionUID = 1L;
		/**
		 * Client property key that marks buttons this editor already listens to.
		 */
		private static final String LISTENING = ButtonEditor.class.getName();

		private Object current;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			current = value;
			if (value instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) value;
				// A button gets this listener only once, however often it is edited, so each click
				// ends the edit once.
				if (button.getClientProperty(LISTENING) == null) {
					button.putClientProperty(LISTENING, Boolean.TRUE);
					button.addActionListener(this);
				}
			}
			// CellModel makes only components editable, so this cast holds for every cell that
			// gets here.
			return (Component) value;
		}

		@Override
		public Object getCellEditorValue() {
			return current;
		}

		@Override
		public boolean isCellEditable(EventObject event) {
			// Any event, including a single click, starts the edit, so the first click already
			// reaches the button.
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Ends the edit after a click, so the cell goes back to its renderer.
			fireEditingStopped();
		}
	}
}

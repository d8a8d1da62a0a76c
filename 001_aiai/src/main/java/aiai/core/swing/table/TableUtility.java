package aiai.core.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes table columns and rows to fit what their renderers show.
 */
public final class TableUtility {

	private TableUtility() {
	}

	/**
	 * @return the width the header and every cell of the column need, plus margin each side, and at
	 * least minWidth.
	 */
	private static int calcColumnWidth(JTable table, int column, int margin, int minWidth) {
		TableColumn col = table.getColumnModel().getColumn(column);
		int width = 0;
		TableCellRenderer headerRenderer = col.getHeaderRenderer();
		JTableHeader header = table.getTableHeader();
		// A column without its own header renderer uses the header's default. With no header at
		// all, the title is not measured.
		if (headerRenderer == null && header != null)
			headerRenderer = header.getDefaultRenderer();
		if (headerRenderer != null) {
			Component c = headerRenderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, 0);
			width = c.getPreferredSize().width;
		}
		for (int row = 0; row < table.getRowCount(); row++) {
			// prepareRenderer gives the component as the table would draw it, so its preferred
			// size matches what is shown.
			Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			width = Math.max(width, c.getPreferredSize().width);
		}
		// E.g. content 80 pixels wide with margin 5 gives 90. minWidth can only raise that.
		return Math.max(minWidth, width + 2 * margin);
	}

	/**
	 * Sets the preferred width of a column to what calcColumnWidth gives.
	 */
	public static void packColumn(JTable table, int column, int margin, int minWidth) {
		// A column index past the end is ignored.
		if (column >= table.getColumnCount())
			return;
		table.getColumnModel().getColumn(column).setPreferredWidth(calcColumnWidth(table, column, margin, minWidth));
	}

	/**
	 * @return the width of all the columns packed with the same margin and minimum width.
	 */
	public static int calcTotalTableWidth(JTable table, int margin, int minWidth) {
		// Only sums the widths. No column is resized here.
		int width = 0;
		for (int column = 0; column < table.getColumnCount(); column++)
			width += calcColumnWidth(table, column, margin, minWidth);
		return width;
	}

	/**
	 * @return the height the tallest cell of the row needs.
	 */
	private static int calcRowHeight(JTable table, int row) {
		// Starting at 1 keeps a row from getting height 0, which setRowHeight rejects, even with a
		// row margin of 0.
		int height = 1;
		for (int column = 0; column < table.getColumnCount(); column++) {
			Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			height = Math.max(height, c.getPreferredSize().height);
		}
		// The row height includes the gap between rows, so the margin is added.
		return height + table.getRowMargin();
	}

	/**
	 * @return the height of the tallest row (or the table's row height when it has no rows).
	 */
	public static int calcMaxRowHeight(JTable table) {
		// An empty table reports its row height rather than 1.
		int height = table.getRowCount() == 0 ? table.getRowHeight() : 1;
		for (int row = 0; row < table.getRowCount(); row++)
			height = Math.max(height, calcRowHeight(table, row));
		return height;
	}

	/**
	 * Sets each row as tall as its tallest cell.
	 */
	public static void setRowHeights(JTable table) {
		for (int row = 0; row < table.getRowCount(); row++) {
			int height = calcRowHeight(table, row);
			// Only changed heights are set, since each setRowHeight call makes the table lay out
			// and repaint again.
			if (table.getRowHeight(row) != height)
				table.setRowHeight(row, height);
		}
	}

	/**
	 * @return the height of the header and of every row, with rows as tall as their tallest cell.
	 */
	public static int calcTableHeight(JTable table) {
		// A table without a header adds nothing for it.
		int height = table.getTableHeader() == null ? 0 : table.getTableHeader().getPreferredSize().height;
		for (int row = 0; row < table.getRowCount(); row++)
			height += calcRowHeight(table, row);
		return height;
	}
}

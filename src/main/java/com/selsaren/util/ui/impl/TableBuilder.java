package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ITableBuilder;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link ITableBuilder} keeping the rows until {@link #endTableAndPrint()}, which draws the table
 * with a {@link TableDrawer} on the output stream given at construction.
 * <p>
 * The table is framed by separators; two separators in a row are drawn once.
 */
public class TableBuilder implements ITableBuilder {

	/** Where the table is printed. */
	protected final OutputStream out;

	/** The column widths, null until the table is started. */
	protected int[] widths;

	/** The rows added so far. */
	protected final List<Row> rows = new ArrayList<>();

	/**
	 * @param out the stream the table is printed to
	 */
	public TableBuilder(OutputStream out) {
		this.out = out;
	}

	@Override
	public void startTable(int[] columnWidths) {
		// Cloned so that later changes to the caller's array don't alter the table. Restarting
		// drops the rows of an unfinished table.
		this.widths = columnWidths.clone();
		this.rows.clear();
	}

	@Override
	public void addCells(Orientation orientation, Object... cells) {
		checkStarted();
		// Extra cells are rejected; missing ones become empty texts below.
		if (cells.length > widths.length) {
			throw new IllegalArgumentException(cells.length + " cells given for a table of " + widths.length + " columns.");
		}
		final String[] texts = new String[widths.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = i < cells.length && cells[i] != null ? String.valueOf(cells[i]) : "";
		}
		rows.add(new Row(orientation, texts));
	}

	@Override
	public void addCenteredCell(String text) {
		checkStarted();
		// A null orientation is what marks a spanning row; its single text is cells[0].
		rows.add(new Row(null, new String[] { text == null ? "" : text }));
	}

	@Override
	public void addLineSeparator() {
		checkStarted();
		// The shared instance is recognized by identity when the table is drawn.
		rows.add(Row.SEPARATOR);
	}

	@Override
	public void endTableAndPrint() {
		checkStarted();
		final PrintStream stream = TableDrawer.createPrintStream(out);
		// The top frame is always drawn. afterSeparator starts true so that a leading separator
		// row isn't drawn twice; consecutive separators also collapse into one.
		TableDrawer.drawSeparator(stream, widths);
		boolean afterSeparator = true;
		for (Row row : rows) {
			if (row == Row.SEPARATOR) {
				if (!afterSeparator) {
					TableDrawer.drawSeparator(stream, widths);
				}
				afterSeparator = true;
			} else {
				if (row.orientation == null) {
					TableDrawer.drawSpanningCell(stream, widths, row.cells[0]);
				} else {
					TableDrawer.drawRow(stream, widths, row.orientation, row.cells);
				}
				afterSeparator = false;
			}
		}
		// The closing frame is drawn unless the last line is already a separator. An empty table
		// prints a single separator line.
		if (!afterSeparator) {
			TableDrawer.drawSeparator(stream, widths);
		}
		stream.flush();
		rows.clear();
		// Resetting the widths makes the builder reusable only after a new startTable.
		widths = null;
	}

	/** @throws IllegalStateException if the table is not started */
	protected void checkStarted() {
		if (widths == null) {
			throw new IllegalStateException("The table is not started.");
		}
	}

	/** A row of the table: cells, a spanning cell (no orientation) or a separator. */
	protected static class Row {

		/** The separator row. */
		protected static final Row SEPARATOR = new Row(null, null);

		protected final Orientation orientation;

		protected final String[] cells;

		protected Row(Orientation orientation, String[] cells) {
			this.orientation = orientation;
			this.cells = cells;
		}
	}

}

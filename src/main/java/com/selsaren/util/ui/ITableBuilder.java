package com.selsaren.util.ui;

/**
 * Builds a text table row by row, then prints it at once.
 * <p>
 * The table has fixed column widths, in characters. A cell's text longer than its column is wrapped
 * on several lines. Separator lines are drawn where asked, and around the whole table.
 */
public interface ITableBuilder {

	/** Alignment of a text within its cell. */
	enum Orientation {
		/** Aligned on the left. */
		LEFT,
		/** Centered. */
		CENTER,
		/** Aligned on the right. */
		RIGHT
	}

	/**
	 * Starts the table.
	 *
	 * @param columnWidths the width of each column, in characters
	 */
	void startTable(int[] columnWidths);

	/**
	 * Adds a row of cells, one per column; missing cells are left empty and a null cell is empty.
	 *
	 * @param orientation the alignment of the cells
	 * @param cells the cells, printed with their string form
	 */
	void addCells(Orientation orientation, Object... cells);

	/**
	 * Adds a row holding one cell that spans all columns, its text centered.
	 *
	 * @param text the text of the cell
	 */
	void addCenteredCell(String text);

	/** Adds a separator line. */
	void addLineSeparator();

	/** Ends the table and prints it to the output of the builder. */
	void endTableAndPrint();

}

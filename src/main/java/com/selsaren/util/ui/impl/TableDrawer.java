package com.selsaren.util.ui.impl;

import com.selsaren.util.ui.ITableBuilder.Orientation;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the lines of a text table: separators, rows of cells and cells spanning the whole table.
 * <p>
 * A row is drawn as "| a | b |" with each cell padded to its column width; a separator as
 * "+---+---+". A text longer than its cell is cut on several lines.
 */
public class TableDrawer {

	/**
	 * @param out an output stream
	 * @return out itself if it is a {@link PrintStream}, else a print stream writing to it and
	 *         flushing at each line
	 */
	public static PrintStream createPrintStream(OutputStream out) {
		// A new print stream flushes on println; a given PrintStream keeps its own flushing, hence
		// the flush in the builder.
		return out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
	}

	/**
	 * Draws a separator line.
	 *
	 * @param out the output
	 * @param widths the widths of the columns
	 */
	public static void drawSeparator(PrintStream out, int[] widths) {
		final StringBuilder sb = new StringBuilder("+");
		for (int width : widths) {
			// The + 2 covers the space on each side of the cell text: width 3 gives "+-----+".
			sb.append(repeat('-', width(width) + 2)).append('+');
		}
		out.println(sb);
	}

	/**
	 * Draws a row of cells, on as many lines as its longest cell needs.
	 *
	 * @param out the output
	 * @param widths the widths of the columns
	 * @param orientation the alignment of the texts
	 * @param cells the texts of the cells, one per column
	 */
	public static void drawRow(PrintStream out, int[] widths, Orientation orientation, String[] cells) {
		final List<List<String>> cellLines = new ArrayList<>(widths.length);
		// Starting at 1 makes a row print at least one line.
		int height = 1;
		for (int c = 0; c < widths.length; c++) {
			// cells needs at least one entry per column.
			final List<String> lines = wrap(cells[c], width(widths[c]));
			cellLines.add(lines);
			height = Math.max(height, lines.size());
		}
		for (int l = 0; l < height; l++) {
			final StringBuilder sb = new StringBuilder("|");
			for (int c = 0; c < widths.length; c++) {
				final List<String> lines = cellLines.get(c);
				final String text = l < lines.size() ? lines.get(l) : "";
				sb.append(' ').append(align(text, width(widths[c]), orientation)).append(" |");
			}
			out.println(sb);
		}
	}

	/**
	 * Draws one cell spanning all the columns, its text centered.
	 *
	 * @param out the output
	 * @param widths the widths of the columns
	 * @param text the text of the cell
	 */
	public static void drawSpanningCell(PrintStream out, int[] widths, String text) {
		// The spanning cell also takes the room of the inner borders (" | ") between columns.
		int inner = 3 * (widths.length - 1);
		for (int width : widths) {
			inner += width(width);
		}
		// For example, widths {3, 4} give 3 + 4 + 3 = 10, so the spanning row is as wide as "| aaa
		// | bbbb |".
		drawRow(out, new int[] { inner }, Orientation.CENTER, new String[] { text });
	}

	/**
	 * Cuts a text into lines of at most width characters, first at its line breaks.
	 */
	protected static List<String> wrap(String text, int width) {
		final List<String> lines = new ArrayList<>();
		// \R matches any line break, \r\n included. The limit -1 keeps trailing empty lines, so
		// "a\n" gives "a" and "".
		for (String line : text.split("\\R", -1)) {
			// An empty line would otherwise add nothing, since the loop below never runs for it.
			if (line.isEmpty()) {
				lines.add(line);
			}
			// Advances only if width is at least 1, which callers get by passing width(...).
			for (int start = 0; start < line.length(); start += width) {
				lines.add(line.substring(start, Math.min(line.length(), start + width)));
			}
		}
		return lines;
	}

	/**
	 * Pads a text of at most width characters to exactly width characters.
	 */
	protected static String align(String text, int width, Orientation orientation) {
		// free is never negative, because wrap keeps each line within width.
		final int free = width - text.length();
		switch (orientation) {
		case RIGHT:
			return repeat(' ', free) + text;
		case CENTER:
			// An odd extra space goes to the right: with free = 3, one space goes before the text
			// and two after.
			return repeat(' ', free / 2) + text + repeat(' ', free - free / 2);
		default:
			return text + repeat(' ', free);
		}
	}

	/** A column is at least one character wide. */
	protected static int width(int width) {
		// A zero or negative width is drawn as 1.
		return Math.max(1, width);
	}

	/** @return the character repeated count times, none if count is negative */
	protected static String repeat(char c, int count) {
		// String.repeat throws on a negative count, hence the clamp to 0.
		return String.valueOf(c).repeat(Math.max(0, count));
	}

}

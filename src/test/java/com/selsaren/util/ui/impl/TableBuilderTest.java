/*
 * Checks the text tables drawn by TableBuilder and by StopWatch, which prints its timings through
 * a table. It covers borders, padding, wrapping of long cells, and the checks on calls made in the
 * wrong order or with too many cells.
 */
package com.selsaren.util.ui.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.util.timing.impl.StopWatch;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.ITableBuilder.Orientation;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The layout of the text tables that the statistics, schema and timing printers draw.
 */
public class TableBuilderTest {

	@Test
	public void testStopWatchPrintsItsTimingsAsATable() {
		final StopWatch stopWatch = new StopWatch();
		stopWatch.start("load");
		stopWatch.stop("load");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		stopWatch.printTimings(stopWatch.getDefaultColumnsSizes(), out);
		final String[] lines = out.toString().split(System.lineSeparator());
		// Framed; headers wider than their column ("Parallelism" in 3) wrap on several lines
		assertTrue(lines[0].matches("\\+(-+\\+)+"));
		assertEquals(lines[0], lines[lines.length - 1]);
		assertTrue(lines[1].startsWith("| Timer "));
		boolean timerRow = false;
		for (String line : lines) {
			// Every row, the borders included, must be as wide as the top border, so header lines
			// that wrap are padded to that width too.
			assertEquals(line, lines[0].length(), line.length());
			timerRow |= line.startsWith("| load ");
		}
		assertTrue(out.toString(), timerRow);
	}

	@Test
	public void testLayout() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ITableBuilder table = new TableBuilder(out);
		// Columns of 5 and 3 characters are drawn 7 and 5 wide, with one space of padding on each
		// side, which gives the 15-character rows expected below.
		table.startTable(new int[] { 5, 3 });
		table.addCenteredCell("Title");
		table.addLineSeparator();
		// The Integer 7 fills the second column as text; in the next row, with RIGHT, the null
		// leaves its cell blank.
		table.addCells(Orientation.LEFT, "ab", 7);
		table.addCells(Orientation.RIGHT, "x", null);
		table.addLineSeparator();
		// Two separators in a row are drawn once
		table.addLineSeparator();
		// A long text wraps on several lines; a missing cell is empty
		table.addCells(Orientation.CENTER, "abcdefg");
		// Printing wraps "abcdefg" at the 5-character width into "abcde" and "fg". Centering "fg"
		// leaves 3 spare spaces, 1 put on the left and 2 on the right.
		table.endTableAndPrint();
		assertEquals(String.join(System.lineSeparator(),
				"+-------+-----+",
				"|    Title    |",
				"+-------+-----+",
				"| ab    | 7   |",
				"|     x |     |",
				"+-------+-----+",
				"| abcde |     |",
				"|  fg   |     |",
				"+-------+-----+",
				""), out.toString());
	}

	@Test
	public void testMisuse() {
		final TableBuilder table = new TableBuilder(new ByteArrayOutputStream());
		try {
			table.addCells(Orientation.LEFT, "a");
			fail("A table must be started first");
		} catch (IllegalStateException expected) {
		}
		table.startTable(new int[] { 4 });
		try {
			table.addCells(Orientation.LEFT, "a", "b");
			fail("More cells than columns");
		} catch (IllegalArgumentException expected) {
		}
	}

}

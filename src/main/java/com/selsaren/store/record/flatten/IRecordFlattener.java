package com.selsaren.store.record.flatten;

import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Copies data from within a store to its target structure using instructions.
 * Instructions essentially create an a way to navigate a tree by using writeable instructions without modifying a tree.
 * <p>
 * These instructions are represented using an array of int. Each one of them has this form:
 * <pre>
 * <code>
 *
 *    code (4 bits) |    arg1 (14 bits)    |    arg2 (14 bits)
 *     Position:
 *   bit 32  bit 28                      bit 14							    bit 0
 * </code>
 * </pre>
 *
 * <p>
 * For now, we are using the following instructions:<br/>
 * <ul>
 * <li><b>Copy</b> <code>code = 0</code> :
 * Copies data from the currently handled store (top of stack) to the destination store until the provided number of fields has been
 * treated.
 * <code>Arg1 = numberOfFields</code></li><br/>
 * <li><b>Move forward</b> <code>code = 2</code> :
 * Moves forward inside a tuple using the provided reference. it doesn't require any data to be flushed. The reference is simply used without
 * the parser pushing it in the stack
 * <code>Arg1 = reference index</code></li><br/>
 * <li><b>Use reference</b> <code>code = 4</code>:
 * Moves forward inside a tuple using the provided reference. References target will be pushed in the stack until another reference is used.
 * <code>Arg1 = reference index</code></li><br/>
 * <li><b>Move back</b> <code>code = 8</code> :
 * flush source data and go back to a previously visited record using an existing reference. It will change the status of current parsed tuple by
 * going back to a previous one.
 * <code>Arg1 = Backward jump</code></li><br/>
 * <li><b>Copy field</b> - <code>code = 12</code> :
 * A single field copy operation.
 * It is mainly used to both specify the index of a field at the source and the source of the data.
 * Arg1 and Arg2 will specify the source and destination fields for the copy operation.
 * <code>Arg 1 = from field index</code></b>
 * <code>Arg 2 = to field index</code></b>
 * </li><br/>
 * </ul>
 *
 * <p>
 * Positions are numbered starting from 0 (top of stack) and incremented by 1 with each reference use or move back.
 * Here is an example with a table AB =[A:left join->B] and its child table BC =[B: left join->c].
 * (Nothing is flattened)
 * We can create instructions to fetch all data from c projected onto a.
 * They would be: <br/><br/>
 * <code>
 *     [
 * { USE REFERENCE = references = {A->B}, position = 0 }<br/>
 * { USE REFERENCE = references = {B->C}, position = 1 }<br/>
 * { COPY = start = 0, Length = 1 }<br/>
 * { MOVE BACK = 1 (should not contain count as it is not used anymore later) }<br/>
 * { COPY = start = 0, Length = 1 },<br/>
 *    ]
 * </code>
 * </p>
 */
public interface IRecordFlattener {

	/**
	 * The top 4 bits hold the instruction code; getType shifts them down with an unsigned shift,
	 * so codes 8 and 12 come out positive even though the packed int is negative.
	 */
	final static int MASK_INSTRUCTION_TYPE = 0xF0000000;
	/**
	 * Bits 14 to 27 hold the first of two args, so both args of a copy-data word must be at most
	 * 16383.
	 */
	final static int MASK_FIRST_OF_TWO_ARGS = 0x0FFFC000;
	/**
	 * Bits 0 to 13 hold the second arg; it is the same mask as MASK_ONLY_ONE_ARG, so a one-arg
	 * instruction stores its arg where a two-arg one keeps its second arg.
	 */
	final static int MASK_SECOND_OF_TWO_ARGS = 0x00003FFF;
	final static int MASK_ONLY_ONE_ARG = 0x00003FFF;

	/**
	 * Largest value a 14-bit argument can hold. A larger argument is rejected for copy data but
	 * silently masked for one-arg instructions, for example 16384 packs as 0.
	 */
	final static int MAXIMAL_ARGS_VALUE = 0x00003FFF; // 2^14 - 1

	/**
	 * The code is shifted by 28, so code 12 gives 0xC0000000 and code 4 gives 0x40000000.
	 */
	final static int INSTRUCTION_TYPE_OFFSET = 28;
	final static int INSTRUCTION_LAST_ARG_OFFSET = 0;
	final static int INSTRUCTION_FIRST_ARG_OFFSET = 14;

	/**
	 * Code 0 means a copy header word has no bits in the code part; only its arg, the field count,
	 * is non-zero.
	 */
	final static int INSTRUCTION_COPY = 0x00000000;
	final static int INSTRUCTION_USE_REFERENCE = 0x00000004;
	final static int INSTRUCTION_MOVE_BACK = 0x00000008;
	/**
	 * Copy data words carry a from and a to field index and must directly follow a copy header,
	 * which gives their count.
	 */
	final static int INSTRUCTION_COPY_DATA = 0x0000000C;

	/**
	 * Moves forward one position in the stack without resolving the referenced rows.
	 */
	final static int INSTRUCTION_MOVE_FORWARD = 0x00000002;

	/**
	 * Flattens the rows on a given parallel writable record block.
	 * <p>
	 * Uses the flatten instructions to transfer the referenced data from sources to destination one row at a time.
	 * <p>
	 * If an the destination instance cannot accept all of the given rows, the behavior is undefined.
	 *
	 * @param rows Rows to be flattened (must not be <code>null</code> if <code>numRows</code> is not 0 )
	 * @param numRows Number of relevant entries in the array - 0 will result in no operations at all
	 * @param destination Destination where to write the given rows
	 */
	public void flatten(int[] rows, int numRows, IWritableRecordBlock<?> destination);

	/**
	 * Flattens the rows on a given parallel writable record block using a pre-allocated stack.
	 * <p>
	 * Uses the flatten instructions to transfer the referenced data from sources to destination one row at a time.
	 * <p>
	 * If an the destination instance cannot accept all of the given rows, the behavior is undefined.
	 *
	 * @param rows Rows to be flattened (must not be <code>null</code> if <code>numRows</code> is not)
	 * @param numRows Number of relevant entries in the array - 0 will result in no operations at all
	 * @param destination Destination where to write the given rows
	 * @param rowsStack A previously allocated rows replacement stack on which we may rely
	 *
	 * @return The stack that has been used: <code>rowsStack</code> if it was defined or a new stack
	 */
	public int[][] flatten(int[] rows, int numRows, IWritableRecordBlock<?> destination, int[][] rowsStack);

}

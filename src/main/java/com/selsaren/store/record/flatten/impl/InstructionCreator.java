package com.selsaren.store.record.flatten.impl;

import com.selsaren.store.record.flatten.IRecordFlattener;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Creates instructions of different type.
 * This class is used by different instruction creator.
 *
 *
 */
public class InstructionCreator {

	/**
	 * A copy instruction prepares the parser to copy a given amount of fields. For each copy, the instruction must be followed by the
	 * copy instruction that is composed of two indexes (from store and to store).
	 * @param numFields The number of copies to operate
	 * @return a packed version of a copy instruction
	 */
	public static int createCopyInstruction(int numFields) {
		// A field count above 16383 is masked instead of rejected, so it would disagree with the
		// data words that follow.
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_COPY, numFields);
	}

	/**
	 * A copy instruction data indicates where to find the field index in the store and where to copy it
	 * in the destination record. It can only be used after a copy instruction. The type of this instruction can be read
	 * with {@link RecordFlattener#getType(int)} and the from and to indexes can
	 * be fetched using : {@link RecordFlattener#getFirstArg(int)}(...) and {@link RecordFlattener#getSecondArg(int)}(...)
	 * @param from Reading index to use for copy
	 * @param to Index to copy to
	 * @return Copy instruction as an integer
	 */
	public static int createCopyInstructionData(int from, int to) {
		// Size max is MAXIMAL_ARGS_VALUE (0x00003FFF)
		int instruction = 0;
		// Fields above 14 bits would spill into other parts of the word, so copy-data args are
		// checked instead of masked.
		if (from > IRecordFlattener.MAXIMAL_ARGS_VALUE)
			throw new QuartetRuntimeException("Could not pack first arg of copy instruction, it is too large.");
		if (to > IRecordFlattener.MAXIMAL_ARGS_VALUE)
			throw new QuartetRuntimeException("Could not pack second arg of copy instruction, it is too large.");

		instruction += (from & IRecordFlattener.MASK_ONLY_ONE_ARG) << IRecordFlattener.INSTRUCTION_FIRST_ARG_OFFSET;
		instruction += (to & IRecordFlattener.MASK_ONLY_ONE_ARG) << IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET;
		// Code 12 shifted by 28 sets the sign bit, so the word is negative; getType uses an
		// unsigned shift to read it.
		instruction += IRecordFlattener.INSTRUCTION_COPY_DATA << IRecordFlattener.INSTRUCTION_TYPE_OFFSET;
		return instruction;
	}

	/**
	 * A use reference instruction will indicate to the parser to use a specific reference in order to move forward in the store graph.
	 * @param referenceId Position of the reference in the list of reference
	 * @return A use reference instruction
	 */
	public static int createUseReferenceInstruction(int referenceId) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_USE_REFERENCE, referenceId);
	}

	/**
	 * Creates a move forward instruction
	 * @param referenceId The reference to move forward
	 * @return A move forward instruction
	 */
	public static int createMoveForwardInstruction(int referenceId) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_MOVE_FORWARD, referenceId);
	}

	/**
	 * Creates a move back instruction
	 * @param amount The amount to move
	 * @return a move back instruction
	 */
	public static int createMoveBackInstruction(int amount) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_MOVE_BACK, amount);
	}

	/**
	 * Creates a new instruction using code and a single argument
	 * @param instructionCode The code to use
	 * @param arg The argument to use
	 * @return An instruction of packed int
	 */
	static int createOneArgInstruction(int instructionCode, int arg) {
		// The arg is masked to 14 bits with no range check, for example 16385 becomes 1.
		int instruction = 0;

		instruction += instructionCode << IRecordFlattener.INSTRUCTION_TYPE_OFFSET;
		// Size max is MAXIMAL_ARGS_VALUE (0x00003FFF)
		instruction += (arg & IRecordFlattener.MASK_ONLY_ONE_ARG)
				<< IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET;
		return instruction;
	}



}

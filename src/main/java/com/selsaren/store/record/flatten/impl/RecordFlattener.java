package com.selsaren.store.record.flatten.impl;

import com.selsaren.store.IRecordSet;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.store.ref.IConcreteReference;

/**
 * See {@link IRecordFlattener} for informations on what is a {@link IRecordFlattener}.
 *
 * See {@link FlattenInstructionCreator} to know how to create the instructions used by this class to flatten datas.
 *
 */
public class RecordFlattener implements IRecordFlattener {

	/** Format of the flatten record */
	protected final IRecordFormat format;
	/** Flattening instructions */
	protected final int[] instructions;
	/** SourcesFields (source fields for each destination position) */
	protected final int[][] srcFields;
	/** Destination fields */
	protected final int[][] dstFields;
	/** Defines, for each position in the stack, the parent position to use for moving back operations */
	protected final int[] prevPosition;
	/** Store partition stack for almost all contained instructions moving from a tuple to another */
	protected final IStorePartitionView[] partitionStack;

	/**
	 * Constructor
	 * @param basePartition The base partition to flatten
	 * @param instructions The instructions to apply
	 * @param format The format of the records used in the instructions
	 */
	public RecordFlattener(
			IStorePartitionView basePartition,
			int[] instructions,
			IRecordFormat format) {
		this.format = format;
		this.instructions = instructions;

		// Each navigation instruction uses a new stack slot, even a move back, so the size is 1
		// plus the count of navigation words.
		final int requiredStackSize = computeRequiredStackSize(instructions);
		this.srcFields = new int[requiredStackSize][];
		this.dstFields = new int[requiredStackSize][];

		this.prevPosition = new int[requiredStackSize];
		this.partitionStack = new IStorePartitionView[requiredStackSize];

		// Set SourceFields using instruction value
		parseInstructions(basePartition, instructions, format);
	}

	/**
	 * Parses the flatten instructions to fill the partition stack and the copied fields of each stack position
	 * @param basePartition The base partition to copy the datas from
	 * @param instructions The instructions to parse
	 * @param format The format of the flatten record
	 */
	protected void parseInstructions(IStorePartitionView basePartition,
			int[] instructions,
			IRecordFormat format) {
		// Maps a depth along the current path (order) to the stack slot that last held it. Move
		// back uses it to find the slot to reuse.
		final int[] orderToPosition = new int[partitionStack.length];
		int position = 0;
		int order = 0;

		partitionStack[0] = basePartition;

		for (int instructionIdx = 0; instructionIdx < instructions.length; instructionIdx += 1) {
			final int instruction = instructions[instructionIdx];

			switch (getType(instruction)) {
			case IRecordFlattener.INSTRUCTION_COPY:

				// The following numCopies words are copy data and are consumed here, so the outer
				// loop skips them.
				int numCopies = getUniqueArg(instruction);
				int[] fromFields = new int[numCopies];
				int[] toFields = new int[numCopies];
				for (int i = 0; i < numCopies; i++) {
					instructionIdx++;
					final int dataInstr = instructions[instructionIdx];

					fromFields[i] = getFirstArg(dataInstr);
					toFields[i] = getSecondArg(dataInstr);
				}

				// Copy fields are keyed by stack position, so each position should get at most one
				// copy group, or the last one wins.
				srcFields[position] = fromFields;
				dstFields[position] = toFields;
				break;

			case IRecordFlattener.INSTRUCTION_USE_REFERENCE:
			case IRecordFlattener.INSTRUCTION_MOVE_FORWARD:
				int referenceIndex = getUniqueArg(instruction);
				IConcreteReference reference = partitionStack[position].getConcreteReference(referenceIndex);
				position += 1;

				order += 1;

				orderToPosition[order] = position;
				partitionStack[position] = reference.getTargetPartition();
				break;

			case IRecordFlattener.INSTRUCTION_MOVE_BACK:
				// Moving back lowers the depth but still takes a new slot; the new slot takes the
				// earlier slot's partition and remembers it in prevPosition.
				order -= getUniqueArg(instruction);

				position += 1;

				partitionStack[position] = partitionStack[orderToPosition[order]];
				prevPosition[position] = orderToPosition[order];

				// Later move backs to this depth now resolve to the new slot.
				orderToPosition[order] = position;
				break;

			default:
				onUnrecognizedInstruction(instruction);
				break;
			}
		}
	}

	/**
	 * Flatten a set of records. This implementation allocates a new rows stack on each call. To reuse a stack, prefer
	 * {@link #flatten(int[], int, IWritableRecordBlock, int[][])}
	 */
	@Override
	public void flatten(int[] rows, int numRows, IWritableRecordBlock<?> destination) {
		flatten(rows, numRows, destination, null);
	}

	@Override
	public int[][] flatten(int[] rows, int numRows, IWritableRecordBlock<?> destination, int[][] rowsStack) {
		// With zero rows nothing is done, and the given stack, which may be null, is returned as
		// is.
		if (numRows == 0) {
			return rowsStack;
		}
		if (rowsStack == null) {
			int stackSize = partitionStack.length;
			rowsStack = new int[stackSize][];
			// Slot 0 is not allocated because it always takes the caller's rows array.
			for (int i = 1; i < stackSize; i++) {
				// A new stack is sized for numRows; a reused stack must be at least that large for
				// each slot.
				rowsStack[i] = new int[numRows];
			}
		}

		if (partitionStack.length != rowsStack.length) {
			throw new IllegalArgumentException("Invalide rows stack length, expected " + partitionStack.length
					+ " but was " + rowsStack.length);
		}

		assert rows.length >= numRows;
		final int[] instructions = this.instructions;
		// Reserve result space
		destination.ensureCapacity(numRows);

		// The source store rows always correspond to their position in the array. The row at position 0 in the first array of the stack
		// is at a source position 0, the one position 1 corresponds to a source position 1,
		rowsStack[0] = rows;
		int position = 0;
		for (int instructionIdx = 0; instructionIdx < instructions.length; instructionIdx++) {
			int instruction = instructions[instructionIdx];

			switch (getType(instruction)) {

			case IRecordFlattener.INSTRUCTION_COPY:

				final int[] currentRows = rowsStack[position];
				final int[] toFields = dstFields[position];

				final int numCopies = toFields.length;
				// Skips the copy data words, since dstFields already holds them from parsing.
				instructionIdx += numCopies;

				int notEmpty = 0;
				for (int i = 0; i < numCopies; ++i) {
					final int fieldIndex = toFields[i];
					// Write datas
					notEmpty = format.writeDefault(destination, fieldIndex, currentRows, numRows);
				}

				if (notEmpty > 0) {
					// Copy datas from stack. There should be at least one value that has not failed
					transfer(position, currentRows, destination, numRows);
				}
				break;

			case IRecordFlattener.INSTRUCTION_MOVE_FORWARD:
				position += 1;
				break;

			case IRecordFlattener.INSTRUCTION_USE_REFERENCE:
				final int[] rs = rowsStack[position];

				final int ref = getUniqueArg(instruction);
				final IConcreteReference reference = partitionStack[position].getConcreteReference(ref);

				position += 1;

				// Target rows go into the next slot's array; the source stays in the previous
				// slot.
				flushReferenceRows(position - 1, reference, rs, rowsStack[position], numRows);
				break;

			case IRecordFlattener.INSTRUCTION_MOVE_BACK:

				position += 1;
				// A move back points the new slot at the earlier slot's row array without copying
				// it.
				rowsStack[position] = rowsStack[prevPosition[position]];
				break;

			default:
				onUnrecognizedInstruction(instruction);
				break;

			}
		}

		// The stack is returned so the caller can reuse it for calls with no more rows than it was
		// sized for.
		return rowsStack;
	}

	/**
	 * Transfers the given number of rows from the store at the current position to the destination row block.
	 *
	 * To be overridden similarly to {@link #flushReferenceRows(int, IConcreteReference, int[], int[], int)}
	 *
	 * @param stackPosition Current position within the stack
	 * @param currentRows Rows to transfer
	 * @param destination Destination block
	 * @param numRows Number of transferred rows
	 */
	protected void transfer(int stackPosition, int[] currentRows, IWritableRecordBlock<?> destination, int numRows) {
		// Retrieve the appropriate partition/store and transfer its datas
		final IStorePartitionView partition = partitionStack[stackPosition];

		final IRecordSet recordSet = partition.getRecords();
		recordSet.transfer(currentRows, srcFields[stackPosition], destination, dstFields[stackPosition], numRows);
	}

	/**
	 * Creates a new reusable rows stack (row indices are not initialized)
	 * @return a new reusable rows stack
	 */
	public int[][] createRowStack() {
		return new int[partitionStack.length][];
	}

	/**
	 * Moves forward for a given reference the source row indices (<code>currentRows</code>) and flush them into
	 * the output row indices (<code>newRows</code>).
	 *
	 * Is mainly useful when overriding the {@link #flatten(int[], int, IWritableRecordBlock, int[][])} function
	 * is necessary. For example, when we need to modify one of the target reference of the transferred datas.
	 *
	 * @param stackPosition Current position within the stack
	 * @param reference Reference to follow
	 * @param currentRows Source row indices
	 * @param newRows Output row indices
	 * @param numRows Number of considered rows
	 */
	protected void flushReferenceRows(int stackPosition, IConcreteReference reference, int[] currentRows, int[] newRows, int numRows) {
		reference.transferReferencedRows(currentRows, newRows, numRows);
	}

	/**
	 * Computes the needed size of the stack that will be used to handle sub rows
	 * @param instructions Instructions to check
	 * @return the stack position to use
	 */
	protected static int computeRequiredStackSize(int[] instructions) {
		// Starts at 1 for the base store slot.
		int count = 1;
		for (final int instruction : instructions) {

			switch (getType(instruction)) {
			case INSTRUCTION_COPY:
			// Copy data words are skipped here; without this case they would count as unknown.
			case INSTRUCTION_COPY_DATA:
				break;

			case IRecordFlattener.INSTRUCTION_MOVE_BACK:
			case IRecordFlattener.INSTRUCTION_MOVE_FORWARD:
			case IRecordFlattener.INSTRUCTION_USE_REFERENCE:
				count++;
				break;

			default:
				onUnrecognizedInstruction(instruction);
				break;
			}
		}

		return count;
	}

	/**
	 * Throws an {@link IllegalArgumentException} with details on the given unrecognized instruction
	 * @param instruction The unrecognized instruction
	 */
	protected static void onUnrecognizedInstruction(int instruction) {
		throw new IllegalArgumentException(
				"Unrecognized instruction type for instruction " + instruction
				+ " with type " + getType(instruction));
	}

	/**
	 * Returns the type of instruction from the packed int containing it
	 * @param instruction The instruction to parse
	 * @return The type of the instruction
	 */
	public final static int getType(int instruction) {
		return (instruction & IRecordFlattener.MASK_INSTRUCTION_TYPE) >>> IRecordFlattener.INSTRUCTION_TYPE_OFFSET;
	}

	/**
	 * Returns the numArg of instruction from the packed int containing it. Assumes the instruction contains a unique arg
	 * @param instruction The instruction to parse
	 * @return The numArg of the instruction
	 */
	public final static int getUniqueArg(int instruction) {
		// The unique arg shares bits 0 to 13 with the second arg of a two-arg word.
		return (instruction & IRecordFlattener.MASK_ONLY_ONE_ARG) >> IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET;
	}

	/**
	 * Returns the first numArg of instruction from the packed int containing it. Should only be used for instruction with two args
	 * @param instruction The instruction to parse
	 * @return the first numArg of instruction from the packed int containing it
	 */
	public final static int getFirstArg(int instruction) {
		return (instruction & IRecordFlattener.MASK_FIRST_OF_TWO_ARGS) >> IRecordFlattener.INSTRUCTION_FIRST_ARG_OFFSET;
	}

	/**
	 * Returns the second numArg of instruction from the packed int containing it. Should only be used for instruction with two args
	 * @param instruction The instruction to parse
	 * @return the second numArg of instruction from the packed int containing it
	 */
	public final static int getSecondArg(int instruction) {
		return (instruction & IRecordFlattener.MASK_SECOND_OF_TWO_ARGS) >> IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET;
	}

	/**
	 * Prints the flatten instructions
	 * @param flatteningInstructions The instructions to print
	 */
	public static void printInstructions(int[] flatteningInstructions) {
		String NL = System.getProperty("line.separator");

		StringBuilder sb = new StringBuilder();

		sb.append("Flattening instructions").append(NL);
		for (int inst : flatteningInstructions) {
			switch (RecordFlattener.getType(inst)) {

			case IRecordFlattener.INSTRUCTION_COPY:
				int numCopies = RecordFlattener.getUniqueArg(inst);
				sb.append("Copy ").append(numCopies).append(" field(s).");
				break;
			case IRecordFlattener.INSTRUCTION_COPY_DATA:
				sb.append("Copy field ").append(RecordFlattener.getFirstArg(inst)).append(" into field ")
				.append(RecordFlattener.getSecondArg(inst)).append('.');
				break;
			case IRecordFlattener.INSTRUCTION_MOVE_FORWARD:
				int numUselessMove = RecordFlattener.getUniqueArg(inst);
				sb.append("Use useless reference ").append(numUselessMove).append('.');
				break;
			case IRecordFlattener.INSTRUCTION_USE_REFERENCE:
				int numUsedReference = RecordFlattener.getUniqueArg(inst);
				sb.append("Use reference ").append(numUsedReference).append('.');
				break;
			case IRecordFlattener.INSTRUCTION_MOVE_BACK:
				sb.append("Move back " + RecordFlattener.getUniqueArg(inst) + " times.");
				break;

			default:
				onUnrecognizedInstruction(inst);
				break;
			}
			sb.append(NL);
		}
		System.out.println(sb.toString());
	}


}

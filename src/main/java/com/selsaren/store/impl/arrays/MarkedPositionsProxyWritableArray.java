/*
 * Forwards every read and write to an underlying array while watching for the first write or add
 * that touches one of a fixed set of marked field positions. On that first touch, if copying is
 * enabled, the marked fields of the current row are copied from the record set into a one-row
 * holder before the write goes through, so the holder keeps the values as they were.
 * setUnderlyingCopy or setUnderlyingNonCopy must be called before each row to reset this tracking.
 * Afterwards callers can ask whether a marked field was changed and read the saved old values.
 */
package com.selsaren.store.impl.arrays;

import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.chunk.IWritableArray;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.impl.SingleRowWritableRecordBlock;

public class MarkedPositionsProxyWritableArray implements IWritableArray {

	protected IWritableArray underlying;
	protected boolean copyOldValue;
	protected int row;
	/**
	 * One-row block laid out with the record set's format; after a snapshot it holds the prior
	 * values of the marked fields.
	 */
	final SingleRowWritableRecordBlock previousValuesHolderRecordBlock;
	protected final IRecordSet records;
	protected final int[] indexesToCopy;
	protected final Bitmap markedPositions;
	protected boolean wentThroughMarkedPositions;

	public MarkedPositionsProxyWritableArray(IRecordSet records, int[] markedPositionsArray){

		this.records = records;
		previousValuesHolderRecordBlock = new SingleRowWritableRecordBlock(records.getRecordFormat());

		// The bitmap is sized to the format's field count, so every marked position must lie
		// inside it.
		markedPositions = new Bitmap(Bitmap.computeTargetCapacity(records.getRecordFormat().getFieldCount()));
		for(int fieldToMark : markedPositionsArray) {
			markedPositions.set(fieldToMark);
		}

		copyOldValue = true;
		// The same array serves as both source and target columns in the transfer, so old values
		// land in the holder at their own field positions.
		indexesToCopy = markedPositionsArray;
	}

	public void checkForUpdates(int position){
		// Only the first marked write per row does any work; later ones, even to other marked
		// fields, are skipped until a setter resets the flag.
		if(!wentThroughMarkedPositions) {
			if(markedPositions.get(position)) {
				wentThroughMarkedPositions = true;
				if(copyOldValue) {
					// The transfer runs before the caller's write reaches the underlying array.
					records.transfer(
							new int[] {row},
							indexesToCopy,
							previousValuesHolderRecordBlock,
							indexesToCopy,
							1);
				}
			}
		}
	}

	@Override
	public void writeLong(int position, long value) {
		checkForUpdates(position);
		underlying.writeLong(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		checkForUpdates(position);
		underlying.writeInt(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		checkForUpdates(position);
		underlying.writeFloat(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		checkForUpdates(position);
		underlying.writeDouble(position, value);
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		checkForUpdates(position);
		underlying.writeBoolean(position, value);
	}

	@Override
	public void write(int position, Object value) {
		checkForUpdates(position);
		underlying.write(position, value);
	}

	@Override
	public void addLong(int position, long addedValue) {
		checkForUpdates(position);
		underlying.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		checkForUpdates(position);
		underlying.addInt(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		checkForUpdates(position);
		underlying.addFloat(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		checkForUpdates(position);
		underlying.addDouble(position, addedValue);
	}

	/**
	 * Reads never trigger the snapshot.
	 */
	@Override
	public long readLong(int position) {
		return underlying.readLong(position);
	}

	@Override
	public int readInt(int position) {
		return underlying.readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return underlying.readFloat(position);
	}

	@Override
	public double readDouble(int position) {
		return underlying.readDouble(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return underlying.readBoolean(position);
	}

	@Override
	public Object read(int position) {
		return underlying.read(position);
	}

	@Override
	public boolean isNull(int position) {
		return underlying.isNull(position);
	}

	public boolean hasModifiedMarkedPositions() {
		return wentThroughMarkedPositions;
	}

	public void setUnderlyingCopy(IWritableArray underlying, int row){
		this.underlying = underlying;
		this.wentThroughMarkedPositions = false;
		this.row = row;
		this.copyOldValue = true;
	}

	/**
	 * Leaves the row unchanged and turns off copying, so marked writes are still flagged but the
	 * holder keeps whatever an earlier snapshot put there.
	 */
	public void setUnderlyingNonCopy(IWritableArray underlying){
		this.underlying = underlying;
		this.wentThroughMarkedPositions = false;
		this.copyOldValue = false;
	}

	public IRecord getOldMarkedValuesRecord() {
		return previousValuesHolderRecordBlock.getRecord();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder()
			.withChild(underlying.getMemoryStatistic())
			.withChild(previousValuesHolderRecordBlock.getRecord().getMemoryStatistic())
			.withCreatorClass(getClass())
			.build();
	}

}

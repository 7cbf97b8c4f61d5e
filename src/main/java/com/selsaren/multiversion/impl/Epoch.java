package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

import java.io.Serializable;

/**
 * <p>
 * Default implementation for {@link IEpoch}.
 * </p>
 */
public class Epoch implements IEpoch, Serializable {

	/**
	 * Constant defining a default initial epoch that is part of the master
	 * branch.
	 */
	public static final Epoch INITIAL_EPOCH = new Epoch(0L, MASTER_BRANCH_NAME, false, 0L);

	/** Serial version UID */
	private static final long serialVersionUID = -1946387135519127796L;

	/**
	 * The epoch id.
	 */
	protected final long epoch;

	/**
	 * Timestamp of the epoch.
	 */
	protected final long timestamp;

	/**
	 * If set, the epoch has a name. Defaults to <code>null</code> .
	 */
	protected volatile String name;

	/**
	 * The branch of the epoch.
	 */
	protected final String branch;

	/**
	 * <code>true</code> is the epoch is a non permanent what-if scenario on this epoch id.
	 */
	protected final boolean shadow;

	/**
	 * Public constructor with timestamp set to the current system time and is part of the master branch.
	 *
	 * @param epoch the epoch id.
	 *
	 * @see #Epoch(long, long)
	 */
	public Epoch(long epoch) {
		this(epoch, System.currentTimeMillis());
	}

	/**
	 * Public constructor that is part of the master branch.
	 *
	 * @param epoch The epoch id.
	 * @param timestamp The timestamp for the epoch.
	 *
	 * @see #Epoch(long, String, boolean, long)
	 */
	public Epoch(long epoch, long timestamp) {
		this(epoch, MASTER_BRANCH_NAME, false, timestamp);
	}

	/**
	 * Public constructor with timestamp set to the current system time.
	 *
	 * @param epoch The epoch id.
	 * @param branch The branch of the epoch.
	 * @param shadow <code>true</code> if the epoch is a what-if scenario
	 */
	public Epoch(long epoch, String branch, boolean shadow) {
		this(epoch, branch, shadow, System.currentTimeMillis());
	}

	/**
	 * Public constructor.
	 *
	 * @param epoch
	 * @param branch
	 * @param shadow
	 * @param timestamp The timestamp for the epoch.
	 */
	public Epoch(long epoch, String branch, boolean shadow, long timestamp) {
		this(epoch, branch, shadow, timestamp, null);
	}

	/**
	 * Public constructor.
	 *
	 * @param epoch
	 * @param branch
	 * @param shadow
	 * @param timestamp
	 * @param name
	 */
	public Epoch(long epoch, String branch, boolean shadow, long timestamp, String name) {
		// A null branch falls back to master, while an empty branch name is rejected.
		super();
		this.epoch = epoch;
		if(null == branch) {
			this.branch = MASTER_BRANCH_NAME;
		} else if(branch.equals("")){
			throw new IllegalArgumentException("The branch cannot be an empty String. epoch=" + epoch);
		} else {
			this.branch = branch;
		}
		this.shadow = shadow;
		this.timestamp = timestamp;
		this.name = name;
	}

	/**
	 * The copy is shallow, so it shares the branch and name strings. Since Epoch does not
	 * implement Cloneable, super.clone() throws here and null is returned.
	 */
	@Override
	public Epoch clone() {
		try {
			return (Epoch) super.clone();
		} catch (CloneNotSupportedException e) { return null; }
	}

	@Override
	public long getId() {
		return epoch;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public boolean isShadow() {
		return shadow;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The name is the only mutable field. It is volatile so that a rename is visible to other
	 * threads, and it is left out of equals and hashCode.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Only the id is printed, so two epochs on different branches with the same id print
		// identically.
		return Long.toString(this.epoch);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (this.epoch ^ (this.epoch >>> 32));
		result = prime * result + this.branch.hashCode();
		result = prime * result + (this.shadow ? 1231 : 1237);
		result = prime * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Epoch other = (Epoch) obj;
		if (this.epoch != other.epoch)
			return false;
		if (!this.branch.equals(other.branch))
			return false;
		if (this.shadow != other.shadow)
			return false;
		if (this.timestamp != other.timestamp)
			return false;
		return true;
	}

}

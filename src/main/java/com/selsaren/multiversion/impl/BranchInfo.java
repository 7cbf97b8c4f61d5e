package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IBranchInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Structure holding immutable information about a branch.
 * </p>
 */
public class BranchInfo implements IBranchInfo {

	/**
	 * Name of the branch.
	 */
	protected final String name;

	/**
	 * Epoch id where the branch has been created.
	 */
	protected final long forkPoint;

	/**
	 * Parent branch from which the branch has
	 * been created. May be <code>null</code>
	 * if the branch has no parent.
	 */
	protected final String parentBranch;

	/**
	 * Epoch id of the first epoch of the branch.
	 */
	protected final long start;

	/**
	 * Epoch id of the last epoch of the branch.
	 */
	protected final long end;

	/**
	 * Current head. Must not be greater than end.
	 */
	protected final long head;

	/**
	 * Constructor for a branch without parent, assuming that
	 * start==end==head (there is only one epoch in the branch).
	 *
	 * @param name
	 * @param start start, end and head of the branch
	 */
	public BranchInfo(String name, long start) {
		// A fork point of -1 and a null parent mark a root branch; toString omits the parent part
		// whenever the parent is null.
		this(name, -1L, null, start, start, start);
	}

	/**
	 * Full constructor.
	 *
	 * @param name
	 * @param forkPoint
	 * @param parentBranch
	 * @param start
	 * @param end
	 * @param head
	 */
	public BranchInfo(String name, long forkPoint, String parentBranch, long start, long end, long head) {
		// Only head against end is checked; start, forkPoint and a null name pass through
		// unchecked.
		if(head > end) {
			throw new IllegalArgumentException(String.format("head=%d , end=%d", head, end));
		}
		this.name = name;
		this.forkPoint = forkPoint;
		this.parentBranch = parentBranch;
		this.start = start;
		this.end = end;
		this.head = head;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getForkPoint() {
		return forkPoint;
	}

	@Override
	public String getParentBranch() {
		return parentBranch;
	}

	@Override
	public long getStart() {
		return start;
	}

	@Override
	public long getEnd() {
		return end;
	}

	@Override
	public long getHead() {
		return head;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		// Prints the name, then the parent with the fork point in parentheses, start, head only
		// when it differs from end, then end. For example: BranchInfo [name='b', parent='master'
		// (5), start=6, head=8, end=9].
		b.append("BranchInfo [name='").append(name).append('\'');
		if(null != parentBranch) {
			b.append(", parent='").append(parentBranch).append("' (").append(forkPoint).append(')');
		}
		b.append(", start=").append(start);
		if(head != end) {
			b.append(", head=").append(head);
		}
		b.append(", end=").append(end);
		b.append("]");

		return b.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XOR-ing its high and low halves, the same scheme
		// Long.hashCode uses.
		result = prime * result + (int) (end ^ (end >>> 32));
		result = prime * result + (int) (forkPoint ^ (forkPoint >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (int) (head ^ (head >>> 32));
		result = prime * result + ((parentBranch == null) ? 0 : parentBranch.hashCode());
		result = prime * result + (int) (start ^ (start >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		// An exact class match keeps equals symmetric with subclasses: a subclass instance never
		// equals a BranchInfo holding the same fields.
		if(getClass() != obj.getClass()) {
			return false;
		}
		BranchInfo other = (BranchInfo) obj;
		if(end != other.end) {
			return false;
		}
		if(forkPoint != other.forkPoint) {
			return false;
		}
		if(name == null) {
			if(other.name != null) {
				return false;
			}
		} else if(!name.equals(other.name)) {
			return false;
		}
		if(head != other.head) {
			return false;
		}
		if(parentBranch == null) {
			if(other.parentBranch != null) {
				return false;
			}
		} else if(!parentBranch.equals(other.parentBranch)) {
			return false;
		}
		if(start != other.start) {
			return false;
		}
		return true;
	}

	/**
	 * @param infos
	 * @return a set of branch names for these branches.
	 */
	public static Set<String> extractBranchNames(Collection<? extends IBranchInfo> infos) {
		// Duplicate names collapse, so the set can be smaller than the input collection.
		Set<String> r = new HashSet<>(infos.size());
		for(IBranchInfo branch : infos) {
			r.add(branch.getName());
		}
		return r;
	}

	/**
	 * @param infos
	 * @return a name -> branch map for these branches.
	 */
	public static <B extends IBranchInfo> Map<String, B> asMap(Collection<? extends B> infos) {
		// When two infos share a name, the one iterated later overwrites the earlier one.
		Map<String, B> r = new HashMap<>(infos.size());
		for(B info : infos) {
			r.put(info.getName(), info);
		}
		return r;
	}

}

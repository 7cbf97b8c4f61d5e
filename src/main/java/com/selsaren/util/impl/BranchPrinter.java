package com.selsaren.util.impl;

import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.impl.BranchInfo;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Small printer of a branch history
 */
public class BranchPrinter {

	protected final static char emptyChar = ' ';
	protected final static char vertical = '|';
	protected final static char releasedPrefix = '(';
	protected final static char releasedSuffix = ')';

	protected final static String beforeFork = vertical + "  ";
	protected final static String fork = "+- ";
	protected final static String lastFork = fork;
	protected final static String afterFork = "   ";
	protected final static String epochSeparator = " -- ";

	protected final StringBuilder result;
	/**
	 * Indentation written before each child line; push/pop pairs keep it at the depth of the node
	 * currently being visited.
	 */
	protected final ReversibleStringBuilder childPrefix = new ReversibleStringBuilder();

	/**
	 * Constructor
	 *
	 * @param result the builder the tree is written to
	 */
	public BranchPrinter(StringBuilder result) {
		this.result = result;
	}

	/**
	 * Prints the tree of the given branches.
	 * 
	 * @param infos the branches to print
	 * @param notReleased the epochs that are not released
	 * @return the printed tree
	 * @throws IllegalArgumentException if the branches cannot be organized as a tree
	 */
	protected static String print(Collection<? extends IBranchInfo> infos, TLongSet notReleased)
			throws IllegalArgumentException {
		final StringBuilder result = new StringBuilder();
		new BranchPrinter(result).visit(BNode.build(infos), notReleased);
		return result.toString();
	}

	/**
	 * Prints the branch tree of the given version history.
	 * 
	 * @param vh the version history
	 * @return the printed tree
	 * @throws IllegalArgumentException if the branches cannot be organized as a tree
	 */
	public static String print(IVersionHistory<? extends IVersion> vh) throws IllegalArgumentException {
		return print(vh.getBranches(), vh.getNotReleasedEpochs());
	}

	/**
	 * Writes the given node and its children into the result.
	 * 
	 * @param node the node to write
	 * @param notReleased the epochs that are not released
	 */
	protected void visit(BNode node, TLongSet notReleased) {
		// Push and get meta data
		childPrefix.push();
		final IBranchInfo info = node.info;
		final NavigableMap<Long, SortedSet<BNode>> childs = node.children;
		// Write header (before elements)
		if (!childs.containsKey(info.getStart()) && info.getStart() != info.getEnd()) {
			boolean released = !notReleased.contains(info.getStart());
			StringBuilder tmpBuilder = new StringBuilder();
			if (released) {
				tmpBuilder.append(releasedPrefix);
			}
			tmpBuilder.append(info.getStart());
			if (released) {
				tmpBuilder.append(releasedSuffix);
			}
			tmpBuilder.append(epochSeparator);
			result.append(tmpBuilder);
			// Pads the child prefix by the header width so vertical bars of later forks line up
			// under their epoch numbers.
			childPrefix.append(emptyChar, tmpBuilder.length());
		}

		// Write elements
		for (Long child : childs.keySet()) {
			final long fork = child;
			boolean released = !notReleased.contains(fork);
			int padding;
			// Number
			padding = result.length();
			if (released) {
				result.append(releasedPrefix);
			}
			result.append(fork);
			padding = result.length() - 1 - padding;
			if (released) {
				result.append(releasedSuffix);
			}
			childPrefix.append(emptyChar, padding);
			// Vertical lines
			childPrefix.push(vertical);
			if (released) {
				// Released epochs have a closing parenthesis after the digit, so one more blank is
				// needed to keep the next column aligned.
				childPrefix.append(emptyChar, 1);
			}
			// Add link
			if (info.getEnd() != fork) {
				result.append(epochSeparator);
				childPrefix.append(emptyChar, epochSeparator.length());
			}
		}

		// Write footer (last elements)
		if (!childs.containsKey(info.getEnd())) {
			result.append(info.getEnd());
		}
		result.append("   [").append(info.getName()).append(']');

		// Write child
		for (SortedSet<BNode> child : childs.descendingMap().values()) {
			// Drops the bar of this fork point and everything to its right, leaving only the bars
			// of forks further left.
			childPrefix.pop(); // Remove previous information
			BNode lastNode = child.last();
			for (BNode c : child) {
				result.append(System.lineSeparator());
				result.append(childPrefix);
				if (lastNode != c) {
					result.append(fork);
					// A non-last sibling keeps a bar so the next sibling's "+- " stays connected.
					childPrefix.push(beforeFork);
				} else {
					result.append(lastFork);
					childPrefix.push(afterFork);
				}
				visit(c, notReleased);
				childPrefix.pop();
			}
		}
		// Matches the push at the top of this method, restoring the prefix to what the caller had.
		childPrefix.pop();
	}

	/**
	 * CharSequence over a StringBuilder whose length can be saved with push and restored with pop,
	 * used as a stack of indentation segments.
	 */
	protected static class ReversibleStringBuilder implements CharSequence {
		protected final StringBuilder underlying;
		protected final TIntArrayList indexes = new QIntArrayList();

		public ReversibleStringBuilder() {
			this(new StringBuilder());
		}

		public ReversibleStringBuilder(StringBuilder underlying) {
			this.underlying = underlying;
		}

		public StringBuilder getUnderlying() {
			return this.underlying;
		}

		/**
		 * @return the depth of the stack
		 */
		public int getDepth() {
			return this.indexes.size();
		}

		/**
		 * push the current position
		 *
		 * @return this
		 */
		public ReversibleStringBuilder push() {
			this.indexes.add(this.underlying.length());
			return this;
		}

		/**
		 * Pop and set back the current position to the previous value
		 *
		 * @return this
		 */
		public ReversibleStringBuilder pop() {
			// Throws if called more times than push.
			int length = this.indexes.removeAt(this.indexes.size() - 1);
			this.underlying.setLength(length);
			return this;
		}

		/**
		 * push() + append(value)
		 *
		 * @param value the string to add
		 * @return this
		 */
		public ReversibleStringBuilder push(String value) {
			return this.push().append(value);
		}

		/**
		 * append the value to the current builder
		 *
		 * @param value the string to add
		 * @return this
		 */
		public ReversibleStringBuilder append(String value) {
			this.underlying.append(value);
			return this;
		}

		/**
		 * push() + append(value)
		 *
		 * @param value the string to add
		 * @return this
		 */
		public ReversibleStringBuilder push(Object value) {
			return this.push().append(value);
		}

		/**
		 * append the value to the current builder
		 *
		 * @param value the string to add
		 * @return this
		 */
		public ReversibleStringBuilder append(Object value) {
			this.underlying.append(value);
			return this;
		}

		/**
		 * Push() + append(value)
		 *
		 * @param ch the element to push
		 * @return this
		 */
		public ReversibleStringBuilder push(char ch) {
			return this.push().append(ch);
		}

		/**
		 * Append the element to the string builder
		 *
		 * @param ch the element to push
		 * @return this
		 */
		public ReversibleStringBuilder append(char ch) {
			this.underlying.append(ch);
			return this;
		}

		/**
		 * Appends the element the given number of times
		 *
		 * @param ch the element to append
		 * @param times the number of times it is appended
		 * @return this
		 */
		public ReversibleStringBuilder append(char ch, int times) {
			for (int i = 0; i < times; i++) {
				this.append(ch);
			}
			return this;
		}

		@Override
		public int length() {
			return this.underlying.length();
		}

		@Override
		public char charAt(int index) {
			return this.underlying.charAt(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return this.underlying.subSequence(start, end);
		}

		@Override
		public String toString() {
			return this.underlying.toString();
		}
	}

	/**
	 * Node of a tree
	 */
	static class BNode {
		/**
		 * Siblings sharing a fork point are sorted by start epoch, then by name; two nodes equal
		 * on both collapse into one entry of the TreeSet.
		 */
		protected final static Comparator<BNode> comp = new Comparator<BNode>() {
			@Override
			public int compare(BNode o1, BNode o2) {
				IBranchInfo info1 = o1.info;
				IBranchInfo info2 = o2.info;
				// First order by start epoch
				int c = Long.compare(info1.getStart(), info2.getStart());
				if (0 != c) {
					return c;
				}

				// Then lexicographical
				return info1.getName().compareTo(info2.getName());
			}
		};

		/** The branch info */
		protected final IBranchInfo info;

		/**
		 * The children nodes, organized by fork point. Ordered by increasing fork
		 * point.
		 */
		protected final NavigableMap<Long, SortedSet<BNode>> children = new TreeMap<>();

		/**
		 * Constructor
		 *
		 * @param info the branch info
		 */
		public BNode(IBranchInfo info) {
			this.info = info;
		}

		/**
		 * Add a child
		 *
		 * @param toAdd The branch to add
		 * @throws IllegalArgumentException if toAdd parent branch name is not this.
		 */
		protected void add(IBranchInfo toAdd) throws IllegalArgumentException {
			// Throws NullPointerException instead when toAdd has no parent branch.
			if (!toAdd.getParentBranch().equals(this.info.getName())) {
				throw new IllegalArgumentException(toAdd.toString());
			}
			SortedSet<BNode> set = this.children.get(toAdd.getForkPoint());
			if (null == set) {
				set = new TreeSet<>(comp);
				this.children.put(toAdd.getForkPoint(), set);
			}
			set.add(new BNode(toAdd));
		}

		/**
		 * Does *this* or one of this subnode matched with the given predicate ?
		 *
		 * @param p the predicate
		 * @return true as soon as a node matches
		 */
		public boolean anyMatch(Predicate<BNode> p) {
			// Depth-first, stopping at the first match; callers rely on this to add a branch to
			// exactly one parent.
			if (p.test(this)) {
				return true;
			}
			for (Collection<BNode> c : this.children.values()) {
				for (BNode n : c) {
					if (n.anyMatch(p)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return this.info.getName();
		}

		/**
		 * Build a tree from a collection of branches
		 *
		 * @param infos The collection of branches info
		 * @return The root BNode of the tree
		 * @throws IllegalArgumentException if there is more than one root, or if the
		 *         branches cannot be linked together
		 */
		public static BNode build(Collection<? extends IBranchInfo> infos) throws IllegalArgumentException {
			// Copied so matched branches can be removed without touching the caller's collection.
			final List<IBranchInfo> remaining = new LinkedList<>(infos);
			// Find root
			IBranchInfo rootInfo = null;
			{
				final Iterator<IBranchInfo> it = remaining.iterator();
				while (it.hasNext()) {
					IBranchInfo branchInfo = it.next();
					// A root is a branch without parent; if none exists the root node is built
					// with a null info.
					if (null != branchInfo.getParentBranch()) {
						continue;
					}
					if (null != rootInfo) {
						throw new IllegalArgumentException("Severals roots: " + infos);
					}
					rootInfo = branchInfo;
					it.remove();
				}
			}
			// Build root
			final BNode root = new BNode(rootInfo);
			// Build every nodes
			while (!remaining.isEmpty()) {
				final int size = remaining.size();
				{
					final Iterator<IBranchInfo> it = remaining.iterator();
					while (it.hasNext()) {
						final IBranchInfo info = it.next();
						Predicate<BNode> addProc = new Predicate<BNode>() {
							@Override
							public boolean test(BNode parentCandidate) {
								if (parentCandidate.info.getName().equals(info.getParentBranch())) {
									parentCandidate.add(info);
									return true;
								}
								return false;
							}
						};
						if (root.anyMatch(addProc)) {
							it.remove();
						}
					}
				}
				// No branch could be attached, so their parents are absent from the input.
				if (remaining.size() == size) {
					// We made no progress
					// Try to add generic parent node to link existing subtree together:
					final Set<String> parentBranches = new TreeSet<>();
					final Set<String> remainingBranches = new HashSet<>();
					for (IBranchInfo info : remaining) {
						parentBranches.add(info.getParentBranch());
						remainingBranches.add(info.getName());
					}
					// Find a parent branch
					parentBranches.removeAll(remainingBranches);
					if (parentBranches.isEmpty()) {
						throw new IllegalArgumentException(remaining.toString() + " " + infos.toString());
					}
					// The TreeSet makes the chosen missing parent the smallest name, so the result
					// does not depend on input order.
					String missingBranch = parentBranches.iterator().next();
					// Build a fake branch info, that use root revision
					long start = Long.MAX_VALUE;
					long end = 0;
					for (IBranchInfo info : remaining) {
						if (!missingBranch.equals(info.getParentBranch())) {
							continue;
						}
						start = Math.min(start, info.getForkPoint());
						end = Math.max(end, info.getForkPoint());
					}
					assert start != Long.MAX_VALUE : missingBranch + " " + remaining.toString();
					IBranchInfo parentInfo = new BranchInfo(missingBranch, root.info.getStart(), root.info.getName(), start, end, end);
					// Add this fake parent branch to the parent
					root.add(parentInfo);
				}
			}
			return root;
		}
	}

	/**
	 * for test purpose
	 *
	 * @param args unused
	 * @throws ClassNotFoundException
	 */
	public static void main(String[] args) throws ClassNotFoundException {
		final String branch1 = "b1";
		final String branch2 = "b2";
		final String branch3 = "b3";
		final String branch4 = "b4";
		final String branch8 = "b8 (base 5)";
		// Epochs absent from this set are printed in parentheses as released.
		TLongSet notReleased = new TLongHashSet(new long[] { 7, 11, 3, 10000 });
		{
			List<IBranchInfo> infos = Arrays.asList(
					create(IEpoch.MASTER_BRANCH_NAME, 0, 7),
					create(branch1, 2, IEpoch.MASTER_BRANCH_NAME, 3, 3),
					create(branch2, 5, IEpoch.MASTER_BRANCH_NAME, 6, 11),
					create(branch3, 7, IEpoch.MASTER_BRANCH_NAME, 8, 10),
					create(branch4, 11, branch2, 12, 13),
					create("b5 (base 2)", 2, IEpoch.MASTER_BRANCH_NAME, 14, 15),
					create("b6 (b1 3)", 3, branch1, 21, 21),
					create("b7 (b1 3)", 3, branch1, 22, 22),
					create(branch8, 5, IEpoch.MASTER_BRANCH_NAME, 23, 250),
					create("b9 (b8)", 240, branch8, 241, 241)
			);
			System.out.println(BranchPrinter.print(infos, notReleased));
		}
		{
			int point = 10000;
			List<IBranchInfo> infos = Arrays.asList(
					create(IEpoch.MASTER_BRANCH_NAME, point, point),
					create(branch1, point, IEpoch.MASTER_BRANCH_NAME, 101, 102),
					create(branch2, point, IEpoch.MASTER_BRANCH_NAME, 103, 104)
			);
			System.out.println();
			System.out.println(BranchPrinter.print(infos, notReleased));
		}
		{
			// No branch b1 is given, so the builder inserts a synthetic b1 under the master
			// branch.
			List<IBranchInfo> infos = Arrays.asList(
					create(IEpoch.MASTER_BRANCH_NAME, 0, 7),
					create(branch2, 11, branch1, 15, 16),
					create(branch3, 12, branch1, 17, 18),
					create(branch4, 17, branch3, 19, 19),
					create("b5", 15, branch2, 20, 20)
			);
			System.out.println();
			System.out.println(BranchPrinter.print(infos, notReleased));
		}

	}

	private static IBranchInfo create(String name, long start, long end) {
		return create(name, -1, null, start, end);
	}

	private static IBranchInfo create(String name, long forkPoint, String parentBranch, long start, long end) {
		return new BranchInfo(name, forkPoint, parentBranch, start, end, end);
	}
}

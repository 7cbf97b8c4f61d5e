package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the {@link IMemoryStatistic} nodes. A node holds its own footprint; the footprints that it
 * reports are the totals of its subtree, its children's included.
 */
public abstract class AMemoryStatistic implements IMemoryStatistic {

	/** Bytes of the header of an array on the heap */
	protected static final long ARRAY_HEADER = 16L;
	/** Bytes of a reference on the heap */
	protected static final long REFERENCE = 8L;
	/** Objects on the heap take a multiple of this count of bytes */
	protected static final long ALIGNMENT = 8L;

	/** Name of the monitored instance */
	protected String name;
	/** Bytes held on the heap by the monitored instance itself, apart from its children */
	protected long onHeapFootPrint;
	/** Bytes held off the heap by the monitored instance itself, apart from its children */
	protected long offHeapFootPrint;
	/** The child statistics */
	protected List<IMemoryStatistic> children;
	/** The attributes, by name */
	protected Map<String, IStatisticAttribute> attributes;

	/**
	 * @param name the name of the monitored instance
	 * @param onHeapFootPrint the bytes held on the heap by the instance itself
	 * @param offHeapFootPrint the bytes held off the heap by the instance itself
	 * @param children the child statistics, copied
	 * @param attributes the attributes, copied
	 */
	protected AMemoryStatistic(String name, long onHeapFootPrint, long offHeapFootPrint,
			Collection<? extends IMemoryStatistic> children, Map<String, IStatisticAttribute> attributes) {
		this.name = name;
		this.onHeapFootPrint = onHeapFootPrint;
		this.offHeapFootPrint = offHeapFootPrint;
		// The constructor copies the children and attributes, so later changes to the caller's
		// collections do not reach this node.
		this.children = new ArrayList<>(children);
		this.attributes = new HashMap<>(attributes);
	}

	/**
	 * @param componentType the class of the elements, primitive or not
	 * @param length the length of the array
	 * @return the bytes that an array of this type and length takes on the heap
	 */
	public static long arrayHeapFootPrint(Class<?> componentType, long length) {
		final long elementSize;
		if (componentType == boolean.class || componentType == byte.class) {
			elementSize = 1L;
		} else if (componentType == char.class || componentType == short.class) {
			elementSize = 2L;
		} else if (componentType == int.class || componentType == float.class) {
			elementSize = 4L;
		} else if (componentType == long.class || componentType == double.class) {
			elementSize = 8L;
		} else {
			// Any non-primitive component type counts one reference per element.
			elementSize = REFERENCE;
		}
		final long size = ARRAY_HEADER + elementSize * length;
		// Rounds up to a multiple of ALIGNMENT: 3 ints take 16 + 12 = 28 bytes, reported as 32. An
		// empty array takes the 16-byte header.
		return (size + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
	}

	/**
	 * @param type the type of the elements, as {@link Types} encodes it
	 * @param length the count of elements
	 * @return the bytes that these elements take in direct memory
	 */
	public static long arrayDirectFootPrint(int type, long length) {
		final int elementSize = Types.getLength(type);
		// Direct memory has no header and no alignment. A type whose length is not positive counts
		// REFERENCE bytes per element.
		return (elementSize > 0 ? elementSize : REFERENCE) * length;
	}

	@Override
	public Collection<IMemoryStatistic> getChildren() {
		// This returns the live list, so changes made through it change the totals.
		return this.children;
	}

	@Override
	public IMemoryStatistic append(IMemoryStatistic... children) {
		return append(Arrays.asList(children));
	}

	@Override
	public IMemoryStatistic append(Collection<? extends IMemoryStatistic> children) {
		// Children are added to those held, never replacing them.
		this.children.addAll(children);
		return this;
	}

	@Override
	public Map<String, IStatisticAttribute> getAttributes() {
		return this.attributes;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @return the bytes held off the heap by the monitored instance and its children
	 */
	@Override
	public long getOffHeapFootPrint() {
		// The subtree is walked again on each call, so the cost grows with its size. A child
		// appended twice is counted twice.
		long total = this.offHeapFootPrint;
		for (IMemoryStatistic child : this.children) {
			total += child.getOffHeapFootPrint();
		}
		return total;
	}

	/**
	 * @return the bytes held on the heap by the monitored instance and its children
	 */
	@Override
	public long getOnHeapFootPrint() {
		// Same walk as the off-heap total: each call covers the whole subtree.
		long total = this.onHeapFootPrint;
		for (IMemoryStatistic child : this.children) {
			total += child.getOnHeapFootPrint();
		}
		return total;
	}

	@Override
	public void setChildren(Collection<IMemoryStatistic> children) {
		// The children are copied, as in the constructor.
		this.children = new ArrayList<>(children);
	}

	@Override
	public void setAttributes(Map<String, IStatisticAttribute> attributes) {
		// Unlike the constructor, this keeps the caller's map itself, so later changes to that map
		// show here.
		this.attributes = attributes;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param onHeapFootPrint the bytes held on the heap by the monitored instance itself, apart from
	 *        its children
	 */
	@Override
	public void setOnHeapFootPrint(long onHeapFootPrint) {
		this.onHeapFootPrint = onHeapFootPrint;
	}

	/**
	 * @param offHeapFootPrint the bytes held off the heap by the monitored instance itself, apart
	 *        from its children
	 */
	@Override
	public void setOffHeapFootPrint(long offHeapFootPrint) {
		this.offHeapFootPrint = offHeapFootPrint;
	}

}

/*
 * Wraps another native allocator, forwarding each allocate and free call while counting live
 * allocations per power-of-two size bucket (its "order"). When sampling is on, it also records a
 * random subset of allocation call stacks, with one counting tree per order. The bucket is counted
 * before the wrapped allocation and decremented after the wrapped free; both calls map the byte
 * count to an order the same way. startMemorySampling resets the shared counter, the moduli and
 * the trees under the instance lock. Each tree is locked both when stacks are added and when
 * reports walk it, and JMX operations start and stop sampling and print text reports.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.store.impl.MultiVersionStoreMonitor;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public class TrackerNativeMemoryAllocator implements INativeMemoryAllocator {

    ///////////////////////////
    ////    Stack tracking
    ///////////////////////////
    /**
     * Represent the maximum stack depth to track
     */
    public static final String MAX_STACKTRACE_DEPTH_PROPERTY = "qfs.mmap.sampling.depth";

    /**
     * If true, will start sampling the allocations on startup
     */
    public static final String START_ON_INIT_PROPERTY = "qfs.mmap.sampling.start";

    /**
     * The percent of allocations (0-100) to sample
     */
    public static final String SAMPLING_PERCENT_PROPERTY = "qfs.mmap.sampling.percent";


    /** Default maximum depth. */
    public static final int MAX_STACKTRACE_DEPTH_DEFAULT = 30;

    /**
     * Read once when the class loads, so setting the property later has no effect; it bounds how
     * many frames each sampled stack keeps.
     */
    public static final int MAX_STACKTRACE_DEPTH = Integer.getInteger(MAX_STACKTRACE_DEPTH_PROPERTY, MAX_STACKTRACE_DEPTH_DEFAULT);

    /**
     * It just does not make sense to track every allocations. Rather we track 1 allocation out of {@code samplingModulo}
     */
    protected static final double DEFAULT_SAMPLING_PERCENT = 1.0;

    /**
     * Number of top stack frames to skip when registering a stack trace, so that the frames of the generic
     * allocation functions are cut and only the allocation specific part of the stack traces is kept.
     */
    protected static final int SAMPLING_STACKTRACE_DEPTH = 3;

    /** Trees keeping track of the memory usage. Indexed by order.*/
    protected final Tree<StackTraceElement, LongAdder>[] trees;

    /**
     * See {@link #sampleAlloc(int)}
     */
    protected final AtomicInteger samplingModulo = new AtomicInteger();

    /**
     * See {@link #sampleAlloc(int)}
     */
    protected final AtomicInteger nextSamplingModulo = new AtomicInteger();

    /**
     * See {@link #sampleAlloc(int)}
     */
    protected final AtomicLong currentAllocs = new AtomicLong();

    /**
     * As soon as this is true, allocations will be sampled using the stack trace
     */
    volatile boolean sampleMemoryAllocs = false;

    ///////////////////////////
    ////    Memory tracking
    ///////////////////////////

    /** Number of live allocations. Indexed by order. */
    protected final LongAdder[] memoryTracking;

    ///////////////////////////

    protected INativeMemoryAllocator underlying;

    /**
     * Allocates 64 buckets and 64 trees, one per possible order, each with a null-keyed root whose
     * counter becomes that order's total sample count.
     */
    public TrackerNativeMemoryAllocator(INativeMemoryAllocator underlying) {
        this.underlying = underlying;
        memoryTracking = new LongAdder[Long.BYTES * 8];
        trees = (Tree<StackTraceElement, LongAdder>[]) QfsArrays.genericArray(Tree.class, Long.BYTES * 8);
        for (int i = 0; i < memoryTracking.length; i++) {
            memoryTracking[i] = new LongAdder();
            trees[i] = new Tree<>(null, new LongAdder());
        }
        if (Boolean.getBoolean(START_ON_INIT_PROPERTY)) {
            // When sampling starts at init, the percent must lie in (0, 100]; a non-numeric value
            // makes Double.parseDouble throw NumberFormatException here.
            double percent = Double.parseDouble(System.getProperty(SAMPLING_PERCENT_PROPERTY, String.valueOf(DEFAULT_SAMPLING_PERCENT)));
            if (percent <= 0.0 || percent > 100.0) {
                throw new IllegalArgumentException("The sampling percoent should be between 0.0 and 100.0  .");
            }
            startMemorySampling(percent);
        }
    }

    @Override
    public long allocateMemory(long bytes, int numaNodeId) {
        trackAlloc(bytes);
        return underlying.allocateMemory(bytes, numaNodeId);
    }

    @Override
    public void freeMemory(long address, long bytes, int numaNodeId) {
        underlying.freeMemory(address, bytes, numaNodeId);
        trackFree(bytes);
    }

    @Override
    public int getNode() {
        // Always reports node 0, whatever node the wrapped allocator uses.
        return 0;
    }

    protected void trackAlloc(long bytes) {
        // Order is ceil(log2(bytes)): 4096 gives 4095 with 52 leading zeros, so order 12, while
        // 4097 gives order 13 and 1 gives order 0. Sizes from 1 to 2^63 land in buckets 0 to 63.
        int order = 64 - Long.numberOfLeadingZeros(bytes - 1);
        memoryTracking[order].increment();

        sampleAlloc(order);
    }


    ////////////////////////////////////////////////////
    ///// Memory Sampling
    ////////////////////////////////////////////////////

    protected void sampleAlloc(int order) {
        // A volatile read keeps the cost low while sampling is off.
        if (!sampleMemoryAllocs) {
            return;
        }

        // Sample one allocation out of a randomized number of allocations, shared by all the threads.
        long nbrAllocs = currentAllocs.getAndIncrement();
        // The counter is shared by all threads, and an allocation is sampled when its index is a
        // multiple of the current modulo.
        if (nbrAllocs % nextSamplingModulo.get() == 0) {
            synchronized (this) {
                // We need to recheck the condition in case another thread beat us right before "synchronized"
                if (nbrAllocs % nextSamplingModulo.get() == 0) {
                    // A new modulo is drawn uniformly from 1 to 2*samplingModulo-1 (1 to 199 at 1
                    // percent), so the sampled positions don't follow a fixed stride. With
                    // samplingModulo 1 the only value is 1 and every allocation is sampled.
                    nextSamplingModulo.set(ThreadLocalRandom.current().nextInt(1, samplingModulo.get() * 2));

                    Tree<StackTraceElement, LongAdder> tree = trees[order];
                    // Index 0 is the innermost frame, so after the skipped frames the first kept
                    // frame becomes a child of the root, with callers sitting deeper in the tree.
                    StackTraceElement[] fullStack = Thread.currentThread().getStackTrace();
                    contributeStackTraceToTree(fullStack, tree, SAMPLING_STACKTRACE_DEPTH, MAX_STACKTRACE_DEPTH, 1);
                }
            }
        }
    }

    /**
     * Keep only the part of the stack trace starting at {@code start} and increment the tree nodes accordingly
     */
    protected static void contributeStackTraceToTree(StackTraceElement[] fullStack, Tree<StackTraceElement, LongAdder> tree, int start, int max, long increment) {
        // Locks the tree because its HashMap children are not thread-safe, and report walks take
        // the same lock.
        synchronized (tree) {
            int totalMax = start + max;
            // Keeps at most max frames, taken after the first start frames.
            StackTraceElement[] stackToSave = Arrays.copyOfRange(fullStack, start, Math.min(fullStack.length, totalMax));
            if (stackToSave.length > max) {
                stackToSave[max] = new StackTraceElement(fullStack.length - start + " more elements", "...", "", -1);
            }

            // Every node on the path gets the increment, the root included, so each node counts
            // the samples that passed through it.
            Node<StackTraceElement, LongAdder> parent = tree.root;
            for (int i = 0; i < stackToSave.length; i++) {
                parent.v.add(increment);
                StackTraceElement childKey = stackToSave[i];
                Node<StackTraceElement, LongAdder> child = parent.getChild(childKey);
                if (child == null) {
                    // addChild returns the replaced mapping from HashMap.put, not the new node,
                    // hence the lookup right after.
                    parent.addChild(childKey, new LongAdder());
                    child = parent.getChild(childKey);
                }
                parent = child;
            }

            // The loop moved to the last frame's node without counting it, so it is counted here.
            parent.v.add(increment);
        }
    }

    protected void trackFree(long bytes) {
        // Same ceil(log2) order as trackAlloc, so a free must pass the allocation's original size
        // to hit the same bucket.
        int order = 64 - Long.numberOfLeadingZeros(bytes - 1);
        memoryTracking[order].decrement();
    }

    /**
     * The percent becomes an integer modulo of 100/percent: 1.0 gives 100, 2.5 gives 40 and 100
     * gives 1, while anything that truncates to 0 is raised to 1.
     */
    public void startMemorySampling(double samplingFreq) {
        if (sampleMemoryAllocs) {
            throw new IllegalStateException("Memory sampling is currently running. Please stop the current one.");
        }
        synchronized (this) {
            // Reset
            samplingModulo.set(Math.max(1, (int) (100.0 / samplingFreq)));
            nextSamplingModulo.set(samplingModulo.get());
            // Earlier samples are discarded: each tree loses its children and root total before
            // the flag is set.
            for (int i = 0; i < trees.length; i++) {
                trees[i].root.children.clear();
                trees[i].root.v.reset();
            }
            sampleMemoryAllocs = true;
        }
    }

    @JmxOperation(
            desc = "Start the memory sampling",
            name = "startMemorySampling",
            params = "The frequency at which to sample, in % of allocations. Default to 1."
    )
    public void jmxStartMemorySampling(String samplingFreq) {
        // A null or unparsable argument falls back to 1 percent, and unlike the constructor no
        // range check is done here.
        startMemorySampling(tryParseDouble(samplingFreq, 1.0));
    }

    @JmxOperation(
            desc = "Stop the memory sampling",
            name = "stopMemorySampling",
            params = {}
    )
    public void stopMemorySampling() {
        // Only the flag is cleared, so the collected trees stay until the next start and can still
        // be reported.
        sampleMemoryAllocs = false;
        // A null threshold selects the 5 percent default; the report is printed to standard output
        // and the returned string is dropped.
        jmxReportMemorySampling(null);
    }

    @JmxOperation(
            desc = "Report the collected memory sampling.",
            name = "reportMemorySampling",
            params = "Minimum percentage of contribution to the total for a stacktrace element to be returned in the report (as a number between 0 and 100). Default to 5"
    )
    public String jmxReportMemorySampling(String thresholdStr) {
        // The threshold is a percent of each order's total samples.
        double threshold = tryParseDouble(thresholdStr, 5.0);
        // Orders above the highest bucket with live allocations are not printed even if they were
        // sampled, and order 0 is always printed.
        int lastNonZero = maxAllocatedOrder();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= lastNonZero; i++) {
            Tree<StackTraceElement, LongAdder> tree = trees[i];
            sb.append(System.lineSeparator())
                    .append("===============================================================").append(System.lineSeparator())
                    .append("For order ").append(i).append(':').append(System.lineSeparator())
                    .append(System.lineSeparator());
            treeToString(tree, threshold, sb);
            sb.append(System.lineSeparator())
                    .append("===============================================================").append(System.lineSeparator());
        }
        String res = sb.toString();
        System.out.println(res);
        return res;
    }

    @JmxOperation(
            desc = "Report the memory usage for this allocator.",
            name = "printMemoryUsage",
            params = {}
    )
    public String jmxReportMemoryUsage() {
        int lastNonZero = maxAllocatedOrder();
        long memoryUsage = 0;

        int[] histo = new int[lastNonZero + 1];
        for (int i = 0; i <= lastNonZero; i++) {
            histo[i] = memoryTracking[i].intValue();
            // Each live allocation is counted at its bucket's upper bound 2^i, so 10 live
            // allocations in order 10 add 10240 bytes. Sizes above MMAP_THRESHOLD but below a page
            // are counted as a full page instead.
            long nbrBytes = 1L << i;
            if (nbrBytes > MmapNativeMemoryAllocator.MMAP_THRESHOLD && nbrBytes < PAGE_SIZE) {
                nbrBytes = PAGE_SIZE;
            }
            memoryUsage += histo[i] * nbrBytes;
        }

        String stringHist = MultiVersionStoreMonitor.getStringHistogram(histo,
                "Allocation size in bytes", "Number of live allocations", new MultiVersionStoreMonitor.ILegendBuilder() {
                @Override
                public String legendFor(int i) {
                    return "2^" + (i) + " -- 2^" + (i + 1) + "-1";
                }
            });

        String memoryReport = stringHist;
        memoryReport += "\n";
        memoryReport += "Total estimated memory usage = " + MessageUtil.printDataSize(memoryUsage);
        // The report is printed to standard output and also returned to the JMX caller.
        System.out.println(memoryReport);
        return memoryReport;
    }

    /**
     * Expose the underlying allocator as a JMX child.
     */
    @JmxChildren
    public Map<String, Object> getChildren() {
        Map<String, Object> children = new HashMap<>();
        // Keyed by the wrapped allocator's simple class name, so it shows up as one child under
        // that name.
        children.put(underlying.getClass().getSimpleName(), underlying);
        return children;
    }

    /**
     * Scans from the top bucket down and returns 0 when no bucket is non-zero, so reports always
     * cover at least order 0.
     */
    protected int maxAllocatedOrder() {
        int lastNonZero = 0;
        for (int i = memoryTracking.length - 1; i >= 0; i--) {
            if (memoryTracking[i].intValue() != 0) {
                lastNonZero = i;
                break;
            }
        }
        return lastNonZero;
    }

    /**
     * Null or non-numeric input yields the default instead of throwing.
     */
    private double tryParseDouble(String str, double defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    ////////////////////////////////////////////////////
    ///// Tree utils
    ////////////////////////////////////////////////////

    protected static class Tree<KEY, VALUE> {
        /**
         * The root's key is null, and its value gathers the total of all samples added to the
         * tree.
         */
        final Node<KEY, VALUE> root;

        protected Tree(KEY k, VALUE v) {
            this.root = new Node<>(k, v);
        }
    }

    protected static class Node<KEY, VALUE> {
        /**
         * Children are keyed by stack frame through equals and hashCode, so equal frames from
         * different samples share one node.
         */
        final HashMap<KEY, Node<KEY, VALUE>> children = new HashMap<>();
        final KEY key;
        final VALUE v;

        protected Node(KEY k, VALUE v) {
            this.key = k;
            this.v = v;
        }

        protected Node<KEY, VALUE> addChild(KEY key, VALUE v) {
            // Replaces any existing child with the same key and returns the replaced node, or null
            // if there was none.
            return children.put(key, new Node<>(key, v));
        }

        protected Node<KEY, VALUE> getChild(KEY key) {
            return children.get(key);
        }
    }

    /**
     * Holds the tree lock for the whole walk and returns the builder's full content, including
     * text appended before this tree.
     */
    protected static String treeToString(Tree<StackTraceElement, LongAdder> tree, double threshold, StringBuilder res) {
        synchronized (tree) {
            treeChildrenToString(tree, tree.root, 0, threshold, res);
        }
        return res.toString();
    }

    protected static void treeChildrenToString(Tree<StackTraceElement, LongAdder> tree, Node<StackTraceElement, LongAdder> parent, int level, double threshold, StringBuilder sb) {
        List<Node<StackTraceElement, LongAdder>> list = new ArrayList<>(parent.children.values());
        // Children are sorted by count, largest first, so the first child under the threshold can
        // end the loop.
        Collections.sort(list, new Comparator<Node<StackTraceElement, LongAdder>>() {
            @Override
            public int compare(Node<StackTraceElement, LongAdder> o1, Node<StackTraceElement, LongAdder> o2) {
                return -1 * Long.compare(o1.v.longValue(), o2.v.longValue());
            }
        });
        // T is the share of the root total and P the share of the parent. With 200 samples at the
        // root, a parent of 100 and a child of 50, the child's line shows T 25.00% P 50.00% (50).
        double total = tree.root.v.doubleValue();
        for (Node<StackTraceElement, LongAdder> el : list) {
            long value = el.v.longValue();
            double percentTotal = 100.0 * value / total;
            if (percentTotal < threshold) {
                // Later siblings are no larger because of the sort, so returning here drops them
                // and their subtrees.
                return;
            }
            indent(level, sb)
                    .append(el.key)
                    .append(" T ").append(String.format("%.2f", percentTotal)).append("%")
                    .append(" P ").append(String.format("%.2f", 100.0 * value / parent.v.doubleValue())).append("%")
                    .append(" (").append(value).append(")")
                    .append(System.lineSeparator());
            // Recursion depth is bounded by the stored stack length, at most MAX_STACKTRACE_DEPTH
            // frames.
            treeChildrenToString(tree, el, level + 1, threshold, sb);
        }
    }

    protected static StringBuilder indent(int level, StringBuilder sb) {
        for (int i = 0; i < level; i++) {
            sb.append("|  ");
        }
        return sb;
    }
}

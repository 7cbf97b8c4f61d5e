/*
 * Generates the Java source of a fixed-capacity binary heap over one primitive type, emitting one
 * class per combination of ordering, element type and whether an int index travels with each
 * value. generateBody drives the output by calling the append methods in a fixed sequence. Each
 * method writes one section through the inherited startLine, indent and outdent helpers, with a
 * blank line between sections. The three final fields, set once in the constructor, decide every
 * branch. max picks direct or mirrored indexing and the comparison direction, withIndices adds a
 * parallel int array and the statements that keep it in step, and type selects the names and which
 * nextX method does real work. main emits all sixteen variants.
 */
package com.selsaren.heap.impl;

import com.selsaren.compiler.impl.ACompiler;
import com.selsaren.util.impl.QfsArrays;

import java.io.IOException;

/**
 * Overrides generateBody and getClassName from ACompiler; every other method here only appends
 * text to the generated class.
 */
public class HeapCompiler extends ACompiler<HeapCompiler> {

    /**
     * When true, the generated heap keeps its root at queue[0] and the children of logical node p
     * at 2p+1 and 2p+2. When false, every logical position p is stored at queue.length - 1 - p, so
     * the root lives in the last slot, the heap grows toward the front, and all comparisons are
     * flipped.
     */
    protected final boolean max;
    /**
     * When true, a parallel int array queueIndices is declared and every move of a value in add,
     * poll, sort and the nextX methods is copied to it; getArrayIndices and peekIndex are emitted
     * as well.
     */
    protected final boolean withIndices;
    /**
     * Its simple name goes into the class name, the vector import, the vector construction and
     * getPrimitiveName. The nextX generators compare it with Double, Float, Integer and Long, so
     * any other Number class yields a heap whose four nextX methods all throw
     * UnsupportedOperationException.
     */
    protected final Class<? extends Number> type;

    /**
     * @param max Should generate a MaxHeap or a MinHeap
     * @param withIndices should the generated heap have associated indices
     * @param type The type of primitive that should be used
     */
    public HeapCompiler(final boolean max, final boolean withIndices, final Class<? extends Number> type) {
        // These are the package segments handed to ACompiler, so every generated class is placed
        // in com.selsaren.heap.impl.
        super("com", "selsaren", "heap", "impl");
        this.max = max;
        this.withIndices = withIndices;
        this.type = type;
    }

    @Override
    protected void generateBody() {
        // Sections are appended strictly in this order because output is written sequentially:
        // imports come before the class header, the header (which calls indent) comes before any
        // member, and appendClassEnd comes last to lower the indent and close the brace.
        this.appendImports();
        this.startLine().append("\n");
        this.appendClassDeclaration();
        this.startLine().append("\n");
        this.appendAttributes();
        this.startLine().append("\n");
        this.appendConstructor();
        this.startLine().append("\n");
        this.appendGetArrayMethod();
        this.startLine().append("\n");
        // getArrayIndices and peekIndex read queueIndices, which is only declared when withIndices
        // is set, so both are emitted under the same flag.
        if (withIndices) {
            this.appendGetArrayIndicesMethod();
            this.startLine().append("\n");
        }
        this.appendAddMethod();
        this.startLine().append("\n");
        this.appendPollMethod();
        this.startLine().append("\n");
        this.appendSortMethod();
        this.startLine().append("\n");
        this.appendPeekMethod();
        this.startLine().append("\n");
        if (withIndices) {
            this.appendPeekIndexMethod();
            this.startLine().append("\n");
        }
        // All four nextX methods carry @Override and are emitted for every type; only the one
        // matching type holds the draining logic, while the others delegate by widening or throw.
        this.appendNextDoubleMethod();
        this.startLine().append("\n");
        this.appendNextFloatMethod();
        this.startLine().append("\n");
        this.appendNextIntMethod();
        this.startLine().append("\n");
        this.appendNextLongMethod();
        this.startLine().append("\n");
        this.appendGetUnderlyingArrayMethod();
        this.startLine().append("\n");
        this.appendHasNextMethod();
        this.startLine().append("\n");
        this.appendSizeMethod();
        this.startLine().append("\n");
        this.appendToStringMethod();
        this.startLine().append("\n");
        this.appendClassEnd();
        this.startLine().append("\n");

    }

    @Override
    protected String getClassName() {
        // Builds names such as MaxHeapDouble or MinHeapLongWithIndices. The same string names the
        // class in appendClassDeclaration and its constructor in appendConstructor, so the two
        // always agree.
        return (max ? "Max" : "Min") +   "Heap"+ type.getSimpleName() + (withIndices ? "WithIndices" : "");
    }

    /**
     * Delegates to the inherited overload with the boxed simple name, for example "Integer". The
     * result is the element type used for queue, add's parameter, poll's return type and the local
     * copies in the generated code.
     */
    protected String getPrimitiveName(){
        return getPrimitiveName(type.getSimpleName());
    }

    /**
     * Appends the imports to the document
     */
    protected void appendImports() {
        // Arrays is needed by the generated toString and NoSuchElementException by the nextX
        // method that matches type; both imports are emitted for every variant.
        this.startLine().append("import java.util.Arrays;").append("\n");
        this.startLine().append("import java.util.NoSuchElementException;").append("\n");
        this.startLine().append("\n");
        this.startLine().append("import com.selsaren.util.IPrimitiveIterator;").append("\n");
        this.startLine().append("import com.selsaren.vector.ITransientVector;").append("\n");
        // Per-type vector class, e.g. ArrayLongVector for Long. The name is built from the same
        // simple name as in appendGetUnderlyingArrayMethod, so the import and the constructor call
        // there match.
        this.startLine().append("import com.selsaren.vector.array.impl.Array").append(type.getSimpleName()).append("Vector;").append("\n");
    }

    /**
     * Appends the class declaration (classname + parent) as well as its associated documentation
     */
    protected void appendClassDeclaration() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * A heap with the ability to store primitive doubles. A heap is a tree.").append("\n");
        this.startLine().append(" * based data-structure where each of the parent nodes is bigger (max heap) or").append("\n");
        this.startLine().append(" * tinier (min heap) than its parents.").append("\n");
        this.startLine().append(" * <p>").append("\n");
        this.startLine().append(" * The underlying data is stored inside an array of the same size as the heap.").append("\n");
        this.startLine().append(" * It can be retrieved without cloning.").append("\n");
        this.startLine().append(" * ").append("\n");
        this.startLine().append(" * @author Example Vendor").append("\n");
        this.startLine().append(" */").append("\n");
        // The generated class has no superclass, so the @Override-marked nextX, hasNext and
        // getUnderlyingArray methods emitted later must come from IPrimitiveIterator.
        this.startLine().append("public class ").append(this.getClassName()).append(" implements IPrimitiveIterator {").append("\n");
        // Raises the indent level for every member line; appendClassEnd lowers it again before the
        // closing brace, so the two calls must stay paired.
        this.indent();
    }

    /**
     * Appends the class attributes
     */
    protected void appendAttributes() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * The two children of queue[n] are queue[2*n+1] and queue[2*(n+1)]. For ").append("\n");
        this.startLine().append(" * each node n in the heap and each descendant d of n, n " + (max ? "<" : ">") + "= d. The element").append("\n");
        this.startLine().append(" * with the " + (max ? "lowest" : "highest") + " value is in queue[0], assuming the queue is nonempty.").append("\n");
        this.startLine().append(" */").append("\n");
        // The array is final and sized once by the constructor, so its length is the capacity.
        // Callers must add at most k elements, because add does no bounds check and one more makes
        // the array store throw ArrayIndexOutOfBoundsException in both layouts.
        this.startLine().append("protected final ").append(this.getPrimitiveName()).append("[] queue;").append("\n");
        this.startLine().append("\n");
        if (withIndices) {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * A secondary array mapped to {@link #queue} i.e the i<sup>th</sup> element").append("\n");
        this.startLine().append(" * of {@link #queue} correspond to the i<sup>th</sup> element of").append("\n");
        this.startLine().append(" * {@link #queueIndices}.").append("\n");
        this.startLine().append(" */").append("\n");
        // Same length as queue and indexed by the same physical slot, so the value at queue[j]
        // always pairs with queueIndices[j].
        this.startLine().append("protected final ").append("int").append("[] queueIndices;").append("\n");
        }
        this.startLine().append("\n");
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * The number of elements in the priority queue. ").append("\n");
        this.startLine().append(" */").append("\n");
        // Count of live elements: they occupy queue[0..size-1] in the max layout and
        // queue[queue.length-size..queue.length-1] in the min layout.
        this.startLine().append("protected int size = 0;").append("\n");
    }

    /**
     * Appends the constructor
     */
    protected void appendConstructor() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Construct a heap with a maximum capacity of k elements. ").append("\n");
        this.startLine().append(" * ").append("\n");
        this.startLine().append(" * @param k The maximum capacity of the heap.").append("\n");
        this.startLine().append(" */").append("\n");
        // An empty return type together with the class name produces a constructor; k is the fixed
        // capacity.
        this.appendMethodBeginning("", this.getClassName(), "final int k");
        this.startLine().append("this.queue = new ").append(this.getPrimitiveName()).append("[k];").append("\n");
        if (withIndices) {
            // Allocated with the same k, so both arrays share slot numbering.
            this.startLine().append("this.queueIndices = new ").append("int").append("[k];").append("\n");
        }
        this.appendMethodEnd();
    }

    /**
     * Appends the getArray method
     */
    protected void appendGetArrayMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Retrieves the underlying array.").append("\n");
        this.startLine().append(" * <p>").append("\n");
        this.startLine().append(" * Calling this method only makes sense if the heap has reached max size.").append("\n");
        this.startLine().append(" * @return the underlying array").append("\n");
        this.startLine().append(" */").append("\n");
        // Returns the field itself, so the caller shares the heap's storage. After sort() or after
        // draining with the matching nextX method, the slots the elements occupied hold the values
        // in ascending order.
        this.appendMethodBeginning(this.getPrimitiveName() + " []", "getArray", "");
        this.startLine().append("return this.queue;").append("\n");
        this.appendMethodEnd();
    }

    /**
     * Appends the getArrayIndices method
     */
    protected void appendGetArrayIndicesMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Retrieves the underlying array of indices.").append("\n");
        this.startLine().append(" * <p>").append("\n");
        this.startLine().append(" * Calling this method only makes sense if the heap has reached max size.").append("\n");
        this.startLine().append(" */").append("\n");
        this.appendMethodBeginning("int []", "getArrayIndices", "");
        this.startLine().append("return this.queueIndices;").append("\n");
        this.appendMethodEnd();
    }

    /**
     * Appends the add method, used to insert a new value into the heap.
     */
    protected void appendAddMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Add a new " + this.getPrimitiveName()+ " into the heap.").append("\n");
        if(!max){
            this.startLine().append(" * Notice, elements are added from the end to the beginning").append("\n");
            this.startLine().append(" * of the underlying array.").append("\n");
        }
        this.startLine().append(" * ").append("\n");
        this.startLine().append(" * @param v The new " + this.getPrimitiveName() + " to add.").append("\n");
        if (withIndices) {
            this.startLine().append(" * @param index an integer associated to the new double {@code v} that").append("\n")
                    .append("\t *        follows v movement in the heap in a dedicated queue. If {@code i}").append("\n")
                    .append("\t *        is an integer between {@code 0} and {@code size},").append("\n")
                    .append("\t *        <ul>").append("\n")
                    .append("\t *        <li>v = {@link #queue queue}[i]</li>").append("\n")
                    .append("\t *        <li>index = {@link #queueIndex queueIndex}[i]</li>").append("\n")
                    .append("\t *        </ul>").append("\n")
                    .append("\t *        It is typically used to store the index of v coming from an array.").append("\n");
        }
        this.startLine().append(" */").append("\n");
        // The generated add places v by sifting a hole up rather than swapping. Starting at
        // logical position size, each parent that v beats is copied down into the hole and the
        // hole moves to the parent; then v is written once. Max example: queue [9,5,7], size 3,
        // add 8. At pos 3 the parent is 1, which holds 5, so 5 is copied to slot 3 and pos becomes
        // 1. Parent 0 holds 9 and 8 <= 9 stops the climb, so queue becomes [9,8,7,5] with size 4.
        this.appendMethodBeginning("void", "add", "final " + this.getPrimitiveName() + " v" + (withIndices ? ", int index" : ""));
        if(!max){
            // n is the last slot. Only the mirrored min layout needs it, to turn logical position
            // p into physical slot n - p; with capacity 4, for example, the root is queue[3] and
            // logical position 2 is queue[1].
            this.startLine().append("final int n = queue.length - 1;").append("\n");
        }
        this.startLine().append("int pos = this.size;").append("\n");
        this.startLine().append("// Bubble up").append("\n");
        this.startLine().append("while (pos > 0) {").append("\n");
        this.indent();
        // For pos >= 1, (pos - 1) >>> 1 is the logical parent, e.g. positions 3 and 4 both map to
        // 1.
        this.startLine().append("final int parent = (pos - 1) >>> 1;").append("\n");
        this.startLine().append("final ").append(this.getPrimitiveName()).append(" p = queue[" + (max ? "parent" : "n - parent") + "];").append("\n");
        if (withIndices) {
            // The parent's index is read together with its value, so the index moves down into the
            // hole alongside it.
            this.startLine().append("final ").append("int").append(" indexParent = queueIndices[" + (max ? "parent" : "n - parent") + "];").append("\n");
        }
        // An equal parent stops the climb, so v settles below an existing equal value and no
        // needless moves happen.
        this.startLine().append("if (v " + (max ? "<" : ">") + "= p)").append("\n");
        this.indent();
        this.startLine().append("break;").append("\n");
        this.outdent();
        this.startLine().append("// Swap with the parent").append("\n");
        this.startLine().append("queue[" + (max ? "pos" : "n - pos") + "] = p;").append("\n");
        if (withIndices) {
            this.startLine().append("queueIndices[" + (max ? "pos" : "n - pos") + "] = indexParent;").append("\n");
        }
        this.startLine().append("pos = parent;").append("\n");
        this.outdent();
        this.startLine().append("}").append("\n");
        this.startLine().append("queue[" + (max ? "pos" : "n - pos") + "] = v;").append("\n");
        if (withIndices) {
            this.startLine().append("queueIndices[" + (max ? "pos" : "n - pos") + "] = index;").append("\n");
        }
        // size grows only after v is stored, so throughout the loop size still names the logical
        // slot being filled.
        this.startLine().append("this.size++;").append("\n");
        this.appendMethodEnd();
    }

    /**
     * This methods retrieves and removes (the returned value cannot be retrieved again) the biggest (max) or tiniest (min) value inside the heap.
     */
    protected void appendPollMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Retrieves and remove the " + (max ? "biggest" : "tiniest") + " element of the heap.").append("\n");
        this.startLine().append(" * ").append("\n");
        this.startLine().append(" * @return The " + (max ? "biggest" : "tiniest") + " element of the heap.").append("\n");
        this.startLine().append(" */").append("\n");
        // The generated poll takes the root as the result, then re-inserts the element from the
        // last live position by sifting a hole down from the root. At each step the better child
        // (larger for max, smaller for min) moves up unless last already beats it. The vacated
        // slot keeps a stale copy of last, which sort and the nextX methods overwrite with the
        // returned value. poll must not be called on an empty heap: size becomes -1 and the read
        // of last falls outside the array, throwing ArrayIndexOutOfBoundsException.
        this.appendMethodBeginning(this.getPrimitiveName(), "poll", "");
        if (!max) {
            this.startLine().append("final int n = queue.length - 1;").append("\n");
        }
        // Decrementing first makes size both the new count and the logical position of the last
        // element; from 5 elements, for example, size becomes 4 and last is read from logical
        // position 4.
        this.startLine().append("final int size = --this.size;").append("\n");
        this.startLine().append("final ").append(this.getPrimitiveName()).append(" result = queue[" + (max ? "0" : "n") + "];").append("\n");
        // In the min layout the last element's physical slot is n - size, the mirror of logical
        // position size.
        this.startLine().append("final ").append(this.getPrimitiveName()).append(" last = queue[" + (max ? "size" : "n - size") + "];").append("\n");
        if (withIndices) {
            this.startLine().append("final ").append("int").append(" lastIndex = queueIndices[" + (max ? "size" : "n - size") + "];").append("\n");
        }
        this.startLine().append("").append("\n");
        // With one element the heap becomes empty, so nothing is sifted and the root slot keeps
        // its old value.
        this.startLine().append("if (size != 0) {").append("\n");
        this.indent();
        this.startLine().append("int idx = 0;").append("\n");
        // Logical nodes below size >>> 1 have at least a left child among the remaining slots.
        // With size 5, nodes 0 and 1 have children among 1..4, while node 2 would need child 5, so
        // the loop stops before the leaves.
        this.startLine().append("final int parentOfLast = size >>> 1;").append("\n");
        this.startLine().append("// While not a leaf").append("\n");
        this.startLine().append("while (idx < parentOfLast) {").append("\n");
        this.indent();
        this.startLine().append("// Pick the child to promote as new parent").append("\n");
        this.startLine().append("int toPromoteChild = (idx << 1) + 1;").append("\n");
        this.startLine().append(this.getPrimitiveName()).append(" c = queue[" + (max ? "toPromoteChild" : "n - toPromoteChild") + "];").append("\n");
        if (withIndices) {
            this.startLine().append("int").append(" cIndex = queueIndices[" + (max ? "toPromoteChild" : "n - toPromoteChild") + "];").append("\n");
        }
        this.startLine().append("final int right = toPromoteChild + 1;").append("\n");
        this.startLine().append("// If the right element is smaller, it's the one we should promote.").append("\n");
        // right < size skips a missing right child. For max the right child wins when the left is
        // smaller, for min when the left is larger, so c always holds the child that must rise
        // first.
        this.startLine().append("if (right < size && c " + (max ? "<" : ">") + " queue[" + (max ? "right" : "n - right") + "]) {").append("\n");
        this.indent();
        this.startLine().append("toPromoteChild = right;").append("\n");
        this.startLine().append("c = queue[" + (max ? "right" : "n - right") + "];").append("\n");
        if (withIndices) {
            this.startLine().append("cIndex = queueIndices[" + (max ? "right" : "n - right") + "];").append("\n");
        }
        this.outdent();
        this.startLine().append("}").append("\n");
        // Once last is at least as good as the chosen child it belongs in the hole, ending the
        // sift; ties stop early, as in add.
        this.startLine().append("if (last " + (max ? ">" : "<") + "= c)").append("\n");
        this.indent();
        this.startLine().append("break;").append("\n");
        this.outdent();
        this.startLine().append("// Promote the child").append("\n");
        this.startLine().append("queue[" + (max ? "idx" : "n - idx") + "] = c;").append("\n");
        if (withIndices) {
            this.startLine().append("queueIndices[" + (max ? "idx" : "n - idx") + "] = cIndex;").append("\n");
        }
        // The hole moves to the promoted child's former position, one level deeper.
        this.startLine().append("idx = toPromoteChild;").append("\n");
        this.outdent();
        this.startLine().append("}").append("\n");
        // Fills the final hole; together with the promotions this restores the heap order over
        // logical positions 0..size-1.
        this.startLine().append("queue[" + (max ? "idx" : "n - idx") + "] = last;").append("\n");
        if (withIndices) {
            this.startLine().append("queueIndices[" + (max ? "idx" : "n - idx") + "] = lastIndex;").append("\n");
        }
        this.outdent();
        this.startLine().append("}").append("\n");
        this.startLine().append("return result;").append("\n");
        this.appendMethodEnd();
    }

    /**
     * Appends the sort method
     */
    protected void appendSortMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * <p><b>WARNING!</b> Once this method has been called, it is not possible").append("\n");
        this.startLine().append(" * anymore to add elements to the heap.</p>").append("\n");
        this.startLine().append(" * Sort into ascending numerical order the underlying array").append("\n");
        if (withIndices) {
            this.startLine().append(" * underlying array of indices (the latter sort is done on the values mapped").append("\n");
            this.startLine().append(" * with the underlying array).").append("\n");
        }
        this.startLine().append(" */").append("\n");
        // Max example, capacity 3 holding [9,5,7]. At i 0, poll returns 9 and it goes to slot 2.
        // At i 1, 7 goes to slot 1, and at i 2, 5 goes to slot 0, giving [5,7,9].
        this.appendMethodBeginning("void", "sort", "");
        // The loop runs size times, from queue.length - size, so a heap that is not full is sorted
        // too. Each poll() shrinks size by one and frees exactly the slot that is written next. In
        // the max variant this is queue.length - 1 - i, filling from size - 1 down with the largest
        // first. In the min variant it is i, filling up to the back with the smallest first. Both
        // variants end in ascending order, and afterwards size is 0 and the array no longer
        // satisfies the heap order.
        this.startLine().append("for (int i = queue.length - size; i < queue.length; i++) {").append("\n");
        this.indent();
        if (withIndices) {
            // The root's index must be read before poll, because poll overwrites index slots while
            // sifting; in the min layout the root index is in the last slot.
            this.startLine().append("int index = queueIndices[" + (max ? "0" : "queueIndices.length - 1") + "];//to call before poll()").append("\n");
        }
        this.startLine().append("queue[" + (max ? "queue.length - 1 - i" : "i") + "] = poll();").append("\n");
        if (withIndices) {
            this.startLine().append("queueIndices[" + (max ? "queueIndices.length - 1 - i" : "i") + "] = index;").append("\n");
        }
        this.outdent();
        this.startLine().append("}").append("\n");
        this.appendMethodEnd();
    }

    /**
     * This method allow the user to view the biggest (max) or tiniest (min) value inside the heap without removing it.
     */
    protected void appendPeekMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Returns the " + (max ? "biggest" : "tiniest") + " element of the heap.").append("\n");
        this.startLine().append(" * ").append("\n");
        this.startLine().append(" * @return The " + (max ? "biggest" : "tiniest") + " element of the heap.").append("\n");
        this.startLine().append(" */").append("\n");
        this.appendMethodBeginning(this.getPrimitiveName(), "peek", "");
        // Reads the root slot without checking size; on an empty heap it returns the allocation
        // default of zero or a value left there by earlier polls.
        this.startLine().append("return queue[" + (max ? "0" : "queue.length - 1") + "];").append("\n");
        this.appendMethodEnd();
    }

    /**
     * Appends the nextDouble method
     */
    protected void appendNextDoubleMethod() {
        this.startLine().append("@Override").append("\n");
        this.appendMethodBeginning("double", "nextDouble", "");
        if (type.equals(Double.class)) {
            this.startLine().append("if (size > 0) {").append("\n");
            // position is computed from size before poll() decrements it: it is the slot poll()
            // leaves unused (size - 1 in the max variant, queue.length - size in the min one), so
            // the returned value is written there together with its index. This way the array
            // collects the polled values in order.
            this.startLine().append("\tint position = " + (max ? "size - 1" : "queue.length - size") + ";").append("\n");
            if (withIndices) {
                // The index of the root is captured before poll(), because poll() moves index
                // entries while sifting.
                this.startLine().append("\tint indice = queueIndices[" + (max ? "0" : "queueIndices.length - 1") + "];").append("\n");
            }
            this.startLine().append("\tdouble value = poll();").append("\n");
            this.startLine().append("\tqueue[position] = value;").append("\n");
            if (withIndices) {
                this.startLine().append("\tqueueIndices[position] = indice;").append("\n");
            }
            this.startLine().append("\treturn value;").append("\n");
            this.startLine().append("} else {").append("\n");
            // The size check reports an empty heap as NoSuchElementException before poll could
            // index outside the array.
            this.startLine().append("\tthrow new NoSuchElementException(\"Cannot access next double in the vector\");").append("\n");
            this.startLine().append("}").append("\n");
        }
        else {
            // A float heap answers nextDouble through nextFloat, whose result widens to double;
            // every other non-double type throws.
            if (type.equals(Float.class)){
                this.startLine().append("return nextFloat();").append("\n");
            }
            else this.startLine().append("throw new UnsupportedOperationException(\"This method is not implemented for this class \" + this.getClass().getName());").append("\n");
        }
        this.appendMethodEnd();
    }

    /**
     * Appends the nextFloat method
     */
    protected void appendNextFloatMethod() {
        this.startLine().append("@Override").append("\n");
        this.appendMethodBeginning("float", "nextFloat", "");
        // Same structure as the double branch of appendNextDoubleMethod, with float locals. There
        // is no widening fallback here, so every non-float heap throws.
        if (type.equals(Float.class)) {
            this.startLine().append("if (size > 0) {").append("\n");
            this.startLine().append("\tint position = " + (max ? "size - 1" : "queue.length - size") + ";").append("\n");
            if (withIndices) {
                this.startLine().append("\tint indice = queueIndices[" + (max ? "0" : "queueIndices.length - 1") + "];").append("\n");
            }
            this.startLine().append("\tfloat value = poll();").append("\n");
            this.startLine().append("\tqueue[position] = value;").append("\n");
            if (withIndices) {
                this.startLine().append("\tqueueIndices[position] = indice;").append("\n");
            }
            this.startLine().append("\treturn value;").append("\n");
            this.startLine().append("} else {").append("\n");
            this.startLine().append("\tthrow new NoSuchElementException(\"Cannot access next float in the vector\");").append("\n");
            this.startLine().append("}").append("\n");
        }
        else this.startLine().append("throw new UnsupportedOperationException(\"This method is not implemented for this class \" + this.getClass().getName());").append("\n");
        this.appendMethodEnd();
    }

    /**
     * Appends the nextInt method
     */
    protected void appendNextIntMethod() {
        this.startLine().append("@Override").append("\n");
        this.appendMethodBeginning("int", "nextInt", "");
        // Int version of the same drain step. A long heap has no fallback here; only nextLong
        // widens, and it does so for an int heap.
        if (type.equals(Integer.class)) {
            this.startLine().append("if (size > 0) {").append("\n");
            this.startLine().append("\tint position = " + (max ? "size - 1" : "queue.length - size") + ";").append("\n");
            if (withIndices) {
                this.startLine().append("\tint indice = queueIndices[" + (max ? "0" : "queueIndices.length - 1") + "];").append("\n");
            }
            this.startLine().append("\tint value = poll();").append("\n");
            this.startLine().append("\tqueue[position] = value;").append("\n");
            if (withIndices) {
                this.startLine().append("\tqueueIndices[position] = indice;").append("\n");
            }
            this.startLine().append("\treturn value;").append("\n");
            this.startLine().append("} else {").append("\n");
            this.startLine().append("\tthrow new NoSuchElementException(\"Cannot access next int in the vector\");").append("\n");
            this.startLine().append("}").append("\n");
        }
        else this.startLine().append("throw new UnsupportedOperationException(\"This method is not implemented for this class \" + this.getClass().getName());").append("\n");
        this.appendMethodEnd();
    }

    /**
     * Appends the nextLong method
     */
    protected void appendNextLongMethod() {
        this.startLine().append("@Override").append("\n");
        this.appendMethodBeginning("long", "nextLong", "");
        // Long version of the drain step: the position and the root index are taken before poll,
        // then the value and index are written to the freed slot.
        if (type.equals(Long.class)) {
            this.startLine().append("if (size > 0) {").append("\n");
            this.startLine().append("\tint position = " + (max ? "size - 1" : "queue.length - size") + ";").append("\n");
            if (withIndices) {
                this.startLine().append("\tint indice = queueIndices[" + (max ? "0" : "queueIndices.length - 1") + "];").append("\n");
            }
            this.startLine().append("\tlong value = poll();").append("\n");
            this.startLine().append("\tqueue[position] = value;").append("\n");
            if (withIndices) {
                this.startLine().append("\tqueueIndices[position] = indice;").append("\n");
            }
            this.startLine().append("\treturn value;").append("\n");
            this.startLine().append("} else {").append("\n");
            this.startLine().append("\tthrow new NoSuchElementException(\"Cannot access next long in the vector\");").append("\n");
            this.startLine().append("}").append("\n");
        }
        else {
            // An int heap answers nextLong through nextInt, widening the int to long; every other
            // non-long type throws.
            if (type.equals(Integer.class)){
                this.startLine().append("return nextInt();").append("\n");
            }
            else this.startLine().append("throw new UnsupportedOperationException(\"This method is not implemented for this class \" + this.getClass().getName());").append("\n");
        }

        this.appendMethodEnd();
    }

    protected void appendGetUnderlyingArrayMethod() {
        this.startLine().append("@Override").append("\n");
        this.appendMethodBeginning("ITransientVector", "getUnderlyingArray", "");
        // The vector is given the whole queue array, not only the size live slots.
        this.startLine().append("return new Array").append(type.getSimpleName()).append("Vector").append("(queue);").append("\n");
        this.appendMethodEnd();
    }

    /**
     * This method allow the user to view the index corresponding to the biggest (max) or tiniest (min) value inside the heap without removing it.
     */
    protected void appendPeekIndexMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Returns the index of the " + (max ? "biggest" : "tiniest") + " element of the heap.").append("\n");
        this.startLine().append(" * ").append("\n");
        this.startLine().append(" * @return The index of the " + (max ? "biggest" : "tiniest") + " element of the heap.").append("\n");
        this.startLine().append(" */").append("\n");
        this.appendMethodBeginning("int", "peekIndex", "");
        // Reads the root's index without checking size, so an empty heap returns zero or a stale
        // index.
        this.startLine().append("return queueIndices[" + (max ? "0" : "queueIndices.length - 1") + "];").append("\n");
        this.appendMethodEnd();
    }

    /**
     * Appends the hasNext method
     */
    protected void appendHasNextMethod() {
        this.startLine().append("@Override").append("\n");
        this.appendMethodBeginning("boolean", "hasNext", "");
        // Becomes false once every element has been taken by poll, sort or the nextX methods.
        this.startLine().append("return size != 0;").append("\n");
        this.appendMethodEnd();
    }

    /**
     * This method allow the user to know the current size of the heap.
     */
    protected void appendSizeMethod() {
        this.startLine().append("/**").append("\n");
        this.startLine().append(" * Returns the current size of the heap.").append("\n");
        this.startLine().append(" * ").append("\n");
        this.startLine().append(" * @return The current size of the heap.").append("\n");
        this.startLine().append(" */").append("\n");
        this.appendMethodBeginning("int", "size", "");
        // Returns the field, which sort and a full drain through nextX bring down to 0.
        this.startLine().append("return size;").append("\n");
        this.appendMethodEnd();
    }

    protected void appendToStringMethod() {
        this.startLine().append("@Override").append("\n");
        this.appendMethodBeginning("String", "toString", "");
        // Copies the first size slots of queue, and of queueIndices when present. A two-element
        // max double heap with indices, for example, prints "Values:[9.0, 5.0] - Indices: [3, 1]".
        // Both branches of the ternary supply the closing semicolon.
        this.startLine().append("return " + (withIndices ? "\"Values:\" + " : "") + "Arrays.toString(Arrays.copyOf(queue, size))" + (withIndices ? "+ \" - Indices: \" + Arrays.toString(Arrays.copyOf(queueIndices, size));" : ";")).append("\n");
        this.appendMethodEnd();
    }

    /**
     * Ends the class
     */
    protected void appendClassEnd() {
        // Lowers the indent raised in appendClassDeclaration before the class's closing brace.
        this.outdent();
        this.startLine().append("}").append("\n");
    }

    /**
     * The four boxed types that main generates heaps for, each matching one of the nextX type
     * checks.
     */
    @SuppressWarnings("unchecked")
    protected static final Class<? extends Number>[] classes = QfsArrays.genericArray(Double.class, Float.class, Long.class, Integer.class);

    /**
     * @param args nothing
     * @throws IOException if something goes wrong with streams
     */
    public static void main(String[] args) throws IOException {
        // The four constructor calls cover every combination of max and withIndices, so the loop
        // generates sixteen classes, each through its own compiler instance and writeBindingToFile
        // call.
        for (final Class<? extends Number> clazz : classes) {
            new HeapCompiler(true, true, clazz).writeBindingToFile();
            new HeapCompiler(false, true, clazz).writeBindingToFile();
            new HeapCompiler(true, false, clazz).writeBindingToFile();
            new HeapCompiler(false, false, clazz).writeBindingToFile();
        }
    }

}

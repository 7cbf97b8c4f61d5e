package com.selsaren.vector.binding.impl;

import com.selsaren.compiler.impl.ACompiler;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding class compiler. Generates the source code of specialized vector binding classes.
 */
public class VectorBindingCompiler extends ACompiler<VectorBindingCompiler> {

    /** How many time to unroll the main loops */
    protected static final int UNROLL_COUNT = 4;

    /** Symbol of an addition */
    protected static final String PLUS = "+";
    /** Symbol of an subtraction */
    protected static final String MINUS = "-";
    /** Empty symbol */
    protected static final String EMPTY = "";

    /** The source vector class */
    protected final String fromClazz;
    /** The destination vector class */
    protected final String toClazz;
    /** Whether the source vector stores its values in a simple Java array */
    protected final boolean isFromArray;
    /** Whether the destination vector stores its values in a simple Java array */
    protected final boolean isToArray;
    /** Whether the source vector stores its values in an unsafe memory area */
    protected final boolean isFromUnsafe;
    /** Whether the destination vector stores its values in an unsafe memory area */
    protected final boolean isToUnsafe;
    /**
     * If <code>true</code>, then the generated operation methods acquire a fence before running and release it
     * afterwards, <code>false</code> otherwise
     */
    protected final boolean needsFencing;

    /**
     * Constructor
     * 
     * @param fromClazz The source vector class
     * @param toClazz The destination vector class
     */
    public VectorBindingCompiler(Class<?> fromClazz, Class<?> toClazz) {
        super(getMacros(fromClazz, toClazz), "com", "selsaren", "vector", "binding", "impl");

        this.fromClazz = getVectorClass(fromClazz);
        this.toClazz = getVectorClass(toClazz);

        isFromArray = isArray(fromClazz);
        isToArray = isArray(toClazz);
        isFromUnsafe = isUnsafe(fromClazz);
        isToUnsafe = isUnsafe(toClazz);
        // Fencing is needed as soon as either the source or the destination is not array based.
        needsFencing = needsFencing(fromClazz) || needsFencing(toClazz);
    }

    /**
     * Returns the macros to replace
     * 
     * @param fromClazz The source vector class
     * @param toClazz The destination vector class
     * @return the macros to replace
     */
    protected static Map<String, String> getMacros(Class<?> fromClazz, Class<?> toClazz) {
        final String fromClazzStr = getVectorClass(fromClazz);
        final String toClazzStr = getVectorClass(toClazz);
        return QfsArrays.mutableMap("FROM_PRIM",
                getPrimitiveName(fromClazzStr),
                "TO_PRIM",
                getPrimitiveName(toClazzStr),

                "FROM_METHOD_PRIM",
                getPrimitiveMethodName(fromClazzStr),
                "TO_METHOD_PRIM",
                getPrimitiveMethodName(toClazzStr),

                "FROM_ORDER",
                String.valueOf(getContentOrder(fromClazzStr)),
                "TO_ORDER",
                String.valueOf(getContentOrder(toClazzStr)));
    }

    @Override
    protected String getClassName() {
        return getBindingClassName(fromClazz, toClazz, isFromArray, isToArray);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void generateBody() {
        // Imports
        startLine().append("import ").append(DoubleBinaryOperator.class.getName()).append(";").append("\n");
        startLine().append("import ").append(IntBinaryOperator.class.getName()).append(";").append("\n");
        startLine().append("import ").append(LongBinaryOperator.class.getName()).append(";").append("\n");
        startLine().append("\n");
        startLine().append("import ").append(IVector.class.getName()).append(";").append("\n");
        startLine().append("import ").append(fromClazz).append(";").append("\n");
        // The destination is imported only when it differs from the source, because Java rejects a
        // duplicate single-type import of the same class.
        if (!toClazz.equals(fromClazz)) {
            startLine().append("import ").append(toClazz).append(";").append("\n");
        }
        if ((!isFromArray) || (!isToArray)) {
            startLine().append("import ").append(ABlockVector.class.getName()).append(";").append("\n");
        }
        // IBlockVector is imported at most once: either because the source is a block vector, or,
        // when the source is an array, because the destination is.
        if (!isFromArray) {
            startLine().append("import ").append(IBlockVector.class.getName()).append(";").append("\n");
        }
        if (!isToArray && isFromArray) {
            startLine().append("import ").append(IBlockVector.class.getName()).append(";").append("\n");
        }
        // FloatBinaryOperator is imported because every generated class declares applyAsFloat,
        // even if only to throw.
        startLine().append("import ").append(FloatBinaryOperator.class.getName()).append(";").append("\n");

        startLine().append("\n");

        // Class declaration
        startLine().append("/**").append("\n");
        startLine().append(" * Specialized implementation of a vector {@link ")
                .append(AVectorBinding.class.getSimpleName())
                .append("}.")
                .append("\n");
        startLine().append(" *").append("\n");
        startLine().append(" * @author Example Vendor").append("\n");
        startLine().append(" */").append("\n");
        startLine().append("public class ")
                .append(getClassName())
                .append(" extends ")
                .append(AVectorBinding.class.getSimpleName())
                .append(" {")
                .append("\n");
        startLine().append("\n");

        // Generated code
        indent();
        // plus(IVector, IVector)
        appendOperationMethod("plus", PLUS, NoopWrapper.INSTANCE);
        startLine().append("\n");
        // plusPositiveValues(IVector, IVector)
        appendOperationMethod("plusPositiveValues", PLUS, new AWrapper() {
            @Override
            public String before() {
                // Only the opening call is given here; AWrapper.after supplies the closing
                // parenthesis, so the value becomes Math.max(0, value).
                return "Math.max(0, ";
            }
        });
        startLine().append("\n");
        // plusNegativeValues(IVector, IVector)
        appendOperationMethod("plusNegativeValues", PLUS, new AWrapper() {
            @Override
            public String before() {
                return "Math.min(0, ";
            }

        });
        startLine().append("\n");
        // minus(IVector, IVector)
        appendOperationMethod("minus", MINUS, NoopWrapper.INSTANCE);
        startLine().append("\n");
        // minusPositiveValues(IVector, IVector)
        appendOperationMethod("minusPositiveValues", MINUS, new AWrapper() {
            @Override
            public String before() {
                return "Math.max(0, ";
            }
        });
        startLine().append("\n");
        // minusNegativeValues(IVector, IVector)
        appendOperationMethod("minusNegativeValues", MINUS, new AWrapper() {
            @Override
            public String before() {
                return "Math.min(0, ";
            }

        });
        startLine().append("\n");
        // copyFrom(IVector, IVector)
        appendOperationMethod("copyFrom", EMPTY, NoopWrapper.INSTANCE);
        startLine().append("\n");
        // equals(IVector, IVector)
        appendEqualsMethod("equals");
        startLine().append("\n");
        // applyAs<Type>(IVector, IVector, operator) and helpers
        appendApplyAsPrimitiveMethod();

        // Class ending
        appendMethodEnd();
    }

    /**
     * Appends the method <code>applyAs<i>TO_METHOD_PRIM</i></code>
     */
    protected void appendApplyAsPrimitiveMethod() {
        final String primitive = getPrimitiveMethodName(toClazz);

        // One method per primitive type, only the destination's one is supported
        for (String type : Arrays.asList("Int", "Long", "Double", "Float")) {
            if (type.equals(primitive)) {
                appendApplyAsPrimitive("applyAs$TO_METHOD_PRIM$", false);
            } else {
                appendUnsupportedOperation(type);
            }
            startLine().append("\n");
        }

        // Slow version
        if (!isFromArray || !isToArray) {
            // The slow variant exists only when a block is involved, because only block vectors
            // can fail to validate.
            appendApplyAsPrimitive("slowApplyAs$TO_METHOD_PRIM$", true);
            startLine().append("\n");
        }

        // Private helper method
        appendApplyOperation();
        startLine().append("\n");
        // doRemains is needed only when the loop is unrolled, which happens exactly when one of
        // the sides is off heap.
        if (isUnsafe()) {
            appendDoRemains();
            startLine().append("\n");
        }
    }

    /**
     * Appends the <code>doRemains</code> method
     * 
     * @return this compiler
     */
    protected VectorBindingCompiler appendDoRemains() {
        appendJavadoc("Finishes to apply the operation to the remain coordinates of the vector after unrolling the vector", "maxPos the maximum position to iterate");
        startLine().append("protected static void doRemains(");
        // The index i is passed only when one side is not off heap, because that side still needs
        // an integer index to reach its element.
        if (!isFromUnsafe || !isToUnsafe) {
            append("int i").append(", ");
        }
        append("final $TO_METHOD_PRIM$BinaryOperator operator, ")
                .appendFormalArguments(true)
                .append(", ")
                .appendFormalArguments(false)
                .append(", final long maxPos")
                .append(") {")
                .append("\n");
        indent();
        appendUnrollRemainsLoopBeginning();
        // The remainder loop calls applyOperation with offset 0, so each pass handles exactly one
        // element at the current pointer.
        startLine().append("applyOperation(").appendActualArguments(0).append(");").append("\n");
        appendMethodEnd();
        appendMethodEnd();
        return this;
    }

    /**
     * Append the method <code>applyAs<i>Type</i></code> that throw an {@link UnsupportedOperationException}
     * 
     * @param type the type of the method, <code>applyAsInt</code>, <code>applyAsLong</code>, ...
     * @return this compiler
     */
    protected VectorBindingCompiler appendUnsupportedOperation(String type) {
        appendMethodHeader(false);

        appendMethodBeginning("void",
                "applyAs" + type,
                "final IVector source",
                "final IVector destination",
                "final " + type + "BinaryOperator operator");
        startLine().append("throw new UnsupportedOperationException(")
                .append("\"This method is not implemented for this class \" + this.getClass().getName());")
                .append("\n");
        appendMethodEnd();

        return this;
    }

    /**
     * Appends the method <code>applyOperation</code>
     * 
     * @return this compiler
     */
    protected VectorBindingCompiler appendApplyOperation() {
        appendJavadoc("Applies the operation to a single coordinate vector");
        if (isUnsafe()) {
            startLine().append("@SuppressWarnings(\"restriction\")").append("\n");
        }
        startLine().append("protected static void applyOperation(");
        if (!isFromUnsafe || !isToUnsafe) {
            append("final int i, ");
        }
        append("final $TO_METHOD_PRIM$BinaryOperator operator, ");
        appendFormalArguments(true).append(", ").appendFormalArguments(false).append(") {").append("\n");
        indent();
        if (isToUnsafe) {
            startLine().append("UNSAFE.put$TO_METHOD_PRIM$(")
                    .appendAddress(0, false)
                    .append(", operator.applyAs$TO_METHOD_PRIM$(")
                    .appendValue(0, false)
                    .append(", ")
                    .appendValue(0, true)
                    .append("));")
                    .append("\n");
        } else if (isToArray) {
            startLine().append("dstArray[")
                    .appendAddress(0, false)
                    .append("] = ")
                    .append("operator.applyAs$TO_METHOD_PRIM$(")
                    .appendValue(0, false)
                    .append(", ")
                    .appendValue(0, true)
                    .append(");")
                    .append("\n");
        } else {
            startLine().append("dstBlock.write$TO_METHOD_PRIM$(")
                    .appendAddress(0, false)
                    .append(", operator.applyAs$TO_METHOD_PRIM$(")
                    .appendValue(0, false)
                    .append(", ")
                    .appendValue(0, true)
                    .append("));")
                    .append("\n");
        }

        appendMethodEnd();
        return this;
    }

    /**
     * Append the <code>equals</code> method
     * 
     * @param name the method name
     * @return this compiler
     */
    protected VectorBindingCompiler appendEqualsMethod(String name) {
        // Content types are different so we just return false
        if (!getContentClass(fromClazz).equals(getContentClass(toClazz))) {
            appendMethodHeader(false);

            appendMethodBeginning("boolean", name, "final IVector source", "final IVector destination");
            startLine().append("return false;").append("\n");
            appendMethodEnd();

            return this;
        }

        IWrapper inputProcessor;
        // Floating values are compared as raw bits, so NaN matches NaN and 0.0 differs from -0.0,
        // matching the rules of Double.equals.
        if (isDouble(fromClazz)) {
            // We need to convert the double into long bits
            inputProcessor = new AWrapper() {

                @Override
                public String before() {
                    return "Double.doubleToLongBits(";
                }
            };
        } else if (isFloat(fromClazz)) {
            // We need to convert the float into int bits
            inputProcessor = new AWrapper() {

                @Override
                public String before() {
                    return "Float.floatToIntBits(";
                }
            };
        } else {
            inputProcessor = NoopWrapper.INSTANCE;
        }

        appendMethodBeginning(name, "boolean");

        // The fence is taken before any block is read and is released in a finally block, so an
        // exception cannot leave it held.
        appendAcquireFencingBegin();

        // Compare size
        startLine().append("if(source.size() != destination.size())").append("\n");
        indent().startLine().append("return false;").append("\n");
        outdent().startLine().append("\n");

        // Main loop
        appendMainLoopBeginning(false, true);

        // Compare values
        appendEqualsLoopBodyLine(0, inputProcessor);

        outdent();
        startLine().append("}").append("\n");

        startLine().append("return true;").append("\n");
        // The fence is released in a finally block, so the early return false paths also release
        // it.
        appendAcquireFencingEnd();
        appendMethodEnd();
        return this;
    }

    /**
     * Appends the nominal or {@link Unsafe} formal arguments (keeping order)
     * 
     * @param input if <code>true</code>, the method is supposed to be called on the input else on the output of this binding
     * @return this compiler
     */
    protected VectorBindingCompiler appendFormalArguments(boolean input) {
        final String tplPrefix = input ? "FROM" : "TO";
        final String varPrefix = input ? "src" : "dst";
        if ((isFromUnsafe && input) || (isToUnsafe && !input)) {
            // Long unsafe address
            append("long ").append(varPrefix).append("Pos");
        } else if ((isFromArray && input) || (isToArray && !input)) {
            // Direct a Java primitive array
            append("final $")
                    .append(tplPrefix)
                    .append("_PRIM$[] ")
                    .append(varPrefix)
                    .append("Array");
        } else {
            // Vector block as well as a block address
            final String varType = input ? getSimpleName(fromClazz) : getSimpleName(toClazz);
            append("final ").append(varType).append(" ").append(varPrefix).append("Block").append(", ");
            append("final int ").append(varPrefix).append("BlockAddr");
        }
        return this;
    }

    /**
     * Appends the nominal or {@link Unsafe} formal arguments keeping order)
     * 
     * @param input if <code>true</code>, the method is supposed to be called on the input else on the output of this binding
     * @param line how much should be added to the address
     * @return this compiler
     */
    protected VectorBindingCompiler appendActualArguments(boolean input, int line) {
        final String tplPrefix = input ? "FROM" : "TO";
        final String varPrefix = input ? "src" : "dst";
        if ((isFromUnsafe && input) || (isToUnsafe && !input)) {
            // Long unsafe address
            append(varPrefix).append("Pos");
            if (line != 0) {
                // For an off-heap side, an unroll line of n becomes a byte offset of n elements,
                // for example line 2 with order 2 adds 2 * 4 = 8 bytes.
                append(" + (").append(line).append(" * (1 << $").append(tplPrefix).append("_ORDER$))");
            }
        } else if ((isFromArray && input) || (isToArray && !input)) {
            // Direct a Java primitive array
            append(varPrefix).append("Array");
        } else {
            // Vector block as well as a block address
            append(varPrefix).append("Block").append(", ");
            append(varPrefix).append("BlockAddr");
        }
        return this;
    }

    /**
     * Appends the formal arguments as associated javadoc
     * 
     * @param input if <code>true</code>, the method is supposed to be called on the input else on the output of this binding
     * @return this compiler
     */
    protected VectorBindingCompiler appendJavadocArguments(boolean input) {
        final String varPrefix = input ? "src" : "dst";
        final String var = input ? "source" : "destination";
        if ((isFromUnsafe && input) || (isToUnsafe && !input)) {
            // Long unsafe address
            startLine().append(" * @param ").append(varPrefix).append("Pos the ").append(var).append(" vector position").append("\n");
        } else if ((isFromArray && input) || (isToArray && !input)) {
            // Direct a Java primitive array
            startLine().append(" * @param ").append(varPrefix).append("Array the ").append(var).append(" array").append("\n");
        } else {
            // Vector block as well as a block address
            startLine().append(" * @param ").append(varPrefix).append("Block the ").append(var).append(" block").append("\n");
            startLine().append(" * @param ").append(varPrefix).append("BlockAddr the ").append(var).append(" block address").append("\n");
        }
        return this;
    }

    /**
     * Appends the javadoc for an operation method
     * 
     * @param comment the description of the method
     * @param arguments manual arguments
     * @return this compiler
     */
    protected VectorBindingCompiler appendJavadoc(String comment, String... arguments) {
        startLine().append("/**").append("\n");
        startLine().append(" * ").append(comment).append("\n");
        startLine().append(" * ").append("\n");
        if (!isFromUnsafe || !isToUnsafe) {
            startLine().append(" * @param i the offset").append("\n");
        }
        startLine().append(" * @param operator the operation to apply").append("\n");
        appendJavadocArguments(true);
        appendJavadocArguments(false);
        for (String arg : arguments) {
            startLine().append(" * @param ").append(arg).append("\n");
        }
        startLine().append(" */").append("\n");
        return this;
    }

    /**
     * Appends the actual arguments (nominal or {@link Unsafe}, keeping order)
     * 
     * @param line how much should be added to the address
     * @return this compiler
     */
    protected VectorBindingCompiler appendActualArguments(int line) {
        if (!isFromUnsafe || !isToUnsafe) {
            append("i");
            if (line != 0) {
                append(" + ").append(line);
            }
            append(", ");
        }

        append("operator, ").appendActualArguments(true, line).append(", ").appendActualArguments(false, line);
        return this;
    }

    /**
     * Appends the method <code>applyAs<i>TO_METHOD_PRIM</i></code>
     * 
     * @param name the name of the method
     * @param isSlow if <code>true</code>, then write down the protected slow version waiting for valid blocks, else
     *            the public version falling back to the slow one
     * @return this compiler
     */
    protected VectorBindingCompiler appendApplyAsPrimitive(String name, boolean isSlow) {
        final boolean unroll = isUnsafe();

        final String type = isSlow ? "protected" : "public";

        if (isSlow) {
            startLine().append("/**").append("\n");
            startLine().append(" * Applies the {@link LongBinaryOperator operator} using as argument the source vector and the").append("\n");
            startLine().append(" * destination vector ({@code this}), overriding the destination vector.").append("\n");
            startLine().append(" * ").append("\n");
            startLine().append(" * @param source The source vector argument for the operator").append("\n");
            startLine().append(" * @param destination The destination vector argument for the operator").append("\n");
            startLine().append(" * @param operator The operation to apply").append("\n");
            startLine().append(" */").append("\n");
        } else {
            appendMethodHeader(false);
        }

        startLine().append(type)
                .append(" void ")
                .append(name)
                .append("(final IVector source, final IVector destination, ")
                .append("final $TO_METHOD_PRIM$BinaryOperator operator) {")
                .append("\n");
        indent();

        appendAcquireFencingBegin();

        // Main loop
        appendMainLoopBeginning(unroll, isSlow);

        if (unroll) {
            for (int i = 0; i < UNROLL_COUNT; ++i) {
                startLine().append("applyOperation(").appendActualArguments(i).append(");").append("\n");
            }
            appendMethodEnd();
            startLine().append("\n");

            // maxPos equals maxUnroll only when the length is a multiple of the unroll count;
            // otherwise the remaining elements are finished one at a time by doRemains.
            startLine().append("if (maxPos != maxUnroll) {").append("\n");
            indent();
            // doRemains takes the pointers by value, so it works only on copies and its own loop
            // restarts from the position where the unrolled loop stopped.
            startLine().append("doRemains(").appendActualArguments(0).append(", maxPos);").append("\n");
            appendMethodEnd();
            startLine().append("\n");
        } else if (isToArray) {
            startLine().append("applyOperation(").appendActualArguments(0).append(");").append("\n");
        } else {
            if (isUnsafe()) {
                // We should probably handle this case
                throw new IllegalStateException("TODO: implement this case.");
            }
            startLine().append("applyOperation(").appendActualArguments(0).append(");").append("\n");
        }
        // When unrolling, the main loop and the remainder block are already closed above, so only
        // the plain loop is left to close here.
        if (!unroll) {
            appendMethodEnd();
        }

        appendAcquireFencingEnd();
        appendMethodEnd();
        return this;
    }

    /**
     * Appends a method operation
     * 
     * @param name the method name
     * @param operator the operator to apply
     * @param inputProcessor The input processor
     * @return this compiler
     */
    protected VectorBindingCompiler appendOperationMethod(String name, String operator, IWrapper inputProcessor) {
        final boolean unroll = isUnsafe();
        appendMethodBeginning(name, "void");

        appendAcquireFencingBegin();

        // Main loop
        appendMainLoopBeginning(unroll, true);
        if (unroll) {
            // Main loop with unrolling
            for (int i = 0; i < UNROLL_COUNT; ++i) {
                appendUnrolledOperation(i, operator, inputProcessor);
            }
            // Closes the unrolled main loop only; the remainder loop opened next is closed by the
            // appendMethodEnd that follows this branch.
            outdent();
            startLine().append("}").append("\n");
            startLine().append("\n");

            // Unroll remains look
            appendUnrollRemainsLoopBeginning();
            appendUnrolledOperation(0, operator, inputProcessor);

        } else if (isToArray) {
            // Without unrolling and where the destination is a Java primitive array
            startLine().append("dstArray[i] ").append(operator).append("= ").appendValue(true, inputProcessor).append(';').append("\n");
        } else {
            // Without unrolling and where the destination is an off heap vector
            if (isUnsafe()) {
                // We should probably handle this case
                throw new IllegalStateException("TODO: implement this case.");
            }
            // The operator is prepended to the value, so minus becomes add of a negated value, and
            // copyFrom, whose operator is empty, becomes a plain write.
            startLine().append("dstBlock.")
                    .append(operator.isEmpty() ? "write" : "add")
                    .append("$TO_METHOD_PRIM$(")
                    .appendAddress(0, false)
                    .append(", ")
                    .append(operator)
                    .appendValue(true, inputProcessor)
                    .append(");")
                    .append("\n");
        }

        // This closes whichever loop was opened last: the remainder loop when unrolling, otherwise
        // the plain loop.
        appendMethodEnd();

        appendAcquireFencingEnd();
        appendMethodEnd();
        return this;
    }

    /**
     * Appends the method header
     * 
     * @param isUnsafe if <code>true</code> then the <code>@SuppressWarnings("restriction")</code> annotation will be added
     * @return this compiler
     */
    protected VectorBindingCompiler appendMethodHeader(boolean isUnsafe) {
        // Method header
        startLine().append("@Override").append("\n");
        if (isUnsafe) {
            startLine().append("@SuppressWarnings(\"restriction\")").append("\n");
        }
        return this;
    }

    /**
     * Appends the method header and start of a method for operators generation
     * 
     * @param name the name of the method
     * @param outputType the output type of the method
     * @return this compiler
     */
    protected VectorBindingCompiler appendMethodBeginning(String name, String outputType) {
        appendMethodHeader(isUnsafe());
        appendMethodBeginning(outputType, name, "final IVector source", "final IVector destination");
        return this;
    }

    /**
     * Appends the beginning of acquiring fencing
     * 
     * @return this compiler
     */
    protected VectorBindingCompiler appendAcquireFencingBegin() {
        if (!this.needsFencing) {
            return this;
        }
        // The null check on release allows acquireFence to return no fence.
        startLine().append("final Object fence = acquireFence();").append("\n");
        startLine().append("try {").append("\n");
        indent();
        return this;
    }

    /**
     * Appends the end of acquiring fencing
     * 
     * @return this compiler
     */
    protected VectorBindingCompiler appendAcquireFencingEnd() {
        if (!this.needsFencing) {
            return this;
        }
        outdent();
        startLine().append("} finally {").append("\n");
        indent();
        startLine().append("if (fence != null) {").append("\n");
        indent();
        startLine().append("releaseFence(fence);").append("\n");
        appendMethodEnd();
        appendMethodEnd();
        return this;
    }

    /**
     * Append the main loop beginning, including the loop forms, either with unrolled or with simple for loop
     * 
     * @param unroll if <code>true</code>, then the vector will be unrolled
     * @param isSlow if <code>true</code>, apply operation as a slow operation
     * @return this compiler
     */
    protected VectorBindingCompiler appendMainLoopBeginning(boolean unroll, boolean isSlow) {
        castVectorToVariable(fromClazz, isFromArray, "source", "src");
        castVectorToVariable(toClazz, isToArray, "destination", "dst");
        startLine().append("\n");
        startLine().append("final int srcLen = src.size();").append("\n");
        // The destination is checked against the source length up front, so the loops can run to
        // srcLen without checking each index.
        startLine().append("dst.checkIndex(0, srcLen);").append("\n");
        startLine().append("\n");

        // Get block position
        if (!isFromArray) {
            getBlockPosition(fromClazz, "src", isSlow);
            startLine().append("\n");
        }
        if (!isToArray) {
            getBlockPosition(toClazz, "dst", isSlow);
            startLine().append("\n");
        }

        // Pernament cursor position
        if (!isFromArray && this.isFromUnsafe) {
            final int posToIncOrder = getContentOrder(fromClazz);
            // Off-heap pointers are declared without final because the main loop advances them;
            // the stored order tells getPos the element width.
            startLine().append("long srcPos = getPos(srcBlock, srcPostion, ").append(posToIncOrder).append(");").append("\n");
        } else if (!isFromArray) {
            startLine().append("final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);").append("\n");
        } else {
            startLine().append("final $FROM_PRIM$[] srcArray = src.getUnderlying();").append("\n");
        }
        if (!isToArray && this.isToUnsafe) {
            final int posToIncOrder = getContentOrder(toClazz);
            startLine().append("long dstPos = getPos(dstBlock, dstPostion, ").append(posToIncOrder).append(");").append("\n");
        } else if (!isToArray) {
            startLine().append("final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);").append("\n");
        } else {
            startLine().append("final $TO_PRIM$[] dstArray = dst.getUnderlying();").append("\n");
        }

        // Loop forms
        if (isUnsafe()) {
            appendUnsafeLoopBeginning(unroll);
        } else {
            startLine().append("for (int i = 0; i < srcLen; ++i) {").append("\n");
            indent();
        }
        return this;
    }

    /**
     * Appends the beginning of a loop, using an {@link Unsafe} iterator, its max possible position (if <code>unroll
     * == true</code>) and the position to stop incrementing the iterator
     * 
     * @param unroll if <code>true</code>, then the vector will be unrolled
     * @return this compiler
     */
    protected VectorBindingCompiler appendUnsafeLoopBeginning(boolean unroll) {
        final int unrollCount = unroll ? UNROLL_COUNT : 1;

        // When only one side is off heap, the other side is still indexed by i, so i must advance
        // in step with the pointer; when both are off heap, i is not declared and both pointers
        // move instead.
        final boolean onlyOneUnsafe = !isFromUnsafe || !isToUnsafe;
        String posToInc;
        int posToIncOrder;
        if (isFromUnsafe) {
            posToInc = "srcPos";
            posToIncOrder = getContentOrder(fromClazz);
        } else if (isToUnsafe) {
            posToInc = "dstPos";
            posToIncOrder = getContentOrder(toClazz);
        } else {
            throw new IllegalStateException("None are unsafe.");
        }

        // The pointer advances in bytes, so the step is the unroll count times the element width:
        // with UNROLL_COUNT 4 and order 3 for 8-byte values, the step is 4 * 8 = 32 bytes.
        final int increment = unrollCount * (1 << posToIncOrder);

        if (unroll) {
            // Max position loaded from vector size in bytes
            startLine().append("final long maxPos = getMaxPos(").append(posToInc).append(", srcLen, ").append(posToIncOrder).append(");").append("\n");
            // Max position disregard of the vector size
            startLine().append("final long maxUnroll = getMaxUnroll(").append(posToInc).append(", srcLen, ").append(posToIncOrder).append(", ").append(increment).append(");").append("\n");
        } else {
            // Max position disregard of the vector size
            startLine().append("final long maxUnroll = ").append(posToInc).append(" + ((long) srcLen << ").append(posToIncOrder).append(");").append("\n");
        }
        if (onlyOneUnsafe) {
            startLine().append("int i = 0;").append("\n");
            startLine().append("for (; ").append(posToInc).append(" < maxUnroll; ").append(posToInc).append(" += ").append(increment).append(", i += ").append(unrollCount).append(") {").append("\n");
        } else {
            final int srcInc = unrollCount * (1 << getContentOrder(fromClazz));
            final int dstInc = unrollCount * (1 << getContentOrder(toClazz));
            // The loop test looks only at posToInc, which is srcPos when both sides are off heap;
            // dstPos is carried along in step.
            startLine().append("for (; ").append(posToInc).append(" < maxUnroll;").append(" srcPos += ").append(srcInc).append(", dstPos += ").append(dstInc).append(") {").append("\n");
        }
        indent();
        return this;
    }

    /**
     * Appends the beginning of a loop to unroll the remains
     * 
     * @return this compiler
     */
    protected VectorBindingCompiler appendUnrollRemainsLoopBeginning() {
        final boolean onlyOneUnsafe = !isFromUnsafe || !isToUnsafe;
        String posToInc;
        int increment;
        if (isFromUnsafe) {
            posToInc = "srcPos";
            increment = 1 << getContentOrder(fromClazz);
        } else if (isToUnsafe) {
            posToInc = "dstPos";
            increment = 1 << getContentOrder(toClazz);
        } else {
            throw new IllegalStateException("None are unsafe.");
        }

        if (onlyOneUnsafe) {
            startLine().append("for (; ").append(posToInc).append(" < maxPos; ").append(posToInc).append(" += ").append(increment).append(", ++i").append(") {").append("\n");
        } else {
            // Both sides are off heap here, so each pointer moves by one element of its own width,
            // using the order macros that are replaced in the generated source.
            startLine().append("for (; ").append(posToInc).append(" < maxPos; srcPos += 1 << $FROM_ORDER$, dstPos += 1 << $TO_ORDER$) {").append("\n");
        }
        indent();
        return this;
    }

    /**
     * Appends the line of code to check if the two vectors have the same content
     * 
     * @param line the actual offset at which the comparison will be done
     * @param inputProcessor The wrapper to apply to the input
     * @return this compiler
     */
    protected VectorBindingCompiler appendEqualsLoopBodyLine(int line, IWrapper inputProcessor) {
        startLine().append("if(").appendValue(line, true, inputProcessor).append(" != ").appendValue(line, false, inputProcessor).append(")").append("\n");
        indent();
        startLine().append("return false;").append("\n");
        outdent();
        return this;
    }

    /**
     * Appends the value of from or to original vector block to the extent that the conditions is respected.
     * 
     * @param input if <code>true</code>, the method is supposed to be called on the input else on the output of this
     *            binding
     * @param processor The wrapping transformations to apply
     * @return this compiler
     */
    protected VectorBindingCompiler appendValue(boolean input, IWrapper processor) {
        return appendValue(0, input, processor);
    }

    /**
     * Appends the value of from or to original vector block to the extent that the conditions is respected.
     * 
     * @param offset the offset of the <code>i</code> argument
     * @param input if <code>true</code>, the method is supposed to be called on the input else on the output of this
     *            binding
     * @param processor The wrapping transformations to apply
     * @return this compiler
     */
    protected VectorBindingCompiler appendValue(int offset, boolean input, IWrapper processor) {
        append(processor.before()).appendValue(offset, input);
        return append(processor.after());
    }

    /**
     * Appends the value of from or to original vector block. The address depends on the line condition.
     * 
     * @param offset the offset of the <code>i</code> argument
     * @param input if <code>true</code>, the method is supposed to be called on the input else on the output of this binding
     * @return this compiler
     */
    protected VectorBindingCompiler appendValue(int offset, boolean input) {
        final String tplPrefix = input ? "FROM" : "TO";
        final String varPrefix = input ? "src" : "dst";
        if ((isFromUnsafe && input) || (isToUnsafe && !input)) {
            // Read and add in one step
            append("UNSAFE.get$")
                    .append(tplPrefix)
                    .append("_METHOD_PRIM$(")
                    .appendAddress(offset, input)
                    .append(")");
        } else if ((isFromArray && input) || (isToArray && !input)) {
            append(varPrefix)
                    .append("Array[")
                    .appendAddress(offset, input)
                    .append("]");
        } else {
            append(varPrefix)
                    .append("Block.read$")
                    .append(tplPrefix)
                    .append("_METHOD_PRIM$(")
                    .appendAddress(offset, input)
                    .append(")");
        }
        return this;
    }

    /**
     * Appends the address to use for an array-based / offheap-based vector
     * 
     * @param line how much should be added to the address
     * @param input if <code>true</code>, the method is supposed to be called on the input else on the output of this binding
     * @return this compiler
     */
    protected VectorBindingCompiler appendAddress(int line, boolean input) {
        final String tplPrefix = input ? "FROM" : "TO";
        final String varPrefix = input ? "src" : "dst";

        if ((isFromUnsafe && input) || (isToUnsafe && !input)) {
            append(varPrefix).append("Pos");
            if (line != 0) {
                // The same byte scaling is used here as in appendActualArguments, so addresses
                // written in place and the arguments passed to helpers point at the same element.
                append(" + (").append(line).append(" * (1 << $").append(tplPrefix).append("_ORDER$))");
            }
        } else if ((isFromArray && input) || (isToArray && !input)) {
            append("i");
            if (line != 0) {
                append(" + ").append(line);
            }
        } else {
            // A block side is addressed from its block's base position plus the loop index,
            // because one block holds a window of the vector that starts at BlockAddr.
            append(varPrefix).append("BlockAddr + i");
            if (line != 0) {
                append(" + ").append(line);
            }
        }
        return this;
    }

    /**
     * Appends the operation for a single instruction in the loop, writing into the destination vector. The address
     * depends on the line condition.
     * 
     * @param line the line to apply the operation
     * @param operator the operator to apply
     * @param wrapper The wrapper to apply to the input
     * @return this compiler
     */
    protected VectorBindingCompiler appendUnrolledOperation(int line, String operator, IWrapper wrapper) {
        if (isToUnsafe) {
            appendUnrolledOperationInvolvingOffHeapVectors(line, operator, wrapper, "UNSAFE.put$TO_METHOD_PRIM$(");
        } else if (isToArray) {
            // Array destinations use compound assignment, so copyFrom becomes "dstArray[i] =
            // value" because its operator is empty.
            startLine().append("dstArray[").appendAddress(line, false).append("] ").append(operator).append("= ").appendValue(line, true, wrapper).append(";").append("\n");
        } else {
            appendUnrolledOperationInvolvingOffHeapVectors(line, operator, wrapper, "dstBlock.write$TO_METHOD_PRIM$(");
        }
        return this;
    }

    /**
     * @param line the line to apply the operation
     * @param operator the operator to apply
     * @param wrapper The wrapper to apply to the input
     * @param dstWriteMethod the writing method on the destination vector (offheap)
     */
    protected void appendUnrolledOperationInvolvingOffHeapVectors(int line, String operator, IWrapper wrapper, String dstWriteMethod) {
        startLine().append(dstWriteMethod).appendAddress(line, false).append(", ");
        // An empty operator means copyFrom, so the current destination value is not read and the
        // source value is simply stored.
        if (!operator.isEmpty()) {
            appendValue(line, false).append(" ").append(operator).append(" ");
        }
        appendValue(line, true, wrapper).append(");").append("\n");
    }

    /**
     * @return <code>true</code> if the binding involves an {@link IVector} off the Java heap
     */
    protected boolean isUnsafe() {
        return this.isFromUnsafe || this.isToUnsafe;
    }

    /**
     * Appends the line of code to cast the actual vector to the variable
     * 
     * @param clazz The class argument for the binding
     * @param isArray If <code>true</code>, the argument is an {@link IVector} displaying a Java array
     * @param vectorVariableName The name of the variable of the arguments
     * @param castName The name of the cast to Java object
     */
    protected void castVectorToVariable(String clazz, boolean isArray, String vectorVariableName, String castName) {
        if (!isArray) {
            startLine().append("@SuppressWarnings(\"unchecked\")").append("\n");
        }

        startLine().append("final ")
                .append(getActualVectorClass(clazz, isArray))
                .append(" ")
                .append(castName)
                .append(" = ")
                .append("(")
                .append(getActualVectorClass(clazz, isArray))
                .append(") ")
                .append(vectorVariableName)
                .append(";")
                .append("\n");
    }

    /**
     * Writes the line of code to get the block and its position for a vector argument
     * 
     * @param clazz The class argument for the binding
     * @param prefix The argument prefix for the binding
     * @param isSlow if <code>true</code> then the block is read again until it is valid, else the generated code falls
     *            back to the slow method when the block is not valid
     */
    protected void getBlockPosition(String clazz, String prefix, boolean isSlow) {
        startLine().append(getSimpleName(clazz))
                .append(" ")
                .append(prefix)
                .append("Block = ")
                .append(prefix)
                .append(".getBlock();")
                .append("\n");
        startLine().append("long ")
                .append(prefix)
                .append("Postion = ")
                .append(prefix)
                .append(".getPosition();")
                .append("\n");
        // When the block and position do not validate, the fast public method hands the whole call
        // to slowApplyAs and returns, while the slow method and the other operation methods spin
        // until a volatile reread validates.
        startLine().append("if (!ABlockVector.validateBlock(")
                .append(prefix)
                .append("Block, ")
                .append(prefix)
                .append("Postion)) {")
                .append("\n");
        indent();
        if (!isSlow) {
            // This fallback assumes a slowApplyAs method exists in the generated class, and
            // appendApplyAsPrimitiveMethod emits one whenever either side is not an array, which
            // is the only case that reaches this line.
            startLine().append("slowApplyAs$TO_METHOD_PRIM$(source, destination, operator);").append("\n");
            startLine().append("return;").append("\n");
        } else {
            // The empty do-while body is intended: each pass of the condition rereads the block
            // and position through their volatile getters, so the loop ends only once a consistent
            // pair is seen.
            startLine().append("do {} while (!ABlockVector.validateBlock(").append("\n");
            indent();
            startLine().append(prefix)
                    .append("Block = ")
                    .append(prefix)
                    .append(".getBlockVolatile(),")
                    .append("\n");
            startLine().append(prefix)
                    .append("Postion = ")
                    .append(prefix)
                    .append(".getPositionVolatile()));")
                    .append("\n");
            outdent();
        }
        appendMethodEnd();
    }

    /**
     * Returns the generated class name binding the source and the destination vectors
     * 
     * @param fromClazz The source vector class
     * @param toClazz The destination vector class
     * @param isFromArray Whether the source vector stores its values in a simple Java array
     * @param isToArray Whether the destination vector stores its values in a simple Java array
     * @return the generated class name binding the source and the destination vectors
     */
    protected static String getBindingClassName(String fromClazz, String toClazz, boolean isFromArray, boolean isToArray) {
        // For example a DirectDoubleVectorBlock source and an ArrayLongVector destination give
        // DirectDoubleToArrayLongVectorBinding.
        return getVectorTypeName(fromClazz, isFromArray)
                + getPrimitiveWrapperName(fromClazz) //
                + "To"
                + getVectorTypeName(toClazz, isToArray)
                + getPrimitiveWrapperName(toClazz)
                + "VectorBinding";
    }

    /**
     * Returns the actual vector class which can be called off of an argument of the original vector argument of the
     * binding class
     * 
     * @param clazz The class argument of the binding class
     * @param isArray If <code>true</code>, the argument is an {@link IVector} displaying a Java array
     */
    protected String getActualVectorClass(String clazz, boolean isArray) {
        if (isArray) {
            return "Array" + getPrimitiveWrapperName(clazz) + "Vector";
        } else {
            // Block vectors are cast to the generic IBlockVector over their concrete class, which
            // is why castVectorToVariable adds an unchecked suppression for them.
            return "IBlockVector<" + getSimpleName(clazz) + ">";
        }
    }

    /**
     * @return the substring corresponding to the name of the class storing a single block in an {@link IVector}
     */
    protected static String getVectorTypeName(String clazz, boolean isArray) {
        // The order of these checks matters: array vectors are matched first, so "Array" reaches
        // the last branch only for block classes, which are given the ArrayBlock name.
        if (isArray) {
            return "Array";
        } else if (clazz.contains("Direct")) {
            return "Direct";
        } else if (clazz.contains("Buffer")) {
            return "Buffer";
        } else if (clazz.contains("Array")) {
            return "ArrayBlock";
        } else {
            throw new IllegalArgumentException("Unknown class type: " + clazz);
        }
    }

    /**
     * @return <code>true</code> if the vector class is a Java array based vector
     */
    protected static boolean isArray(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        // ArrayXxxVectorBlock classes also contain "Array" in their names, so the Block check is
        // what keeps them from being treated as plain arrays.
        return name.contains("Array") && !name.contains("Block");
    }

    /**
     * @return <code>true</code> if a fencing is needed when reading or writing to a class of vector <code>clazz</code>
     */
    protected static boolean needsFencing(Class<?> clazz) {
        // Only array-based classes skip fencing.
        final String name = clazz.getSimpleName();
        return !name.contains("Array");
    }

    /**
     * @return <code>true</code> if the vector class is an {@link sun.misc.Unsafe} based vector
     */
    protected static boolean isUnsafe(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        return name.contains("Direct");
    }

    /**
     * @param clazz The class of the vector.
     * @return the vector class as a {@link String}
     */
    protected static String getVectorClass(Class<?> clazz) {
        final String fullName = clazz.getName();
        // Nested block classes are named Outer$Inner; they are mapped to their outer class name,
        // since that is the class the generated code imports and casts.
        if (fullName.contains("Array") && fullName.endsWith("Block")) {
            final int dollarIndex = fullName.indexOf('$');
            // The guard makes sure a '$' is present; a name ending in "Block" with "Array" in it
            // is assumed to be a nested class.
            return fullName.substring(0, dollarIndex);
        }

        return fullName;
    }

    /**
     * Returns the simple name of the {@link Class} specified by <code>className</code>
     * 
     * @param className simple or fully qualified class named
     * @return Returns the simple name of the {@link Class} specified by <code>className</code>
     */
    protected static String getSimpleName(String className) {
        int lastDot = className.lastIndexOf('.');
        if (lastDot >= 0) {
            return className.substring(lastDot + 1);
        }
        return className;
    }

    /**
     * Returns the suffix to use for the associated methods on an {@link IBlockVector} or {@link ABlockVector}:
     * <ul>
     * <li><code>Int</code></li>
     * <li><code>Long</code></li>
     * <li><code>Float</code></li>
     * <li><code>Double</code></li>
     * <li>an empty suffix for <code>Object</code></li>
     * </ul>
     * 
     * @param vectorClazz the name of the {@link IVector} class
     * @return the method suffix of the {@link IBlockVector} or {@link ABlockVector} to use
     */
    protected static String getPrimitiveMethodName(String vectorClazz) {
        final String contentClazz = getContentClass(vectorClazz);
        if ("Integer".equals(contentClazz)) {
            // Integer is the only wrapper whose method suffix differs from its simple name,
            // matching Java names such as applyAsInt.
            return "Int";
        } else if ("Object".equals(contentClazz)) {
            // Object content gives an empty suffix, so the generated calls become read, write and
            // get without a type suffix.
            return "";
        } else {
            return getSimpleName(contentClazz);
        }
    }

    /**
     * Returns the simple name of the content class of the vector, such as:
     * <ul>
     * <li><code>Integer</code></li>
     * <li><code>Long</code></li>
     * <li><code>Float</code></li>
     * <li><code>Double</code></li>
     * </ul>
     * 
     * @param vectorClazz the name of the {@link IVector} class
     * @return the wrapper name of the content of the vector
     */
    protected static String getPrimitiveWrapperName(String vectorClazz) {
        return getSimpleName(getContentClass(vectorClazz));
    }

    /**
     * Wrapper to apply to the input
     * 
     * 
     */
    protected interface IWrapper {
        /** @return the string to put before the content */
        String before();

        /** @return the string to put after the content */
        String after();
    }

    /**
     * A 'do nothing' wrapper.
     * 
     */
    protected static class NoopWrapper implements IWrapper {
        /** Unique instance of this class */
        public static final NoopWrapper INSTANCE = new NoopWrapper();

        /**
         * Constructor
         */
        private NoopWrapper() {
            // Constant
        }

        @Override
        public String before() {
            return "";
        }

        @Override
        public String after() {
            return "";
        }
    };

    /**
     * A wrapper and closer
     * 
     * 
     */
    protected abstract class AWrapper implements IWrapper {
        @Override
        public String after() {
            // Every AWrapper opens one call in before, so one closing parenthesis balances it.
            return ")";
        }
    }

    /**
     * Returns the generated binding class from <code>fromClazz</code> to <code>toClazz</code> which is supposed to have
     * already been generated by this code
     * 
     * @param fromClazz the from vector class
     * @param toClazz the to vector class
     * @return the generated binding class from <code>fromClazz</code> to <code>toClazz</code>
     * @throws ClassNotFoundException if the resulting binding class could not be found
     */
    public static Class<?> getBindingClass(Class<?> fromClazz, Class<?> toClazz) throws ClassNotFoundException {
        final String bindingSimpleName = getBindingClassName(getVectorClass(fromClazz),
                getVectorClass(toClazz),
                isArray(fromClazz),
                isArray(toClazz));
        // The name must match the one the generated class was given, so this must use the same
        // rules as getClassName and the same package as the constructor.
        return Class.forName("com.selsaren.vector.binding.impl." + bindingSimpleName);
    }

    /** All {@link IVector} classes for which bindings are generated */
    protected static final Class<?>[] vectorClasses = {DirectDoubleVectorBlock.class, //
            DirectFloatVectorBlock.class, //
            DirectLongVectorBlock.class,//
            DirectIntegerVectorBlock.class, //
            BufferDoubleVectorBlock.class, //
            BufferFloatVectorBlock.class, //
            BufferLongVectorBlock.class, //
            BufferIntegerVectorBlock.class,//
            ArrayDoubleVector.class,//
            ArrayFloatVector.class,//
            ArrayLongVector.class,//
            ArrayIntegerVector.class,//
            ArrayDoubleVector.ArrayDoubleVectorBlock.class,//
            ArrayFloatVector.ArrayFloatVectorBlock.class,//
            ArrayLongVector.ArrayLongVectorBlock.class,//
            ArrayIntegerVector.ArrayIntegerVectorBlock.class};

    /**
     * Returns <code>true</code> if the arguments are such that a valid binding endomorphism can be defined, <code>false</code> otherwise
     * <p>
     * When in doubt, prefer to restrict the set of compatible vector classes, you can always tweak this method in case
     * you need to add an authorization.
     * 
     * @param fromClazz the source vector class
     * @param toClazz the destination vector class
     * @return <code>true</code> if the arguments are such that a valid binding endomorphism can be defined, <code>false</code> otherwise
     */
    public static boolean isBindingAllowed(Class<?> fromClazz, Class<?> toClazz) {
        final String fromName = fromClazz.getSimpleName();
        final String toName = toClazz.getSimpleName();
        boolean fromDouble = fromName.contains("Double");
        boolean fromFloat = fromName.contains("Float");
        boolean fromLong = fromName.contains("Long");
        boolean fromInteger = fromName.contains("Integer");
        boolean toDouble = toName.contains("Double");
        boolean toFloat = toName.contains("Float");
        boolean toLong = toName.contains("Long");
        boolean toInteger = toName.contains("Integer");
        boolean fromFloating = fromFloat || fromDouble;
        boolean toFloating = toFloat || toDouble;
        // Floating and integral types never mix; within each family, only copies to the same type
        // or to a wider type are allowed.
        if (fromFloating != toFloating) {
            return false;
        }
        if (fromFloating) {
            // floating point
            return (toDouble && fromDouble) || (toDouble && fromFloat) || (toFloat && fromFloat);
        } else {
            // integral point
            return (toLong && fromLong) || (toLong && fromInteger) || (toInteger && fromInteger);
        }
    }

    /**
     * Main method, creates the code to bind all pairs of {@link IVector} classes and writes the result in a file named after the binding class
     * 
     * @param args ignored
     * @throws IOException if a binding could not be written
     */
    public static void main(String[] args) throws IOException {
        // Every ordered pair is tried, including a class paired with itself, so same-type bindings
        // are generated as well.
        for (final Class<?> fromClazz : vectorClasses) {
            for (final Class<?> toClazz : vectorClasses) {
                if (isBindingAllowed(fromClazz, toClazz)) {
                    new VectorBindingCompiler(fromClazz, toClazz).writeBindingToFile();
                }
            }
        }
    }
}

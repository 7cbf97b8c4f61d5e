/*
 * Builds Java source text in an in-memory StringBuilder through chainable calls, with subclasses
 * supplying the body and class name. generateSource writes a header comment and package line,
 * calls generateBody, then replaces each $key$ marker with its macro value. indentLevel is shared
 * state: startLine emits one tab per level and indent/outdent move it, so calls such as
 * appendMethodBeginning and appendMethodEnd must be paired. writeBindingToFile saves the result
 * under src/main/java along the package path.
 */
package com.selsaren.compiler.impl;

import com.selsaren.util.impl.QfsArrays;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 *
 * Class helping to write builders easily.
 * Implement your specific methods extending {@link ACompiler} and use it like a {@link StringBuilder}.
 *
 */
public abstract class ACompiler<Comp extends ACompiler<Comp>> {

    protected static final String NEW_LINE = "\n";
    /**
     * Never cleared, so each generateSource call appends another header and body after any earlier
     * text.
     */
    private final StringBuilder builder = new StringBuilder();
    /**
     * Can drop below zero if outdent is called more often than indent; startLine then emits no
     * tabs.
     */
    protected int indentLevel = 0;
    /**
     * Package segments, used both for the output directory path and, joined with dots, for the
     * package line.
     */
    protected final String[] packageName;
    /**
     * Null disables macro replacement.
     */
    protected final Map<String, String> macros;

    public ACompiler(String... packagePath) {
        this(null, packagePath);
    }

    public ACompiler(Map<String, String> macros, String... packageName) {
        this.packageName = packageName;
        this.macros = macros;
    }

    /**
     * Resolves against the working directory; for example, package {"com","x"} and class name Foo
     * give src/main/java/com/x/Foo.java. Parent directories are not created, so a missing one
     * makes the writer throw. The path and full source are also printed to standard output, and
     * the text is written in the platform default charset.
     */
    public void writeBindingToFile() throws IOException {
        final Path basePath = Paths.get(new File("").getAbsolutePath());
        final List<String> strings = new ArrayList<>();
        strings.add("main");
        strings.add("java");
        strings.addAll(Arrays.asList(packageName));
        strings.add(getClassName() + ".java");
        final Path outputFile = basePath.resolve(Paths.get("src", strings.toArray(new String[0])));
        try (final BufferedWriter writer = Files.newBufferedWriter(outputFile, Charset.defaultCharset())) {
            System.out.println("Generating " + outputFile);
            final String bindingCode = generateSource();
            System.out.println(bindingCode);
            writer.write(bindingCode);
            writer.flush();
        }
    }

    public Comp startLine() {
        for (int i = 0; i < indentLevel; i++) {
            builder.append("\t");
        }
        return getThis();
    }

    public Comp append(Object o) {
        builder.append(o);
        return getThis();
    }

    protected Comp indent() {
        indentLevel++;
        return getThis();
    }

    protected Comp outdent() {
        indentLevel--;
        return getThis();
    }

    protected String generateSource() {
        generateHeader();
        // generate
        generateBody();
        String output = builder.toString();
        if (macros == null) {
        	return output;
        }
        // replace macros
		for (Map.Entry<String, String> pp : macros.entrySet()) {
			output = output.replace("$" + pp.getKey() + "$", pp.getValue());
		}
		return output;
    }

    protected void generateHeader() {
        startLine().append("/*").append(NEW_LINE);
        startLine().append(" * (C) Acme Software 2007-2016").append(NEW_LINE);
        startLine().append(" * ALL RIGHTS RESERVED. This material is the CONFIDENTIAL and PROPRIETARY").append(NEW_LINE);
        startLine().append(" * property of Acme Software. Any unauthorized use,").append(NEW_LINE);
        startLine().append(" * reproduction or transfer of this material is strictly prohibited").append(NEW_LINE);
        startLine().append(" */").append(NEW_LINE);
        startLine().append("").append(NEW_LINE);
        startLine().append("///////////////////////////////////////////////////////////").append(NEW_LINE);
        startLine().append("// WARNING: This is a generated class, do not hand edit. //").append(NEW_LINE);
        // The simple name plus ".java" is padded to 50 characters so that this line, with "// See
        // " and the closing "//", is 59 characters wide like the banner lines around it.
        startLine().append("// See ").append(String.format("%-50s", getClass().getSimpleName() + ".java")).append("//").append(NEW_LINE);
        startLine().append("///////////////////////////////////////////////////////////").append(NEW_LINE);
        startLine().append("").append(NEW_LINE);
        startLine().append("package ").append(QfsArrays.join(".", packageName)).append(";").append(NEW_LINE);
        startLine().append("").append(NEW_LINE);
    }

    // Generated class parts
    // ----------------------------------------------------------------------

    protected abstract void generateBody();

    protected abstract String getClassName();

    /**
     * Example: ("int", "size", "int a") emits "public int size(int a) {" and raises the indent for
     * the method body.
     */
    protected Comp appendMethodBeginning(String output, String name, String... arguments) {
        startLine().append("public ").append(output).append(" ").append(name).append("(").append(QfsArrays.join(", ", arguments)).append(") {").append(NEW_LINE);
        indent();
        return getThis();
    }

    /**
     * Lowers the indent before writing the brace so it lines up with the method signature.
     */
    protected Comp appendMethodEnd() {
        outdent().startLine().append("}").append(NEW_LINE);
        return getThis();
    }

    // Utility methods
    // ----------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public Comp getThis() {
        // The cast holds only when Comp is the concrete subclass's own type.
        return (Comp) this;
    }

    /**
     * "java.lang.Integer" gives "Integer"; a name with no dot is returned unchanged.
     */
    protected static String getSimpleName(String className) {
        final int lastDot = className.lastIndexOf('.');
        if (lastDot >= 0) {
            return className.substring(lastDot + 1);
        }
        return className;
    }

    /**
     * Integer maps to "int" and Object stays "Object"; the rest are lowercased, so "Double" gives
     * "double".
     */
    protected static String getPrimitiveName(String clazz) {
        final String contentClazz = getContentClass(clazz);
        if ("Integer".equals(contentClazz)) {
            return "int";
        } else if ("Object".equals(contentClazz)) {
            return "Object";
        }
        return getSimpleName(contentClazz).toLowerCase();
    }

    /**
     * Substring tests run in this order and the first match wins. So "IChunkInteger" gives
     * "Integer", and a name containing both "Long" and "Int" gives "Long". A name matching none of
     * them throws IllegalArgumentException.
     */
    protected static String getContentClass(String clazz) {
        if (clazz.contains("Double")) {
            return "Double";
        } else if (clazz.contains("Float")) {
            return "Float";
        } else if (clazz.contains("Long")) {
            return "Long";
        } else if (clazz.contains("Int")) {
            return "Integer";
        } else if (clazz.contains("Object")) {
            return "Object";
        } else {
            throw new IllegalArgumentException("Unknown content class: " + clazz);
        }
    }

    /**
     * Returns 3 for Double or Long and 2 for Float or Integer; Object content and unknown names
     * throw IllegalArgumentException.
     */
    protected static int getContentOrder(String clazz) {
        final String content = getContentClass(clazz);
        if (content.equals("Double") || content.equals("Long")) {
            return 3;
        } else if (content.equals("Float") || content.equals("Integer")) {
            return 2;
        }
        throw new IllegalArgumentException("This class doesn't have a content order: " + clazz);
    }

    /**
     * Like the other is-checks, throws rather than returning false for a name that getContentClass
     * does not recognize.
     */
    protected static boolean isDouble(String clazz) {
        return getContentClass(clazz).equals("Double");
    }

    protected static boolean isFloat(String clazz) {
        return getContentClass(clazz).equals("Float");
    }

    protected static boolean isLong(String clazz) {
        return getContentClass(clazz).equals("Long");
    }

    protected static boolean isInt(String clazz) {
        return getContentClass(clazz).equals("Integer");
    }

}

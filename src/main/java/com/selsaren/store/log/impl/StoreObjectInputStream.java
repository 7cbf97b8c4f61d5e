/*
 * Replays, in write order, the values a StoreObjectOutputStream collected in memory, so objects
 * round-trip without any byte encoding. The constructor takes the writer's list itself. Every read
 * override takes the next element through readNext and casts it to the type the matching write
 * boxed, so reads must come in the same order and of the same kind as the writes. Because the
 * protected no-argument superclass constructor is used, readObject is routed to
 * readObjectOverride.
 */
package com.selsaren.store.log.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.List;

public class StoreObjectInputStream extends ObjectInputStream {

    /**
     * Index of the next element to hand out; it only grows, so each stored value is returned at
     * most once.
     */
    private int cursor = 0;
    private final List<Object> content;

    public StoreObjectInputStream(StoreObjectOutputStream soos) throws IOException {
        super();
        // Shares the writer's list rather than a copy, so values the writer adds after this point
        // are still visible to later reads.
        this.content = soos.getContent();
    }

    protected Object readNext() {
        // Post-increment returns the current element and then advances; once the cursor passes the
        // last element, List.get throws IndexOutOfBoundsException.
        return this.content.get(cursor++);
    }

    @Override
    protected Object readObjectOverride() throws IOException, ClassNotFoundException {
        return this.readNext();
    }

    @Override
    public int read() throws IOException {
        return (Integer) this.readNext();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return (Integer) this.readNext();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return (Integer) this.readNext();
    }

    @Override
    public boolean readBoolean() throws IOException {
        return (Boolean) this.readNext();
    }

    @Override
    public byte readByte() throws IOException {
        // writeByte stores its int argument boxed as an Integer, so the value is unboxed and
        // narrowed here; for example, a stored 200 comes back as -56.
        return ((Integer) this.readNext()).byteValue();
    }

    @Override
    public char readChar() throws IOException {
        // writeChar stores an Integer, which is narrowed back to a char here.
        return (char) ((Integer) this.readNext()).intValue();
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        return (ObjectStreamClass) this.readNext();
    }

    @Override
    public double readDouble() throws IOException {
        return (Double) this.readNext();
    }

    @Override
    public GetField readFields() throws IOException, ClassNotFoundException {
        return (GetField) this.readNext();
    }

    @Override
    public float readFloat() throws IOException {
        return (Float) this.readNext();
    }

    @Override
    public int readInt() throws IOException {
        return (Integer) this.readNext();
    }

    @Override
    public long readLong() throws IOException {
        return (Long) this.readNext();
    }

    @Override
    public short readShort() throws IOException {
        return ((Integer) this.readNext()).shortValue();
    }

    @Override
    public Object readUnshared() throws IOException, ClassNotFoundException {
        return this.readNext();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return (Integer) this.readNext();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return (Integer) this.readNext();
    }

    @Override
    public String readUTF() throws IOException {
        return (String) this.readNext();
    }

    @Override
    public void readFully(byte[] buf) throws IOException {
        // Copies buf.length elements from the stored array, so the stored entry must be at least
        // as long as buf.
        System.arraycopy(this.readNext(), 0, buf, 0, buf.length);
    }

}

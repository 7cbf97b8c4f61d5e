/*
 * Records every write as one element of an in-memory list instead of encoding bytes, and
 * StoreObjectInputStream reads that list back in the same order through getContent. Primitives are
 * autoboxed; byte, short and char writes are all stored as Integer, while strings and class
 * descriptors are stored as themselves and objects by reference. Since the protected no-argument
 * superclass constructor is used, writeObject is routed to writeObjectOverride. close and flush
 * only print the current size.
 */
package com.selsaren.store.log.impl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreObjectOutputStream extends ObjectOutputStream {

    /**
     * Ordered log of written values; the reader holds this same instance, so the order of
     * additions defines the read order.
     */
    private final ArrayList<Object> content = new ArrayList<>();

    public StoreObjectOutputStream() throws IOException, SecurityException {
        super();
    }

    @Override
    public void write(byte[] buf) throws IOException {
        // Stores the caller's array itself, not a copy, so later changes to that array show up in
        // the recorded entry.
        this.add(buf);
    }

    @Override
    public void write(int val) throws IOException {
        this.add(val);
    }

    @Override
    public void writeBytes(String str) throws IOException {
        this.add(str);
    }

    @Override
    public void writeChar(int val) throws IOException {
        this.add(val);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // Stores only the len bytes starting at off, as a copy of that range.
        this.add(Arrays.copyOfRange(buf, off, off + len));
    }

    @Override
    public void writeBoolean(boolean val) throws IOException {
        this.add(val);
    }

    @Override
    public void writeByte(int val) throws IOException {
        this.add(val);
    }

    @Override
    public void writeChars(String str) throws IOException {
        this.add(str);
    }

    @Override
    protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
        this.add(desc);
    }

    @Override
    public void writeDouble(double val) throws IOException {
        this.add(val);
    }

    @Override
    public void writeFields() throws IOException {
        // Records a marker string in place of any field values.
        this.add("$fields$");
    }

    @Override
    public void writeFloat(float val) throws IOException {
        this.add(val);
    }

    @Override
    public void writeInt(int val) throws IOException {
        this.add(val);
    }

    @Override
    public void writeLong(long val) throws IOException {
        this.add(val);
    }

    @Override
    protected void writeObjectOverride(Object obj) throws IOException {
        this.add(obj);
    }

    @Override
    public void writeShort(int val) throws IOException {
        this.add(val);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        // Adds a marker string rather than header bytes.
        this.add("$streamHeader$");
    }

    @Override
    public void writeUnshared(Object obj) throws IOException {
        this.add(obj);
    }

    @Override
    public void writeUTF(String str) throws IOException {
        this.add(str);
    }

    @Override
    public void close() throws IOException {
        System.out.println("Closed with length " + this.content.size());
    }

    

    @Override
    public void flush() throws IOException {
        System.out.println("Flushed with length " + this.content.size());
    }
    
    public void print(){
        System.out.println(this.content);
    }


    protected void add(Object o) {
        this.content.add(o);
    }

    /**
     * Returns the live list, not a copy; the reader's constructor relies on this to see the
     * written values.
     */
    protected List<Object> getContent() {
        return this.content;
    }

}

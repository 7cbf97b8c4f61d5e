/*
 * Binds the generic bitmap index to QFSBitmap by supplying the arrays and the plain, empty, ones
 * and cache bitmaps the base class asks for. Its AND and OR calls are routed to FastLogical, so OR
 * goes through naiveOr rather than lightOr.
 */
package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IMatchProcedure;

import java.util.List;

/**
 * QFSBitmapIndex is the implementation of ABitmapIndex handling QFSBitmap instances.
 */
public class QFSBitmapIndex extends ABitmapIndex<QFSBitmap> {
    public QFSBitmapIndex(int levels) {
        super(levels);
    }

    @Override
    protected QFSBitmap[] createBitmapArray(int length) {
        return new QFSBitmap[length];
    }

    @Override
    protected QFSBitmap createBitmap() {
        return new QFSBitmap();
    }

    @Override
    protected QFSBitmap createCacheBitmap() {
        // Cache bitmaps are built with size argument 1024, unlike the no-argument constructor used
        // by createBitmap.
        return new QFSBitmap(1024);
    }

    @Override
    protected QFSBitmap createEmptyBitmap() {
        return QFSBitmap.createEmpty();
    }

    @Override
    protected QFSBitmap createOnesBitmap(int size) {
        return QFSBitmap.ones(size);
    }

    @Override
    protected QFSBitmap and(QFSBitmap[] bitmaps) {
        return FastLogical.and(bitmaps);
    }

    @Override
    protected void and(IMatchProcedure procedure, QFSBitmap[] bitmaps) {
        FastLogical.and(procedure, bitmaps);
    }

    @Override
    protected QFSBitmap or(List<? extends QFSBitmap> bitmaps) {
        return FastLogical.or(bitmaps);
    }
}

package com.selsaren.store.selection.impl;

import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.ISelectionMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link ISelectionMetadata}.
 */
public class SelectionMetadata implements ISelectionMetadata {

    /**
     * The underlying {@link ISelection}.
     */
    protected final ISelection selection;
    /**
     * The schema of the datastore on which the selection is built.
     */
    protected final IMultiVersionDatastoreSchema schema;
    /**
     * The id of the base store.
     */
    protected final int baseStoreId;
    /**
     * The format of the records contained in the evaluation of the selection.
     */
    protected final IByteRecordFormat recordFormat;

    /**
     * Creates the associated record format out of the selection.
     *
     * @param selection
     * @param schema
     */
    public SelectionMetadata(ISelection selection, IMultiVersionDatastoreSchema schema) {
        this.selection = selection;
        this.schema = schema;
        // Resolves the base store name to its id in the schema metadata; the base store must exist
        // in the schema.
        this.baseStoreId = schema.getMetadata().getStoreId(selection.getBaseStore());
        // Fails with IllegalArgumentException when a selection field is not defined in the base
        // store or its references.
        this.recordFormat = this.createViewFormat(schema, selection);

        // The expression list is built but never kept, so only the iteration over the fields takes
        // effect.
        List<String> fields = new ArrayList<String>(this.selection.getFields().size());
        for (ISelectionField querySelectionfield : this.selection.getFields()) {
            fields.add(querySelectionfield.getExpression());
        }
    }

    /**
     * Creates the associated view record format.
     *
     * @param schema
     * @param selection
     * @throws IllegalArgumentException if any of the selection fields are not defined in the base store or one of its
     *         references.
     */
    protected IByteRecordFormat createViewFormat(IMultiVersionDatastoreSchema schema, ISelection selection)
            throws IllegalArgumentException {
        IByteRecordFormat format = SchemaHelper.getFormat(schema, selection);
        return format;
    }

    /**
     * @see com.selsaren.store.selection.ISelectionMetadata#getSelection()
     */
    @Override
    public ISelection getSelection() {
        return this.selection;
    }

    /**
     * @see com.selsaren.store.selection.ISelectionMetadata#getBaseStoreId()
     */
    @Override
    public int getBaseStoreId() {
        return this.baseStoreId;
    }

    /**
     * @see com.selsaren.store.selection.ISelectionMetadata#getRecordFormat()
     */
    @Override
    public IByteRecordFormat getRecordFormat() {
        return this.recordFormat;
    }

    /**
     * @see com.selsaren.store.selection.ISelectionMetadata#getDictionaries()
     */
    @Override
    public Records.IDictionaryProvider getDictionaries() {
        // A new provider is created on every call, backed by the schema's current metadata and
        // dictionaries.
        return new Records.DictionaryProviderFromSelection(this.selection, this.schema.getMetadata(), this.schema.getDictionaries());
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SelectionMetadata [selection=" + this.selection + ", baseStoreId=" + this.baseStoreId + ", recordFormat="
                + this.recordFormat + "]";
    }

}

/*
 * Holds a selection's definition: the name of its base store and an ordered list of fields. The
 * constructors taking fields reject lists with repeated field names through checkFields, while the
 * no-argument constructor and the setters assign values without that check. Equality and hash code
 * use both the field list, order included, and the base store, and toString prints them.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ISelection}.
 */
public class Selection implements ISelection {

    private static final long serialVersionUID = 1L;

    protected String baseStore;
    protected List<ISelectionField> fields;

    public Selection() {
    }

    public Selection(String baseStore, List<ISelectionField> fields) {
        Selection.checkFields(fields);
        this.baseStore = baseStore;
        this.fields = fields;
    }

    /**
     * @param baseStore
     * @param names Will create a simple selection field from each name.
     */
    public Selection(String baseStore, String... names) {
        // Each name becomes a SelectionField, so the same uniqueness check applies; e.g. names
        // "a", "b", "a" are rejected.
        this(baseStore, Selection.createSimpleFields(names));
    }

    protected static final List<ISelectionField> createSimpleFields(String[] names) {
        List<ISelectionField> fields = new ArrayList<ISelectionField>(names.length);
        for (String name : names) {
            fields.add(new SelectionField(name));
        }
        return fields;
    }

    /**
     * @see com.selsaren.store.selection.ISelection#getBaseStore()
     */
    @Override
    public String getBaseStore() {
        return this.baseStore;
    }

    /**
     * @see com.selsaren.store.selection.ISelection#getFields()
     */
    @Override
    public List<ISelectionField> getFields() {
        return this.fields;
    }

    public void setBaseStore(String baseStore) {
        this.baseStore = baseStore;
    }

    public void setFields(List<ISelectionField> fields) {
        this.fields = fields;
    }

    /**
     * Checks (uniqueness of names).
     *
     * @param fields
     * @throws IllegalArgumentException if several fields share the same name
     */
    public static void checkFields(List<ISelectionField> fields) throws IllegalArgumentException {
        // Maps each name to the last field seen with it; when put returns an earlier field, both
        // it and the new one are recorded, so fields a, b, a put both a fields in the message and
        // a third a adds itself too. All duplicates are gathered before a single exception is
        // thrown, and an empty list passes.
        Map<String, ISelectionField> encounteredNames = new HashMap<String, ISelectionField>(fields.size());
        Set<ISelectionField> duplicatedFields = new HashSet<ISelectionField>(fields.size());
        for (ISelectionField f : fields) {
            ISelectionField old = encounteredNames.put(f.getName(), f);
            if (old != null) {
                duplicatedFields.add(old);
                duplicatedFields.add(f);
            }
        }

        if (!duplicatedFields.isEmpty()) {
            throw new IllegalArgumentException("The following fields have names that are not unique: " + duplicatedFields
                    + ". Please use unique field names.");
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.fields == null) ? 0 : this.fields.hashCode());
        result = prime * result + ((this.baseStore == null) ? 0 : this.baseStore.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an instance of a subclass never equals a plain Selection.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        Selection other = (Selection) obj;
        if (this.fields == null) {
            if (other.fields != null) {
                return false;
            }
        } else if (!this.fields.equals(other.fields)) {
            return false;
        }
        if (this.baseStore == null) {
            if (other.baseStore != null) {
                return false;
            }
        } else if (!this.baseStore.equals(other.baseStore)) {
            return false;
        }
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Selection from store [").append(this.baseStore).append("]. Fields=[");
        for (ISelectionField field : this.fields) {
            sb.append(field).append(',');
        }
        // Each field is followed by a comma, and the last comma is overwritten with the closing
        // bracket; e.g. fields x and y print as Fields=[x,y].
        sb.setCharAt(sb.length() - 1, ']');

        return sb.toString();
    }

}

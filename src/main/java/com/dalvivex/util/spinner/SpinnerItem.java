/*
 * Holds the label, id and an optional value for one spinner row; only the label is shown.
 */
package com.dalvivex.util.spinner;

/**
 * Spinner entry. ArrayAdapter shows toString(), so it returns the label.
 */
public class SpinnerItem {

    private String label;
    private String id;
    /**
     * Null when the two-argument constructor is used.
     */
    private Object value;

    public SpinnerItem(String label, String id) {
        this(label, id, null);
    }

    public SpinnerItem(String label, String id, Object value) {
        this.label = label;
        this.id = id;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}

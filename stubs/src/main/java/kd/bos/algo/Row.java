package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: one row of a DataSet.
 */
public class Row {

    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }
}

package kd.bos.entity.datamodel;

/**
 * Stand-in for the host platform: a row selected in a list, known by its bill's primary key.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}

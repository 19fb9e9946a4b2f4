package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Stand-in for the host platform: the bill list control of a list form, with its selected rows.
 */
public class BillList {

    private final ListSelectedRowCollection selectedRows;

    public BillList(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}

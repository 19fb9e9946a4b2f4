package kd.bos.mvc.list;

import kd.bos.list.BillList;

/**
 * Stand-in for the host platform: the view of a list form. It has one control, the bill list
 * "billlistap", and keeps the last tip shown so the host can report it.
 */
public class ListView {

    private final String billFormId;
    private final BillList billList;
    private String tip;

    public ListView(String billFormId, BillList billList) {
        this.billFormId = billFormId;
        this.billList = billList;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The control with that key: the bill list for "billlistap", else null. */
    public BillList getControl(String key) {
        return "billlistap".equals(key) ? billList : null;
    }

    public void showTipNotification(String tip) {
        this.tip = tip;
    }

    /** Host side: the last tip shown, or null. */
    public String getTip() {
        return tip;
    }
}

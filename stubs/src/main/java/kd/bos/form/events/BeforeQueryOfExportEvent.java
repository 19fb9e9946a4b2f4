package kd.bos.form.events;

/**
 * Stand-in for the host platform: a list export is about to query its bills; a plug-in sets the
 * fields to export (comma-separated keys).
 */
public class BeforeQueryOfExportEvent {

    private String selectFields;

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    /** Host side: the fields set by the plug-in, or null. */
    public String getSelectFields() {
        return selectFields;
    }
}

package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a list export has queried the bills it will write.
 */
public class AfterQueryOfExportEvent {

    private final DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }
}

/*
 * Batch import plugin for order pool data that sets the import defaults: import type "override",
 * key field "id" and four locked UI controls.
 */
package kd.mmc.mds.opplugin.orderpool;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 数据整机引入
 */
public class OrderPoolImportOp extends BatchImportPlugin {
    @Override
    public String getDefaultImportType() {
        return "override";
    }

    @Override
    public List<String> getDefaultLockUIs() {
        // These keys name the controls the import form keeps locked, so the defaults above stay as
        // set.
        List<String> lockList = new ArrayList<String>();
        lockList.add("radiofield");
        lockList.add("radiofield1");
        lockList.add("radiofield2");
        lockList.add("keyfields");
        return lockList;
    }

    @Override
    public String getDefaultKeyFields() {
        return "id";
    }
}

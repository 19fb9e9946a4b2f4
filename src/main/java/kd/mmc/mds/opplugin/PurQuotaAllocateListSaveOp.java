/*
 * Before quota allocation bills are saved, copies each bill's material number and name onto its
 * own number and materialname fields.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class PurQuotaAllocateListSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list save loads only these fields; material is among them so material.number and
        // material.name can be read before the transaction.
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("quotatype");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("effectdate");
        e.getFieldKeys().add("losedate");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.quotamod");
        e.getFieldKeys().add("entryentity.allocateorg");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objects = e.getDataEntities();
        // A null entity array is skipped; otherwise every bill is updated in place before it is
        // written.
        if (objects != null) {
            for (DynamicObject dy : objects) {
                String number = dy.getString("material.number");
                dy.set("number", number);
                String name = dy.getString("material.name");
                dy.set("materialname", name);
            }
        }
    }
}

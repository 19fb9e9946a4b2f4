/*
 * Before the transaction of the 'fastphoto' operation, gathers the primary keys of the selected
 * records and passes them to FastPhotoUtils.runImediatly. FastPhotoValidator is registered to run
 * first, and onPreparePropertys loads the version, status, id and entry fields onto the records.
 */
package kd.mmc.mds.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.mmc.mds.common.util.FastPhotoUtils;
import kd.mmc.mds.opplugin.validator.FastPhotoValidator;

public class FcDynamicFastPhotoPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("fcvrnnum");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("enablestatus");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("dateentity");
        e.getFieldKeys().add("fieldkey");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FastPhotoValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // Keys are stored as strings in a set, so a record passed twice is sent only once.
        Set<String> pkValueList = new HashSet<String>(16);
        if(objs != null){
            for (DynamicObject dy:objs) {
                Object  pkValue = dy.getPkValue();
                // A null key or the key "0" is skipped, so records without an id never reach the
                // snapshot run.
                if (pkValue != null && !"0".equals(pkValue.toString())) {
                    pkValueList.add(pkValue.toString());
                }
            }
        }

        // The set is built for any operation key but only used here; it is still passed when it is
        // empty.
        if ("fastphoto".equals(e.getOperationKey())) {
            FastPhotoUtils.runImediatly(pkValueList);
        }
    }

}

/*
 * On save, completes the contract type name and id fields of each record from its comma-separated
 * type numbers. It registers MaterialBackUpValidator and loads the three conmtype fields. Inside
 * the transaction, any record that has numbers but no ids is looked up in conm_type, and all three
 * fields are rewritten as matching comma-joined lists.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.opplugin.validator.MaterialBackUpValidator;

public class MaterialBackUpOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("conmtypenumber");
        e.getFieldKeys().add("conmtypename");
        e.getFieldKeys().add("conmtypeid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new MaterialBackUpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Other operation keys leave the records unchanged.
        if ("save".equals(operationKey)) {
            DynamicObject[] dataEntitie = e.getDataEntities();

            for (DynamicObject dynamicObject : dataEntitie) {
                String conmtypeNumber = dynamicObject.getString("conmtypenumber");
                String conmtypeId = dynamicObject.getString("conmtypeid");
                // Records that already carry ids are left as they are, so the lookup runs only
                // when ids are missing.
                if (StringUtils.isNotEmpty(conmtypeNumber) && StringUtils.isEmpty(conmtypeId)) {
                    String[] numbers = conmtypeNumber.split(",");
                    QFilter filter = new QFilter("number", "in", numbers);
                    filter.and(new QFilter("status", "=", "C"));
                    filter.and(new QFilter("enable", "=", "1"));

                    DynamicObjectCollection conmTypes = QueryServiceHelper.query("conm_type", "id,number,name", new QFilter[]{filter});
                    // If no number matches, the record keeps its numbers and the name and id
                    // fields stay empty.
                    if (conmTypes != null && !conmTypes.isEmpty()) {
                        List<String> numberList = new ArrayList<>(16);
                        List<String> nameList = new ArrayList<>(16);
                        List<String> idList = new ArrayList<>(16);

                        // The three lists are filled in the same order, so the nth number, name
                        // and id belong to one type. For example, numbers "T1,T2,T9", where T9
                        // fails the status or enable filter, become "T1,T2" with the names and ids
                        // of those two. The order follows the query result, not the input.
                        for (DynamicObject conmType : conmTypes) {
                            numberList.add(conmType.getString("number"));
                            nameList.add(conmType.getString("name"));
                            idList.add(conmType.getString("id"));
                        }

                        dynamicObject.set("conmtypenumber", String.join(",", numberList));
                        dynamicObject.set("conmtypename", String.join(",", nameList));
                        dynamicObject.set("conmtypeid", String.join(",", idList));
                    }
                }
            }
        }
    }

}

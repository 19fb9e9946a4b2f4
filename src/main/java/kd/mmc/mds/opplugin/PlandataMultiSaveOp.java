/*
 * Saves multi plan data bills, renumbers their zero-sequence entry rows and starts a task transfer
 * for each bill. Before the transaction each bill goes through clearOtherData and takes its
 * version number as billno. At the end of the transaction, per bill, resetParentSeq reloads the
 * mds_plandata bill that points at the same version and writes new fseq values by SQL, then a
 * mds_syncplanlog row is saved and its key passed with the version number to
 * tranPlanDataToFcDataByTask. Only fcvrnnum.number and fcvrnnum.id are requested in
 * onPreparePropertys.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.MultiPlanDataValidator;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataPlanScopeValidator;

public class PlandataMultiSaveOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(PlandataMultiSaveOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject dynamicObject : objs){
            FCPlanDataHelper.clearOtherData(dynamicObject);
            DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
            if(version != null){
                dynamicObject.set("billno", version.get("number"));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject dynamicObject : objs)
        {
            DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
            // fcvrnnum must be set on every bill here; its primary key selects the mds_plandata
            // bill whose entries are renumbered.
            Object versionPkValue = version.getPkValue();
            // Renumbering runs before the log row is written, so the sequence values are already
            // updated when the transfer is started.
            resetParentSeq(versionPkValue);
            DynamicObject syncLog = ormCreate("mds_syncplanlog");
            syncLog.set("version",version);
            syncLog.set("direction", "A");
            syncLog.set("status", "C");
            syncLog.set("enable", 1);
            syncLog.set("syncresult", "C");
            syncLog.set("creator", RequestContext.get().getUserId());
            syncLog.set("createtime", Calendar.getInstance().getTime());
            SaveServiceHelper.save(new DynamicObject[]{syncLog});
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version.getString("number"),syncLog.getPkValue());
        }
    }

    // Entries with seq 0 get sequence numbers following the current maximum.
    private void resetParentSeq(Object versionPkValue) {
        // Finds the mds_plandata bill linked to this version, reading only its id; if there is
        // none the method returns without changes.
        QFilter filter = new QFilter("fcvrnnum", "=",versionPkValue);
        DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata","id",new QFilter[]{filter});
        if(mds_plandata == null){
            return;
        }
        // The bill is loaded again by primary key, this time in full, so its entryentity rows and
        // their seq values are available.
        DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(mds_plandata.getPkValue(), "mds_plandata");
        DynamicObjectCollection entryentity = mds_plandataObj.getDynamicObjectCollection("entryentity");
        // max is the largest seq among the entries, 0 when there are none. Example: seqs 3, 0, 5,
        // 0 give max 5, and the two zero rows are then given 6 and 7 in row order.
        Integer max = 0;
        if(entryentity != null && entryentity.size() > 0){
            max = entryentity.stream().map(o->o.getInt("seq")).max(Integer::compareTo).get();
        }
        if(max == null){
            max = 0;
        }
        // The update goes straight to the entry table by entry id, so the seq values on the loaded
        // mds_plandataObj stay as they were.
        String updateSql = "update t_mds_fcdatatsentry set fseq=? where fentryid=?";
        List<Object[]> paramList = new ArrayList<>(16);
        if(entryentity != null && entryentity.size() > 0){
            for(int i=0;i<entryentity.size();i++){
                DynamicObject entry = entryentity.get(i);
                if(entry.getInt("seq") == 0){
                    // ++max increments before use, so each zero row gets a distinct value one
                    // above the previous one.
                    Object[] param = new Object[]{++max,entry.getPkValue()};
                    paramList.add(param);
                }
            }
            if(paramList != null && paramList.size()>0){
                // All updates go in one batch on the scm route; the batch is skipped when no row
                // has seq 0.
                DB.executeBatch(new DBRoute("scm"), updateSql, paramList);
            }
        }
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MultiPlanDataValidator());
        e.addValidator(new PlanDataConfigValidator());
        e.addValidator(new PlanDataPlanScopeValidator());
    }
}

/*
 * Unsubmits substitute-material entities and unaudits them in the same operation.
 * VrdsUnSubmitStatusValidator checks the entities, whose status, number, name and id are loaded.
 * beginOperationTransaction then collects their primary keys and runs the unaudit operation on
 * mds_vrds for all of them, using the options built by getOperateOption.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mds.opplugin.validator.VrdsUnSubmitStatusValidator;

/**
 * 可替代物料-撤销提交，同时执行反审核
 */
public class VrdsUnsubmitOp  extends AbstractOperationServicePlugIn{


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new VrdsUnSubmitStatusValidator()); 
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("id");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] ents = e.getDataEntities();	
		// Primary keys are gathered in entity order, and all of them go to a single batch unaudit
		// call.
		List<Object> ids = new ArrayList<>(16);
        for (DynamicObject obj : ents) {
        	ids.add(obj.getPkValue());
        }
        // The unaudit is launched from the begin-transaction hook, so it runs before the
        // unsubmit's own work within the operation.
        OperationServiceHelper.executeOperate("unaudit", "mds_vrds", ids.toArray(), getOperateOption());
	}
	
	/**
	 * 获取一个操作选项的相关信息。
	 *
	 * @return
	 *            包含操作选项信息的OperateOption对象。
	 */
    private OperateOption getOperateOption() {
        // 调用操作实例
        OperateOption operateOption = OperateOption.create();

        //参数初始化
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));    //忽略警告提示信息
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true)); //忽略交互提示信息
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));  //严格校验
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));  //忽略校验
        // The literal "true" equals String.valueOf(true), so this flag is set the same way as the
        // others.
        operateOption.setVariableValue("ishasright", "true");  //是否有操作权限
        operateOption.setVariableValue("WF", "false"); //工作流
        return operateOption;
    }
}

/*
 * Checks that data being issued follows the form's default control strategy. Each entity whose
 * "ctrlstrategy" differs from the default returned by BaseDataServiceHelper gets an error; the
 * rest are kept. If any stored record of the form uses another of the fixed strategy codes, every
 * kept entity gets a second error, so issuing fails while such stored data exists.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * = mds基础资料管控唯一-下发时校验
 */
public class MdsBaseDataCtrlUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        String formId = this.getEntityKey();
        Set<String> defaultCtrlStrategy = buildDefaultCtrlStrategy();
        ExtendedDataEntity[] entitys = this.getDataEntities();
        // Holds only the entities that passed the per-record check, so no entity ever gets both
        // messages.
        List<ExtendedDataEntity> validate2entitys = new LinkedList<>();
        //获取默认管控策略
        DynamicObject defaultStrategeDy = BaseDataServiceHelper.getDefaultCtrlStrtgy(formId);
        String defaultStratege = defaultStrategeDy.getString("defaultctrlstrategy");
        //当前下发单据默认管控策略一致性校验
        for (ExtendedDataEntity entity : entitys) {
            String ctrlstrategy = entity.getDataEntity().getString("ctrlstrategy");
            if(!StringUtils.equals(defaultStratege, ctrlstrategy)){
                this.addErrorMessage(entity, ResManager.loadKDString("该数据与默认管控策略不一致数据，请检查。","MdsBaseDataCtrlUniqueValidator_0","mmc-mds-opplugin",new Object[0]));
                continue;
            }
            validate2entitys.add(entity);
        }
        //系统数据默认管控策略一致性校验
        defaultCtrlStrategy.remove(defaultStratege);
        QFilter filter = new QFilter("ctrlstrategy", "in", defaultCtrlStrategy);
        QFilter[] filters= new QFilter[]{filter};
        // A single matching record is enough to fail every kept entity, so one cached
        // single-record load is done instead of a count.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(formId, filters);
        if(dynamicObject!=null){
            for (ExtendedDataEntity entity : validate2entitys) {
                this.addErrorMessage(entity,ResManager.loadKDString("系统存在与默认管控策略不一致数据，请检查。","MdsBaseDataCtrlUniqueValidator_1","mmc-mds-opplugin",new Object[0]));

            }
        }
    }

    /**
     * Builds a new mutable set of the five codes on each call, because the caller removes the
     * default from it.
     */
    private Set<String> buildDefaultCtrlStrategy() {
        Set<String> defaultCtrlStrategy = new HashSet<>(16);
        defaultCtrlStrategy.add("1");
        defaultCtrlStrategy.add("2");
        defaultCtrlStrategy.add("5");
        defaultCtrlStrategy.add("6");
        defaultCtrlStrategy.add("7");
        return defaultCtrlStrategy;
    }
}

/*
 * Adds no validation errors itself, since validate is empty; a private helper fetches cached
 * business objects of a named entity for an array of primary keys, keyed by key.
 */
package kd.mmc.mds.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanDataConfigValidator extends AbstractValidator {
	@Override
	public void validate() {
	}
	private Map<Object, DynamicObject> loadFromCacheForIdArr(Object[] pkIds,String entityName) {
		return BusinessDataServiceHelper.loadFromCache(pkIds,entityName);
	}
}

package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform: the base of a validator. The host hands it the entity key, the
 * operation and the bills; the error messages it adds drop those bills from the operation.
 */
public abstract class AbstractValidator {

    protected String entityKey;
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String operationName;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    /** Called by the host before validate. */
    public void initialize(String entityKey, String operateKey, String operationName,
            ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return new ArrayList<>(errors.keySet());
    }

    /** The messages added, by bill. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}

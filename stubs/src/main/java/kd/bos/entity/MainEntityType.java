package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the metadata of an entity. The stand-in's store is schemaless,
 * so an entity is known by its name alone and declares no fields.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public String getDisplayName() {
        return getName();
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return Collections.emptyMap();
    }
}

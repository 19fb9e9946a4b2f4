package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform: a multi-select base data field of an entity's metadata.
 */
public abstract class MulBasedataProp implements IDataEntityProperty {

    public abstract String getDisplayName();
}

package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform: a property of an entity's metadata.
 */
public interface IDataEntityProperty {

    String getAlias();
}

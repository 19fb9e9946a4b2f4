package kd.bos.entity.property;

/**
 * Stand-in for the host platform: a field of an entity's metadata.
 */
public interface IFieldHandle {

    String getDisplayName();
}

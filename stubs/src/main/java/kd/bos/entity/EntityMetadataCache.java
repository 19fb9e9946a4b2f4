package kd.bos.entity;

/**
 * Stand-in for the host platform: entity metadata by entity name.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}

package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the host platform: the type of a data entity, known only by its name.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

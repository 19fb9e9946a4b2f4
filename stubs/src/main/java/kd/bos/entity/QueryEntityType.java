package kd.bos.entity;

/**
 * Stand-in for the host platform: the metadata of a query over a main entity.
 */
public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }

    public MainEntityType getMainEntityType() {
        return new MainEntityType(getName());
    }
}

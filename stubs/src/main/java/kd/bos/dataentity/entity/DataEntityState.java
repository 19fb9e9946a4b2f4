package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform: whether a data entity came from the store.
 */
public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}

package kd.bos.basedataref;

/**
 * Stand-in for the host platform: whether a base data record is referenced, and by what.
 */
public class BaseDataCheckRefrenceResult {

    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    /** The entity, table and column of a reference. */
    public static class RefenceKey {
        private final String refEntityKey;
        private final String refTable;
        private final String refCol;

        public RefenceKey(String refEntityKey, String refTable, String refCol) {
            this.refEntityKey = refEntityKey;
            this.refTable = refTable;
            this.refCol = refCol;
        }

        public String getRefEntityKey() {
            return refEntityKey;
        }

        public String getRefTable() {
            return refTable;
        }

        public String getRefCol() {
            return refCol;
        }
    }
}

package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;

/**
 * Stand-in for the host platform: the state of one import run: the entity imported into, the
 * import options, the files (URLs, local paths in the stand-in), and per file its bills read so
 * far, its log and whether it has been read.
 */
public class ImportContext {

    private final String entityName;
    private final Map<String, Object> option;
    private final Map<String, List<ImportBillData>> bills = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Set<String> resolved = new HashSet<>();

    /** Host side: an import of the files into the entity, with the options of the import form. */
    public ImportContext(String entityName, List<String> urls, Map<String, Object> option) {
        this.entityName = entityName;
        this.option = option;
        for (String url : urls) {
            bills.put(url, new ArrayList<>());
            loggers.put(url, new ImportLogger());
        }
    }

    /** Host side: the entity imported into. */
    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getAllUrls() {
        return new ArrayList<>(bills.keySet());
    }

    public void addBillData(String url, ImportBillData bill) {
        bills.computeIfAbsent(url, k -> new ArrayList<>()).add(bill);
    }

    /** The bills read from the file so far, in sheet order (the context's own list). */
    public List<ImportBillData> getBillDatas(String url) {
        return bills.computeIfAbsent(url, k -> new ArrayList<>());
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    /** Host side: whether the file has been read (successfully or not). */
    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }
}

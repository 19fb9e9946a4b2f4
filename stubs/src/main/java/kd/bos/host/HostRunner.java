package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.schedule.api.JobInfo;

/**
 * Stand-in for the host platform: the host runner. It loads the data file, runs plug-ins the way
 * the platform does and prints what came back.
 *
 * <pre>
 * op &lt;PluginClass&gt;[,&lt;PluginClass&gt;...] &lt;entity&gt; &lt;opKey&gt; &lt;data.json&gt; [id,id,...]
 * import &lt;PluginClass&gt; &lt;entity&gt; &lt;file.xlsx&gt; &lt;data.json&gt;
 * export &lt;PluginClass&gt; &lt;formId&gt; &lt;data.json&gt; &lt;out.xlsx&gt; [id,id,...] [exporttype]
 * </pre>
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 5 && "op".equals(args[0])) {
            DataFile file = DataFile.load(read(args[4]));
            OpResult result = op(file, args[1], args[2], args[3], args.length > 5 ? ids(args[5]) : null);
            for (Map.Entry<DynamicObject, List<String>> e : result.errors.entrySet()) {
                System.out.println("bill " + e.getKey().getPkValue() + ": "
                    + (e.getValue().isEmpty() ? "ok" : String.join(" | ", e.getValue())));
            }
            printJobsAndStore();
        } else if (args.length >= 5 && "import".equals(args[0])) {
            ImportRunner.main(args);
        } else if (args.length >= 5 && "export".equals(args[0])) {
            ExportRunner.main(args);
        } else {
            System.err.println("usage: op <PluginClass>[,<PluginClass>...] <entity> <opKey> <data.json> [id,id,...]\n"
                + "       import <PluginClass> <entity> <file.xlsx> <data.json>\n"
                + "       export <PluginClass> <formId> <data.json> <out.xlsx> [id,id,...] [exporttype]");
            System.exit(2);
        }
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    static void printJobsAndStore() {
        for (JobInfo job : Host.get().jobs) {
            System.out.println("job dispatched: " + job.getId() + " " + job.getName() + " "
                + job.getTaskClassname() + " " + job.getParams());
        }
        for (String jobId : Host.get().interruptedJobs) {
            System.out.println("job interrupted: " + jobId);
        }
        System.out.println(DataFile.dump());
    }

    /**
     * The bills of the entity with those ids (all, and the file's new bills, when ids is null or
     * holds 0), loaded through the entity; a new bill's references are read from the store.
     */
    public static List<DynamicObject> bills(DataFile file, String entity, List<Long> ids) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject stored : Host.get().stored(entity)) {
            if (ids == null || ids.contains(Host.toId(stored.getPkValue()))) {
                bills.add(Host.get().load(stored, entity));
            }
        }
        if (ids == null || ids.contains(0L)) {
            for (DynamicObject newBill : file.newBills.getOrDefault(entity.toLowerCase(), new ArrayList<>())) {
                DynamicObject bill = Host.get().load(newBill, entity);
                bill.getDataEntityState().setFromDatabase(false);
                bills.add(bill);
            }
        }
        return bills;
    }

    /**
     * Runs an operation as the platform does: onPreparePropertys, onAddValidators, each validator,
     * bills with errors dropped, beforeExecuteOperationTransaction, beginOperationTransaction, the
     * standard operation, endOperationTransaction, afterExecuteOperationTransaction.
     */
    public static OpResult op(DataFile file, String pluginClasses, String entity, String opKey, List<Long> ids)
            throws ReflectiveOperationException {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : pluginClasses.split(",")) {
            AbstractOperationServicePlugIn plugin =
                (AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            plugin.setBillEntityType(new MainEntityType(entity));
            plugins.add(plugin);
        }
        List<DynamicObject> bills = bills(file, entity, ids);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addValidators);
        }
        OpResult result = new OpResult();
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(bills.get(i));
            result.errors.put(bills.get(i), new ArrayList<>());
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.initialize(entity, opKey, opKey, extended);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrors().entrySet()) {
                result.errors.get(e.getKey().getDataEntity()).addAll(e.getValue());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (Map.Entry<DynamicObject, List<String>> e : result.errors.entrySet()) {
            if (e.getValue().isEmpty()) {
                passed.add(e.getKey());
            }
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, data));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data));
        }
        Host.get().standardOperation(opKey, entity, data);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data));
        }
        result.bills = data;
        return result;
    }

    /** What an operation gave back: each bill's error messages, and the bills that went through. */
    public static final class OpResult {
        public final Map<DynamicObject, List<String>> errors = new LinkedHashMap<>();
        public DynamicObject[] bills;

        /** The error messages of the bill with that id (the file's new bills have id 0 until saved). */
        public List<String> errorsOf(Object id) {
            for (Map.Entry<DynamicObject, List<String>> e : errors.entrySet()) {
                if (Host.toId(e.getKey().getPkValue()).equals(Host.toId(id))) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("no bill " + id + " in " + Arrays.toString(errors.keySet().toArray()));
        }
    }
}

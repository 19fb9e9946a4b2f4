/*
 * Turns a set of plan data ids into one background snapshot job on the platform scheduler, and the
 * task class named below does the snapshot work.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.JobClient;

/**
 * 计划数据快照任务。
 */
public class FastPhotoUtils {

    private static final String FASTPHOTO_TASK_CLASS = "kd.mmc.mds.common.fastphoto.FastPhotoTask";

    /**
     * Dispatches one snapshot job (UUID id, the ids under "PlanDataIDs"); none for an empty set.
     */
    public static void runImediatly(Set<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // The set is copied into a list for the job params; its order follows the set's iteration,
        // so callers must not rely on it.
        params.put("PlanDataIDs", new ArrayList<String>(ids));
        // A fresh random id on each call, so two runs on the same ids are two separate jobs.
        JobClient.dispatch(CalcuColumns.newJob(UUID.randomUUID().toString(),
                ResManager.loadKDString("计划数据快照", "FastPhotoUtils_0", "mmc-mds-common", new Object[0]),
                FASTPHOTO_TASK_CLASS, params));
    }
}

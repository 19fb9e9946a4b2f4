package kd.mmc.mds.common.batchtask;

import kd.bos.schedule.executor.JobClient;

/**
 * 后台运算任务的调度操作。
 */
public class BatchTask {

    /**
     * Asks the scheduler to stop the job with that id.
     */
    public static void interrupt(String jobId) {
        // Passes the id straight through, with no check that such a job exists.
        JobClient.interrupt(jobId);
    }
}

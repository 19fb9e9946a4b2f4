package kd.bos.schedule.executor;

import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;

/**
 * Stand-in for the host platform: the scheduler's client. The stand-in records each dispatched
 * job and each request to stop one; it runs no task classes.
 */
public class JobClient {

    public static String dispatch(JobInfo jobInfo) {
        Host.get().jobs.add(jobInfo);
        return jobInfo.getId();
    }

    public static void interrupt(String jobId) {
        Host.get().interruptedJobs.add(jobId);
    }
}

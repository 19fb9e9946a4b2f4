package kd.bos.schedule.api;

/**
 * Stand-in for the host platform: how the scheduler runs a job.
 */
public enum JobType {
    REALTIME
}

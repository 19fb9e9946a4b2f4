package kd.bos.form.plugin.impt;

/**
 * Stand-in for the host platform: the keep-alive of a long import. The stand-in imports in
 * process, so a heartbeat has nothing to do.
 */
public class HeartBeat {
}

package kd.bos.servicehelper.parameter;

import kd.bos.host.Host;

/**
 * Stand-in for the host platform: system parameters of the host process.
 */
public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return Host.get().showStackTrace;
    }
}

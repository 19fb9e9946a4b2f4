package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.host.Host;

/**
 * Stand-in for the host platform: one region of the distributed cache, kept in the host process.
 * An entry put with a timeout is gone once the timeout has passed.
 */
public class DistributeSessionlessCache {

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    private Map<String, Object[]> entries() {
        return Host.get().caches.computeIfAbsent(region, k -> new HashMap<>());
    }

    public void put(String key, String value) {
        entries().put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries().put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public String get(String key) {
        Object[] entry = entries().get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return (String) entry[0];
    }

    public void remove(String key) {
        entries().remove(key);
    }
}

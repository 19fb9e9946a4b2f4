package kd.bos.dlock;

import kd.bos.host.Host;

/**
 * Stand-in for the host platform: a distributed lock by key, held in the host process until it
 * is unlocked (not reentrant).
 */
public class DLock {

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (Host.class) {
            return Host.get().locks.add(key);
        }
    }

    public void lock() {
        while (!tryLock()) {
            Thread.yield();
        }
    }

    public void unlock() {
        synchronized (Host.class) {
            Host.get().locks.remove(key);
        }
    }
}

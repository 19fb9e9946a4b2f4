package kd.bos.cache;

/**
 * Stand-in for the host platform: the factory of the distributed caches (in process here).
 */
public class CacheFactory {

    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(region);
    }
}

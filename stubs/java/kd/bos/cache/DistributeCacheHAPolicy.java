// Stand-in for the host platform: availability policy of a distributed cache; the in-memory stand-in has nothing to fail over.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean fallbackToLocal) {
    }
}

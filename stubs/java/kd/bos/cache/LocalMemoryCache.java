// Stand-in for the host platform: a local cache region, an in-memory map whose entries expire after the region's timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> items = new ConcurrentHashMap<>();

    LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info.getTimeout() * 1000L;
    }

    public Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) item[1]) {
            items.remove(key);
            return null;
        }
        return item[0];
    }

    public void put(String key, Object value) {
        if (value != null) {
            items.put(key, new Object[] { value, System.currentTimeMillis() + timeoutMillis });
        }
    }

    public void clear() {
        items.clear();
    }
}

// Stand-in for the host platform: the distributed cache, an in-memory map of plain keys and of hashes (type -> key -> value) with timeouts in seconds.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> keys = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object[]>> hashes = new ConcurrentHashMap<>();

    private static String read(Map<String, Object[]> map, String key) {
        Object[] item = map.get(key);
        if (item == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) item[1]) {
            map.remove(key);
            return null;
        }
        return (String) item[0];
    }

    private static Object[] item(String value, int timeoutSeconds) {
        return new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L };
    }

    public String get(String key) {
        return read(keys, key);
    }

    public String get(String type, String key) {
        Map<String, Object[]> hash = hashes.get(type);
        return hash == null ? null : read(hash, key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        keys.put(key, item(value, timeoutSeconds));
    }

    public void put(String type, String key, String value, int timeoutSeconds) {
        hashes.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, item(value, timeoutSeconds));
    }

    public void remove(String typeOrKey) {
        hashes.remove(typeOrKey);
        keys.remove(typeOrKey);
    }
}

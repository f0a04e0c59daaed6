// Stand-in for the host platform: values cached for the current thread until clear(), which the host calls between requests.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        return (T) VALUES.get().computeIfAbsent(key, k -> loader.get());
    }

    public static void clear() {
        VALUES.get().clear();
    }
}

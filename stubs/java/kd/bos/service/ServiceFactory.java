// Stand-in for the host platform: finds a service's implementation with java.util.ServiceLoader (META-INF/services) and keeps one instance per service.
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            Iterator<T> it = ServiceLoader.load(type, Thread.currentThread().getContextClassLoader()).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("no service registered for " + type.getName());
            }
            SERVICES.putIfAbsent(type, it.next());
            service = SERVICES.get(type);
        }
        return type.cast(service);
    }
}

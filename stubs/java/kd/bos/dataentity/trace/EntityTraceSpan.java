// Stand-in for the host platform: a trace span that is never realtime and records nothing.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    public boolean isRealtime() {
        return false;
    }

    public void addTag(String key, Object value) {
    }

    public void addLocaleTag(String key, Object value) {
    }

    public void fireEvent(Object event) {
    }

    @Override
    public void close() {
    }
}

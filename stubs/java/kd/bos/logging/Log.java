// Stand-in for the host platform: the logger the module writes to.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg);

    /** {} placeholders are filled from args in order. */
    void info(String msg, Object... args);

    /** {} placeholders are filled from args in order; a trailing Throwable is printed. */
    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg, Object... args);

    void error(Throwable t);
}

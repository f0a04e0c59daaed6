// Stand-in for the host platform: logging to stderr; system property kd.log.level (DEBUG, INFO, WARN, ERROR) sets the level, INFO by default.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR" };

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getSimpleName());
    }

    private static class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private boolean enabled(int level) {
            String configured = System.getProperty("kd.log.level", "INFO").toUpperCase();
            for (int i = 0; i < LEVELS.length; i++) {
                if (LEVELS[i].equals(configured)) {
                    return level >= i;
                }
            }
            return level >= 1;
        }

        private void print(int level, String msg, Object[] args) {
            if (!enabled(level)) {
                return;
            }
            Throwable t = null;
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    t = (Throwable) arg;
                    continue;
                }
                int at = sb.indexOf("{}");
                if (at >= 0) {
                    sb.replace(at, at + 2, String.valueOf(arg));
                }
            }
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            System.err.println(time + " " + LEVELS[level] + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace();
            }
        }

        public boolean isDebugEnabled() {
            return enabled(0);
        }

        public boolean isInfoEnabled() {
            return enabled(1);
        }

        public void debug(String msg) {
            print(0, msg, new Object[0]);
        }

        public void info(String msg, Object... args) {
            print(1, msg, args);
        }

        public void warn(String msg, Object... args) {
            print(2, msg, args);
        }

        public void warn(Throwable t) {
            print(2, String.valueOf(t), new Object[] { t });
        }

        public void error(String msg, Object... args) {
            print(3, msg, args);
        }

        public void error(Throwable t) {
            print(3, String.valueOf(t), new Object[] { t });
        }
    }
}

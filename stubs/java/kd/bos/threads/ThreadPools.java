// Stand-in for the host platform: runs a job once on a new daemon thread, which inherits the request context.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable job) {
        Thread thread = new Thread(job, name);
        thread.setDaemon(true);
        thread.start();
    }
}

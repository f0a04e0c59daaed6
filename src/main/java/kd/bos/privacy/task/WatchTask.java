/*
 * Runs privacy tasks one after another through one static blocking queue drained by a single
 * worker thread. pushTask stamps each task with the caller's account and tenant and enqueues it.
 * The first executeTask call starts the worker, whose run loop then takes and runs tasks in
 * arrival order without end.
 */
package kd.bos.privacy.task;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class WatchTask implements Runnable {

  private static final Log logger = LogFactory.getLog(WatchTask.class);

  private static LinkedBlockingQueue queue = new LinkedBlockingQueue();

  private static final WatchTask wt = new WatchTask();

  public static AtomicInteger watchThread = new AtomicInteger(0);

  /**
   * A null wrapper or one without a task is dropped without logging. If the thread is interrupted
   * while putting, the error is logged and the task is not queued.
   */
  public static void pushTask(TaskExecute task) {
    if (task == null || task.getTask() == null)
      return;
    task.getTask().setAccountId(RequestContext.get().getAccountId());
    task.getTask().setTenantId(RequestContext.get().getTenantId());
    try {
      queue.put(task);
    } catch (InterruptedException e) {
      logger.error("queue put task error " + e.getMessage());
    }
    logger.debug("taskId:" + task.getTask().getTaskId() + " pushTask");
  }

  public static void executeTask() {
    // The check and the increment are one atomic step, so only the first caller starts a worker.
    // Once the counter is set, it is never lowered.
    if (!watchThread.compareAndSet(0, 1))
      return;
    ThreadPools.executeOnce("privacy_watch" + UUID.randomUUID(), wt);
  }

  public void run() {
    while (true) {
      try {
        // take blocks until a task arrives; an exception escaping one task is logged, and the loop
        // moves on to the next.
        TaskExecute te = (TaskExecute) queue.take();
        if (te == null || te.getTask() == null)
          continue;
        te.run();
      } catch (Exception e) {
        logger.error("watch task run error " + e.getMessage());
      }
    }
  }

  /**
   * Counts only waiting tasks; the one the worker is running has already been taken off the queue.
   */
  public static int getTaskSize() {
    return queue.size();
  }
}

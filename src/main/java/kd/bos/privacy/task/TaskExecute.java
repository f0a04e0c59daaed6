/*
 * Runs one queued privacy task on the worker thread in a fixed order. It switches the request
 * context when needed, syncs the XDB config for the task's table and its privacy table, then
 * starts, checks, pauses one second, executes and completes the task. Any throwable turns the run
 * into a fail call on the task, and the migration cache is cleared at the end either way.
 */
package kd.bos.privacy.task;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.mservice.ShardingMetadataService;

public class TaskExecute implements Runnable {

    private static final Log logger = LogFactory.getLog(TaskExecute.class);

    /**
     * The task being run; WatchTask skips entries whose task is null.
     */
    private BaseTask task;

    public TaskExecute(BaseTask tsk) {
        this.task = tsk;
    }

    public BaseTask getTask() {
        return task;
    }

    public void setTask(BaseTask task) {
        this.task = task;
    }

    public void run() {
        try {
            // 当前上下文的租户信息与任务不一致时，重新创建上下文
            if (!RequestContext.get().getAccountId().equalsIgnoreCase(task.getAccountId())
                    || !RequestContext.get().getTenantId().equalsIgnoreCase(task.getTenantId())) {
                // Account and tenant were stamped by WatchTask.pushTask from the submitting
                // request, so a batch context is created when the worker's current context belongs
                // to another tenant or account.
                RequestContextCreator.createBatch(task.getTenantId(), task.getAccountId(), "0");
            }

            // 同步隐私XDB配置
            ShardingMetadataService.getInstance().syncPrivacyXDBConfig(task.getTableName(), task.getPyTableName());

            // Each step runs only if the previous one returned normally; an exception from check
            // skips execute and complete and goes straight to fail.
            task.start();
            logger.info("privacy task start success!taskId:" + task.getTaskId() + ",FieldName:" + task.getFieldName()
                    + ",TableName:" + task.getTableName());
            task.check();
            logger.debug("privacy task check success!taskId:" + task.getTaskId() + ",FieldName:" + task.getFieldName()
                    + ",TableName:" + task.getTableName());
            // 暂停1秒
            Thread.sleep(1000L);
            try {
                logger.debug("privacy task lockTable success!taskId:" + task.getTaskId() + ",FieldName:"
                        + task.getFieldName() + ",TableName:" + task.getTableName());
                task.execute();
                logger.debug("privacy task execute success!taskId:" + task.getTaskId() + ",FieldName:"
                        + task.getFieldName() + ",TableName:" + task.getTableName());
            } finally {
                logger.info("privacy task unLockTable success!taskId:" + task.getTaskId() + ",FieldName:"
                        + task.getFieldName() + ",TableName:" + task.getTableName());
            }
            // Reached only after execute returns normally; the finally above only logs.
            task.complete();
            logger.debug("privacy task complete success!taskId:" + task.getTaskId() + ",FieldName:"
                    + task.getFieldName() + ",TableName:" + task.getTableName());

        } catch (Throwable e) {
            // 任务异常，做任务报错处理
            logger.error("DispatchTaskService run error :" + task.buildErrorInfo(e, true) + "TableName:"
                    + task.getTableName() + "FieldName:" + task.getFieldName() + "DbRouter:" + task.getDbRouter()
                    + "PkName:" + task.getPkName() + "OrderBy:" + task.getOrderBy() + "taskType:" + task.getTaskType()
                    + "taskId:" + task.getTaskId());

            // The error detail is built again with false as its flag for the fail call, separately
            // from the logged version built with true.
            task.fail(task.buildErrorInfo(e, false));
        } finally {
            // Inside a transaction the ISDATAMIGRATING cache is cleared only when the transaction
            // ends, whether committed or rolled back; outside one it is cleared at once.
            if (TX.inTX()) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        PrivacyDataCenterManager.getEncryptService().clearCache("ISDATAMIGRATING");
                    }
                });
            } else {
                PrivacyDataCenterManager.getEncryptService().clearCache("ISDATAMIGRATING");
            }
        }
    }

    private void lockTable(String tableName) {
        // 禁止读写
        DBShardingRuntime.get().setTableRWAtCurrentNode(false, false, tableName);
        DBShardingRuntime.get().fireLimitTableRW(tableName, false);

    }

    private void unLockTable(String tableName) {
        // 开启读写
        DBShardingRuntime.get().setTableRWAtCurrentNode(true, true, tableName);
        DBShardingRuntime.get().fireLimitTableRW(tableName, true);

    }
}

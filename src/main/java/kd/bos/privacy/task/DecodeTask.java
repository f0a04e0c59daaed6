/*
 * Restores encrypted privacy values to plain values for one table field, one batch at a time.
 * execute repeatedly asks the base class for a batch of models and decodes each one through the
 * privacy data service. It then writes the plain values back to the business table or its _l
 * table, deletes the matching rows from the privacy table, and marks the part complete, with each
 * batch in its own new transaction. When a query comes back empty, lastHandle runs leaveOutRecord,
 * which repeats the same cycle to pick up rows missed earlier, and then updates the privacy
 * configuration status. Every SQL statement runs under a sharding hint built from the batch's
 * sharding ids.
 */
package kd.bos.privacy.task;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * @description： 解密任务
 */
public class DecodeTask extends BaseTask {
    private static final Log logger = LogFactory.getLog(DecodeTask.class);
    /**
     * These timing and count fields are static, so they add up across every DecodeTask in the same
     * class loader and are never reset; they are only written to the debug log.
     */
    private static Long queryTime = 0L;
    private static Long decodeTime = 0L;
    private static Long commonLangTime = 0L;
    private static Long privacyDataTime = 0L;
    private static Long clearTime = 0L;
    private static Long totalCount = 0L;
    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";

    @Override
    public void execute() throws Exception {
        Long startTime = null, tmpTime = null;
        logger.info("privacy task execute start!taskId:" + getTaskId() + ",FieldName:" + getFieldName()
                + ",TableName:" + getTableName());
        List<PrivacyDataModel> result = null;
        // The loop keeps no cursor of its own: fid stays null for every query, and each batch's
        // privacy rows are deleted before the next query runs.
        String fid = null;
        logger.debug("privacy task batchQueryPrivacyData start!taskId:" + getTaskId() + ",fid:" + fid);
        while (true) {
            startTime = System.currentTimeMillis();
            result = batchQueryPrivacyData(fid);
            tmpTime = System.currentTimeMillis() - startTime;
            queryTime += tmpTime;
            logger.debug("完成解密前查询数据:TaskId:" + getTaskId() + "#数据" + result.size() + "条,查询耗时" + tmpTime
                    + "毫秒!");
            // Each batch gets its own new transaction, so a failure rolls back only the current
            // batch's write-back and delete, not batches already finished in their own
            // transactions.
            try (TXHandle txh = TX.requiresNew();) {
                try {
                    // An empty batch ends the loop; leaving the try-with-resources closes the
                    // transaction and skips partComplete for that pass.
                    if (result == null || result.size() == 0) {
                        break;
                    }
                    startTime = System.currentTimeMillis();
                    // Decoding has to come before the write-back, because batchDecodePrivacyData
                    // writes each model's value as it stands after decode.
                    decode(result);
                    tmpTime = System.currentTimeMillis() - startTime;
                    decodeTime += tmpTime;
                    logger.debug("privacy task decode complete!taskId:" + getTaskId() + ",fid:" + fid
                            + ",解密数据耗时" + tmpTime + "毫秒!");
                    startTime = System.currentTimeMillis();
                    batchDecodePrivacyData(result);
                    tmpTime = System.currentTimeMillis() - startTime;
                    privacyDataTime += tmpTime;
                    logger.debug("privacy task batchQueryPrivacyData complete!taskId:" + getTaskId() + ",fid:"
                            + fid + ",还原数据耗时" + tmpTime + "毫秒!");
                    // The privacy rows are deleted only after the write-back and in the same
                    // transaction, so a failure in either step undoes both.
                    Map<String, List<Object>> idGroups = splitIds(result);
                    startTime = System.currentTimeMillis();
                    clear(idGroups.get("ids"), idGroups.get("shardingIds"));
                    tmpTime = System.currentTimeMillis() - startTime;
                    clearTime += tmpTime;
                    logger.debug("privacy task clear complete!taskId:" + getTaskId() + ",fid:" + fid + ",删除加密数据耗时"
                            + tmpTime + "毫秒!");

                    totalCount += result.size();
                    logger.debug(String.format(
                            "各阶段耗时累计：queryTime: %1$d毫秒,encodeTime:%2$d毫秒,privacyDataTime:%3$d毫秒,clearTime:%4$d,总记录数:%5$d"
                            , queryTime, decodeTime, privacyDataTime, clearTime, totalCount));
                    result.clear();
                } catch (Exception e) {
                    logger.info(
                            String.format("privacy task execute error! taskId: %1$d, fid: %2$s", getTaskId(), fid));
                    // Marking rollback before rethrowing makes the handle's close undo this batch,
                    // and the exception leaves execute without reaching lastHandle.
                    txh.markRollback();
                    throw e;
                }
            }
            startTime = System.currentTimeMillis();
            // This runs after the batch transaction has closed, so the part is recorded outside
            // that transaction.
            partComplete(fid);
            logger.info("privacy task partComplete success!taskId:" + getTaskId() + ",fid:" + fid + ",修改任务数据耗时"
                    + (System.currentTimeMillis() - startTime) + "毫秒!");
        }
        startTime = System.currentTimeMillis();
        // This is reached only through an empty batch; lastHandle logs any error from the
        // follow-up pass or the status update and does not throw it.
        lastHandle("decode");
        logger.info("privacy task decode lastHandle success!taskId:" + getTaskId() + ",fid:" + fid + ",补偿任务数据耗时"
                + (System.currentTimeMillis() - startTime) + "毫秒!");
    }

    /**
     * 未获取到数据的补偿处理
     **/
    @Override
    public void leaveOutRecord(String exchange) throws Exception {
        List<PrivacyDataModel> result = null;
        String fid = null;
        while (true) {
            result = batchQueryPrivacyData(fid);
            logger.info("完成补偿查询业务数据:TaskId:" + getTaskId() + "#数据" + result.size() + "条");
            try (TXHandle txh = TX.requiresNew();) {
                try {
                    if (result == null || result.size() == 0) {
                        // A non-empty batch never resets the repeat counter, so empty queries add
                        // up over the whole pass. If the counter starts at 0, the first empty
                        // query sets it to 1, sleeps 3 seconds and retries; the second sets it to
                        // 2 and ends the pass after about 6 seconds of waiting.
                        setRepeatQueryNumber(getRepeatQueryNumber() + 1);
                        Thread.sleep(3000);
                        if (getRepeatQueryNumber() > 1) {
                            logger.debug("补偿结束:TaskId:" + getTaskId());
                            break;
                        } else {
                            logger.debug("持续补偿中:TaskId:" + getTaskId() + " 次数：" + getRepeatQueryNumber());
                            // continue also leaves the try-with-resources, which closes the empty
                            // transaction before the next query.
                            continue;
                        }
                    }
                    // Each batch follows the same order as in execute: decode, write back, delete
                    // the privacy rows, then partComplete outside the transaction.
                    decode(result);
                    logger.debug("补偿 decode complete!taskId:" + getTaskId() + ",fid:" + fid);
                    batchDecodePrivacyData(result);
                    logger.debug("补偿 batchQueryPrivacyData complete!taskId:" + getTaskId() + ",fid:" + fid);
                    Map<String, List<Object>> idGroups = splitIds(result);
                    clear(idGroups.get("ids"), idGroups.get("shardingIds"));
                    logger.debug("privacy task clear complete!taskId:" + getTaskId() + ",fid:" + fid);
                } catch (Exception e) {
                    logger.info("补偿 execute error!taskId:" + getTaskId() + ",fid:" + fid);
                    txh.markRollback();
                    throw e;
                }
            }
            partComplete(fid);
            logger.info("补偿 partComplete success!taskId:" + getTaskId() + ",fid:" + fid);
        }
    }

    /**
     * Wraps the follow-up pass and the status update in one new transaction and does not throw:
     * any exception is logged and the transaction is marked for rollback. Batches that
     * leaveOutRecord already ran in their own new transactions are not undone by this rollback.
     */
    public void lastHandle(String exchange) {
        //补偿业务表中遗漏的加密数据。
        try (TXHandle txh = TX.requiresNew();) {
            try {
                leaveOutRecord(exchange);
                logger.debug("privacy task decode leaveOutRecord success!taskId:" + getTaskId() + ",FieldName:"
                        + getFieldName() + ",TableName:" + getTableName());
                // The status is updated only if leaveOutRecord finishes without an exception.
                updatePrivacyConfigStatus();
                logger.debug("privacy task decode updatePrivacyConfigStatus success!taskId:" + getTaskId()
                        + ",FieldName:" + getFieldName() + ",TableName:" + getTableName());
            } catch (Exception e) {
                logger.info("任务最后补偿过程中报错:" + getTaskId() + "TableName:" + getTableName() + "#FieldName:"
                        + getFieldName() + "#错误:" + e.getMessage());
                txh.markRollback();
            }
        }
    }

    /**
     * Returns every model id, in list order, under "ids", and the distinct sharding ids, in
     * first-seen order, under "shardingIds". For example, ids 1, 2, 3 with sharding ids A, A, B
     * give [1, 2, 3] and [A, B].
     */
    private Map<String, List<Object>> splitIds(List<PrivacyDataModel> result) {
        List<Object> shardingIds = new ArrayList<>();
        List<Object> ids = new ArrayList<>(result.size());
        Map<String, List<Object>> idGroups = new HashMap<>();
        idGroups.put("ids", ids);
        idGroups.put("shardingIds", shardingIds);
        for (PrivacyDataModel pdModel : result) {
            ids.add(pdModel.getId());
            if (!shardingIds.contains(pdModel.getShardingId())) {
                shardingIds.add(pdModel.getShardingId());
            }
        }
        return idGroups;
    }

    /**
     * 循环解密数据
     */
    private void decode(List<PrivacyDataModel> list) throws Exception {
        // The service's return value is not used, so the decoded value has to end up in the model
        // itself, where batchDecodePrivacyData reads it; the first exception stops the loop and
        // goes to the caller.
        for (PrivacyDataModel pd : list) {
            getPdService().decode(pd);
        }
    }

    /**
     * Deletes all privacy table rows whose fpkid is in ids with a single statement. The sharding
     * hint limits the delete to the master key values in shardingIds and is removed when the
     * context closes. Callers pass lists taken from a non-empty batch.
     */
    private void clear(List<Object> ids, List<Object> shardingIds) {
        SqlBuilder sqlBd = new SqlBuilder();
        sqlBd.append("delete from " + getPyTableName() + " where ");
        sqlBd.appendIn("fpkid ", ids);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(),
                new HintCondition(getShardingMasterKey(), FilterType.in_range, shardingIds))) {
            DB.execute(DBRoute.of(getDbRouter()), sqlBd);
        }
    }

    /**
     * 批量回写解密后的数据
     */
    private void batchDecodePrivacyData(List<PrivacyDataModel> pdList) throws Exception {
        String sql = "";
        String multiSql = "";
        List<Object> shardingIds = new ArrayList<>();
        List<Object> multiShardingIds = new ArrayList<>();
        List<Object[]> values = new ArrayList<>();
        List<Object[]> multiValues = new ArrayList<>();
        try {
            for (PrivacyDataModel pdModel : pdList) {
                // An empty locale or GLang means the value lives on the main table. Any other
                // locale goes to the table with the _l suffix, matched on both primary key and
                // flocaleid.
                if (StringUtils.isEmpty(pdModel.getLocaleId()) || pdModel.getLocaleId()
                        .equals("GLang")) {
                    sql = "update " + getTableName() + " SET " + pdModel.getFieldName() + " = ? where " + getPkName()
                            + "= ? ";
                    // The parameters must follow the order of the ? markers: the value first, then
                    // the primary key.
                    SqlParameter[] sqlParas = new SqlParameter[2];
                    sqlParas[0] =
                            new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue());
                    // getPkTypes chooses the primary key's SQL type from the business id value.
                    sqlParas[1] =
                            new SqlParameter(":" + getPkName(), getPkTypes(pdModel.getBizId()), pdModel.getBizId());
                    values.add(sqlParas);
                    if (!shardingIds.contains(pdModel.getShardingId())) {
                        shardingIds.add(pdModel.getShardingId());
                    }

                } else {
                    multiSql = "update " + getTableName() + "_l SET " + pdModel.getFieldName() + " = ? where "
                            + getPkName()
                            + " = ? and flocaleid = ?";
                    SqlParameter[] sqlParas = new SqlParameter[3];
                    sqlParas[0] =
                            new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue());
                    sqlParas[1] =
                            new SqlParameter(":" + getPkName(), getPkTypes(pdModel.getBizId()), pdModel.getBizId());
                    // The third parameter fills the flocaleid marker.
                    sqlParas[2] = new SqlParameter(":flocaleid", Types.VARCHAR, pdModel.getLocaleId());
                    multiValues.add(sqlParas);
                    if (!multiShardingIds.contains(pdModel.getShardingId())) {
                        multiShardingIds.add(pdModel.getShardingId());
                    }
                }
            }
            // Only the SQL built for the last model in each group is run, so every model in a
            // group must share the same field name for the batch to update the right column. Each
            // group runs under its own sharding hint.
            if (values.size() > 0) {
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(),
                        new HintCondition(getShardingMasterKey(), FilterType.in_range, shardingIds))) {
                    DB.executeBatch(DBRoute.of(getDbRouter()), sql, values);
                }
            }
            if (multiValues.size() > 0) {
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(),
                        new HintCondition(getShardingMasterKey(), FilterType.in_range, multiShardingIds))) {
                    DB.executeBatch(DBRoute.of(getDbRouter()), multiSql, multiValues);
                }
            }
        } catch (Exception e) {
            // The error is logged and rethrown so the caller's transaction is rolled back.
            logger.error("decodeTask fail,error msg is :" + e.getMessage());
            throw e;
        }
    }
}

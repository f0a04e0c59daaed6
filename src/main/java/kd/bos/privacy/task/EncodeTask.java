/*
 * Moves one table field's plain values into a privacy table in encrypted form, then blanks them in
 * the business table. execute() loops over batches of PrivacyDataModel rows. For each batch it
 * encrypts the rows, writes one "GLang" row per business id when common-language mode is TRUE,
 * writes the privacy rows through batchEncodePrivacyData, and clears the source values, all inside
 * one new transaction; it then calls partComplete. When a query returns no rows, lastHandle runs
 * the same steps again through leaveOutRecord and updates the configuration status. Per-phase
 * timings are summed in static counters and only logged.
 */
package kd.bos.privacy.task;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.privacy.scheme.PrivacyMapping;
import kd.bos.privacy.utils.HashTool;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Table, field, primary key, router, sharding master table, field type and the isMust flag are
 * read through inherited getters; the methods here only read them, and all SQL is built from these
 * values.
 */
public class EncodeTask extends BaseTask {
    private static final Log logger = LogFactory.getLog(EncodeTask.class);
    /**
     * Resource project name passed to ResManager.loadKDString when the localized error message is
     * loaded.
     */
    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";
    /**
     * These running totals are static, so they are shared by every EncodeTask instance in the JVM
     * and grow across all batches. All but totalCount are in milliseconds; totalCount counts
     * records. They feed only the debug log at the end of each batch.
     */
    private static Long queryTime = 0L;
    private static Long encodeTime = 0L;
    private static Long commonLangTime = 0L;
    private static Long privacyDataTime = 0L;
    private static Long clearTime = 0L;
    private static Long totalCount = 0L;

    /**
     * Main batch loop. Each pass times the query, encode, common-language, privacy-data and clear
     * phases, adds each to its static total, and stops only when a query returns no rows; the
     * compensation sweep in lastHandle then follows.
     */
    @Override
    public void execute() throws Exception {
        Long startTime = null;
        Long tmpTime = null;
        List<PrivacyDataModel> result = null;
        String fid = null;

        logger.info("privacy task execute start!taskId:" + getTaskId() + ",FieldName:" + getFieldName()
            + ",TableName:" + getTableName());
        updateTaskType(1);
        // fid is set once here and is not reassigned inside the loop, so every batch query and
        // every partComplete call receives this same value.
        if (getPkValue() != null) {
            fid = getPkValue().toString();
        }
        logger.debug("privacy task batchQueryBizData start!taskId:" + getTaskId() + ",dbrouter:" + getDbRouter()
            + ",fid:" + fid);
        while (true) {
            startTime = System.currentTimeMillis();
            result = batchQueryBizDataNoTop(DBRoute.of(getDbRouter()), fid);
            tmpTime = System.currentTimeMillis() - startTime;
            queryTime = queryTime + tmpTime;
            logger.info("\u5b8c\u6210\u52a0\u5bc6\u524d\u67e5\u8be2\u6570\u636e:TaskId:" + getTaskId() + "#\u6570\u636e" + result.size()
                + "\u6761,\u67e5\u8be2\u8017\u65f6" + tmpTime + "\u6beb\u79d2!");

            // Each batch gets its own TX.requiresNew handle. Only an Exception marks it for
            // rollback; other Throwables are rethrown without marking. The finally block closes
            // the handle and attaches a failure from close to the original error as a suppressed
            // exception.
            TXHandle txh = TX.requiresNew();
            Throwable e = null;
            try {
                /*
                 * 逻辑：1.如果result为空，补偿处理，设置循环退出条件。否则加密，处理公共语言，处理隐私表 2.清理业务表
                 */
                if (result == null || result.size() == 0) {
                    // Breaking here still runs the finally block, which closes the handle with no
                    // error recorded. The empty pass therefore skips partComplete and goes
                    // straight to lastHandle.
                    break;
                } else {
                    startTime = System.currentTimeMillis();
                    encode(result);
                    tmpTime = System.currentTimeMillis() - startTime;
                    encodeTime = encodeTime + tmpTime;
                    logger.debug(
                        "privacy task encode complete!taskId:" + getTaskId() + ",fid:" + fid + ",\u52a0\u5bc6\u8017\u65f6:" + tmpTime + "\u6beb\u79d2!");
                }

                // Only the first model is checked, and only after encode(). If it carries the
                // NOENCRYPTTYPE marker, the Exception catch rolls back the whole batch and
                // execute() ends with that exception before lastHandle runs.
                if ("NOENCRYPTTYPE".equals(result.get(0).getEncryptValue())) {
                    throw new Exception(
                        ResManager.loadKDString("未能获取加密算法，请稍后重试。", "EncodeTask_0", BOS_PRIVACY_IMPLEMENT, new Object[0]));
                }

                startTime = System.currentTimeMillis();
                // Order matters here. When common-language mode is TRUE, this step rereads the
                // base column, writes GLang rows and clears that column. Only then does
                // batchEncodePrivacyData write the rows for this batch and clear(result, false)
                // blank the values.
                batchEncodeCommonLang(result, true);
                tmpTime = System.currentTimeMillis() - startTime;
                commonLangTime = commonLangTime + tmpTime;
                logger.debug("privacy task batchEncodeCommonLang complete!taskId:" + getTaskId() + ",fid:" + fid
                    + ",\u5904\u7406\u901a\u7528\u8bed\u8a00\u8017\u65f6:" + tmpTime + "\u6beb\u79d2!");

                startTime = System.currentTimeMillis();
                batchEncodePrivacyData(result, false);
                tmpTime = System.currentTimeMillis() - startTime;
                privacyDataTime = privacyDataTime + tmpTime;
                logger.debug("privacy task batchEncodePrivacyData complete!taskId:" + getTaskId() + ",fid:" + fid
                    + ",\u63d2\u5165\u9690\u79c1\u8868\u6570\u636e\u8017\u65f6:" + tmpTime + "\u6beb\u79d2!");

                startTime = System.currentTimeMillis();
                // Example: if the first row of the batch has locale zh_CN, this call takes the _l
                // locale-table branch of clear; if that locale is empty, the base table is cleared
                // by primary key.
                clear(result, false);
                tmpTime = System.currentTimeMillis() - startTime;
                clearTime = clearTime + tmpTime;
                logger.debug("privacy task clear complete!taskId:" + getTaskId() + ",fid:" + fid
                    + ",\u6e05\u7406\u4e1a\u52a1\u6570\u636e\u8017\u65f6:" + tmpTime + "\u6beb\u79d2!");

                totalCount = totalCount + result.size();
                logger.debug(String.format(
                    "\u5404\u9636\u6bb5\u8017\u65f6\u7d2f\u8ba1\uff1aqueryTime:%1$d\u6beb\u79d2,encodeTime:%2$d\u6beb\u79d2,commonLangTime:%3$d\u6beb\u79d2,privacyDataTime:%4$d\u6beb\u79d2,clearTime:%5$d,\u603b\u8bb0\u5f55\u6570:%6$d",
                    queryTime, encodeTime, commonLangTime, privacyDataTime, clearTime, totalCount));

                // The list is emptied before partComplete; the next pass replaces result with a
                // fresh query anyway.
                result.clear();
            } catch (Exception e1) {
                txh.markRollback();
                e = e1;
                throw e1;
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (txh != null) {
                    if (e != null) {
                        try {
                            txh.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        txh.close();
                    }
                }
            }

            startTime = System.currentTimeMillis();
            // Reached only when the batch's handle closed without an error, because any exception
            // is rethrown and leaves the loop before this point.
            partComplete(fid);
            logger.debug(
                "privacy task partComplete complete!taskId:" + getTaskId() + ",fid:" + fid + ",\u4fee\u6539\u4efb\u52a1\u6570\u636e\u8017\u65f6:"
                    + (System.currentTimeMillis() - startTime) + "\u6beb\u79d2!");
        } // \u5faa\u73af\u8fed\u4ee3\u67e5\u8be2\uff0c\u76f4\u5230\u67e5\u8be2\u5230\u6bcf\u6761\u6570\u636e\u4e3a\u7a7a

        startTime = System.currentTimeMillis();
        // Runs once after the loop ends. Errors raised inside it are logged there and not
        // rethrown.
        lastHandle("encode");
        logger.info("privacy task lastHandle complete!taskId:" + getTaskId() + ",fid:" + fid + ",\u8865\u507f\u8017\u65f6:"
            + (System.currentTimeMillis() - startTime) + "\u6beb\u79d2!");
    }

    /**
     * Builds a new model with every listed property taken from the source. The common-language
     * pass can then overwrite the value and encrypted value on the copy without changing the entry
     * in the batch list.
     */
    private PrivacyDataModel clone(PrivacyDataModel model) {
        PrivacyDataModel cloneObject = new PrivacyDataModel();
        cloneObject.setLocaleId(model.getLocaleId());
        cloneObject.setValue(model.getValue());
        cloneObject.setFieldName(model.getFieldName());
        cloneObject.setTableName(model.getTableName());
        cloneObject.setBizId(model.getBizId());
        cloneObject.setCommonLang(model.getCommonLang());
        cloneObject.setDataClassify(model.getDataClassify());
        cloneObject.setDesensitizeValue(model.getDesensitizeValue());
        cloneObject.setEncrypt(model.getEncrypt());
        cloneObject.setEncryptValue(model.getEncryptValue());
        cloneObject.setFieldType(model.getFieldType());
        cloneObject.setHash(model.getHash());
        cloneObject.setId(model.getId());
        cloneObject.setPageTime(model.getPageTime());
        cloneObject.setVersion(model.getVersion());
        cloneObject.setShardingId(model.getShardingId());
        return cloneObject;
    }

    /**
     * Does nothing unless getIsCommonLang() equals "TRUE". Otherwise it takes one clone per
     * business id, replaces its value with the current base-table column value, encrypts it and
     * stores it as a GLang row, then clears the base column for those ids.
     */
    private void batchEncodeCommonLang(List<PrivacyDataModel> result, Boolean isCommLang) throws Exception {
        String sql = "";
        Map<String, PrivacyDataModel> glangModels = new HashMap<String, PrivacyDataModel>();
        List<Object> bizIds = new ArrayList<Object>();
        if (getIsCommonLang().equals("TRUE")) {
            // Step1 : \u751f\u6210\u6bcf\u884c\u4e0d\u540c\u8bed\u8a00\u7684bizId\u5bf9\u5e94\u7684glanmodel\u5bf9\u8c61\u3002
            for (PrivacyDataModel model : result) {
                // Only the first model per bizId that has a non-null value is kept. A null-value
                // model does not register its id, so a later row with the same id and a value can
                // still be chosen. Example: (100, zh_CN, "A"), (100, en_US, "B"), (101, zh_CN,
                // null) yields bizIds [100] and one clone of the zh_CN row.
                if (!bizIds.contains(model.getBizId())) {//\u4e0d\u5305\u542b\u5219\u52a0\u5165
                    if (model.getValue() != null) {
                        bizIds.add(model.getBizId());
                        glangModels.put(model.getBizId().toString(), clone(model));
                    }
                }
            }
            // Step2: 按主键批量查询字段值
            SqlBuilder sqlBd = new SqlBuilder();
            // This reads the base table, not the _l table, so each clone ends up carrying the base
            // column value instead of the locale value it was copied from.
            sqlBd.append("select " + getPkName() + "," + getFieldName() + " from " + getTableName() + " where ");
            sqlBd.appendIn(getPkName(), bizIds);
            try (DataSet ds = DB.queryDataSet("BaseTask.batchEncodeCommonLang",
                DBRoute.of(getDbRouter()), sqlBd)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // The lookup uses the string form of the primary key, matching the
                    // bizId.toString() keys put into glangModels above.
                    PrivacyDataModel cloneObject = glangModels.get(row.getString(getPkName()));
                    cloneObject.setValue(row.get(getFieldName()));
                }
            }
            // The clones are encrypted again with their new values, inserted as GLang rows, and
            // then cleared through clear(enList, true), which always takes the base-table branch
            // because isCommonLang is true.
            List<PrivacyDataModel> enList = new ArrayList<PrivacyDataModel>(glangModels.values());
            encode(enList);
            batchEncodeCommonLangData(enList, isCommLang);
            clear(enList, isCommLang);
        }
    }

    /**
     * Returns the bizIds, as strings, that already have a "GLang" row of the task's field in the
     * privacy table, so the same id is not inserted twice.
     */
    private Set<String> queryGlangModels(List<PrivacyDataModel> dataList, DBRoute route) {
        List<Object> inIds = new ArrayList<Object>(dataList.size());
        for (PrivacyDataModel pdm : dataList) {
            inIds.add(pdm.getBizId());
        }
        SqlBuilder sb = new SqlBuilder();
        // The query is limited to this task's field and the GLang locale, so locale rows stored
        // for the same bizId do not count as existing.
        sb.append("select fbizid from " + getPyTableName() + " where ").appendIn("fbizid", inIds.toArray())
            .append(" and flocaleid='GLang'").append(" and ffield = ?", getFieldName());
        return DB.query(route, sb, (resultSet -> {
            Set<String> bizIds = new HashSet<String>(6);
            while (resultSet.next()) {
                Object fbizid = resultSet.getObject("fbizid");
                if (fbizid != null) {
                    // Ids are collected as strings, matching the String.valueOf(bizId) test in
                    // batchEncodeCommonLangData.
                    bizIds.add(fbizid.toString());
                }
            }
            return bizIds;
        }));
    }

    /*
     * 公共语言的单独处理
     */
    public void batchEncodeCommonLangData(List<PrivacyDataModel> dataList, Boolean isCommonLang) {
        // Removes, in place from dataList, every model whose bizId already has a GLang row for
        // this field. The remaining models are then inserted in one batch, or in one batch per
        // shard group.
        if (dataList != null && dataList.size() > 0) {
            Set<String> models = queryGlangModels(dataList, DBRoute.of(getDbRouter()));
            Iterator<PrivacyDataModel> it = dataList.iterator();
            while (it.hasNext()) {
                PrivacyDataModel next = it.next();
                if (models.contains(String.valueOf(next.getBizId()))) {
                    it.remove();
                }
            }
            if (dataList != null && dataList.size() > 0) {// 有数据才进行插入
                // Fourteen positional placeholders, filled from the SqlParameter array built below
                // in the same column order.
                String sql = "INSERT INTO " + getPyTableName()
                    + " (  fpkid, fbizid, flocaleid, fdata, fhash, ffield, fcreatorid, fmodifierid, fmodifytime, fcreatetime,  fversion,fencrypt,fshardingid,ffieldtype)  " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?) ";
                List<Object[]> psList = new ArrayList<Object[]>(dataList.size());
                List<Object> rootPkList = new ArrayList<>(dataList.size());
                Set<Object> rootPkSet = new HashSet<>(4);
                for (PrivacyDataModel pdModel : dataList) {
                    SqlParameter[] sqlParas = new SqlParameter[14];
                    // A new string id is generated for each row from the privacy table name, which
                    // is built from the model's own table name.
                    sqlParas[0] = new SqlParameter(":fpkid", Types.VARCHAR,
                        DB.genStringId(PrivacyMapping.buildPrivacyTableName(pdModel.getTableName())));
                    sqlParas[1] = new SqlParameter(":fbizid", getPkTypes(pdModel.getBizId()), pdModel.getBizId());
                    sqlParas[2] = new SqlParameter(":flocaleid", Types.VARCHAR,
                        isCommonLang ? "GLang" : pdModel.getLocaleId());
                    sqlParas[3] = new SqlParameter(":fdata", Types.VARCHAR, pdModel.getEncryptValue());
                    // The hash is taken over String.valueOf of the plain value, so a null value
                    // hashes the text "null".
                    sqlParas[4] = new SqlParameter(":fhash", Types.VARCHAR,
                        HashTool.sha512(String.valueOf(pdModel.getValue())));
                    sqlParas[5] = new SqlParameter(":ffield", Types.VARCHAR, pdModel.getFieldName());
                    // Every inserted row gets creator and modifier 0, version 1, and the current
                    // time for both timestamps.
                    sqlParas[6] = new SqlParameter(":fcreatorid", Types.BIGINT, 0);
                    sqlParas[7] = new SqlParameter(":fmodifierid", Types.BIGINT, 0);
                    sqlParas[8] = new SqlParameter(":fmodifytime", Types.TIMESTAMP, new Date());
                    sqlParas[9] = new SqlParameter(":fcreatetime", Types.TIMESTAMP, new Date());
                    sqlParas[10] = new SqlParameter(":fversion", Types.INTEGER, 1);
                    sqlParas[11] = new SqlParameter(":fencrypt", Types.VARCHAR, pdModel.getEncrypt());
                    sqlParas[12] = new SqlParameter(":fshardingid", Types.VARCHAR, pdModel.getShardingId());
                    sqlParas[13] = new SqlParameter(":ffieldtype", Types.INTEGER, pdModel.getFieldType());
                    psList.add(sqlParas);
                    // rootPkList stays parallel to psList by position, so each parameter row can
                    // be matched to its sharding id. rootPkSet holds the distinct ids used for the
                    // index lookup.
                    rootPkList.add(pdModel.getShardingId());
                    rootPkSet.add(pdModel.getShardingId());
                }
                // For a sharded master table, rows are grouped by shard index. Example: sharding
                // ids [a, b, a] with a→2 and b→5 give group 2 with {a} and parameter rows 0 and 2,
                // and group 5 with {b} and row 1.
                if (DB.isSharded(getShardingMasterTable())) {
                    Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(DBRoute.of(getDbRouter()),
                        getShardingMasterTable(), Arrays.asList(rootPkSet.toArray()));
                    // \u8fdb\u884c\u56e2\u62c6\u5206
                    Map<Object, List<Object[]>> indexParamsListMap = new HashMap<>();
                    Map<Object, Set<Object>> indexPkListMap = new HashMap<>();
                    int N = rootPkList.size();// ids\u8fed\u4ee3
                    for (int i = 0; i < N; i++) {
                        Object pk = rootPkList.get(i);
                        // Sharding ids that are missing from the lookup result all fall into one
                        // group under index -1.
                        long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1;
                        Object[] params = psList.get(i);
                        indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
                        indexParamsListMap.computeIfAbsent(index, k -> new ArrayList<>()).add(params);
                    }
                    // \u8fdb\u884c\u6279\u91cf\u5904\u7406
                    for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
                        Set<Object> pks = entry.getValue();
                        List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
                        // Each group runs under a hint limited to that group's sharding ids on the
                        // sharding master key, so the batch is routed by those ids.
                        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(),
                            new HintCondition[] {
                                new HintCondition(getShardingMasterKey(), FilterType.in_range, Arrays.asList(pks.toArray())) })) {
                            DB.executeBatch(DBRoute.of(getDbRouter()), sql, paramsList);
                        }
                    }
                } else {
                    // Without sharding, every parameter row goes in a single batch.
                    DB.executeBatch(DBRoute.of(getDbRouter()), sql, psList);
                }
            }
        }
    }

    /**
     * Compensation sweep called from lastHandle. It repeats the execute() batch steps, but uses
     * batchQueryBizData instead of batchQueryBizDataNoTop. Each batch runs in its own new
     * transaction, and the sweep ends once empty queries push the repeat counter above 1.
     */
    @Override
    public void leaveOutRecord(String encode) throws Exception {
        List<PrivacyDataModel> result = null;
        String fid = null;
        while (true) {
            result = batchQueryBizData(DBRoute.of(getDbRouter()), fid);
            logger.debug("\u5b8c\u6210\u8865\u507f\u67e5\u8be2\u4e1a\u52a1\u6570\u636e:TaskId:" + getTaskId() + "#\u6570\u636e" + result.size() + "\u6761");
            TXHandle txh = TX.requiresNew();
            Throwable e = null;
            try {
                if (result == null || result.size() == 0) {
                    // Example: starting from 0, the first empty pass sets the counter to 1, waits
                    // 3 seconds and continues; the second sets it to 2, waits and breaks. A
                    // non-empty batch does not reset the counter.
                    setRepeatQueryNumber(getRepeatQueryNumber() + 1);//+1
                    Thread.sleep(3000L);
                    if (getRepeatQueryNumber() > 1) {
                        logger.debug(String.format("\u8865\u507f\u7ed3\u675f:TaskId: %1$d", getTaskId()));
                        break;
                    }
                    logger.debug(
                        String.format(
                            "\u6301\u7eed\u8865\u507f\u4e2d:TaskId:%1$d \u6b21\u6570\uff1a%2$d",
                            getTaskId(), getRepeatQueryNumber()));
                    // Both continue and break run the finally block, which closes the handle
                    // without rollback; partComplete is skipped for empty passes.
                    continue;
                }
                encode(result);
                logger.debug("\u8865\u507f encode complete!taskId:" + getTaskId() + ",fid:" + fid);
                if ("NOENCRYPTTYPE".equals(result.get(0).getEncryptValue())) {
                    // With no encryption type available, the sweep fails as execute() does, so
                    // the batch rolls back and the configuration status is not marked complete.
                    throw new Exception(
                        ResManager.loadKDString("未能获取加密算法，请稍后重试。", "EncodeTask_0", BOS_PRIVACY_IMPLEMENT, new Object[0]));
                }
                // The same order as in execute(): GLang rows and base-column clearing first, then
                // the batch's privacy rows, then clearing the batch's source values.
                batchEncodeCommonLang(result, true);
                logger.debug("\u8865\u507f batchEncodeCommonLang complete!taskId:" + getTaskId() + ",fid:" + fid);
                batchEncodePrivacyData(result, false);
                logger.debug("\u8865\u507f batchEncodePrivacyData complete!taskId:" + getTaskId() + ",fid:" + fid);
                clear(result, false);
                logger.debug("\u8865\u507f clear complete!taskId:" + getTaskId() + ",fid:" + fid);
            } catch (Exception e1) {
                txh.markRollback();
                e = e1;
                throw e1;
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (txh != null) {
                    if (e != null) {
                        try {
                            txh.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        txh.close();
                    }
                }
            }

            // Reached only after the batch's handle closed without an error.
            partComplete(fid);
            logger.info("\u8865\u507f partComplete complete!taskId:" + getTaskId() + ",fid:" + fid);
        }
    }

    /**
     * Runs the sweep and then updatePrivacyConfigStatus inside one new transaction. If either
     * throws an Exception, it is logged at info level and the handle is marked for rollback, but
     * nothing is rethrown, so execute() returns normally. Other Throwables still propagate after
     * the handle is closed.
     */
    private void lastHandle(String encode) {
        TXHandle txh = TX.requiresNew();
        Throwable e = null;
        try {
            leaveOutRecord(encode);
            logger.debug("privacy task encode leaveOutRecord success!taskId:" + getTaskId() + ",FieldName:"
                + getFieldName() + ",TableName:" + getTableName());
            updatePrivacyConfigStatus();
            logger.debug("updatePrivacyConfigStatus encode success:" + getTaskId() + "TableName:" + getTableName()
                + "#FieldName:" + getFieldName());
        } catch (Exception e1) {
            logger.info("\u4efb\u52a1\u6700\u540e\u8865\u507f\u8fc7\u7a0b\u4e2d\u62a5\u9519:" + getTaskId() + "TableName:" + getTableName() + "#FieldName:"
                + getFieldName() + "#\u9519\u8bef:" + e1.getMessage());
            txh.markRollback();
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (txh != null) {
                if (e != null) {
                    try {
                        txh.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    txh.close();
                }
            }
        }
    }

    /**
     * Collects the bizId of each model in list order, keeping duplicates. Null or empty input
     * yields a new empty list rather than null.
     */
    private List<Object> splitIds(List<PrivacyDataModel> result) {
        if (result != null && result.size() > 0) {
            List<Object> ids = new ArrayList<Object>(result.size());
            for (PrivacyDataModel pdModel : result)
                ids.add(pdModel.getBizId());
            return ids;
        }
        return new ArrayList<Object>(0);
    }

    /*
     * 执行加密操作
     * 
     * @param list @throws Exception
     */
    private void encode(List<PrivacyDataModel> list) throws Exception {
        // Callers read getEncryptValue() from the first model right after this call to decide
        // whether an encryption type was available, and they write getEncryptValue() as fdata.
        getPdService().encode(list);
    }

    /*
     * 清理业务表中已加密字段的原值
     * 
     * @param list @param isCommonLang
     */
    private void clear(List<PrivacyDataModel> list, boolean isCommonLang) {
        // The branch is chosen from the first model only. A non-empty locale with isCommonLang
        // false updates the _l table by (flocaleid, primary key); otherwise the base table is
        // updated by primary key alone. Each call runs one batch under a sharding hint.
        if (list != null && list.size() > 0) {
            List<Object> shardingIds = new ArrayList<Object>();
            if (!StringUtils.isEmpty(list.get(0).getLocaleId()) && !isCommonLang) { // \u4e0d\u4f1a\u8fdb\u5165\u516c\u5171\u6570\u636e\u5904\u7406\u3002
                // In the locale table the value is always replaced with a single space, whatever
                // the field type.
                String sql = "update " + getTableName() + "_l SET " + getFieldName()
                    + "= ' ' where flocaleid = ? and " + getPkName() + "=?";
                List<Object[]> values = new ArrayList<Object[]>();
                for (PrivacyDataModel model : list) {
                    // Ids that are neither Long nor String get no parameter row and stay
                    // unchanged, though their sharding id is still collected below.
                    if (model.getBizId() instanceof Long) {
                        SqlParameter[] sqlParas = new SqlParameter[2];
                        sqlParas[0] = new SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId());
                        sqlParas[1] = new SqlParameter(":" + getPkName(), Types.BIGINT, model.getBizId());
                        values.add(sqlParas);
                    } else if (model.getBizId() instanceof String) {
                        SqlParameter[] sqlParas = new SqlParameter[2];
                        sqlParas[0] = new SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId());
                        sqlParas[1] = new SqlParameter(":" + getPkName(), Types.VARCHAR, model.getBizId());
                        values.add(sqlParas);
                    }
                    // Distinct sharding ids, in first-seen order, feed the in_range hint that
                    // routes the update batch.
                    if (!shardingIds.contains(model.getShardingId())) {
                        shardingIds.add(model.getShardingId());
                    }
                }
                logger.info(String
                    .format("-2 taskId:%1$s, localeid: %2$s, isCommonlang %3$b clear sql is :%4$s",
                        getTaskId(), list.get(0).getLocaleId(), isCommonLang, sql));
                // Unlike the insert in batchEncodeCommonLangData, this hint is set without
                // checking DB.isSharded.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(),
                    new HintCondition[] {
                        new HintCondition(getShardingMasterKey(), FilterType.in_range, shardingIds) })) {
                    DB.executeBatch(DBRoute.of(getDbRouter()), sql, values);
                }
            } else {
                String sql = "";
                // The replacement depends on the task's field type and isMust(). When the field is
                // required, a non-null placeholder is written (' ' for text, 1900-01-01 00:00:00
                // for date and time types, 0 for numbers); otherwise the column is set to null.
                switch (getFieldType()) {
                    case Types.NVARCHAR: // nvarchar
                    case Types.VARCHAR: // varchar
                        if (isMust()) {
                            sql = "update " + getTableName() + " SET " + getFieldName() + "= ' ' where  " + getPkName()
                                + "=?";
                        } else {
                            sql = "update " + getTableName() + " SET " + getFieldName() + "= null where  " + getPkName()
                                + "=?";
                        }
                        break;
                    case Types.DATE: // datetime
                    case Types.TIME: // datetime
                    case Types.TIMESTAMP: // datetime
                        if (isMust()) {
                            sql = "update " + getTableName() + " SET " + getFieldName()
                                + "= '1900-01-01 00:00:00' where  " + getPkName() + "=?";
                        } else {
                            sql = "update " + getTableName() + " SET " + getFieldName() + "= null where  "
                                + getPkName()
                                + "=?";
                        }
                        break;
                    case Types.DECIMAL: // decimal
                    case Types.BIGINT:
                    case Types.INTEGER:
                        if (isMust()) {
                            sql = "update " + getTableName() + " SET " + getFieldName() + "= 0 where  " + getPkName()
                                + "=?";
                        } else {
                            sql = "update " + getTableName() + " SET " + getFieldName() + "= null where  " + getPkName()
                                + "=?";
                        }
                        break;
                }

                logger.info("-1 taskId:" + getTaskId() + ",localeid:" + list.get(0).getLocaleId() + ",isCommonlang"
                    + isCommonLang + " clear sql is :" + sql);
                List<Object[]> values = new ArrayList<Object[]>();
                for (PrivacyDataModel model : list) {
                    if (model.getBizId() instanceof Long) {
                        SqlParameter[] sqlParas = new SqlParameter[1];
                        // Here Long ids take their SQL type from getPkTypes, while the _l branch
                        // binds them directly as BIGINT.
                        sqlParas[0] = new SqlParameter(":" + getPkName(), getPkTypes(model.getBizId()), model.getBizId());
                        values.add(sqlParas);
                    } else if (model.getBizId() instanceof String) {
                        SqlParameter[] sqlParas = new SqlParameter[1];
                        sqlParas[0] = new SqlParameter(":" + getPkName(), Types.VARCHAR, model.getBizId());
                        values.add(sqlParas);
                    }
                    if (!shardingIds.contains(model.getShardingId())) {
                        shardingIds.add(model.getShardingId());
                    }
                }
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(),
                    new HintCondition[] {
                        new HintCondition(getShardingMasterKey(), FilterType.in_range, shardingIds) })) {
                    DB.executeBatch(DBRoute.of(getDbRouter()), sql, values);
                }
            }
        }
    }
}

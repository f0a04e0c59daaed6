/*
 * Creates and runs encryption and decryption tasks for privacy schemes. saveEncryptTask and
 * saveDecryptTask refuse the request when any task of the given schemes is unfinished, or when the
 * newest task on the same tables and fields already had the requested type. Otherwise they turn
 * each scheme's encrypt rows into task rows, update the scheme rows and build shadow tables for
 * the affected entities. executeTask later loads the schemes' tasks with status 0 and queues one
 * TaskExecute per task on WatchTask. It then updates those tasks' status through PrivacyTaskUtils
 * and starts the single worker that drains the queue.
 */
package kd.bos.privacy.task;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.IPrivacyTaskService;
import kd.bos.privacy.utils.PrivacyTaskUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrivacyTaskService implements IPrivacyTaskService {

    private static final Log logger = LogFactory.getLog(PrivacyTaskService.class);

    private static final String FENCRYPT_ALGORITHM = "fencrypt_algorithm";

    private static final String FENCRYPT_TABLE_NAME = "fencrypt_table_name";

    private static final String FENCRYPT_FIELD_NAME = "fencrypt_field_name";

    private static final String FENCRYPT_ENTITY_NUMBER = "fencrypt_entity_number";

    private static final String FENCRYPT_STATUS = "fencrypt_status";

    /**
     * Algorithm value meaning the field is not encrypted; rows with it get no task and are left
     * out of the repeat check.
     */
    private static final String NO = "NO";

    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";

    /**
     * Columns of the encrypt entry loaded with each scheme config; the loops below read the
     * algorithm, table name, field name, entity number and status from these.
     */
    private static final String ENCRYPT_SELECT = "t_privacy_scheme_encrypt.fencrypt_cloud_number,t_privacy_scheme_encrypt.fencrypt_entity_number,t_privacy_scheme_encrypt.fencrypt_app_number,t_privacy_scheme_encrypt.fencrypt_field_ident,t_privacy_scheme_encrypt.fencrypt_field_desc,t_privacy_scheme_encrypt.fencrypt_algorithm,t_privacy_scheme_encrypt.fencrypt_version,t_privacy_scheme_encrypt.fencrypt_table_name,t_privacy_scheme_encrypt.fencrypt_field_name,t_privacy_scheme_encrypt.fencrypt_field_type,t_privacy_scheme_encrypt.fencrypt_entity_name,t_privacy_scheme_encrypt.fencrypt_app_name,t_privacy_scheme_encrypt.fencrypt_cloud_name,t_privacy_scheme_encrypt.approute,t_privacy_scheme_encrypt.fencrypt_status,t_privacy_scheme_encrypt.encryptlabelid";

    // 执行加解密任务
    @Override
    public void executeTask(List<Long> idList) {
        // 针对任务创建未执行的
        List<String> taskStatus = new ArrayList<>(2);
        // Only tasks whose status is "0" are fetched.
        taskStatus.add(String.valueOf(0));

        // 查询任务持久数据
        List<BaseTask> allTaskData = PrivacyTaskUtils.getAllTaskDataBySchemeId(idList, taskStatus);
        // An empty result, for example scheme ids with no task in status 0, stops the call before
        // anything is queued or updated.
        if (CollectionUtils.isEmpty(allTaskData)) {
            throw new KDException(BosErrorCode.bOS, new Object[] { String.format(
                    "Error:%s", ResManager.loadKDString("没有可执行的数据。", "PrivacyTaskService_0", BOS_PRIVACY_IMPLEMENT, new Object[0])) });
        }

        // 构造执行任务
        List<Long> taskIdList = new ArrayList<>(allTaskData.size());
        for (BaseTask baseTask : allTaskData) {
            taskIdList.add(baseTask.getTaskId());
            // pushTask stamps each task with the caller's account and tenant; TaskExecute later
            // compares these against the worker's own context.
            WatchTask.pushTask(new TaskExecute(baseTask));
        }
        // 推送任务后，更新任务状态
        PrivacyTaskUtils.updatePrivacyTaskStatus(taskIdList);
        // 真正执行任务
        WatchTask.executeTask();
    }

    // 根据方案ID新增加密任务
    @Override
    public void saveEncryptTask(List<Long> schemeIdList) {

        // 加解密过程中，则不允许新增任务
        if (isTaskNotOver(schemeIdList)) {
            // Any task of these schemes whose status is not 3 blocks the save, so new tasks for a
            // scheme are created only after all its earlier ones have finished.
            throw new KDException(BosErrorCode.bOS, new Object[] { String.format(
                    "Error:%s", ResManager.loadKDString("有任务未执行完，无法新增任务", "PrivacyTaskService_1", BOS_PRIVACY_IMPLEMENT, new Object[0])) });
        }
        // 查询加密方案
        QFilter qFilter = new QFilter("id", "in", schemeIdList);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("t_privacy_scheme_config",
                ENCRYPT_SELECT, new QFilter[] { qFilter });

        // 是否重复执行操作，若是，则报错并终止
        if (isRepeatOperation(dynamicObjects, 1)) {
            // Type 1 is passed here, so the save is refused when the newest task on the same
            // tables and fields was an encryption. It is also refused when no scheme was found or
            // no row has an algorithm other than NO.
            throw new KDException(BosErrorCode.bOS,
                    new Object[] { String.format("Error:%s", ResManager.loadKDString("已经加密无法再次加密", "PrivacyTaskService_2", BOS_PRIVACY_IMPLEMENT, new Object[0])) });
        }

        // 保存加密任务到任务表
        for (DynamicObject dataEntity : dynamicObjects) {
            Long schemeId = (Long) dataEntity.get("id");
            DynamicObjectCollection encryptList = dataEntity.getDynamicObjectCollection("t_privacy_scheme_encrypt");
            if (encryptList == null || encryptList.size() <= 0) {
                // A scheme with no encrypt rows is skipped; the schemes after it still get their
                // tasks.
                continue;
            }
            // Only rows that receive a task are collected here and handed to
            // updateEncryptAlgorithmField.
            DynamicObjectCollection changeData = new DynamicObjectCollection();
            List<Object[]> sqlParams = new ArrayList<>(encryptList.size());
            // 作用于实体编码的集合，用于去重，方便创建影子表
            Set<String> entityNumberSet = new HashSet<>(encryptList.size());
            for (DynamicObject newObj : encryptList) {
                // 加密算法为否的字段不执行任务
                if (newObj.getString(FENCRYPT_ALGORITHM).equals(NO)) {
                    // A row with algorithm NO gets status '1' but is neither added to changeData
                    // nor given a task.
                    newObj.set(FENCRYPT_STATUS, '1');
                    continue;
                }
                changeData.add(newObj);
                // 将加密状态改为执行中
                newObj.set(FENCRYPT_STATUS, '0');
                // Task type 1 means encryption, the same value isRepeatOperation reads back from
                // ftask_type.
                int taskType = 1;
                String oldEncryptType = newObj.getString(FENCRYPT_ALGORITHM);
                // 记录实体编码，用于建立影子表
                if (!newObj.getString(FENCRYPT_ALGORITHM).equals(NO)) {
                    entityNumberSet.add(newObj.getString(FENCRYPT_ENTITY_NUMBER));
                }
                // The row's current algorithm is passed as the old encryption type, together with
                // the scheme id and task type.
                SqlParameter[] parameter = PrivacyTaskUtils.buildSqlParameter(schemeId, newObj, taskType, oldEncryptType);
                sqlParams.add(parameter);
                // 打印加密任务日志
                PrivacyTaskUtils.printTaskLog(parameter, taskType);
            }
            // 更新加密方案,变更字段加密算法和加密状态
            PrivacyTaskUtils.updateEncryptAlgorithmField(changeData);
            // 建立影子表
            PrivacyTaskUtils.buildPrivacyTable(entityNumberSet);
            // 保存数据到任务表
            BaseTask.batchSave(sqlParams);
        }
    }

    // 根据方案ID新增解密任务
    @Override
    public void saveDecryptTask(List<Long> schemeIdList) {

        // 加解密过程中，则不允许新增任务
        if (isTaskNotOver(schemeIdList)) {
            throw new KDException(BosErrorCode.bOS, new Object[] { String.format(
                    "Error:%s", ResManager.loadKDString("有任务未执行完，无法新增任务", "PrivacyTaskService_3", BOS_PRIVACY_IMPLEMENT, new Object[0])) });
        }

        // 查询加密方案
        QFilter qFilter = new QFilter("id", "in", schemeIdList);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("t_privacy_scheme_config",
                ENCRYPT_SELECT, new QFilter[] { qFilter });

        // 是否重复执行操作，若是，则报错并终止
        if (isRepeatOperation(dynamicObjects, 2)) {
            // Type 2 here refuses the save when the newest task on these tables and fields was
            // already a decryption; a newest encryption task lets it go ahead.
            throw new KDException(BosErrorCode.bOS,
                    new Object[] { String.format("Error:%s", ResManager.loadKDString("已经进行解密无法再次解密", "PrivacyTaskService_4", BOS_PRIVACY_IMPLEMENT, new Object[0])) });
        }

        // 保存解密任务到任务表
        for (DynamicObject dataEntity : dynamicObjects) {
            Long schemeId = (Long) dataEntity.get("id");
            // 需要加密的字段
            DynamicObjectCollection encryptList = dataEntity.getDynamicObjectCollection("t_privacy_scheme_encrypt");
            if (encryptList == null || encryptList.size() <= 0) {
                // As in encryption, a scheme with no encrypt rows is skipped.
                continue;
            }
            DynamicObjectCollection changeData = new DynamicObjectCollection();
            List<Object[]> sqlParams = new ArrayList<>(encryptList.size());
            // 作用于实体编码的集合，用于去重，方便创建影子表
            Set<String> entityNumberSet = new HashSet<>(encryptList.size());
            for (DynamicObject newObj : encryptList) {
                // 加密算法为否的字段不执行任务
                if (newObj.getString(FENCRYPT_ALGORITHM).equals(NO)) {
                    newObj.set(FENCRYPT_STATUS, '1');
                    continue;
                }
                changeData.add(newObj);
                // 将加密状态改为执行中
                newObj.set(FENCRYPT_STATUS, '0');
                // Task type 2 marks decryption; the row's current algorithm is still passed as the
                // old encryption type.
                int taskType = 2;
                String oldEncryptType = newObj.getString(FENCRYPT_ALGORITHM);

                // 记录实体编码，用于建立影子表
                if (!newObj.getString(FENCRYPT_ALGORITHM).equals(NO)) {
                    entityNumberSet.add(newObj.getString(FENCRYPT_ENTITY_NUMBER));
                }

                SqlParameter[] parameter = PrivacyTaskUtils.buildSqlParameter(schemeId, newObj, taskType, oldEncryptType);
                sqlParams.add(parameter);
                // 打印解密任务日志
                PrivacyTaskUtils.printTaskLog(parameter, taskType);
            }
            // 更新加密方案,变更字段加密算法和加密状态
            PrivacyTaskUtils.updateEncryptAlgorithmField(changeData);
            // 建立影子表
            PrivacyTaskUtils.buildPrivacyTable(entityNumberSet);

            // 保存任务
            BaseTask.batchSave(sqlParams);
        }

    }

    // 是否有未完成的任务（任务状态不为3）
    private boolean isTaskNotOver(List<Long> schemeIdList) {
        // Matches every task of the schemes that has not reached status 3; the loop below expands
        // the id list into one placeholder per id.
        String sql = "select fid,fschemeid from t_privacy_task  where ftask_status != '3' and fschemeid in (%s)";
        List<SqlParameter> params = new ArrayList<>(schemeIdList.size());
        List<String> placeholders = new ArrayList<>(schemeIdList.size());
        for (int i = 0; i < schemeIdList.size(); ++i) {
            // One placeholder is added per scheme id; for example, three ids give "in (?,?,?)".
            params.add(new SqlParameter(":fschemeid" + i, Types.BIGINT, schemeIdList.get(i)));
            placeholders.add("?");
        }
        sql = String.format(sql, StringUtils.join(placeholders.toArray(), ","));
        try (DataSet set = DB.queryDataSet("task.notover", DBRoute.of("sys"), sql,
                params.toArray(new SqlParameter[params.size()]));) {
            // A single returned row is enough to report an unfinished task.
            return set.hasNext();
        } catch (Exception e) {
            // Query errors are logged here and rethrown to the caller unchanged.
            logger.error(e);
            throw e;
        }

    }

    // 是否重复执行操作
    private boolean isRepeatOperation(DynamicObject[] dynamicObjects, int taskType) {
        // An empty load counts as a repeat, so both save methods reject unknown scheme ids with
        // their already-done message.
        if (dynamicObjects.length <= 0) {
            // 若是无此方案，则返回
            return true;
        }

        // Table names are deduplicated in a set, while field names stay in a list; a field name
        // shared by two rows appears twice in the IN list, which does not change the match.
        Set<String> tableNameset = new HashSet<>();
        List<String> fieldNameset = new ArrayList<>();

        // 取出要加密的字段
        for (DynamicObject dataEntity : dynamicObjects) {
            // 需要加密的字段
            DynamicObjectCollection encryptList = dataEntity.getDynamicObjectCollection("t_privacy_scheme_encrypt");
            if (encryptList == null || encryptList.size() <= 0) {
                // A scheme with no encrypt rows adds nothing; the schemes after it are still
                // collected.
                continue;
            }
            for (DynamicObject newObj : encryptList) {
                // 加密算法为否的字段跳过
                if (newObj.getString(FENCRYPT_ALGORITHM).equals(NO)) {
                    continue;
                }
                String tableName = newObj.getString(FENCRYPT_TABLE_NAME);
                tableNameset.add(tableName);

                String fieldName = newObj.getString(FENCRYPT_FIELD_NAME);
                fieldNameset.add(fieldName);
            }
        }

        // 表名或字段名为空时视为重复操作
        if (tableNameset.isEmpty() || fieldNameset.isEmpty()) {
            // This also covers schemes whose rows all have algorithm NO, so a save with nothing to
            // process is refused.
            return true;
        }
        // 查询所有表所有字段
        String sql = "select fid ,fschemeid ,ftask_type ,fcreate_date ,ftable_name ,ffield_name  from t_privacy_task "
                + " where ftable_name  in (" + StringUtils.join(Collections.nCopies(tableNameset.size(), "?").toArray(), ",")
                + ") and ffield_name in ("
                + StringUtils.join(Collections.nCopies(fieldNameset.size(), "?").toArray(), ",") + ") order by fcreate_date  desc";
        // Parameters follow the placeholder order, all table names first and then all field names.
        // A stored task matches when its table is any of the tables and its field is any of the
        // fields, even if the two came from different rows.
        List<Object> queryParams = new ArrayList<>(tableNameset);
        queryParams.addAll(fieldNameset);
        return DB.query(DBRoute.of("sys"), sql, queryParams.toArray(), new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                // Only the first row, the newest by fcreate_date, decides. For example, a newest
                // type of 1 with taskType 1 gives true, while a newest type of 2 gives false and
                // lets the operation go ahead.
                if (rs.next()) {
                    // 最近一次任务类型：1 加密，2 解密
                    int type = Integer.parseInt(rs.getString("ftask_type"));
                    return type == taskType;
                } else {
                    // 无任务记录
                    return false;
                }
            }
        });
    }
}

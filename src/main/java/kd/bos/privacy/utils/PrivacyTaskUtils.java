/*
 * Manages the rows of t_privacy_task that drive field encryption, decryption and exchange, and the
 * scheme rows in t_privacy_scheme_encrypt that they come from. buildSqlParameter uses entity
 * metadata to work out each new task's primary key column, ordering column, multilingual flags and
 * database route, and returns 24 positional parameters for inserting the row with status 0.
 * printTaskLog reads some of those same array slots back by index. The two getAllTaskData methods
 * read task rows back through buildTask into EncodeTask, DecodeTask or ExchangeTask objects, and
 * updatePrivacyTaskStatus then claims rows for the current instance. Other helpers sync the
 * algorithm across scheme rows, look up existing scheme rows, check for unfinished tasks and build
 * privacy tables; the logger is the only shared state.
 */
package kd.bos.privacy.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.scheme.PrivacyMapping;
import kd.bos.privacy.service.PrivacyTableBuilderService;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.task.DecodeTask;
import kd.bos.privacy.task.EncodeTask;
import kd.bos.privacy.task.ExchangeTask;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PrivacyTaskUtils {
    private static final Log logger = LogFactory.getLog(PrivacyTaskUtils.class);

    /**
     * Column names of t_privacy_scheme_encrypt. They are also the keys for reading scheme
     * DynamicObjects and the keys of the per-row maps built by queryAllEncryptData.
     */
    private static final String  FENCRYPT_ALGORITHM    = "fencrypt_algorithm";
    private static final String  FENCRYPT_TABLE_NAME   = "fencrypt_table_name";
    private static final String  FENCRYPT_FIELD_NAME   = "fencrypt_field_name";
    private static final String  FENCRYPT_ENTITY_NUMBER= "fencrypt_entity_number";
    private static final String  FENCRYPT_FIELD_IDENT   = "fencrypt_field_ident";
    private static final String FENCRYPT_FIELD_TYPE   = "fencrypt_field_type";
    private static final String FENCRYPT_VERSION   = "fencrypt_version";
    private static final String FENCRYPT_ENTITY_NAME   = "fencrypt_entity_name";
    private static final String FENCRYPT_FIELD_DESC   = "fencrypt_field_desc";
    private static final String FENCRYPT_STATUS   = "fencrypt_status";
    private static final String NO = "NO";


    /**
     * Loads the task rows whose fid is in idList and whose ftask_status is in taskStatus, and
     * turns each row into a typed task through buildTask. Rows of an unknown task type are
     * dropped.
     */
    public static List<BaseTask> getAllTaskDataByTaskId(List<Long> idList, List<String> taskStatus) {
        List<BaseTask> baseTaskList = new ArrayList<>();
        // An empty or null id list returns an empty list without touching the database.
        if (CollectionUtils.isEmpty(idList)) {
            return baseTaskList;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftask_type,ftable_name,fentity_number,fdbrouter,fpytable_name,fstart_date,");
        sqlBuilder.append("fislocale,fend_date,fcreate_date,fversion,ftask_status,");
        sqlBuilder.append("ffield_name,ffield_type,forderby,fpkname,fpkvalue,forderby_value,");
        sqlBuilder.append("foldencrypt_type,ferrorlogs,fpktype,fiscommonlang,fid,ffieldident from t_privacy_task where ");
        sqlBuilder.appendIn("fid", idList.toArray());
        sqlBuilder.append("and");
        // The id filter and the status filter are joined by AND; taskStatus must not be null
        // because toArray is called on it.
        sqlBuilder.appendIn("ftask_status", taskStatus.toArray());
        DataSet ds = DB.queryDataSet("getTaskByPrimaryKey", DBRoute.of("sys"), sqlBuilder);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                // A date that fails to parse only skips its row, after the stack trace is logged.
                // Any other exception, such as a NullPointerException from a null ffield_type,
                // ends the whole loop, although the finally block still closes the data set.
                try {
                    BaseTask baseTask = buildTask(row);
                    if (baseTask != null) {
                        baseTaskList.add(baseTask);
                    }
                } catch (ParseException e) {
                    logger.error("getTaskByPrimaryKey:" + "error info :" + buildErrorInfo(e));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return baseTaskList;
    }

    /**
     * Same query and row mapping as getAllTaskDataByTaskId, but it filters on the owning scheme id
     * (fschemeid) rather than the task id. Any failure outside per-row parsing is logged and
     * rethrown.
     */
    public static List<BaseTask> getAllTaskDataBySchemeId(List<Long> idList, List<String> taskStatus) {
        List<BaseTask> baseTaskList = new ArrayList<>();
        if (CollectionUtils.isEmpty(idList)) {
            return baseTaskList;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftask_type,ftable_name,fentity_number,fdbrouter,fpytable_name,fstart_date,");
        sqlBuilder.append("fislocale,fend_date,fcreate_date,fversion,ftask_status,");
        sqlBuilder.append("ffield_name,ffield_type,forderby,fpkname,fpkvalue,forderby_value,");
        sqlBuilder.append("foldencrypt_type,ferrorlogs,fpktype,fiscommonlang,fid,ffieldident from t_privacy_task where ");
        sqlBuilder.appendIn("fschemeid", idList.toArray());
        sqlBuilder.append("and");
        sqlBuilder.appendIn("ftask_status", taskStatus.toArray());
        DataSet ds;
        try {
            ds = DB.queryDataSet("getTaskByPrimaryKey", DBRoute.of("sys"), sqlBuilder);

            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    try {
                        BaseTask baseTask = buildTask(row);
                        if (baseTask != null) {
                            baseTaskList.add(baseTask);
                        }
                    } catch (ParseException e) {
                        logger.error("getTaskByPrimaryKey:" + "error info :" + buildErrorInfo(e));
                    }
                }

            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }

        return baseTaskList;
    }

    /**
     * Maps one t_privacy_task row to a task object. It also reads entity metadata to set the
     * last-update flag and parses the three date columns. Returns null when the type code has no
     * matching class.
     */
    private static BaseTask buildTask(Row row) throws ParseException {
        BaseTask baseTask = null;
        // Task type 1 gives an EncodeTask, 2 a DecodeTask and 3 an ExchangeTask. For example, a
        // row with ftask_type 5 falls to default and is returned as null.
        Integer taskType = Integer.parseInt(row.get("ftask_type").toString());
        switch (taskType) {
            case 1:
                baseTask = new EncodeTask();
                baseTask.setTaskType(1);
                break;
            case 2:
                baseTask = new DecodeTask();
                baseTask.setTaskType(2);
                break;
            case 3:
                baseTask = new ExchangeTask();
                baseTask.setTaskType(3);
                break;
            default:
                break;
        }
        if (baseTask == null) {
            return null;
        }

        // Nullable text columns become an empty string, so the task's string fields are never null
        // after this mapping.
        baseTask.setErrorlogs(row.getString("ferrorlogs"));
        baseTask.setOldEncryptType(row.get("foldencrypt_type") == null ? "" : row.get("foldencrypt_type").toString());
        baseTask.setPkName(row.get("fpkname") == null ? "" : row.get("fpkname").toString());
        baseTask.setEntityNumber(row.get("fentity_number") == null ? "" : row.get("fentity_number").toString());
        baseTask.setOrderBy(row.get("forderby") == null ? "" : row.get("forderby").toString());
        baseTask.setDbRouter(row.get("fdbrouter") == null ? "" : row.get("fdbrouter").toString());
        baseTask.setFieldName(row.get("ffield_name") == null ? "" : row.get("ffield_name").toString());
        baseTask.setTableName(row.get("ftable_name") == null ? "" : row.get("ftable_name").toString());
        // ffield_type, ffieldident and ftask_status are dereferenced without a null check, so a
        // null in any of them throws a NullPointerException instead of a ParseException.
        baseTask.setFieldType(Integer.parseInt(row.get("ffield_type").toString()));
        baseTask.setPyTableName(row.get("fpytable_name") == null ? "" : row.get("fpytable_name").toString());
        baseTask.setTaskId(row.getLong("fid"));
        baseTask.setFieldIdent(row.get("ffieldident").toString());
        baseTask.setTaskStatus(1);
        baseTask.setIsLocale(row.get("fislocale") == null ? "" : row.get("fislocale").toString());
        // When the column is null it defaults to "FALSE", the same literal that buildSqlParameter
        // writes for non-multilingual fields.
        baseTask.setIsCommonLang(row.get("fiscommonlang") == null ? "FALSE" : row.get("fiscommonlang").toString());
        baseTask.setPkValue(row.get("fpkvalue"));
        baseTask.setPkType(row.getInteger("fpktype"));
        baseTask.setOrderByValue(row.get("forderby_value") == null ? "" : row.get("forderby_value").toString());
        baseTask.setVersion(row.getInteger("fversion"));
        // This overwrites the status of 1 set a few lines above, so the task ends up with the
        // status stored in the row.
        baseTask.setTaskStatus(Integer.parseInt(row.get("ftask_status").toString()));
        // Performs a metadata lookup for each row, and it needs the entity number and table name
        // set above.
        buildExistLastUpdate(baseTask);
        // Each date column's string form must match this pattern; otherwise parse throws a
        // ParseException, which the callers log before skipping the row.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        if (row.get("fstart_date") == null) {
            baseTask.setStartDate(null);
        } else {
            baseTask.setStartDate(simpleDateFormat.parse(row.get("fstart_date").toString()));
        }
        if (row.get("fend_date") == null) {
            baseTask.setEndDate(null);
        } else {
            baseTask.setEndDate(simpleDateFormat.parse(row.get("fend_date").toString()));
        }
        if (row.get("fcreate_date") == null) {
            baseTask.setCreateDate(null);
        } else {
            baseTask.setCreateDate(simpleDateFormat.parse(row.get("fcreate_date").toString()));
        }
        return baseTask;
    }

    /**
     * 标记任务所在表是否存在修改时间字段
     *
     * @param task 加密任务
     */
    private static void buildExistLastUpdate(BaseTask task) {
        // The entity matches when its alias equals the task's table name, ignoring case. The flag
        // is only ever set to true here; when no entity matches, or the matching one has no
        // modify-time property, the task keeps whatever value it already had.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(task.getEntityNumber());
        for (IDataEntityType entryType : entityType.getAllEntities().values()) {
            if (StringUtils.equalsIgnoreCase(entryType.getAlias(), task.getTableName())) {
                if (entryType.getModifyTimeProperty() != null) {
                    task.setExistLastUpdate(true);
                    break;
                }
            }
        }
    }

    /**
     * Returns the full printed stack trace as one string so it can be added to a single log
     * message.
     */
    private static String buildErrorInfo(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        String stackTraceString = sw.getBuffer().toString();
        return stackTraceString;
    }


    /**
     * Claims the given tasks in one UPDATE by setting ftask_status to 1 and finstanceid to this
     * instance's id. A null or empty list does nothing.
     */
    public static void updatePrivacyTaskStatus(List<Long> fid) {
        if (CollectionUtils.isEmpty(fid)) {
            return;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("update t_privacy_task set ftask_status=?,finstanceid=? where", new Object[]{1, Instance.getInstanceId()});
        sb.appendIn("fid", fid.toArray());
        DB.execute(DBRoute.of("sys"), sb);
    }


    /**
     * Copies each scheme row's algorithm and status onto every other row in
     * t_privacy_scheme_encrypt that has the same app route, table and field but a different fid.
     * This keeps schemes that share a column in agreement.
     */
    public static void updateEncryptAlgorithmField(DynamicObjectCollection collection) {
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        // fid != ? leaves out the object's own row. The lower() calls make the table and field
        // match case-insensitive, provided the bound values are lowercased too.
        final String updSql = "UPDATE t_privacy_scheme_encrypt SET fencrypt_algorithm = ?," +
                "fencrypt_status = ? WHERE fid != ? " +
                " AND fapp_route = ? " +
                "AND lower(fencrypt_table_name) = ? " +
                "AND lower(fencrypt_field_name) = ?";

        List<Object[]> sqlParams = new ArrayList<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            SqlParameter[] params = new SqlParameter[6];
            params[0] = new SqlParameter(":" + FENCRYPT_ALGORITHM, Types.CHAR, dynamicObject.getString("fencrypt_algorithm"));
            params[1] = new SqlParameter(":" + FENCRYPT_STATUS, Types.CHAR, dynamicObject.getString("fencrypt_status"));
            params[2] = new SqlParameter(":fid", Types.BIGINT, dynamicObject.getPkValue());
            params[3] = new SqlParameter(":fapp_route", Types.VARCHAR, dynamicObject.getString("approute"));
            // Lowercased to match lower(fencrypt_table_name) in the WHERE clause; a null table or
            // field name would throw here.
            params[4] = new SqlParameter(":fencrypt_table_name", Types.VARCHAR, dynamicObject.getString("fencrypt_table_name").toLowerCase());
            params[5] = new SqlParameter(":fencrypt_field_name", Types.VARCHAR, dynamicObject.getString("fencrypt_field_name").toLowerCase());
            sqlParams.add(params);
        }
        // All rows are sent as one batch, with one parameter array per object, in the same order
        // as the placeholders.
        DB.executeBatch(DBRoute.of("sys"), updSql, sqlParams);
    }

    /**
     * Cancels the operation with a localized message when any task for the same table and field is
     * in status 1, 2 or 4. Table and field are compared exactly as given, without lowercasing.
     */
    private static void checkTask(DynamicObject newObj, BeforeOperationArgs e)  {
        String sql = "select count(1) as counter from t_privacy_task where ftable_name = ? and ffield_name = ? " +
                "and ftask_status in ('1','2','4')";
        SqlParameter[] sqlParas = new SqlParameter[2];
        sqlParas[0] = new SqlParameter(":ftable_name", Types.VARCHAR, newObj.getString("fencrypt_table_name"));
        sqlParas[1] = new SqlParameter(":ffield_name", Types.VARCHAR, newObj.getString("fencrypt_field_name"));
        try {
            DataSet ds = DB.queryDataSet("PrivacyTaskSplitPlugin.checkTask", DBRoute.of("sys"), sql, sqlParas);

            try {
                if (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // Any count above zero cancels the operation. Query failures are logged and
                    // rethrown rather than cancelling.
                    if (row.getInteger("counter") > 0) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("该实体数据迁移任务还未完成,不能进行再次迁移", "PrivacyTaskSplitPlugin_0", "bos-privacy-plugin"));
                    }

                }
            } finally {
                if (ds != null) {
                    ds.close();
                }

            }

        } catch (Exception exp) {
            logger.error(exp);
            throw exp;
        }
    }

    /**
     * Scheme-level check. It cancels when the scheme still has tasks in status 0, 1, 2 or 4, so
     * unlike checkTask it also counts tasks still in the newly created status 0.
     */
    private void existMigrateTask(Object schemeId, BeforeOperationArgs e) {
        String sql = "select count(1) as counter from t_privacy_task where fschemeid=? " +
                "and ftask_status in ('0','1','2','4')";
        SqlParameter[] sqlParas = new SqlParameter[1];
        sqlParas[0] = new SqlParameter(":fschemeid", Types.BIGINT, schemeId);

        DataSet ds = DB.queryDataSet("PrivacyTaskSplitPlugin.checkTask", DBRoute.of("sys"), sql, sqlParas);

        try {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                if (row.getInteger("counter") > 0) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("该方案下数据迁移任务还未完成,不能进行加密变更。", "PrivacyTaskSplitPlugin_1", "bos-privacy-plugin"));
                }

            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

    }

    /**
     * Returns the route key that buildSqlParameter stores as fdbrouter.
     */
    private static String getDbRouter(MainEntityType main) {
        return main.getDBRouteKey();
    }

    /**
     * Returns the database type of the main entity's primary key, which buildSqlParameter stores
     * as fpktype.
     */
    private static Integer getDbPrimaryValueType(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return entityType.getPrimaryKey().getDbType();
    }

    /**
     * Finds the primary key column for the table that holds fieldIdent. The first entity that
     * declares the property decides the result: it either returns that entity's primary key alias
     * or throws.
     */
    private static String getDbPrimaryKey(MainEntityType main, String tableName, String fieldIdent) {
        String pkName = "";
        for (IDataEntityType entryType : main.getAllEntities().values()) {
            // Entities without this property are skipped after an info log.
            IDataEntityProperty property = entryType.getProperties().get(fieldIdent);
            if (property != null) {
                if(StringUtils.equalsIgnoreCase(entryType.getAlias(),tableName)){
                    pkName = entryType.getPrimaryKey().getAlias();
                    logger.info("getDbPrimaryKey1:" + "tableName:" + tableName + " filedIndent:" + fieldIdent + " " + entryType.getPrimaryKey().getAlias());
                    return pkName;
                } else if(StringUtils.isNotEmpty(property.getTableGroup())) {
                    // A field split into a table group lives in "<alias>_<group>". For example,
                    // alias t_bd_a with group ext matches table T_BD_A_EXT, because the comparison
                    // is lowercased.
                    String splitTableName = entryType.getAlias()+"_"+property.getTableGroup();
                    if(StringUtils.equals(splitTableName.toLowerCase(Locale.ENGLISH) , tableName.toLowerCase(Locale.ENGLISH))){
                        pkName = entryType.getPrimaryKey().getAlias();
                        logger.info("getDbPrimaryKey2:" + "tableName:" + tableName + " filedIndent:" + fieldIdent + " " + entryType.getPrimaryKey().getAlias());
                        return pkName;
                    }
                }
                // The property was found, but neither the entity table nor its split table matches
                // tableName, so the search stops here instead of trying later entities.
                throw new KDBizException(String.format("property tablename mismatch. filedIndent : %s, tableName :%s, entryType.getAlias() :%s", fieldIdent, tableName, entryType.getAlias()));
            } else {
                logger.info("getDbPrimaryKey4:" + "property is null tableName:" + tableName + " filedIndent:" + fieldIdent);
            }
        }

        // The loop returns or throws as soon as some entity has the property. Reaching this point
        // means none has it, so pkName is still empty and this exception is always thrown.
        if (StringUtils.isBlank(pkName)){
            logger.warn("getDbPrimaryKey error, not find field in entityType, filedIndent:{}, entityNumber:{}, tableName:{}", fieldIdent, main.getName(), tableName);
            throw new KDBizException(String.format(ResManager.loadKDString("实体%1$s中不存在字段%2$s",  "PrivacyTaskUtils_1", "bos-privacy-implement"), main.getName(), fieldIdent));
        }

        return pkName;
    }

    /**
     * Picks the ordering column for the entity whose alias matches tableName: its modify-time
     * column if it has one, else its primary key column. Returns an empty string when no entity
     * matches.
     */
    private static String getDbOrderBy(MainEntityType main, String tableName) {
        String orderBy = "";
        for (IDataEntityType entryType : main.getAllEntities().values()) {
            if (StringUtils.equalsIgnoreCase(entryType.getAlias(), tableName)) {
                if (entryType.getModifyTimeProperty() != null) {
                    orderBy = entryType.getModifyTimeProperty().getAlias();
                    logger.info("getDbOrderBy:" + entryType.getAlias() + "has modifyTime!");
                    return orderBy;
                } else {
                    orderBy = entryType.getPrimaryKey().getAlias();
                    logger.info("getDbOrderBy:" + entryType.getAlias() + "has not modifyTime!");
                    return orderBy;
                }
            }
        }
        return orderBy;
    }

    /**
     * Loads scheme encrypt rows for the app routes, tables and fields in entryData. It returns
     * them keyed by "route$table$field", with table and field lowercased. Returns null, not an
     * empty map, when entryData is empty.
     */
    public static Map<String, Map<String, Object>> queryAllEncryptData(Object fid, DynamicObjectCollection entryData) {
        if (CollectionUtils.isEmpty(entryData)) return null;
        Map<String, Map<String, Object>> result = new HashMap<>();
        Set<String> appRoute = new HashSet<>();
        Set<String> tableName = new HashSet<>();
        Set<String> fieldName = new HashSet<>();
        for (DynamicObject entry : entryData) {
            // The three sets are filtered separately, so the query can also return rows that pair
            // a route, table and field taken from different entries.
            appRoute.add(entry.getString("approute"));
            tableName.add(entry.getString(FENCRYPT_TABLE_NAME).toLowerCase());
            fieldName.add(entry.getString(FENCRYPT_FIELD_NAME).toLowerCase());
        }

        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid,fentryid,fencrypt_field_type,fencrypt_status,fencrypt_entity_number,fencrypt_entity_name,fencrypt_field_ident,fencrypt_field_desc,fencrypt_algorithm,fencrypt_table_name,fencrypt_field_name,fapp_route");
        sb.append("from t_privacy_scheme_encrypt where");
        sb.appendIn("fapp_route", appRoute.toArray());
        sb.append("and");
        sb.appendIn("lower(fencrypt_table_name)", tableName.toArray());
        sb.append("and");
        sb.appendIn("lower(fencrypt_field_name)", fieldName.toArray());
        try {
            DataSet rs = DB.queryDataSet("PrivacyTaskSplitPlugin.queryEncryptData", DBRoute.of("sys"), sb);
            try {
                if (rs != null) {
                    while (rs.hasNext()) {
                        Row row = rs.next();
                        // For example, route app1, table T_A and field FNAME give the key
                        // "app1$t_a$fname".
                        String key = String.format("%s$%s$%s", row.getString("fapp_route"), row.getString(FENCRYPT_TABLE_NAME).toLowerCase(), row.getString(FENCRYPT_FIELD_NAME).toLowerCase());
                        Map<String, Object> rowData = result.get(key);
                        // The first row seen for a key is kept unless a later row belongs to the
                        // scheme fid. With rows of fid 10 and 20 for one key and fid = 20, the
                        // result holds row 20 whichever order the rows arrive in.
                        if (CollectionUtils.isEmpty(rowData) || StringUtils.equals(row.get("fid").toString(), String.valueOf(fid))) {
                            Map<String, Object> sub = new HashMap<>();
                            sub.put("fentryid", row.get("fentryid"));
                            sub.put("fid", row.get("fid"));
                            sub.put(FENCRYPT_STATUS, row.get(FENCRYPT_STATUS));
                            sub.put(FENCRYPT_FIELD_IDENT, row.get(FENCRYPT_FIELD_IDENT));
                            sub.put(FENCRYPT_FIELD_DESC, row.get(FENCRYPT_FIELD_DESC));
                            sub.put(FENCRYPT_ENTITY_NUMBER, row.get("fencrypt_entity_number"));
                            sub.put(FENCRYPT_ENTITY_NAME, row.get("fencrypt_entity_name"));
                            sub.put(FENCRYPT_ALGORITHM, row.get(FENCRYPT_ALGORITHM));
                            sub.put(FENCRYPT_FIELD_TYPE, row.get("fencrypt_field_type"));
                            sub.put(FENCRYPT_TABLE_NAME, row.getString(FENCRYPT_TABLE_NAME).toLowerCase());
                            sub.put(FENCRYPT_FIELD_NAME, row.getString(FENCRYPT_FIELD_NAME).toLowerCase());
                            sub.put("approute", row.get("fapp_route"));
                            result.put(key, sub);
                        }
                    }
                }
                return result;
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * For each entity number, resolves the form id, reads the entity's runtime metadata and has
     * PrivacyTableBuilderService build its privacy table.
     */
    public static void buildPrivacyTable(Set<String> entityNumberSet) {
        for (String entityNumber : entityNumberSet) {
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            PrivacyTableBuilderService.buildPrivacyTable(entityMeta);
        }
    }


    /**
     * Builds the insert parameters for one new task from a scheme row, using entity metadata to
     * resolve the key column, ordering column, route and multilingual flags. Metadata errors are
     * logged with the field and table, then rethrown.
     */
    public static SqlParameter[] buildSqlParameter(Long schemeId,DynamicObject newObj, int taskType, String oldEncryptType) {
        // The slot order is fixed: printTaskLog reads slots 0, 2, 8, 9, 14 and 17 by index, so
        // reordering these parameters changes what it logs.
        SqlParameter[] sqlParas = new SqlParameter[24];
        String entityNumber = newObj.getString(FENCRYPT_ENTITY_NUMBER);
        ORM.create().getDataEntityType(entityNumber);
        String tableName = newObj.getString(FENCRYPT_TABLE_NAME);
        String fieldName = newObj.getString(FENCRYPT_FIELD_NAME);
        String fieldIdent = newObj.getString(FENCRYPT_FIELD_IDENT);
        int fieldType = newObj.getInt(FENCRYPT_FIELD_TYPE);
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String isLocale = isLocale(fieldType);
            String isCommonLang = isCommonLang(entityType, fieldType, fieldIdent);
            String pkName = getDbPrimaryKey(entityType, tableName, newObj.get(FENCRYPT_FIELD_IDENT).toString());
            // One generated id serves as both fid and, in text form, ftasknumber.
            long taskId = DB.genLongId("t_privacy_task");
            String orderBy = getDbOrderBy(entityType, tableName);
            sqlParas[0] = new SqlParameter(":fid", Types.BIGINT, taskId);
            sqlParas[1] = new SqlParameter(":ftask_type", Types.INTEGER, taskType);
            sqlParas[2] = new SqlParameter(":ftable_name", Types.VARCHAR, tableName);
            sqlParas[3] = new SqlParameter(":fpytable_name", Types.VARCHAR, PrivacyMapping.buildPrivacyTableName(tableName));
            sqlParas[4] = new SqlParameter(":fcreate_date", Types.DATE, new Date());
            sqlParas[5] = new SqlParameter(":fversion", Types.INTEGER, newObj.getInt(FENCRYPT_VERSION));
            sqlParas[6] = new SqlParameter(":fupgrade", Types.VARCHAR, -1);
            // New tasks start in status 0, which existMigrateTask counts as unfinished but
            // checkTask does not.
            sqlParas[7] = new SqlParameter(":ftask_status", Types.INTEGER, 0);
            sqlParas[8] = new SqlParameter(":ffield_name", Types.VARCHAR, fieldName);
            sqlParas[9] = new SqlParameter(":forderby", Types.VARCHAR, orderBy);
            sqlParas[10] = new SqlParameter(":fpkname", Types.VARCHAR, pkName);
            // Multilingual fields, type 1112, are stored with field type -9; every other type is
            // stored unchanged.
            sqlParas[11] = new SqlParameter(":ffield_type", Types.INTEGER, (fieldType == 1112 ? -9 : fieldType));
            sqlParas[12] = new SqlParameter(":fdbrouter", Types.VARCHAR, getDbRouter(entityType));
            sqlParas[13] = new SqlParameter(":fentity_number", Types.VARCHAR, entityNumber);
            sqlParas[14] = new SqlParameter(":fislocale", Types.VARCHAR, isLocale);
            sqlParas[15] = new SqlParameter(":foldencrypt_type", Types.VARCHAR, oldEncryptType);
            sqlParas[16] = new SqlParameter(":fpktype", Types.INTEGER, getDbPrimaryValueType(entityNumber));
            sqlParas[17] = new SqlParameter(":fiscommonlang", Types.VARCHAR, isCommonLang);
            sqlParas[18]  = new SqlParameter(":fschemeId", Types.BIGINT, schemeId);
            sqlParas[19]  = new SqlParameter(":ftasknumber", Types.VARCHAR, String.valueOf(taskId));
            sqlParas[20]  = new SqlParameter(":fentityname", Types.VARCHAR, newObj.get(FENCRYPT_ENTITY_NAME));
            sqlParas[21]  = new SqlParameter(":ffieldident", Types.VARCHAR, fieldIdent);
            sqlParas[22]  = new SqlParameter(":ffielddesc", Types.VARCHAR, newObj.get(FENCRYPT_FIELD_DESC));
            sqlParas[23]  = new SqlParameter(":fcreater", Types.VARCHAR, RequestContext.get().getCurrUserId());
            return sqlParas;
        } catch (Exception exception) {
            String logMsg = "";
            if (1 == taskType) {
                logMsg = String.format(ResManager.loadKDString("[SplitTask-EncodeTask]任务拆分报错!FieldName:%1$s,TableName:%2$s", "PrivacyTaskUtils_2", "bos-privacy-implement"), fieldName, tableName);
            } else if (2 == taskType) {
                logMsg = String.format(ResManager.loadKDString("[SplitTask-DecodeTask]任务拆分报错!FieldName:%1$s,TableName:%2$s", "PrivacyTaskUtils_3", "bos-privacy-implement"), fieldName, tableName);
            }
            logger.info(logMsg);
            throw exception;
        }
    }

    /**
     * Logs which kind of task was generated, with its id, field, table, ordering column and the
     * two multilingual flags. It expects the array built by buildSqlParameter.
     */
    public static void printTaskLog(SqlParameter[] sqlParameter, int taskType) {
        String type = null;
        switch (taskType) {
            case 1:
                type = ResManager.loadKDString("加密", "PrivacyTaskSplitPlugin_2", "bos-privacy-plugin");
                break;
            case 2:
                type = ResManager.loadKDString("解密", "PrivacyTaskSplitPlugin_3", "bos-privacy-plugin");
                break;
            case 3:
                type = ResManager.loadKDString("交换", "PrivacyTaskSplitPlugin_4", "bos-privacy-plugin");
                break;
            // An unknown type leaves type null, and String.format prints it as "null".
            default:
                break;
        }
        String info = ResManager.loadKDString("[SplitTask]产生了%1$s任务!TaskId:%2$s,FieldName:%3$s,TableName:%4$s,OrderBy:%5$s,isLocale%6$s,isCommonLang:%7$s", "PrivacyTaskSplitPlugin_5", "bos-privacy-plugin");
        // The format's %1 to %7 are filled from the type label and slots 0, 8, 2, 9, 14 and 17,
        // which are fid, field name, table name, order-by, isLocale and isCommonLang.
        logger.info(String.format(info, type, sqlParameter[0], sqlParameter[8], sqlParameter[2], sqlParameter[9], sqlParameter[14], sqlParameter[17]));
    }

    /**
     * Returns "TRUE" or "FALSE" as text, because that is how fislocale is stored and read back.
     */
    private static String isLocale(int fieldType) {
        if (fieldType == 1112) { // 多语言字段
            return "TRUE";
        }
        return "FALSE";
    }

    /**
     * Non-multilingual fields return "FALSE" without a lookup. For a multilingual field the
     * property must exist, or a "field does not exist" exception is thrown.
     */
    private static String isCommonLang(MainEntityType entityType, int fieldType, String fieldIdent) {
        String isCommonLang = "FALSE";
        if (fieldType == 1112) { // 多语言字段
            IDataEntityProperty property = entityType.findProperty(fieldIdent);
            if (property == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("实体%1$s中不存在字段%2$s",  "PrivacyTaskUtils_1", "bos-privacy-implement"), entityType.getName(), fieldIdent));
            }
            // "TRUE" only when the multilingual property also maps to a database column.
            if (!property.isDbIgnore()) { // 字段映射到数据库列
                isCommonLang = "TRUE";
            }
        }
        return isCommonLang;
    }
}

/*
 * Moves one business-table field into a privacy mapping table and keeps the matching task row in
 * t_privacy_task on the "sys" route up to date. The fields carry the task configuration. check()
 * prepares the privacy table, its fshardingid column and the sharding data that the query builders
 * splice into their SQL, so it is expected to run before any batch query. Business rows are read
 * in batches of at most 5000 by batchQueryBizData or batchQueryBizDataNoTop; the latter keeps one
 * DataSet open across calls in encodeQueryDs. batchEncodePrivacyData writes the encrypted rows
 * back, grouped by shard when the master table is sharded. start, complete and fail write statuses
 * 2, 3 and 4 with their dates, partComplete stores a resume key, and complete and fail also close
 * the shared DataSet.
 */
package kd.bos.privacy.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.model.PrivacyTableModel;
import kd.bos.privacy.scheme.PrivacyMapping;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.privacy.service.PrivacyTableBuilderService;
import kd.bos.privacy.utils.HashTool;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Subclasses must implement execute and leaveOutRecord; makeUpFor does nothing here and can be
 * overridden. Instances hold mutable per-task state between calls, including an open DataSet.
 */
public abstract class BaseTask {
    /** 系统日志 */

    private static final Log logger = LogFactory.getLog(BaseTask.class);
    /**
     * Result set reused by batchQueryBizDataNoTop so that each call continues reading where the
     * previous one stopped; null means no set is open. It is replaced after 1000 full batches, and
     * complete and fail close it and reset it to null, after which the next call opens a fresh
     * one.
     */
    private DataSet encodeQueryDs = null;
    private int repeatQueryNumber =0;
    /**
     * Number of full 5000-row batches read from encodeQueryDs since it was last opened; reaching
     * 1000, that is 5,000,000 rows, triggers a reopen. Only a batch that reaches 5000 rows counts.
     */
    private int queryBatch = 0;
    /**
     * Join descriptors used by genLeftJoin. genShardingModels appends to this list without
     * clearing it, so running check twice on one instance adds the same join twice.
     */
    private List<ShardingModel>shardingModels = new ArrayList<>();
    /**
     * Select-list fragment naming the column read back as fshardingid, ending in a comma, for
     * example "a.fid as fshardingid,". It stays null until genShardingModels sets it, and the
     * query builders concatenate it as is.
     */
    private String shardingId;
    private PrivacyEncryptService pdService = new PrivacyEncryptService();
    private Long schemeId;
    private Long taskId;  //任务Id
    private String taskNumber;  //任务编号
    private String tableName;   //表名
    private String fieldName;   //字段名
    /**
     * Copied onto every model read by the business-table queries and written to ffieldtype.
     */
    private Integer fieldType;
    private String pyTableName;  //映射表名
    private Date lastUpdateDate;   //最后一条转换时间
    private Boolean existLastUpdate = false;   //是否有修改日期
    private Long lastHandleBizId;

    private String entityNumber;
    private String entityName;
    private String pkName;  //主键ID名称
    private String orderBy;    //顺序字段
    /**
     * Only a non-empty value other than "TRUE" selects the single-table query shape; "TRUE", null
     * and empty text all select the shape that reads from the tableName + "_l" table.
     */
    private String isLocale;    //是否多语
    /**
     * Persisted by save and logged by the query builders; batchEncodePrivacyData does not read
     * this field and takes its own Boolean argument instead.
     */
    private String isCommonLang = "FALSE";    //是否通用语言
    private String dbRouter;    //数据库路由
    private String accountId;
    private String tenantId;
    private Integer taskStatus;   //任务状态
    private String errorInfo;
    private Integer taskType;    //任务类型
    private Date startDate;    //开始日期
    private Date endDate;      //结束日期
    private Date createDate;   //创建日期
    private String errorlogs;   //失败日志
    private Integer version;   //版本号
    private Integer upgrade;    //是否升级
    private String createBy;    //创建人
    private Object pkValue;
    private String orderByValue;
    /**
     * java.sql.Types code of the business primary key. When a resume key is passed for a
     * single-table field, the query builders unbox it and compare it with BIGINT, VARCHAR and
     * NVARCHAR, so it must be set in that case, and any other code leaves the SQL empty.
     */
    private Integer pkType;
    private PrivacyEncryptModel encryptModel;
    private String oldEncryptType;   //旧的加密类型
    private String fieldIdent;
    private String fieldDesc;
    private Long creater;
    /**
     * Primary key column alias of the entity that owns the shards, used as the hint column in
     * batchEncodePrivacyData; set by genShardingModels.
     */
    private String shardingMasterKey;
    private int shardingMasterKeyType;

    /**
     * Table alias of that owning entity; batchEncodePrivacyData passes it to DB.isSharded to
     * choose between grouped inserts and a single batch.
     */
    private String shardingMasterTable;
    /**
     * True when the field's column is declared NOT NULL, as found by check through
     * isMustRecordField.
     */
    private boolean isMust;

    public int getShardingMasterKeyType() {
        return shardingMasterKeyType;
    }

    public void setShardingMasterKeyType(int shardingMasterKeyType) {
        this.shardingMasterKeyType = shardingMasterKeyType;
    }

    public String getShardingMasterTable() {
        return shardingMasterTable;
    }

    public void setShardingMasterTable(String shardingMasterTable) {
        this.shardingMasterTable = shardingMasterTable;
    }

    public String getShardingMasterKey() {
        return shardingMasterKey;
    }

    public void setShardingMasterKey(String shardingMasterKey) {
        this.shardingMasterKey = shardingMasterKey;
    }

    public List<ShardingModel> getShardingModels() {
        return shardingModels;
    }

    public void setShardingModels(List<ShardingModel> shardingModels) {
        this.shardingModels = shardingModels;
    }

    /**
     * Each model contributes whatever its genLeftJoin returns, followed by a space. With no models
     * the result is empty, so in the query "from T a " is followed directly by the privacy-table
     * or _l join. genShardingModels adds one model for a sub-entry field and none otherwise.
     */
    public String genLeftJoin(){
        StringBuilder result = new StringBuilder();
        if(shardingModels !=null && shardingModels.size() > 0){
            for(ShardingModel sm : shardingModels){
                result.append(sm.genLeftJoin()).append(" ");
            }
            return result.toString();
        }else {
            return "";
        }
    }

    public int getRepeatQueryNumber() {
        return repeatQueryNumber;
    }

    public void setRepeatQueryNumber(int repeatQueryNumber) {
        this.repeatQueryNumber = repeatQueryNumber;
    }

    public boolean isMust() {
        return isMust;
    }

    public void setMust(boolean must) {
        isMust = must;

    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Boolean getExistLastUpdate() {
        return existLastUpdate;
    }

    public void setExistLastUpdate(Boolean existLastUpdate) {
        this.existLastUpdate = existLastUpdate;
    }

    public String getIsCommonLang() {
        return isCommonLang;
    }

    public void setIsCommonLang(String isCommonLang) {
        this.isCommonLang = isCommonLang;
    }

    public String getOldEncryptType() {
        return oldEncryptType;
    }

    public void setOldEncryptType(String oldEncryptType) {
        this.oldEncryptType = oldEncryptType;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Integer getPkType() {
        return pkType;
    }

    public void setPkType(Integer pkType) {
        this.pkType = pkType;
    }

    public String getOrderByValue() {
        return orderByValue;
    }

    public void setOrderByValue(String orderByValue) {
        this.orderByValue = orderByValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public void setFieldType(Integer fieldType) {
        this.fieldType = fieldType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getIsLocale() {
        return isLocale;
    }

    public void setIsLocale(String isLocale) {
        this.isLocale = isLocale;
    }

    public String getDbRouter() {
        return dbRouter;
    }

    public void setDbRouter(String dbRouter) {
        this.dbRouter = dbRouter;
    }

    public PrivacyEncryptService getPdService() {
        return pdService;
    }

    public void setPdService(PrivacyEncryptService pdService) {
        this.pdService = pdService;
    }

    public Long getLastHandleBizId() {
        return lastHandleBizId;
    }

    public void setLastHandleBizId(Long lastHandleBizId) {
        this.lastHandleBizId = lastHandleBizId;
    }

    public String getPyTableName() {
        return pyTableName;
    }

    public void setPyTableName(String pyTableName) {
        this.pyTableName = pyTableName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }


    public PrivacyEncryptModel getEncryptModel() {
        return encryptModel;
    }

    public void setEncryptModel(PrivacyEncryptModel encryptModel) {
        this.encryptModel = encryptModel;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldIdent() {
        return fieldIdent;
    }

    public void setFieldIdent(String fieldIdent) {
        this.fieldIdent = fieldIdent;
    }

    public String getFieldDesc() {
        return fieldDesc;
    }

    public void setFieldDesc(String fieldDesc) {
        this.fieldDesc = fieldDesc;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public void batchAdd(List<PrivacyDataModel> batchList) {

    }


    /**
     * 批量插入业务表对应的隐私数据
     *
     * @param dataList 数据列表
     * @param isCommonLang 是否通用语言
     */
    public void batchEncodePrivacyData(List<PrivacyDataModel> dataList,Boolean isCommonLang) {
        // A null or empty list returns at once without touching the database.
        if (dataList == null || dataList.size() <= 0) return;
        // The fourteen placeholders are bound by position from the 14-element arrays built below,
        // so column order and array index must stay in step.
        String sql = "INSERT INTO " + getPyTableName()
                + " ("
                + "  fpkid, fbizid, flocaleid, fdata, fhash, ffield, fcreatorid, fmodifierid, fmodifytime"
                + ", fcreatetime,  fversion,fencrypt,fshardingid,ffieldtype"
                + ")"
                + "  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?,?,?,?);";
        // 执行插入 数据库
        List<Object[]> psList = new ArrayList<>(dataList.size());

        // Index-aligned with psList: entry i is the sharding id of the row whose parameters are
        // psList.get(i), which the grouping loop depends on.
        List<Object> rootPkList = new ArrayList<>(dataList.size());
        // Distinct sharding ids, so the shard index lookup asks for each id once.
        Set<Object> rootPkSet = new HashSet<>(4);

        for (PrivacyDataModel pdModel : dataList) {
            SqlParameter[] sqlParas = new SqlParameter[14];
            // A fresh key for each inserted row, generated against the privacy table name derived
            // from the row's own table name.
            sqlParas[0] = new SqlParameter(":fpkid", Types.VARCHAR, DB.genStringId(PrivacyMapping.buildPrivacyTableName(pdModel.getTableName())));
            // The SQL type follows the runtime class of the business id through getPkTypes, since
            // the id may be a number or a string.
            sqlParas[1] = new SqlParameter(":fbizid", getPkTypes(pdModel.getBizId()), pdModel.getBizId());

            // With isCommonLang true, every row is stored under the fixed locale "GLang" rather
            // than its own locale id; a null argument fails on unboxing with NullPointerException.
            sqlParas[2] = new SqlParameter(":flocaleid", Types.VARCHAR, isCommonLang ?"GLang":pdModel.getLocaleId());

            sqlParas[3] = new SqlParameter(":fdata", Types.VARCHAR,pdModel.getEncryptValue());
            // The hash is computed from String.valueOf of the plain value, not the encrypted text,
            // so a null value is hashed as the four characters "null".
            sqlParas[4] = new SqlParameter(":fhash", Types.VARCHAR, HashTool.sha512(String.valueOf(pdModel.getValue())));
            sqlParas[5] = new SqlParameter(":ffield", Types.VARCHAR, pdModel.getFieldName());
            // Creator and modifier are fixed at 0 and fversion at 1 for every inserted row; the
            // two timestamps come from separate new Date() calls.
            sqlParas[6] = new SqlParameter(":fcreatorid", Types.BIGINT, 0);
            sqlParas[7] = new SqlParameter(":fmodifierid", Types.BIGINT, 0);
            sqlParas[8] = new SqlParameter(":fmodifytime", Types.TIMESTAMP, new Date());
            sqlParas[9] = new SqlParameter(":fcreatetime", Types.TIMESTAMP, new Date());
            sqlParas[10] = new SqlParameter(":fversion", Types.INTEGER, 1);
            sqlParas[11] = new SqlParameter(":fencrypt", Types.VARCHAR, pdModel.getEncrypt());
            sqlParas[12] = new SqlParameter(":fshardingid", Types.VARCHAR, pdModel.getShardingId());
            sqlParas[13] = new SqlParameter(":ffieldtype", Types.INTEGER, pdModel.getFieldType());
            psList.add(sqlParas);

            // Recorded in the same order as psList so the rows can be regrouped by shard below.
            rootPkList.add(pdModel.getShardingId());
            rootPkSet.add(pdModel.getShardingId());

        }
        // Without sharding on the master table, all rows go out in one executeBatch call; with it,
        // each shard group gets its own call under a hint.
        if(DB.isSharded(getShardingMasterTable())){

            // Maps each distinct sharding id to the shard index of the master table that holds it;
            // ids missing from the result are handled below.
            Map<Object,Long> pkIndexMap = ShardingHinter.queryShardingIndex(DBRoute.of(getDbRouter()), getShardingMasterTable(),
                    Arrays.asList(rootPkSet.toArray()));
            Map<Object,List<Object[]>> indexParamsListMap = new HashMap<>();

            Map<Object,Set<Object>> indexPkListMap = new HashMap<>();

            // 按分片索引对主键和参数分组，每组在对应的分片提示下批量插入
            int N = rootPkList.size();
            for(int i=0; i<N; i++){
                Object pk = rootPkList.get(i);
                // An id with no index is grouped under -1 and is still inserted, under a hint
                // listing those ids. Example: ids 10, 10 and 20, with 10 at index 0 and 20
                // unknown, give group 0 holding {10} with two parameter arrays and group -1
                // holding {20} with one.
                long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1L;
                Object[] params = psList.get(i);

                // Both maps use the same index key, so for each group the id set and the parameter
                // list describe the same rows.
                indexPkListMap.computeIfAbsent(index, k-> new HashSet<>()).add(pk);

                indexParamsListMap.computeIfAbsent(index, k-> new ArrayList<>()).add(params);
            }
            for(Map.Entry<Object,Set<Object>> entry : indexPkListMap.entrySet()){
                Set<Object> pks = entry.getValue();
                List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
                // The hint limits the master key to the group's ids with in_range, and closing the
                // context ends the hint after that group's batch.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(), new HintCondition(getShardingMasterKey(), FilterType.in_range,
                        Arrays.asList(pks.toArray())))){
                    DB.executeBatch(DBRoute.of(getDbRouter()), sql, paramsList);
                }
            }
        }else {
            DB.executeBatch(DBRoute.of(getDbRouter()), sql, psList);
        }
    }




    /**
     * Builds the SQL for the next batch of at most 5000 business rows; the resume key only picks a
     * branch and never appears in the text. The single-table shape reads the field, the key, the
     * key again as fpkid and an empty flocaleid from table a. It LEFT JOINs the privacy table on
     * fbizid and this field name and keeps rows where c.fbizid is null, that is, rows not yet
     * written. The multilingual shape INNER JOINs tableName_l on the key and keeps rows whose
     * field value is not a single space.
     */
    private String buildQuerySql(String fpkId){
        String sql = "";
        String taskName ="";
        if(fpkId == null) {   //表明是第一次查询
            if(!StringUtils.isEmpty(isLocale) && !isLocale.equals("TRUE")){   //非多语言表
                // In this method each existLastUpdate/orderBy pair of branches builds the same
                // SQL; the two differ only in the tag written to the log.
                if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){   //表存在最近修改日期,查询更多的数据
                    // Worked example: with shardingId "a.fid as fshardingid,", fieldName fname and
                    // pkName fid, the select list reads "select top 5000 a.fid as fshardingid,
                    // a.fname,a.fid,a.fid as fpkid,'' as flocaleid".
                    sql = "select top 5000 "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                            + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";
                    taskName ="3taskId";
                }else{   //没有最近操作日期
                    sql = "select top 5000 "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                            + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";
                    taskName ="4taskId";
                }
            } else {
                if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){   //表存在最近修改日期,查询更多的数据
                    sql = "select top 5000 "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="1taskId";
                }else{   //没有最近操作日期
                    sql = "select top 5000 "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="2taskId";
                }
            }
        }else {  //有pkId
            if(!StringUtils.isEmpty(isLocale) && !isLocale.equals("TRUE")) {  //非多语言表
                // getPkType() is unboxed here, so a null pkType throws NullPointerException; a
                // type other than BIGINT, VARCHAR or NVARCHAR matches neither branch and the
                // method returns an empty string.
                if(getPkType() == Types.BIGINT){   //是数字的 字段自增、null值不等于的特殊处理
                    if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){  //表存在最近修改日期
                        sql = "select top 5000 "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "'  where c.fbizid is null";
                        taskName ="7taskId";
                    }else {   //没有最近操作日期
                        sql = "select top 5000 "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";
                        taskName ="8taskId";
                    }
                }else if(getPkType() == Types.VARCHAR || getPkType() == Types.NVARCHAR ){   //字符串类型
                    if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){  //表存在最近修改日期
                        sql = "select top 5000 "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid  and c.ffield='" + getFieldName() + "'  where   c.fbizid is null";
                        taskName ="9taskId";
                    }else {   //没有最近操作日期
                        sql = "select top 5000 "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid  and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";
                        taskName ="10taskId";
                    }
                }
            } else {
                if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){   //表存在最近修改日期,查询更多的数据
                    sql = "select top 5000 "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="5taskId";
                }else{   //没有最近操作日期
                    sql = "select top 5000 "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="6taskId";
                }
            }
        }
        // The tag, such as "7taskId" for a resumed single-table query with a numeric key, records
        // which branch produced the SQL.
        logger.info(taskName+":"+taskId+" "+tableName+" "+fieldName+" "+orderBy+" "+isLocale+" "+isCommonLang+" "+existLastUpdate);
        return sql;
    }

    /**
     * Same branches and SQL as buildQuerySql but without "top 5000", so batchQueryBizDataNoTop
     * reads the whole result from one DataSet in 5000-row slices.
     */
    private String buildQuerySqlNoTop (String fpkId){
        String sql = "";
        String taskName ="";
        if(fpkId == null) {   //表明是第一次查询
            if(!StringUtils.isEmpty(isLocale) && !isLocale.equals("TRUE")){   //非多语言表
                if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){   //表存在最近修改日期,查询更多的数据
                    sql = "select "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                            + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";
                    taskName ="3taskId";
                }else{   //没有最近操作日期
                    sql = "select "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                            + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";
                    taskName ="4taskId";
                }
            } else {
                if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){   //表存在最近修改日期,查询更多的数据
                    sql = "select "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="1taskId";
                }else{   //没有最近操作日期
                    sql = "select "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="2taskId";
                }
            }
        }else {  //有pkId
            if(!StringUtils.isEmpty(isLocale) && !isLocale.equals("TRUE")) {  //非多语言表
                if(getPkType() == Types.BIGINT){   //是数字的 字段自增、null值不等于的特殊处理
                    if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){  //表存在最近修改日期
                        sql = "select "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "'  where c.fbizid is null";
                        taskName ="7taskId";
                    }else {   //没有最近操作日期
                        sql = "select "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";
                        taskName ="8taskId";
                    }
                }else if(getPkType() == Types.VARCHAR || getPkType() == Types.NVARCHAR){   //字符串类型
                    if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){  //表存在最近修改日期
                        sql = "select "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid  and c.ffield='" + getFieldName() + "'  where   c.fbizid is null";
                        taskName ="9taskId";
                    }else {   //没有最近操作日期
                        sql = "select "+shardingId+" a."+fieldName+",a."+pkName+",a."+pkName+" as fpkid,'' as flocaleid  from "+tableName+" a "+ genLeftJoin()+" LEFT JOIN "
                                + pyTableName + " c on a."+pkName+" = c.fbizid  and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";
                        taskName ="10taskId";
                    }
                }
            } else {
                if(existLastUpdate &&  StringUtils.isNotEmpty(orderBy)){   //表存在最近修改日期,查询更多的数据
                    sql = "select "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="5taskId";
                }else{   //没有最近操作日期
                    sql = "select "+shardingId+" b."+fieldName+",b."+pkName+",b.flocaleid,b.fpkid  from "+tableName+" a "+ genLeftJoin()+" INNER JOIN "
                            + tableName + "_l b on a."+pkName+" = b."+pkName+" where b."+fieldName+" != ' ' ";
                    taskName ="6taskId";
                }
            }
        }
        logger.info(taskName+":"+taskId+" "+tableName+" "+fieldName+" "+orderBy+" "+isLocale+" "+isCommonLang+" "+existLastUpdate);
        return sql;
    }

    /**
     * 批量查询业务表的数据
     * @param dbRoute 路由
     * @param fpkId 主键ID
     * @return 数据列表
     */
    public List<PrivacyDataModel> batchQueryBizData(DBRoute dbRoute,String fpkId) throws Exception {
        // Each call runs a new query and closes its DataSet before returning, unlike
        // batchQueryBizDataNoTop.
        String sql = buildQuerySql(fpkId);


        try (DataSet ds = DB.queryDataSet("BaseTask.batchQueryBizData", dbRoute, sql)) {
            logger.info(String.format("完成batchQueryBizData:TaskId:%s, buildQuerySql:%s", getTaskId(), sql));
            List<PrivacyDataModel> result = new ArrayList<>();
            // A null DataSet yields an empty list.
            if (ds != null) {
                Row row = null;
                Object shardingValue = null;
                PrivacyDataModel dataModel = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    dataModel = new PrivacyDataModel();

                    dataModel.setTableName(tableName);
                    dataModel.setFieldName(fieldName);

                    dataModel.setBizId(row.get(pkName));  //这个值并不能保证是 BigDecimal 类型，实体的主键 可能会是 string 类型
                    // For the single-table shape, fpkid is the business key itself; for the
                    // multilingual shape it is the _l row's own fpkid.
                    dataModel.setId(row.getString("fpkid"));
                    // Empty text for the single-table shape, which selects '' as flocaleid.
                    dataModel.setLocaleId(row.getString("flocaleid")); //多语言表也要获取多语字段原值
                    dataModel.setValue(row.get(fieldName)); //获取指定字段值
                    // fshardingid值的类型不固定，所以先转String，并且判空，然后判断转Long还是String
                    try{
                        // Numeric text such as "123" becomes the Long 123; text that Long.valueOf
                        // rejects, such as "ab12", raises NumberFormatException and is kept as the
                        // string.
                        String tmp = row.getString("fshardingid");
                        if (!StringUtils.isEmpty(tmp)) {
                            shardingValue = Long.valueOf(row.getString("fshardingid"));
                        }
                    }catch(Exception e){
                        shardingValue = row.getString("fshardingid");
                    }
                    dataModel.setShardingId(shardingValue);
                    dataModel.setFieldType(fieldType);
                    result.add(dataModel);
                }
                logger.info("完成batchQueryBizData转换:TaskId" + getTaskId() + ":" + getTableName() + ":" + getFieldName() + ":" + getPkName() + ":" + getOrderBy());
            }
            return result;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }

    }

    /**
     * 批量查询业务表的数据（复用同一个dataset分批读取）
     * @param dbRoute 路由
     * @param fpkId 主键ID
     * @return 数据列表
     */
    public List<PrivacyDataModel> batchQueryBizDataNoTop(DBRoute dbRoute,String fpkId) throws Exception {
        // The SQL is rebuilt on every call but used only when a DataSet is opened; a call that
        // continues an open DataSet ignores it, including any change in fpkId.
        String sql = buildQuerySqlNoTop(fpkId);
        int count = 0;
        logger.info("taskId:"+taskId+" batchQueryBizDataNoTop,buildQuerySql:"+sql);
        //第一次进来或者完成1000批次查询
        if(encodeQueryDs == null){
            // Opened on the first call, and again after complete or fail have reset the field to
            // null.
            encodeQueryDs = DB.queryDataSet("BaseTask.batchQueryBizDataNoTop", dbRoute, sql);
        }
        // After 1000 full batches the set is closed and the query reissued from scratch. What the
        // new set returns depends on the rows already written, since the single-table SQL skips
        // rows present in the privacy table.
        if(queryBatch >= 1000){
            encodeQueryDs.close();   //释放原来的dataset重新建立链接不然总会超时
            encodeQueryDs = DB.queryDataSet("BaseTask.batchQueryBizDataNoTop", dbRoute, sql);
            queryBatch = 0;
            logger.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }
        logger.info("完成batchQueryBizDataNoTop:TaskId" + getTaskId());
        List<PrivacyDataModel> result = new ArrayList<>();
        if(encodeQueryDs != null) {
            Row row = null;
            Object shardingValue = null;
            PrivacyDataModel dataModel = null;
            // Reading stops after 5000 rows and leaves the set positioned for the next call. A
            // batch shorter than 5000 means the set ran dry; it stays open and exhausted, so every
            // later call returns an empty list until complete or fail resets it.
            while (encodeQueryDs.hasNext()) {
                row = encodeQueryDs.next();
                dataModel = new PrivacyDataModel();
                dataModel.setTableName(tableName);
                dataModel.setFieldName(fieldName);

                dataModel.setBizId(row.get(pkName));  //这个值并不能保证是 BigDecimal 类型，实体的主键 可能会是 string 类型
                dataModel.setId(row.getString("fpkid"));
                dataModel.setLocaleId(row.getString("flocaleid")); //多语言表也要获取多语字段原值
                dataModel.setValue(row.get(fieldName)); //获取指定字段值
                // fshardingid值的类型不固定，所以先转String，并且判空，然后判断转Long还是String
                try{
                    String tmp = row.getString("fshardingid");
                    if (!StringUtils.isEmpty(tmp)) {
                        shardingValue = Long.valueOf(row.getString("fshardingid"));
                    }
                }catch(Exception e){
                    shardingValue = row.getString("fshardingid");
                }
                dataModel.setShardingId(shardingValue);
                dataModel.setFieldType(fieldType);
                result.add(dataModel);
                count = count + 1;
                // count is local, so each call starts again from zero; only a batch that reaches
                // 5000 rows increments queryBatch.
                if(count >=5000){
                    queryBatch = queryBatch + 1;
                    break;
                }
            }
            logger.info("完成batchQueryBizData转换:TaskId" + getTaskId() + ":" + getTableName() + ":" + getFieldName() + ":" + getPkName() + ":" + getOrderBy());
            return result;
        }

        return result;
    }


    /**
     * 部分完成
     */
    public void partComplete(String pkValue) {
        // Stores the resume key in fpkvalue and clears forderby_value; status and dates are left
        // as they are.
        SqlBuilder sb = new SqlBuilder();
        sb.append("update t_privacy_task set fpkvalue =?,forderby_value=? where fid = ?", new Object[] {pkValue,null,this.taskId});
        DB.execute(DBRoute.of("sys"), sb);
    }

    /**
     * 放掉的记录
     */
    public abstract void leaveOutRecord(String fpkId) throws Exception;

    /**
     * 相互弥补
     */
    public void makeUpFor() {
    }

    /**
     * 完成
     */
    public void complete() {
        // Closing first means a following batchQueryBizDataNoTop call opens a new DataSet instead
        // of reading an exhausted one.
        if(encodeQueryDs != null){
            encodeQueryDs.close();
            encodeQueryDs = null;
        }
        // 更新任务记录
        try (TXHandle tx = TX.notSupported()) {
            // Runs under TX.notSupported, so the status update is not part of any transaction the
            // caller has open.
            SqlBuilder sb = new SqlBuilder();
            // Status 3 marks completion, with the current time as the end date.
            sb.append("update t_privacy_task set fend_date =?,ftask_status=? where fid = ?", new Object[] {new Date(),
                    3, this.taskId});
            DB.execute(DBRoute.of("sys"), sb);


        }
    }

    public void updateTaskType(int type){
        SqlBuilder sb = new SqlBuilder();
        sb.append("update t_privacy_task set ftask_type=? where fid = ?", new Object[] {type, taskId});
        DB.execute(DBRoute.of("sys"), sb);
        // Only the task type changes; the "ISDATAMIGRATING" cache entry is cleared after the row
        // is written.
        PrivacyDataCenterManager.getEncryptService().clearCache("ISDATAMIGRATING");
    }
    /**
     * 构建异常信息
     * @param e 异常
     * @param all 是否返回完整堆栈
     * @return 堆栈信息
     */
    public String buildErrorInfo(Throwable e,Boolean all){
        // The trace, with any cause chain that printStackTrace prints, is captured as text; all is
        // unboxed, so null throws NullPointerException.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        String stackTraceString = sw.getBuffer().toString();
        if(all){
            return stackTraceString;
        }
        // Only the partial form is capped: a 4000-character trace becomes its first 1500
        // characters, while one of 1500 or fewer is returned whole.
        if(stackTraceString.length() > 1500){
            stackTraceString = stackTraceString.substring(0,1500);
        }
        return stackTraceString;
    }
    /**
     * 失败任务记入日志
     */
    public void fail(String errorInfo) {
        // Closes the shared DataSet as complete() does.
        if(encodeQueryDs != null){
            encodeQueryDs.close();
            encodeQueryDs = null;
        }
        // 更新任务记录
        if(StringUtils.isNotEmpty(errorInfo) && errorInfo.length()>=1800){
            // The parameter shadows the errorInfo field, which is left unchanged. Text of 1800
            // characters or more is cut to exactly 1800, so 2500 becomes 1800 and 1800 stays 1800;
            // null or empty text is stored as is.
            errorInfo = errorInfo.substring(0,1800);
        }
        SqlBuilder sb = new SqlBuilder();
        // Status 4 with the end date and the error text; this update runs in whatever transaction
        // the caller has, unlike the one in complete.
        sb.append("update t_privacy_task set fend_date =?,ftask_status=?,ferrorlogs = ? where fid = ?", new Object[] {new Date(),
                4, errorInfo, this.taskId});
        DB.execute(DBRoute.of("sys"), sb);
        PrivacyDataCenterManager.getEncryptService().clearCache("ISDATAMIGRATING");
    }

    /**
     * 任务开始
     */
    public void start() {
        // 更新任务记录
        SqlBuilder sb = new SqlBuilder();
        // Status 2 with the start date and Instance.getInstanceId(), recording which running
        // instance took the task.
        sb.append("update t_privacy_task set fstart_date =?,ftask_status=?,finstanceid=? where fid = ?", new Object[] {new Date(),
                2, Instance.getInstanceId(), this.taskId});
        DB.execute(DBRoute.of("sys"), sb);
        PrivacyDataCenterManager.getEncryptService().clearCache("ISDATAMIGRATING");
    }

    public void updatePrivacyConfigStatus() throws Exception{
        // Both the columns and the bound values are lowercased, so matching ignores letter case,
        // and every scheme row for this table and field gets status "1" whatever its scheme id. A
        // null table or field name throws NullPointerException at the toLowerCase calls.
        String sql = "update t_privacy_scheme_encrypt set fencrypt_status = ? where lower(fencrypt_table_name) =? and lower(fencrypt_field_name)=?";
        SqlParameter[] sqlParas = new SqlParameter[3];
        sqlParas[0] = new SqlParameter(":fencrypt_status", Types.VARCHAR, "1");
        sqlParas[1] = new SqlParameter(":fencrypt_table_name", Types.VARCHAR, getTableName().toLowerCase());
        sqlParas[2] = new SqlParameter(":fencrypt_field_name", Types.VARCHAR, getFieldName().toLowerCase());
        DB.execute(DBRoute.of("sys"), sql , sqlParas);
        logger.info("update t_privacy_scheme_encrypt success:"+getTaskId()+"TableName:"+getTableName()+"#FieldName:"+getFieldName());
        PrivacyDataCenterManager.getEncryptService().clearCache("ISDATAMIGRATING");
    }

    /**
     * 批量查询隐私表的数据
     *
     * @param fpkId 主键ID
     * @return 数据列表
     */
    public List<PrivacyDataModel> batchQueryPrivacyData(String fpkId) throws Exception {
        // Reads the privacy table on the task's own route, not "sys".
        String sql = "";
        if (fpkId == null) {
            // Pages backward through fpkid, ordered by fpkid descending. Each later call passes the
            // smallest fpkid from the page before and gets keys strictly below it.
            sql = "select top 5000   fshardingid,fpkid,fbizid,flocaleid,fdata,ffield,fencrypt,fversion,ffieldtype  from " + pyTableName + " where ffield = '" + getFieldName() + "' order by fpkid desc";
        } else {
            // The resume key is compared as text, so paging follows the database's string ordering
            // of fpkid rather than numeric order.
            sql = "select top 5000  fshardingid,fpkid,fbizid,flocaleid,fdata,ffield,fencrypt,fversion,ffieldtype from " + pyTableName + " where ffield = '" + getFieldName() + "' and fpkid<'" + fpkId + "' order by fpkid desc";
        }

        try (DataSet ds = DB.queryDataSet("BaseTask.batchQueryPrivacyData", DBRoute.of(getDbRouter()), sql)) {
            List<PrivacyDataModel> result = new ArrayList<>();
            if (ds != null) {
                Row row = null;
                PrivacyDataModel dataModel = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    dataModel = new PrivacyDataModel();
                    dataModel.setTableName(tableName);
                    dataModel.setFieldName(fieldName);
                    // Every row must carry this task's field name. String.equals is
                    // case-sensitive, so a row whose ffield differs only in letter case, or is
                    // null, aborts the whole batch with an exception.
                    if (!row.getString("ffield").equals(fieldName)) {
                        throw new Exception("system is error,must repair!!!!");
                    }
                    dataModel.setEncryptValue(row.getString("fdata")); //获取指定字段值
                    dataModel.setLocaleId(row.getString("flocaleid")); //多语言表也要获取多语字段原值
                    dataModel.setBizId(row.get("fbizid"));
                    dataModel.setId(row.getString("fpkid"));
                    dataModel.setVersion(row.getInteger("fversion"));
                    dataModel.setEncrypt(row.getString("fencrypt"));
                    // fshardingid值的类型不固定，所以先转String，并且判空，然后判断转Long还是String
                    Object shardingValue = null;
                    // Declared inside the loop, so a row with empty fshardingid gets null;
                    // otherwise it uses the same Long-or-String parsing as the business queries.
                    try{
                        String tmp = row.getString("fshardingid");
                        if (!StringUtils.isEmpty(tmp)) {
                            shardingValue = Long.valueOf(row.getString("fshardingid"));
                        }
                    }catch(Exception e){
                        shardingValue = row.getString("fshardingid");
                    }
                    dataModel.setShardingId(shardingValue);
                    // Taken from the stored row, not from the task's fieldType.
                    dataModel.setFieldType(row.getInteger("ffieldtype"));
                    result.add(dataModel);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    //获取id类型
    public int getPkTypes(Object bizId) {
        // Long maps to BIGINT, String to VARCHAR and Double to DECIMAL; anything else, such as
        // Integer, BigDecimal or null, falls back to BIGINT.
        if (bizId instanceof Long) {
            return Types.BIGINT;
        } else if (bizId instanceof String) {
            return Types.VARCHAR;
        } else if (bizId instanceof Double) {
            return Types.DECIMAL;
        } else {
            return Types.BIGINT;
        }
    }

    /**
     * 保存任务记录
     */
    public void save() {
        // 新增任务记录
        String sql = "INSERT INTO t_privacy_task("
                + "  fid, ftask_type, ftable_name, fpytable_name, fstart_date, fend_date, fcreate_date, ferrorlogs"
                + ", fversion, fupgrade,  ftask_status, ffield_name,forderby,fpkname,ffield_type,fdbrouter"
                + ",fentity_number,fislocale,foldencrypt_type,fpktype,fiscommonlang,fschemeId,ftasknumber,fentityname,ffieldident,ffielddesc,fcreater)"
                + "  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + ", ?, ?, ?, ?, ?, ?, ?);";
        // The 27 parameters follow the column list by position. fupgrade is always bound as -1,
        // whatever the upgrade field holds, and the three dates are bound as Types.DATE.
        SqlParameter[] sqlParas = new SqlParameter[27];
        sqlParas[0] = new SqlParameter(":fid", Types.BIGINT, this.taskId);
        sqlParas[1] = new SqlParameter(":ftask_type", Types.INTEGER, this.taskType);
        sqlParas[2] = new SqlParameter(":ftable_name", Types.VARCHAR, this.tableName);
        sqlParas[3] = new SqlParameter(":fpytable_name", Types.VARCHAR, this.pyTableName);
        sqlParas[4] = new SqlParameter(":fstart_date", Types.DATE, this.startDate);
        sqlParas[5] = new SqlParameter(":fend_date", Types.DATE, this.endDate);
        sqlParas[6] = new SqlParameter(":fcreate_date", Types.DATE, this.createDate);
        sqlParas[7] = new SqlParameter(":ferrorlogs", Types.VARCHAR, this.errorlogs);
        sqlParas[8] = new SqlParameter(":fversion", Types.INTEGER, this.version);
        sqlParas[9] = new SqlParameter(":fupgrade", Types.VARCHAR, -1);
        sqlParas[10] = new SqlParameter(":ftask_status", Types.INTEGER, this.taskStatus);
        sqlParas[11] = new SqlParameter(":ffield_name", Types.VARCHAR, this.fieldName);
        sqlParas[12] = new SqlParameter(":forderby", Types.VARCHAR, this.orderBy);
        sqlParas[13] = new SqlParameter(":fpkname", Types.VARCHAR, this.pkName);
        sqlParas[14] = new SqlParameter(":ffield_type", Types.INTEGER, this.fieldType);
        sqlParas[15] = new SqlParameter(":fdbrouter", Types.VARCHAR, this.dbRouter);
        sqlParas[16] = new SqlParameter(":fentity_number", Types.VARCHAR, this.entityNumber);
        sqlParas[17] = new SqlParameter(":fislocale", Types.VARCHAR, this.isLocale);
        sqlParas[18] = new SqlParameter(":foldencrypt_type", Types.VARCHAR, this.oldEncryptType);
        sqlParas[19] = new SqlParameter(":fpktype", Types.INTEGER, this.pkType);
        sqlParas[20] = new SqlParameter(":fiscommonlang", Types.VARCHAR, this.isCommonLang);
        sqlParas[21] = new SqlParameter(":fschemeId", Types.BIGINT, this.schemeId);
        sqlParas[22] = new SqlParameter(":ftasknumber", Types.VARCHAR, this.taskNumber);
        sqlParas[23] = new SqlParameter(":fentityname", Types.VARCHAR, this.getEntityName());
        sqlParas[24] = new SqlParameter(":ffieldident", Types.VARCHAR, this.getFieldIdent());
        sqlParas[25] = new SqlParameter(":ffielddesc", Types.VARCHAR, this.getFieldDesc());
        sqlParas[26] = new SqlParameter(":fcreater", Types.VARCHAR, this.getCreater());

        // Written on the "sys" route; the "ISDATAMIGRATING" cache entry is cleared afterwards.
        DB.execute(DBRoute.of("sys"), sql, sqlParas);
        PrivacyDataCenterManager.getEncryptService().clearCache("ISDATAMIGRATING");
    }

    /**
     * 删除任务记录
     */
    public void delete() {
        // Deletes only the t_privacy_task row; rows that batchSave wrote to t_privacy_task_l for
        // the same fid are not removed here.
        String sql = "DELETE FROM  t_privacy_task "
                + " WHERE fid = ?;";
        SqlParameter[] sqlParas = new SqlParameter[1];
        sqlParas[0] = new SqlParameter(":fid", Types.BIGINT, this.taskId);
        DB.execute(DBRoute.of("sys"), sql, sqlParas);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }



    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * Unboxes taskType, so calling it before a type is set throws NullPointerException;
     * setTaskType has int and Integer overloads that write the same field.
     */
    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getUpgrade() {
        return upgrade;
    }

    public void setUpgrade(Integer upgrade) {
        this.upgrade = upgrade;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getErrorlogs() {
        return errorlogs;
    }

    public void setErrorlogs(String errorlogs) {
        this.errorlogs = errorlogs;
    }

    /**
     * 执行
     */
    public abstract void execute() throws Exception;


    /**
     * The privacy table is created first, before modifyShardingIdField looks for a column in it;
     * then the not-null flag, the fshardingid column and the sharding data are set. Finally the
     * whole encrypt cache is cleared, not just "ISDATAMIGRATING".
     */
    public void check() throws Exception {
        PrivacyTableModel model = new PrivacyTableModel();
        model.setTableName(getTableName());
        // The entity number resolves to a form id, whose runtime entity metadata supplies the root
        // entity's key type for the created table.
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        model.setPkType(entityMeta.getRootEntity().getPkType());
        PrivacyTableBuilderService.createPrivacyDataTable(new DBRoute(dbRouter), model);
        logger.info("任务启动后补偿性建表完成"+getTaskId()+" tableName:"+model.getTableName()+" pkType:"+pkType);
        // Nullability is read from the business column in the database, not from entity metadata.
        setMust(isMustRecordField(DBRoute.of(getDbRouter()), getTableName(), getFieldName()));
        logger.info("任务启动设置必填字段完成"+getTaskId()+" tableName:"+model.getTableName()+" fieldName:"+getFieldName()+"isMust:"+isMust());
        modifyShardingIdField();
        logger.info("任务启动分表字段完成"+getTaskId()+" tableName:"+model.getTableName()+" fieldName:"+getFieldName());
        // Looks up fieldIdent in the entity type of entityNumber, so both must be set before check
        // runs; it fills shardingId, shardingMasterKey and shardingMasterTable and may append to
        // shardingModels.
        genShardingModels();
        logger.info("任务启动设置shardingModels"+getTaskId()+" tableName:"+model.getTableName()+" fieldName:"+getFieldName()+"shardingModels.size():"+shardingModels.size());
        PrivacyDataCenterManager.getEncryptService().clearCache();
    }

    /**
     * Column names are compared ignoring case; a null or empty column list counts as the column
     * being missing.
     */
    private boolean isExistField(String tableName, String fieldName) {
        List<String> fields = DB.getColumnNames(new DBRoute(dbRouter), tableName);
        if (fields == null || fields.isEmpty()) {
            return false;
        }
        for (String field : fields) {
            if (field.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    // 隐私表缺少fshardingid字段时补建
    private void modifyShardingIdField() {
        // Two guards: the column check in Java skips the statement when the column exists, and the
        // statement's own IF NOT EXISTS against KSQL_USERCOLUMNS repeats that check in the
        // database.
        String privacyTableName = PrivacyTableBuilderService.buildPrivacyTableName(getTableName());
        if (!isExistField(privacyTableName, "FSHARDINGID")){
            StringBuilder sb = new StringBuilder();
            sb.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '");
            sb.append(privacyTableName);
            sb.append("' AND KSQL_COL_NAME ='fshardingid') ");
            sb.append("\nALTER TABLE ");
            sb.append(privacyTableName);
            // The column is VARCHAR(300), so sharding ids come back as strings and the query
            // methods turn numeric ones into Long.
            sb.append(" ADD fshardingid VARCHAR(300)");
            String sql = sb.toString();
            DB.execute(new DBRoute(getDbRouter()), sql);
        }
    }

    private String queryTimestampField(String tableName, String fieldName) {
        return "fmodifytime";
    }

    /**
     * Finds the property named by fieldIdent on the main entity type of entityNumber and returns
     * the type that owns it, which genShardingModels then classifies.
     */
    private IDataEntityType getDataEntityTypeInner(){
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = type.findProperty(fieldIdent);
        return property.getParent();
    }

    /**
     * Derives the sharding data from where the field lives; for a type that matches none of the
     * three cases nothing is set and shardingId stays null.
     */
    private void genShardingModels(){
        IDataEntityType type = getDataEntityTypeInner();
        // For a sub-entry, the parent entry table is described as the left side with alias
        // privacy_detail and the entry key on both sides. The main entity's key is read from
        // privacy_detail, and the master is the entity two levels up.
        if(type instanceof SubEntryType){
            ShardingModel entryModel = new ShardingModel();
            entryModel.setLeftTable(type.getParent().getAlias());
            entryModel.setLeftAlias("privacy_detail");
            entryModel.setLeftId(type.getParent().getPrimaryKey().getAlias());
            entryModel.setRightAlias("a");
            entryModel.setRightId(type.getParent().getPrimaryKey().getAlias());
            shardingModels.add(entryModel);

            shardingMasterKey = type.getParent().getParent().getPrimaryKey().getAlias();
            shardingMasterTable = type.getParent().getParent().getAlias();

            // Example: with a main key alias of fid, this yields "privacy_detail.fid as
            // fshardingid,".
            shardingId = "privacy_detail"+"."+type.getParent().getParent().getPrimaryKey().getAlias()+" as fshardingid,";
        }else if(type instanceof EntryType){
            // For an entry, the main entity key is read from column a.<main key alias> on the
            // entry table itself, so no join model is added.
            shardingMasterKey = type.getParent().getPrimaryKey().getAlias();
            shardingMasterTable = type.getParent().getAlias();
            shardingId = "a"+"."+type.getParent().getPrimaryKey().getAlias()+" as fshardingid,";
        }else if(type instanceof  MainEntityType){
            // For the main entity, its own key is both the sharding id and the hint column.
            shardingMasterKey = type.getPrimaryKey().getAlias();
            shardingMasterTable = type.getAlias();
            shardingId = "a"+"."+type.getPrimaryKey().getAlias()+" as fshardingid,";
        }
    }

    /**
     * 判断是否是必填字段
     * @param router
     * @param tableName
     * @param fieldName
     * @return true: 必填
     */
    public boolean isMustRecordField(DBRoute router, String tableName, String fieldName) {
        // true表示可以为空, false表示必填
        return !DB.columnIsNullable(router, tableName, fieldName);
    }

    /**
     * Writes many task rows in one transaction. Each array must hold 24 SqlParameter objects in
     * the column order below, with the entity name at index 20 and the field description at index
     * 22.
     */
    public static void batchSave(List<Object[]> sqlParams) {
        if (CollectionUtils.isEmpty(sqlParams)) {
            return;
        }
        String sql = "INSERT INTO t_privacy_task("
                + "  fid, ftask_type, ftable_name, fpytable_name, fcreate_date, fversion, fupgrade"
                + ",  ftask_status, ffield_name,forderby,fpkname,ffield_type,fdbrouter"
                + ",fentity_number,fislocale,foldencrypt_type,fpktype,fiscommonlang,fschemeId,ftasknumber,fentityname,ffieldident,ffielddesc,fcreater)"
                + "  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + ", ?, ?, ?, ?);";

        // Collects one t_privacy_task_l row per task and locale, keyed by the locale id joined to
        // the first array element; insertion order is kept for the batch.
        Map<String, Object[]> mulParams = new LinkedHashMap<>(8);
        for (Object[] sqlParam : sqlParams) {
            Object fid = sqlParam[0];
            // A localized entity name is flattened to its toString for the main row, which changes
            // the caller's SqlParameter in place, and each locale's text goes to slot 3 of that
            // locale's _l row.
            if (((SqlParameter) sqlParam[20]).getValue() instanceof ILocaleString) {//20--fentityname
                ILocaleString fentityname = (ILocaleString) ((SqlParameter) sqlParam[20]).getValue();
                ((SqlParameter) sqlParam[20]).setValue(fentityname.toString());
                for (Map.Entry<String, String> entry : fentityname.entrySet()) {
                    String localeId = entry.getKey();
                    String value = entry.getValue();
                    // Both loops build the same key for a given task and locale, so the entity
                    // name and the field description for one locale share a single _l row; if only
                    // one of them is localized, the other slot stays null.
                    String fid_l = localeId + fid;
                    Object[] params = mulParams.get(fid_l);
                    if (params == null) {
                        params = new Object[5];// [fid_l,fid,localeId,entityname,fieldDesc]
                        params[0] = DB.genStringId("t_privacy_task_l");
                        params[1] = fid;
                        params[2] = localeId;
                        mulParams.put(fid_l, params);
                    }
                    params[3] = value;
                }
            }
            if (((SqlParameter) sqlParam[22]).getValue() instanceof ILocaleString) {//22--ffielddesc
                ILocaleString ffielddesc = (ILocaleString) ((SqlParameter) sqlParam[22]).getValue();
                ((SqlParameter) sqlParam[22]).setValue(ffielddesc.toString());
                for (Map.Entry<String, String> entry : ffielddesc.entrySet()) {
                    String localeId = entry.getKey();
                    String value = entry.getValue();
                    String fid_l = localeId + fid;
                    Object[] params = mulParams.get(fid_l);
                    if (params == null) {
                        params = new Object[5];// [fid_l,fid,localeId,entityname,fieldDesc]
                        params[0] = DB.genStringId("t_privacy_task_l");
                        params[1] = fid;
                        params[2] = localeId;
                        mulParams.put(fid_l, params);
                    }
                    params[4] = value;
                }
            }
        }
        // TX.required joins or starts a transaction, so the main rows and the _l rows commit or
        // roll back together; on failure the transaction is marked for rollback and the exception
        // is rethrown.
        try (TXHandle txHandle = TX.required()) {
            try {
                DB.executeBatch(DBRoute.of("sys"), sql, sqlParams);
                if (!mulParams.isEmpty()) {
                    String mulSql = "insert into t_privacy_task_l (fpkid,fid,flocaleid,fentityname,ffielddesc) values (?,?,?,?,?) ";
                    DB.executeBatch(DBRoute.of("sys"), mulSql, new ArrayList<>(mulParams.values()));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

}

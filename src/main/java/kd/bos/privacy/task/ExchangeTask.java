/*
 * Converts one field's privacy records from the task's old encryption type to the algorithm now
 * configured for its table and field, and writes the re-encoded data back. execute compares the
 * two types and calls exchange only when they differ outside the log-only cases. exchange pages
 * through the privacy table with batchQueryPrivacyData. It decodes, encodes and saves each page
 * through batchPrivacyData in its own new transaction, and reports progress with partComplete. It
 * then calls lastHandle, which in a new transaction runs leaveOutRecord to rescan for rows still
 * carrying the old type, then updatePrivacyConfigStatus. Task state such as the repeat-query
 * counter is shared across these calls.
 */
package kd.bos.privacy.task;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.scheme.PrivacyMapping;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Extends BaseTask, from which the task id, table and field names, routing, encrypt settings, data
 * service and partComplete used here are inherited; this class overrides execute, leaveOutRecord
 * and batchQueryPrivacyData.
 */
public class ExchangeTask extends BaseTask {

    private static final Log logger = LogFactory.getLog(ExchangeTask.class);

    /**
     * Compares the task's old encrypt type with the algorithm currently mapped for the table and
     * field, and starts exchange only when none of the log-only cases matches.
     */
    @Override
    public void execute() throws Exception {
        logger.info("启动转换任务:" + "TaskId:" + this.getTaskId() + "TableName:" + this.getTableName()+ "FieldName:" + this.getFieldName());
        String oldEncrypt = this.getOldEncryptType();
        // newModel is dereferenced in every branch below, so the mapping lookup must return a
        // model for this table and field.
        PrivacyEncryptModel newModel = PrivacyMapping.queryPrivacyEncrypt(this.getTableName(), this.getFieldName());
        // An empty old encrypt type together with a real new algorithm only logs here; no
        // conversion runs in this method. A null old encrypt type is compared like an empty one.
        if(StringUtils.isEmpty(oldEncrypt) && !newModel.getEncryptAlgorithm().equals("NO")){
            // 加密
            logger.debug("加密处理，因为TaskId:" + this.getTaskId() + "oldEncrypt:" + oldEncrypt + ",newEncrypt:" + newModel.getEncryptAlgorithm());
        }else if("NO".equals(oldEncrypt) && newModel.getEncryptAlgorithm().equals("NO")){
            logger.debug("不做处理，因为:" + "TaskId" + this.getTaskId() + "oldEncrypt:" + oldEncrypt + ",newEncrypt:" + newModel.getEncryptAlgorithm());
        }else if(newModel.getEncryptAlgorithm().equals(oldEncrypt)){
            logger.debug("不做处理，因为TaskId:" + this.getTaskId() + "oldEncrypt:" + oldEncrypt + ",newEncrypt:" + newModel.getEncryptAlgorithm());
        } else{
            logger.debug("解密变更处理，因为TaskId:" + this.getTaskId() + "oldEncrypt:" + oldEncrypt + ",newEncrypt:" + newModel.getEncryptAlgorithm());
            // Runs for every other pair, including an empty old type with new type NO: the first
            // test fails on NO, and "NO".equals of an empty or null old type fails too, so
            // exchange("NO") runs.
            exchange(newModel.getEncryptAlgorithm());
        }
    }


    /**
     * Final compensation inside one new transaction: leaveOutRecord first, then
     * updatePrivacyConfigStatus, so the status is only updated after the rescan returns without
     * error. Any exception is logged, marks the transaction for rollback and is rethrown. The
     * encode and decode cases pass the case name itself to leaveOutRecord, the exchange case
     * passes the target type, and any other value does nothing.
     */
    private void lastHandle(String exchange, String newEncryptType) throws Exception {
        switch(exchange){
            case "encode":
                try(TXHandle txh = TX.requiresNew()) {
                    try{
                        leaveOutRecord(exchange);
                        updatePrivacyConfigStatus();
                    } catch (Exception e){
                        logger.info("任务最后补偿过程中报错:" + this.getTaskId() + "TableName:" + this.getTableName() + "#FieldName:" + this.getFieldName() + "#错误:" + e.getMessage());
                        // leaveOutRecord opens its own requiresNew transaction for each batch,
                        // separate from this one.
                        txh.markRollback();
                        throw e;
                    }
                }
                break;
            case "decode":
                try(TXHandle txh = TX.requiresNew()) {
                    try{
                        leaveOutRecord(exchange);
                        updatePrivacyConfigStatus();
                    } catch (Exception e){
                        logger.info("任务最后补偿过程中报错:" + this.getTaskId() + "TableName:" + this.getTableName() + "#FieldName:" + this.getFieldName() + "#错误:" + e.getMessage());
                        txh.markRollback();
                        throw e;
                    }
                }
                break;
            case "exchange":
                try(TXHandle txh = TX.requiresNew()) {
                    try{
                        leaveOutRecord(newEncryptType);
                        updatePrivacyConfigStatus();
                    } catch (Exception e){
                        logger.info("任务最后补偿过程中报错:" + this.getTaskId() + "TableName:" + this.getTableName() + "#FieldName:" + this.getFieldName() + "#错误:" + e.getMessage());
                        txh.markRollback();
                        throw e;
                    }
                }
                break;
            default:
                break;
        }
    }



    /**
     * Compensation pass: repeatedly takes up to 5000 rows still marked with the old encrypt type,
     * decodes and re-encodes them and saves them, each batch in its own new transaction. fid stays
     * null, so every query starts again from the highest fpkid; rows leave the result only once
     * their fencrypt is rewritten to a value other than the old type. The loop ends only on empty
     * results.
     */
    @Override
    public void leaveOutRecord(String newEncryptType) throws Exception {
        List<PrivacyDataModel> result = null;
        String fid=null;
        logger.info("privacy task batchQueryPrivacyData start!taskId:"+this.getTaskId()+",dbrouter:"+this.getDbRouter()+",fid:"+fid);
        while(true) {
            result = batchQueryPrivacyData(fid);
            logger.debug("读取算法切换数据:" + "TaskId:"+this.getTaskId() + "#数据:" + result.size() + "条");
            try(TXHandle txh = TX.requiresNew()) {
                try {
                    if(result == null || result.size() == 0){
                        // The counter lives on the task and is not reset by a non-empty batch.
                        // Starting from 0, the first empty result gives 1, waits 3 seconds and
                        // queries again; the second gives 2, which is above 1, so after a further
                        // 3-second wait the loop ends.
                        this.setRepeatQueryNumber(this.getRepeatQueryNumber() + 1);
                        // 查询为空时等待后重查，重复次数超过1次才结束补偿
                        Thread.sleep(3000);
                        if(this.getRepeatQueryNumber() > 1){
                            logger.info("补偿结束:" + "TaskId:" + this.getTaskId());
                            break;
                        }else{
                            logger.info("持续补偿中:" + "TaskId:" + this.getTaskId() + " 次数：" + this.getRepeatQueryNumber());
                            // Both continue and break leave the try-with-resources, closing this
                            // batch's transaction without a rollback mark and skipping
                            // partComplete.
                            continue;
                        }
                    } else {
                        // Decoding uses the task's old type and version, encoding the target type;
                        // batchPrivacyData then writes whatever encrypt value and version the
                        // models hold after both calls, so this order must be kept.
                        decode(result, this.getOldEncryptType(), this.getVersion());
                        logger.debug("完成exchange解密操作:" + "TaskId:" + this.getTaskId() + result.size() + "条");
                        encode(result, newEncryptType);
                        logger.debug("完成exchange加密操作:" + "TaskId:" + this.getTaskId() + result.size() + "条");
                        batchPrivacyData(result, newEncryptType);
                        logger.debug("修改exchange隐私数据:" + this.getTaskId() + "#数据:" + result.size() + "条");
                    }
                } catch(Exception e) {
                    logger.info("exchange转换任务过程中报错:" + this.getTaskId() + "TableName:" + this.getTableName() + "#FieldName:" + this.getFieldName() + "#错误:" + e.getMessage());
                    txh.markRollback();
                    throw e;
                }
            }
            // The cursor reported here is null for every batch, since fid is never advanced in
            // this method.
            partComplete(fid);
            logger.info("privacy task partComplete complete!taskId:"+this.getTaskId()+",dbrouter:"+this.getDbRouter()+",fid:"+fid);
        }
    }

    /**
     * Reads one page of at most 5000 privacy rows for this field that still carry the old encrypt
     * type, ordered by fpkid descending. A null fpkId gives the first page; otherwise only rows
     * with fpkid below it are read, so passing a page's last id continues the scan downward. The
     * returned list is never null; an empty list means no rows matched.
     */
    @Override
    public List<PrivacyDataModel> batchQueryPrivacyData(String fpkId) throws Exception {
        String sql = "";
        Object[] params;
        if(fpkId==null){
            // The privacy table name is concatenated into the text, while the field and encrypt
            // type are bound parameters; top limits the rows on the database side.
            sql="select top 5000  a.fshardingid, a.fmodifytime,a.fpkid,a.fbizid,a.flocaleid,a.fdata,a.ffield,a.fencrypt,a.fversion,a.ffieldtype  from "+this.getPyTableName()+" a  where a.ffield = ? and a.fencrypt=? order by  a.fpkid desc";
            params = new Object[]{this.getFieldName(), this.getOldEncryptType()};
        }else{
            sql="select top 5000  a.fshardingid, a.fmodifytime,a.fpkid,a.fbizid,a.flocaleid,a.fdata,a.ffield,a.fencrypt,a.fversion,a.ffieldtype  from "+this.getPyTableName()+" a  where a.ffield = ? and a.fencrypt=? and a.fpkid<? order by  a.fpkid desc";
            params = new Object[]{this.getFieldName(), this.getOldEncryptType(), fpkId};
        }
        try {
            DataSet ds = DB.queryDataSet("BaseTask.batchQueryPrivacyData", DBRoute.of(this.getDbRouter()), sql, params);
            try {
                List<PrivacyDataModel> result = new ArrayList<>();
                if(ds != null) {
                    Row row = null;
                    PrivacyDataModel dataModel = null;
                    while(ds.hasNext()) {
                        row = ds.next();
                        dataModel = new PrivacyDataModel();
                        dataModel.setTableName(this.getTableName());
                        dataModel.setFieldName(this.getFieldName());
                        // The query already filters on ffield, so a row for another field means
                        // inconsistent data; the whole read fails rather than converting it.
                        if(!row.getString("ffield").equals(this.getFieldName())){
                            throw new Exception("system is error,must repair!!!!");
                        }
                        dataModel.setEncryptValue(row.getString("fdata"));
                        dataModel.setLocaleId(row.getString("flocaleid"));
                        dataModel.setBizId(row.get("fbizid"));
                        dataModel.setId(row.getString("fpkid"));
                        dataModel.setVersion(row.getInteger("fversion"));
                        dataModel.setEncrypt(row.getString("fencrypt"));
                        // The sharding id is kept as a Long when it parses as a number, and as the
                        // raw string otherwise. An empty fshardingid gives null.
                        Object shardingValue = null;
                        try {
                            String tmp = row.getString("fshardingid");
                            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(tmp)) {
                                shardingValue = Long.valueOf(row.getString("fshardingid"));
                            }
                        } catch (Exception e) {
                            shardingValue = row.getString("fshardingid");
                        }
                        dataModel.setShardingId(shardingValue);
                        dataModel.setFieldType(row.getInteger("ffieldtype"));
                        result.add(dataModel);
                    }
                }
                return result;
            }catch (Throwable e) {
                throw e;
            }finally {
                // The data set is closed on success and on failure; the outer catch logs the error
                // and rethrows it unchanged.
                if (ds!=null){
                    ds.close();
                }
            }
        } catch (Exception e){
            logger.error(e);
            throw e;
        }
    }

    /**
     * Main conversion loop. Each page is decoded, re-encoded and saved in its own new transaction,
     * so a failure rolls back only the current page and stops the task. Example: 12000 matching
     * rows give pages of 5000, 5000 and 2000, and the 2000-row page ends the loop; with exactly
     * 10000 rows a third, empty query ends it.
     */
    private void exchange(String newEncryptType) throws Exception {
        logger.info("privacy task exchange start!taskId:"+this.getTaskId()+",FieldName:"+this.getFieldName()+",TableName:"+this.getTableName());
        List<PrivacyDataModel> result = null;
        String fid=null;
        logger.info("privacy task batchQueryPrivacyData start!taskId:"+this.getTaskId()+",dbrouter:"+this.getDbRouter()+",fid:"+fid);
        while(true) {
            result = batchQueryPrivacyData(fid);
            logger.debug("读取算法切换数据:" + "TaskId:"+this.getTaskId() + "#数据:" + result.size() + "条");
            try(TXHandle txh = TX.requiresNew()) {
                try {
                    // Leaving on an empty or short page skips partComplete for that final round;
                    // lastHandle runs after the loop.
                    if(result == null || result.size() == 0){
                        break;
                    } else {
                        decode(result, this.getOldEncryptType(), this.getVersion());
                        logger.debug("完成exchange解密操作:" + "TaskId:" + this.getTaskId() + result.size() + "条");
                        encode(result, newEncryptType);
                        logger.debug("完成exchange加密操作:" + "TaskId:" + this.getTaskId() + result.size() + "条");
                        batchPrivacyData(result, newEncryptType);
                        logger.debug("修改exchange隐私数据:" + this.getTaskId() + "#数据:" + result.size() + "条");
                        // Only a full page advances the cursor: rows come in descending fpkid
                        // order, so the last element holds the page's lowest id and the next query
                        // asks for ids below it.
                        if(result.size() == 5000) {
                            int length = result.size();
                            PrivacyDataModel model = result.get(length-1);
                            fid=model.getId();
                            result.clear();
                        } else {
                            break;
                        }
                    }
                } catch(Exception e) {
                    logger.info("exchange转换任务过程中报错:" + this.getTaskId() + "TableName:" + this.getTableName() + "#FieldName:" + this.getFieldName() + "#错误:" + e.getMessage());
                    txh.markRollback();
                    throw e;
                }
            }
            partComplete(fid);
            logger.info("privacy task partComplete complete!taskId:"+this.getTaskId()+",dbrouter:"+this.getDbRouter()+",fid:"+fid);
        }
        // Once paging ends, lastHandle rescans from the top for rows still marked with the old
        // type, then updates the configuration status.
        lastHandle("exchange", newEncryptType);
    }

    /**
     * 丢失数据判断
     */
    private boolean checkDirtyData(PrivacyDataModel pdModel) {
        // Looks up the business value behind a privacy row: with a locale id it reads the field
        // from the table's _l counterpart by primary key and locale, otherwise from the table
        // itself by primary key. Returns false only when the row exists and the column is null; a
        // non-null value or no row at all gives true.
        if(StringUtils.isNotEmpty(pdModel.getLocaleId())) {
            String multiSql = "select " + pdModel.getFieldName() + " from " + this.getTableName() + "_l  where " + this.getPkName() + " = ? and flocaleid = ?";
            SqlParameter[] sqlParas = new SqlParameter[2];
            // The primary key's SQL type is taken from getPkTypes applied to the business id
            // value.
            sqlParas[0] = new SqlParameter(":" + this.getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId());
            sqlParas[1] = new SqlParameter(":flocaleid", Types.VARCHAR, pdModel.getLocaleId());
            DataSet ds = DB.queryDataSet("", DBRoute.of(this.getDbRouter()), multiSql, sqlParas);
            try {
                if(ds.hasNext()){
                    Row row = ds.next();
                    if(row.get(pdModel.getFieldName()) != null){
                        return true;
                    } else {
                        return false;
                    }
                }
            }catch (Throwable e) {
                throw e;
            }finally {
                if (ds!=null){
                    ds.close();
                }
            }
        } else {
            String sql = "select "  + pdModel.getFieldName() + " from " + this.getTableName() + " where " + this.getPkName() + "= ? ";
            SqlParameter[] sqlParas = new SqlParameter[1];
            sqlParas[0] = new SqlParameter(":" + this.getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId());
            DataSet ds = DB.queryDataSet("", DBRoute.of(this.getDbRouter()), sql, sqlParas);
            try {
                if(ds.hasNext()){
                    Row row = ds.next();
                    if(row.get(pdModel.getFieldName()) != null){
                        return true;
                    } else {
                        return false;
                    }
                }
            }catch (Throwable e) {
                throw e;
            }finally {
                if (ds!=null){
                    ds.close();
                }
            }
        }
        return true;
    }



    /**
     * Writes each model's value back into the business column. Models with a locale id go into one
     * batch updating the _l table by primary key and locale, the rest into one batch updating the
     * main table by primary key. The SQL text is rebuilt per model and the last one built serves
     * the whole group, so all models in a group must share one field name.
     */
    private void batchDecodePrivacyData(List<PrivacyDataModel> pdList) {
        String sql = "";
        String multiSql = "";
        List<Object[]> values = new ArrayList<>();
        List<Object[]> multiValues = new ArrayList<>();
        for(PrivacyDataModel pdModel : pdList) {
            if (StringUtils.isEmpty(pdModel.getLocaleId())) {
                sql = "update " + this.getTableName() + " SET " + pdModel.getFieldName() + " = ? where " + this.getPkName() + "= ? ";
                SqlParameter[] sqlParas = new SqlParameter[2];
                // The value is bound with the type read from the row's ffieldtype column.
                sqlParas[0] = new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue());
                sqlParas[1] = new SqlParameter(":" + this.getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId());
                values.add(sqlParas);
            } else {
                multiSql = "update " + this.getTableName() + "_l SET " + pdModel.getFieldName() + " = ? where " + this.getPkName() + " = ? and flocaleid = ?";
                SqlParameter[] sqlParas = new SqlParameter[3];
                sqlParas[0] = new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue());
                sqlParas[1] = new SqlParameter(":" + this.getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId());
                sqlParas[2] = new SqlParameter(":flocaleid", Types.VARCHAR, pdModel.getLocaleId());
                multiValues.add(sqlParas);
            }
        }
        // Empty groups are skipped, so a list holding only localized rows issues no main-table
        // update.
        if(values.size() > 0){
            DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, values);
            logger.debug("执行成功batchDecodePrivacyData:" + "TaskId:"+this.getTaskId() + "#数据" + values.size() + "条");
        }
        if(multiValues.size() > 0){
            DB.executeBatch(DBRoute.of(this.getDbRouter()), multiSql, multiValues);
            logger.debug("执行多语言成功batchDecodePrivacyData:" + this.getTaskId() + "#数据" + multiValues.size() + "条");
        }
    }

    /**
     * Collects the privacy row ids in list order; a null id is kept as an entry.
     */
    private List<Object> splitIds(List<PrivacyDataModel> result){
        List<Object> ids = new ArrayList<>(result.size());
        for(PrivacyDataModel pdModel : result){
            ids.add(pdModel.getId());
        }
        return ids;
    }

    /**
     * Blanks the business column for each model. The first model's locale id decides whether the
     * whole list targets the main table or its _l table, so the list must not mix the two. On the
     * main table numeric and date-time types are set to null and VARCHAR or NVARCHAR to an empty
     * string; the _l table always gets an empty string.
     */
    private void onlyEncodeClear(List<PrivacyDataModel> list){
        if(list != null && list.size() > 0){
            if(StringUtils.isEmpty(list.get(0).getLocaleId())){
                String sql = "";
                switch(this.getFieldType()){
                    case Types.INTEGER:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                    case Types.DECIMAL:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                    case Types.VARCHAR:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= '' where  " + this.getPkName() + "=?";
                        break;
                    case Types.NVARCHAR:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= '' where  " + this.getPkName() + "=?";
                        break;
                    case Types.BIGINT:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                    case Types.DATE:
                    case Types.TIMESTAMP:
                    case Types.TIME:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                }
                List<Object[]> values = new ArrayList<>();
                for(PrivacyDataModel model : list) {
                    // Only Long and String business ids produce parameters; models with any other
                    // id type are left out of the batch.
                    if(model.getBizId() instanceof Long){
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[1];
                        sqlParas[0] = new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), this.getPkTypes(model.getBizId()), model.getBizId());
                        values.add(sqlParas);
                    }else if(model.getBizId() instanceof String){
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[1];
                        sqlParas[0] = new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), Types.VARCHAR, model.getBizId());
                        values.add(sqlParas);
                    }
                }
                DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, values);
            }else{
                // Parameters follow the statement's order: locale first, then primary key, with
                // Long ids bound as BIGINT.
                String sql = "update " + this.getTableName() + "_l SET " + this.getFieldName() + "= '' where flocaleid = ? and " + this.getPkName() + "=?";
                List<Object[]> values = new ArrayList<>();
                for(PrivacyDataModel model : list) {
                    if(model.getBizId() instanceof Long){
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[2];
                        sqlParas[0] = new kd.bos.dataentity.SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId());
                        sqlParas[1] = new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), Types.BIGINT, model.getBizId());
                        values.add(sqlParas);
                    }else if(model.getBizId() instanceof String){
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[2];
                        sqlParas[0] = new kd.bos.dataentity.SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId());
                        sqlParas[1] = new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), Types.VARCHAR, model.getBizId());
                        values.add(sqlParas);
                    }
                }
                DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, values);
            }
        }
    }


    /**
     * Null or empty lists are skipped; otherwise the data service decodes the whole list with the
     * given old type and version.
     */
    private void decode(List<PrivacyDataModel> list, String encrypt, Integer version) throws Exception {
        if(list != null && list.size() > 0){
            this.getPdService().decode(list, encrypt, version);
        }
    }

    /**
     * Each model is tagged with the target type before the service encodes the list, replacing the
     * fencrypt value read from the row.
     */
    private void encode(List<PrivacyDataModel> list, String newEncryptType) throws Exception {
        if(list != null && list.size() > 0){
            for(PrivacyDataModel model : list) {
                model.setEncrypt(newEncryptType);
            }
            this.getPdService().encode(list);
        }
    }

    /**
     * Saves the encrypt value, version, a new modify time and the target encrypt type on each
     * privacy row, matched by fpkid. psList and rootPkList stay index-aligned, which the sharded
     * path relies on to pair each parameter set with its sharding id.
     */
    private void batchPrivacyData(List<PrivacyDataModel> dataList, String newEncryptType) {
        if(dataList != null && dataList.size() > 0){
            List<Object[]> psList = new ArrayList<>(dataList.size());
            List<Object> rootPkList = new ArrayList<>(dataList.size());
            Set<Object> rootPkSet = new HashSet<>(4);
            String sql = "UPDATE  " + this.getPyTableName() + " SET fdata = ?, fversion = ?, fmodifytime = ?, " +
                    "fencrypt = ?  where fpkid = ?";
            for(PrivacyDataModel pdModel : dataList) {
                kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[5];
                sqlParas[0] = new kd.bos.dataentity.SqlParameter(":fdata", Types.VARCHAR, pdModel.getEncryptValue());
                sqlParas[1] = new kd.bos.dataentity.SqlParameter(":fversion", Types.INTEGER, pdModel.getVersion());
                sqlParas[2] = new kd.bos.dataentity.SqlParameter(":fmodifytime", Types.TIMESTAMP, new Date());
                sqlParas[3] = new kd.bos.dataentity.SqlParameter(":fencrypt", Types.VARCHAR, newEncryptType);
                sqlParas[4] = new kd.bos.dataentity.SqlParameter(":fpkid", Types.VARCHAR, pdModel.getId());
                psList.add(sqlParas);
                rootPkList.add(pdModel.getShardingId());
                rootPkSet.add(pdModel.getShardingId());
            }
            // On a sharded master table, rows are grouped by the shard index of their sharding id
            // and each group runs as its own batch. Example: ids 7, 7, 9 with 7 mapped to index 0
            // and 9 to 1 give group 0 with two parameter sets and ids {7}, and group 1 with one
            // set and ids {9}; ids the lookup does not return fall into group -1.
            if(DB.isSharded(getShardingMasterTable())){
                //处理分库路由
                Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(DBRoute.of(getDbRouter()), getShardingMasterTable(), Arrays.asList(rootPkSet.toArray()));
                Map<Object, List<Object[]>> indexParamsListMap = new HashMap<>();
                Map<Object, Set<Object>> indexPkListMap = new HashMap<>();
                int size = rootPkList.size();
                for (int i = 0; i < size; i++) {
                    Object pk = rootPkList.get(i);
                    long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1;
                    Object[] params = psList.get(i);
                    indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
                    indexParamsListMap.computeIfAbsent(index, k -> new ArrayList<>()).add(params);
                }
                // 执行更新
                for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
                    Set<Object> pks = entry.getValue();
                    List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
                    // The hint places this group's sharding ids in an in_range condition on the
                    // master key for the duration of the batch; closing the context ends it.
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(), new HintCondition[]{new HintCondition(getShardingMasterKey(), FilterType.in_range, Arrays.asList(pks.toArray()))})) {
                        DB.executeBatch(DBRoute.of(this.getDbRouter()), sql,paramsList);
                    }
                }
            } else {
                // An unsharded table takes the whole list in one batch.
                DB.executeBatch(DBRoute.of(this.getDbRouter()), sql,psList);
            }

        }
    }

}

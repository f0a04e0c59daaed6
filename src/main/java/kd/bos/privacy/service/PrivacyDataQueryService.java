/*
 * Finds and decodes protected field values kept in separate privacy tables, where each row holds
 * one field of one business record, keyed by business id, field name and locale. hashQuery turns
 * plain search values into FNV and SHA-512 hashes and builds one SQL condition group per field to
 * find matching business ids. idQuery and idMuiltAllQuery read stored rows by business id, pass
 * them to the shared static PrivacyEncryptService for decoding, and return plain values keyed by
 * business id and field. read walks an entity type map recursively through its complex and
 * collection properties. For each table group, it finds the encrypted fields, fetches their plain
 * values through idMuiltAllQuery with locale "all", and writes them into the DynamicObject
 * instances between beginInit and endInit.
 */
package kd.bos.privacy.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.ComplexPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.privacy.IPrivacyDataQueryService;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.db.privacy.model.MuiltLocaleResultModel;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.privacy.scheme.PrivacyMapping;
import kd.bos.privacy.utils.HashAlgorithms;
import kd.bos.privacy.utils.HashTool;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class PrivacyDataQueryService implements IPrivacyDataQueryService {
    private static final Log logger = LogFactory.getLog(PrivacyDataQueryService.class);
    /**
     * Shared by all instances and all calls; it is created when the class loads and reached
     * through getSingletonService.
     */
    private static PrivacyEncryptService privacyService = new PrivacyEncryptService();



    /**
     * Returns the shared PrivacyEncryptService, and creates and stores a new one first if the
     * static field is null.
     */
    private static PrivacyEncryptService getSingletonService(){
        if(privacyService == null){
            privacyService = new PrivacyEncryptService();
            return privacyService;
        }
        return privacyService;
    }


    /**
     * 判断传入model是否是加密字段
     * @param model  模型
     * @param queryType  查询类型，0：数据中心库，1：OLTP库
     * @return  true是 false不是
     */
    @Override
    public boolean isEncryptField(DBPrivacyDataModel model, int queryType){
        boolean result = false;
        // Query type 1 always gives false; type 0 and any other value ask PrivacyEncryptService
        // using the model's table and field name.
        switch (queryType){
            case 0 :  //数据中心库
                result = getSingletonService().isEncryptField(model.getTableName(), model.getFiledName());
                break;
            case 1 : //OLTP
                result = false; //不支持OLTP
                break;
            default:
                result = getSingletonService().isEncryptField(model.getTableName(), model.getFiledName());
            break;
        }
        return result;
    }

    /**
     * 判断传入model list是否是其中的加密字段
     * @param models  模型列表
     * @param queryType  查询类型，0：数据中心库，1：OLTP库
     * @return  其中的加密字段
     */
    @Override
    public List<DBPrivacyDataModel> isEncryptField(List<DBPrivacyDataModel> models, int queryType){
        List<DBPrivacyDataModel> result = new ArrayList<>();

        // Only query type 0 can add models; for type 1 the break, and for other types the
        // continue, both just move on, so those types return an empty list. The kept models stay
        // in input order.
        for (DBPrivacyDataModel md:models){
            switch (queryType){
                case 0 :  //数据中心库
                    if(getSingletonService().isEncryptField(md.getTableName(), md.getFiledName())){
                        result.add(md);
                    }
                    break;
                case 1 : //OLTP
                    break;
                default:
                    continue;
            }
        }
        return result;
    }


    /**
     * Groups the models by field name. Under "origin" it keeps the plain value of the last model
     * seen for that field. Under "oldhash" and "newhash" it collects the FNV and SHA-512 hash of
     * every value, in input order. "localeId" and "fuzzySearch" keep the first model's values.
     * Example: two models for field f with values a then b give origin b, oldhash [FNV(a), FNV(b)]
     * and newhash [sha512(a), sha512(b)].
     */
    private Map<String,Map<String,Object>> buildHashInput(List<DBPrivacyDataModel> queryModels){
        Map<String,Map<String,Object>> result = new HashMap<>();
        Map<String,Object> sub =null;
        List<Object> oldValues = null;
        List<Object> newValues = null;
        for(DBPrivacyDataModel privacyDataModel:queryModels){
            sub = result.get(privacyDataModel.getFiledName());
            if(sub == null){
                sub  = new HashMap<>();
                result.put(privacyDataModel.getFiledName(),sub);
            }
            sub.put("origin",privacyDataModel.getHashValue());
            oldValues =  (List)sub.get("oldhash");
            if(oldValues == null){
                oldValues = new ArrayList<>();
                sub.put("oldhash",oldValues);
            }
            // FNVHash1 returns a number; appending an empty string stores it as a String in the
            // list later passed to appendIn for fhash.
            oldValues.add(HashAlgorithms.FNVHash1(privacyDataModel.getHashValue())+"");

            newValues = (List) sub.get("newhash");
            if(newValues == null){
                newValues = new ArrayList<>();
                sub.put("newhash",newValues);
            }
            newValues.add(HashTool.sha512(privacyDataModel.getHashValue()));

            if(!sub.containsKey("localeId")){
                sub.put("localeId",privacyDataModel.getLocaleId());
            }

            if(!sub.containsKey("fuzzySearch")){
                sub.put("fuzzySearch",privacyDataModel.getFuzzySearch());
            }
        }
        return result;
    }

    /**
     * hash值查询
     * @param dbRoute 数据库
     * @param queryModels  查询模型
     * @return 符合result 的  业务id
     */
    @Override
    public List<Object> hashQuery(DBRoute dbRoute, List<DBPrivacyDataModel> queryModels) {
        Long timeStart = System.currentTimeMillis();
        List<Object> result = new ArrayList<>();
        SqlBuilder sb = new SqlBuilder();
        String tableName = "";
        // Null or empty input returns an empty list before any SQL is built. The privacy table
        // comes from the first model only, so every model is searched in that one table.
        if (queryModels == null || queryModels.size() == 0){
            return result;
        }
        tableName = PrivacyMapping.buildPrivacyTableName(queryModels.get(0).getTableName());
        sb.append("select fbizid from ");
        sb.append(tableName.toLowerCase(Locale.ENGLISH));
        sb.append(" where ");
        int index = 0;
        String localeId = "";
        String fuzzySearch = "";
        Map<String,Map<String,Object>> buildMap = buildHashInput(queryModels);
        // Builds one parenthesized group per distinct field and joins the groups with "or", so a
        // row matching any group yields its business id. Example with fields a and b: (ffield = ?
        // ...)or (ffield = ? ...).
        for (Map.Entry<String,Map<String,Object>> entry: buildMap.entrySet()){
            Integer fuzzyValue = 0;
            fuzzySearch = entry.getValue().get("fuzzySearch")+"";
            // The value is read as an Object and concatenated, so a null locale becomes the text
            // "null"; the check below treats that text like an empty locale and adds no locale
            // filter.
            localeId = entry.getValue().get("localeId")+"";
            sb.append(" (ffield = ");
            sb.append("?", entry.getKey().toLowerCase(Locale.ENGLISH));
            if(StringUtils.isNotEmpty(localeId) && !localeId.equalsIgnoreCase("null")){
                sb.append(" and flocaleid = ?", localeId);
            }
            // fuzzyValue stays 0 when the stored fuzzySearch text is empty.
            if(StringUtils.isNotEmpty(fuzzySearch)){
                fuzzyValue = Integer.parseInt(fuzzySearch);
            }
            // An exact match accepts a row whose fhash is in either the FNV list or the SHA-512
            // list, so rows stored with either hash form are found.
            if(fuzzyValue == IPrivacyConst.FUZZYTYPE.EQUALS){
                sb.append(" and (");
                sb.appendIn("fhash",entry.getValue().get("oldhash"));
                sb.append(" or ");
                sb.appendIn("fhash",entry.getValue().get("newhash"));
                sb.append(")");
            }else if(fuzzyValue == IPrivacyConst.FUZZYTYPE.LIKE){
                // The like variants compare the SHA-512 of the single "origin" value, which is the
                // last value given for this field, against ffuzzyhash. LEFTLIKE puts the wildcard
                // only in front and RIGHTLIKE only at the end. A fuzzy value matching no constant
                // adds no hash condition, leaving only the field and locale filters.
                sb.append(" and (ffuzzyhash like '%" + HashTool.sha512(entry.getValue().get("origin")+"")+"%')");
            }else if(fuzzyValue == IPrivacyConst.FUZZYTYPE.NOTLIKE){
                sb.append(" and (ffuzzyhash not like '%" +HashTool.sha512(entry.getValue().get("origin")+"")+"%')");
            }
            else if(fuzzyValue == IPrivacyConst.FUZZYTYPE.LEFTLIKE){
                sb.append(" and (ffuzzyhash like '%" + HashTool.sha512(entry.getValue().get("origin")+"")+"')");
            }else if(fuzzyValue == IPrivacyConst.FUZZYTYPE.RIGHTLIKE){
                sb.append(" and (ffuzzyhash like '" + HashTool.sha512(entry.getValue().get("origin")+"")+"%')");
            }
            index++;
            sb.append(")");
            // index counts the groups written so far, so "or" goes between groups but not after
            // the last one.
            if(index < buildMap.size()){
                sb.append("or");
            }
        }

        // try-with-resources closes the DataSet. One business id is added per matching row, so an
        // id can repeat when several field groups match it.
        try (DataSet ds = DB.queryDataSet("DBPrivacyDataCenterService.hashQuery", dbRoute, sb)) {
            if (ds != null) {
                while (ds.hasNext()){
                    Row row = ds.next();
                    result.add(row.get("fbizid"));
                }
            }
        }
        Long timeEnd = System.currentTimeMillis();
        if (logger.isDebugEnabled()){
            logger.debug("hashQuery take up time is " + (timeEnd  -timeStart)+ " ms，sql is :" + sb );
        }
        return result;
    }

    /**
     *
     * @param dbRoute 数据库
     * @param queryModel  查询模型
     * @return  返回的结果集合，即对键值进行还原，转换成人能看懂的方式
     */
    @Override
    public Map<String,Map<String,Object>> idQuery(DBRoute dbRoute, DBIdQueryModel queryModel) throws Exception{
        Long timeStart = System.currentTimeMillis();
        Map<String,Map<String,Object>> result = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        String tableName = "";
        String localeId = "";
        // A null id collection returns an empty map without querying.
        if(queryModel.getIds() == null){
            return  result;
        }
        tableName = queryModel.getTableName();
        localeId = queryModel.getLocaleId();
        if(StringUtils.isNotEmpty(tableName)){
            tableName = tableName.toLowerCase(Locale.ENGLISH);
        }
        // Field names are lowercased and written back into queryModel, because fillRecord reads
        // the sets from queryModel and compares them with the ffield values of the rows.
        Set<String> fields = queryModel.getFields();
        if(!CollectionUtils.isEmpty(fields)){
            Set<String> set = new HashSet<>(fields.size());
            for (String field:fields){
                set.add(field.toLowerCase(Locale.ENGLISH));
            }
            fields = set;
            queryModel.setFields(fields);
        }
        Set<String> multiField = queryModel.getMultiField();
        if(!CollectionUtils.isEmpty(multiField)){
            Set<String> set = new HashSet<>(multiField.size());
            for (String field:multiField){
                set.add(field.toLowerCase(Locale.ENGLISH));
            }
            multiField = set;
            queryModel.setMultiField(multiField);
        }
        sb.append("select fbizid, flocaleid,fhash,fdata,fencrypt,fversion,ffield,ffieldtype ");
        sb.append(" from ");
        sb.append(PrivacyMapping.buildPrivacyTableName(tableName));
        sb.append(" where  1=1");

        // Three query shapes are built. Plain fields only; multilingual fields only, limited to
        // the requested locale or 'GLang'; or both, with the two conditions joined by or.
        if(fields.size()>0 && multiField.size() <= 0){
            // The prefix opens a parenthesis around the id and field conditions, and the append
            // after them closes it.
            sb.appendIn(" and (fbizid",queryModel.getIds());
            sb.appendIn(" and ffield",fields.toArray());
            sb.append(" )");
        }else if(fields.size() <= 0 && multiField.size() > 0){
            sb.appendIn(" and (fbizid",queryModel.getIds());
            sb.appendIn(" and ffield",multiField.toArray());
            sb.append(" and (flocaleid = ? or flocaleid='GLang'))", queryModel.getLocaleId());
        }else if(fields.size() > 0 && multiField.size() > 0){
            sb.appendIn(" and (fbizid",queryModel.getIds());
            sb.appendIn(" and ffield",multiField.toArray());
            sb.append(" and (flocaleid = ? or flocaleid='GLang'))", queryModel.getLocaleId());
            sb.append(" or (");
            sb.appendIn(" fbizid",queryModel.getIds());
            sb.appendIn(" and ffield",fields.toArray());
            sb.append(" )");
        }

        // Rows are buffered, grouped by their fencrypt value, and decoded in batches of 10000
        // instead of one by one. count tracks the size of the current batch.
        Map<String,List<PrivacyDataModel>> tmpDataModelList = new HashMap<>(10000);
        Long count = 0L;
        try (DataSet rs = DB.queryDataSet("DBPrivacyDataCenter.idQuery", dbRoute, sb)) {
            if (rs != null) {
                Map<String, Object> model = null;
                while (rs.hasNext()){
                    Row row = rs.next();
                    String fbizid = row.getString("fbizid");
                    String ffield = row.getString("ffield");
                    PrivacyDataModel qd = new PrivacyDataModel();
                    qd.setBizId(fbizid);
                    // A result entry is created for every returned business id before decoding,
                    // because fillRecord puts values into result.get(bizId) without creating the
                    // entry.
                    model = result.get(fbizid);
                    if(model == null){
                        model = new HashMap<>();
                        result.put(fbizid,model);
                    }
                    // A field found in both sets is filled twice, and the second block also sets
                    // the locale. A row whose field is in neither set is still buffered, carrying
                    // only its business id.
                    if(fields.contains(ffield)){
                        qd.setTableName(tableName);
                        qd.setFieldName(ffield);
                        qd.setEncryptValue(row.getString("fdata"));
                        qd.setFieldType(row.getInteger("ffieldtype"));
                        qd.setEncrypt(row.getString("fencrypt"));
                        qd.setVersion(row.getInteger("fversion"));
                        qd.setHash(row.getString("fhash"));
                    }
                    if(multiField.contains(ffield)){
                        qd.setTableName(tableName);
                        qd.setFieldName(ffield);
                        qd.setEncryptValue(row.getString("fdata"));
                        qd.setFieldType(row.getInteger("ffieldtype"));
                        qd.setEncrypt(row.getString("fencrypt"));
                        qd.setVersion(row.getInteger("fversion"));
                        qd.setLocaleId(row.getString("flocaleid"));
                        qd.setHash(row.getString("fhash"));
                    }

                    count++;
                    putModel(tmpDataModelList,qd);
                    // When 10000 rows are buffered, they are decoded in place, copied into result,
                    // and the buffer and counter are reset.
                    if(count >= 10000){
                        Long startTime = System.currentTimeMillis();
                        getSingletonService().decode(tmpDataModelList);
                        logger.info("隐私列表查询性能优化耗时:表名：" + tableName + "数据量为：" + count + ",耗时为:" + (System.currentTimeMillis() - startTime) + " ms");
                        fillRecord(queryModel, tmpDataModelList, result);
                        tmpDataModelList.clear();
                        count = 0L;
                    }
                }
                // Decodes and copies the last partial batch that was left when the rows ran out.
                if(tmpDataModelList.size()>0){
                    Long startTime = System.currentTimeMillis();
                    getSingletonService().decode(tmpDataModelList);
                    logger.info("隐私列表查询性能优化耗时1:" + tableName + "数据量为：" + tmpDataModelList.size() + ",耗时为:" + (System.currentTimeMillis() - startTime) + " ms");
                    fillRecord(queryModel, tmpDataModelList, result);
                    count = 0L;
                }
                tmpDataModelList.clear();
            }
        }
        Long timeEnd = System.currentTimeMillis();
        if (logger.isDebugEnabled()){
            // The duration and SQL are written at info level, but only when debug logging is
            // enabled.
            logger.info("idQuery take up time is " + (timeEnd  -timeStart)+ " ms，sql is :" + sb );
        }
        return result;
    }

    /**
     * Appends the model to the list kept under its fencrypt value, creating that list on first
     * use, so decode receives the rows grouped by encryption type.
     */
    private void putModel(Map<String,List<PrivacyDataModel>> tmpDataModelList,PrivacyDataModel model){
        if (tmpDataModelList.containsKey(model.getEncrypt())) {
            tmpDataModelList.get(model.getEncrypt()).add(model);
        } else {
            List<PrivacyDataModel> innerList = new ArrayList<>();
            innerList.add(model);
            tmpDataModelList.put(model.getEncrypt(), innerList);
        }
    }

    /**
     * Copies decoded values into each business id's map. A plain field is stored under name +
     * "#$". A multilingual field is stored under name + "#$" + localeId. Example: plain fphone
     * becomes "fphone#$", and fname in zh_CN becomes "fname#$zh_CN".
     */
    private void fillRecord(DBIdQueryModel queryModel, Map<String,List<PrivacyDataModel>> tmpDataModelList,Map<String,Map<String,Object>> result){
        Set<String> fields = queryModel.getFields();
        Set<String> multiField = queryModel.getMultiField();
        for (Map.Entry<String, List<PrivacyDataModel>> entry : tmpDataModelList.entrySet()) {
            List<PrivacyDataModel> pqs = entry.getValue();
            for (PrivacyDataModel pq : pqs) {
                if(fields.contains(pq.getFieldName())){
                    result.get(pq.getBizId()).put(pq.getFieldName()+"#$",pq.getValue());
                }
                if(multiField.contains(pq.getFieldName())){
                    result.get(pq.getBizId()).put(pq.getFieldName()+"#$"+pq.getLocaleId(),pq.getValue());
                }
            }
        }
    }


    /**
     * Works only when the locale id is "all" and otherwise returns null. Empty or missing ids or
     * fields return an empty map. Each row is decoded on its own, and the result maps business id
     * to field to a MuiltLocaleResultModel, whose fieldValue maps each locale to its plain value.
     * Field names are used as given, with no lowercasing.
     */
    @Override
    public Map<String, Map<String, MuiltLocaleResultModel>> idMuiltAllQuery(DBRoute dbRoute, DBIdQueryModel queryModel) throws Exception {
        Long timeStart = System.currentTimeMillis();
        Map<String,Map<String,MuiltLocaleResultModel>> result = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        String tableName = "";
        if(!queryModel.getLocaleId().equals("all")){
            return null;
        }
        if(queryModel.getIds() == null || queryModel.getFields() == null || queryModel.getIds().size() == 0 || queryModel.getFields().size() == 0){
            return  result;
        }
        tableName = queryModel.getTableName();
        Set<String> fields = queryModel.getFields();
        sb.append("select fbizid, fdata,fencrypt,fversion,ffield,flocaleid,ffieldtype ");
        sb.append(" from ");
        sb.append(PrivacyMapping.buildPrivacyTableName(tableName));
        sb.append(" where 1=1 ");
        sb.appendIn("and fbizid",queryModel.getIds());
        sb.appendIn("and ffield",fields.toArray());
        try (DataSet rs = DB.queryDataSet("DBPrivacyDataCenter.idMuiltAllQuery", dbRoute, sb)) {
            if (rs != null) {
                Map<String, MuiltLocaleResultModel> privacyRow = null;
                MuiltLocaleResultModel model = null;
                while (rs.hasNext()){
                    Row row = rs.next();
                    PrivacyDataModel qd = new PrivacyDataModel();
                    privacyRow = result.get(row.getString("fbizid"));
                    if(privacyRow == null){
                        privacyRow = new HashMap<>();
                        result.put(row.get("fbizid").toString(),privacyRow);
                    }
                    // Only rows for a requested field are decoded. The per-field model is created
                    // the first time that field appears for the business id, so later locales add
                    // entries to the same model.
                    if(fields.contains(row.getString("ffield"))){
                        model = privacyRow.get(row.getString("ffield"));
                        if(model == null){
                            model = new MuiltLocaleResultModel();
                            privacyRow.put(row.getString("ffield"),model);
                        }
                        qd.setTableName(tableName);
                        qd.setFieldName(row.getString("ffield"));
                        qd.setEncryptValue(row.getString("fdata"));
                        qd.setFieldType(row.getInteger("ffieldtype"));
                        qd.setEncrypt(row.getString("fencrypt"));
                        qd.setVersion(row.getInteger("fversion"));

                        getSingletonService().decode(qd);
                        // A row with an empty flocaleid is stored under "default" by getLocalId. A
                        // second row for the same business id, field and locale replaces the
                        // earlier value.
                        model.getFieldValue().put(getLocalId(row.getString("flocaleid")),qd.getValue());
                    }
                }
            }
        }
        Long timeEnd = System.currentTimeMillis();
        if (logger.isDebugEnabled()){
            logger.info("idMuiltAllQuery take up time is " + (timeEnd  -timeStart)+ " ms，sql is :" + sb );
        }
        return result;
    }

    /**
     * Maps a null or empty locale to "default", which is the key _handlePrivacyDataEntities reads
     * for properties that are not locale properties.
     */
    private String getLocalId(String localeId){
        if(StringUtils.isEmpty(localeId)){
            return "default";
        }
        return localeId;
    }


    /**
     * Runs the single-model idQuery once per model and keys each result by table name, so a later
     * model with the same table name replaces the earlier entry.
     */
    @Override
    public Map<String,Map<String,Map<String,Object>>> idQuery(DBRoute dbRoute, List<DBIdQueryModel> queryModel) throws Exception {
        Map<String,Map<String,Map<String,Object>>> result = new HashMap<>(queryModel.size());
        for (DBIdQueryModel md:queryModel){
            Map<String,Map<String,Object>> tableMap = idQuery(dbRoute,md);
            result.put(md.getTableName(),tableMap);
        }
        return result;
    }

    /**
     * Gives the same FNV hash that hashQuery places in its oldhash list.
     */
    @Override
    public Integer toHash(String data) {
        return HashAlgorithms.FNVHash1(data);
    }

    /**
     * Gives the same SHA-512 text that hashQuery uses for newhash and for the fuzzy-hash patterns.
     */
    @Override
    public String toHash512(String data) {
        return HashTool.sha512(data);
    }


    /**
     * 读取加密字段的明文并回填到数据包中
     */
    @Override
    public void read(DBRoute dbRoute, Object dataEntityTypeMap, Object[] dataEntities) {
        // Does nothing unless the route is non-null, the type map is a DataEntityTypeMap and the
        // entity array is non-null. Checked exceptions from the fill are rethrown wrapped in a
        // RuntimeException.
        if (dbRoute instanceof DBRoute && dataEntityTypeMap instanceof DataEntityTypeMap && dataEntities !=null) {
            try {
            handlePrivacyDataEntities(dbRoute, (DataEntityTypeMap) dataEntityTypeMap, dataEntities);
        } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isTableHaveEncryptField(String tableName){
        // An empty table name gives false. Otherwise the method returns true as soon as the scheme
        // table on the "sys" route has one row for this table whose algorithm is not 'NO' and
        // whose status is '1'.
        if(StringUtils.isEmpty(tableName)){
            return false;
        }
        String sql="select fencrypt_field_name from t_privacy_scheme_encrypt tpse where fencrypt_table_name = ? and fencrypt_algorithm != 'NO'"+"and fencrypt_status = '1'";
        return DB.query(DBRoute.of("sys"), sql, new Object[]{tableName}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                if(rs.next()){
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public String getEncryptTableName(String tableName){
        // Delegates the privacy table name to PrivacyTableBuilderService.
        return PrivacyTableBuilderService.buildPrivacyTableName(tableName);
    }



    /**
     *  按表分组处理加密字段，分组表名为 表名_分组名
     * T1       material
     * T1_entry material_entry
     * T1_fc    material_fc
     * @throws Exception
     */
    private void handlePrivacyDataEntities(DBRoute dbRoute, DataEntityTypeMap dataEntityTypeMap, Object[] dataEntities) throws Exception{
        // First recurses into each complex property, passing one property value per entity. Then
        // it recurses into each collection property's items, entity by entity.
        // DynamicLocaleProperty collections are skipped here, and encrypted locale values are set
        // as a LocaleString by _handlePrivacyDataEntities instead. A type map without a database
        // table stops after the recursion.
        IDataEntityType dt = dataEntityTypeMap.getDataEntityType();

        for (ComplexPropertyMap cpxPropMap : dataEntityTypeMap.getComplexProperties()) {
            List<Object> list = new ArrayList<>(16);
            IDataEntityProperty cpxPropType = cpxPropMap.getDataEntityProperty();
            for (Object obj : dataEntities) {
                list.add(cpxPropType.getValue(obj));
            }
            handlePrivacyDataEntities(dbRoute, cpxPropMap.getComplexPropertyTypeMap(), list.toArray(new Object[list.size()]));
        }

        for (CollectionPropertyMap colPropMap : dataEntityTypeMap.getCollectionProperties()) {
            ICollectionProperty colp = (ICollectionProperty)colPropMap.getDataEntityProperty();
            if(colp instanceof DynamicLocaleProperty){
                continue;
            }
            for(Object obj:dataEntities) {
                List<?> list = (List<?>) colp.getValue(obj);
                handlePrivacyDataEntities(dbRoute,colPropMap.getCollectionItemPropertyTypeMap(),list.toArray(new Object[list.size()]));
            }
        }
        if (dataEntityTypeMap.getDbTable() == null) {
            return;
        }

        String tableName = dt.getAlias();
        //按分组处理
        for(Tuple<String, DbMetadataColumn[]> tuple : dataEntityTypeMap.getDbTable().getColumnsByTableGroup()) {
            String t;
            if(StringUtils.isEmpty(tuple.item1)){
                t = tableName;
            }else{
                t = tableName + "_" +tuple.item1;
            }
            _handlePrivacyDataEntities(dbRoute,dataEntityTypeMap,dataEntities,dt,t);
        }


    }

    /**
     * 处理单个分组表的加密字段
     * @param dbRoute
     * @param dataEntityTypeMap
     * @param dataEntities
     * @param dt
     * @param tableName
     * @throws Exception
     */
    private void _handlePrivacyDataEntities(DBRoute dbRoute, DataEntityTypeMap dataEntityTypeMap, Object[] dataEntities, IDataEntityType dt, String tableName) throws Exception {
        // Stops when the group table has no encrypted fields. Properties are matched by lowercased
        // alias against that table's encrypted set, and only DynamicSimpleProperty instances are
        // considered.
        Set<String> encryptFields = PrivacyCenterUtils.getEncryptFields(tableName);
        if (encryptFields == null || encryptFields.isEmpty()) {
            return;
        }
        Map<String, DynamicSimpleProperty> fieldsNames = new HashMap<>(6);
        //过滤出加密字段
        ISimpleProperty pkProp = dt.getPrimaryKey();
        for (IDataEntityProperty prop : dataEntityTypeMap.getDataEntityType().getProperties()) {
            String fieldName = null;
            if (prop instanceof DynamicSimpleProperty) {
                fieldName = prop.getAlias();
                if (StringUtils.isNotEmpty(fieldName)) {
                    fieldName = fieldName.toLowerCase(Locale.ENGLISH);
                    if (encryptFields.contains(fieldName)) {
                        fieldsNames.put(fieldName, (DynamicSimpleProperty) prop);
                    }
                }
            }
        }

        if (fieldsNames.isEmpty()) {
            return;
        }

        // Primary keys are collected in entity order. Results are looked up later with
        // String.valueOf of the key, to match the text business id keys of the query result.
        List<Object> ids = new ArrayList<>(6);
        for (Object obj : dataEntities) {
            ids.add(pkProp.getValueFast(obj));
        }
        Map<String, Map<String, MuiltLocaleResultModel>> clearVals = getPrivacyDataValues(dbRoute, tableName, ids, fieldsNames);
        for (Object obj : dataEntities) {
            DynamicObject dynamicObject = (DynamicObject) obj;
            // Each entity is written between beginInit and endInit. Entities with no stored values
            // are still opened and closed but left unchanged.
            dynamicObject.beginInit();
            Map<String, MuiltLocaleResultModel> values = clearVals.get(String.valueOf(pkProp.getValueFast(dynamicObject)));
            if (values != null) {
                for (Map.Entry<String, MuiltLocaleResultModel> entry : values.entrySet()) {
                    IDataEntityProperty sp = fieldsNames.get(entry.getKey());
                    MuiltLocaleResultModel model = entry.getValue();
                    Map<String, Object> fieldValue = model.getFieldValue();

                    Object finalVal;
                    // A locale property receives a LocaleString built from every stored locale
                    // key, including "default" when present. Any other property takes only the
                    // "default" entry, and gets null when every stored row for it had a locale.
                    if (sp instanceof ILocaleProperty) {
                        LocaleString string = new LocaleString();
                        for (Map.Entry<String, Object> mapEntry : fieldValue.entrySet()) {
                            string.put(mapEntry.getKey(), String.valueOf(mapEntry.getValue()));
                        }
                        finalVal = string;
                    } else {
                        finalVal = fieldValue.get("default");
                    }
                    sp.setValueFast(dynamicObject, finalVal);
                    if (sp instanceof ILocaleProperty) {
                        // After a locale property is set, the entity's removed-items flag is set
                        // back to false.
                        dynamicObject.getDataEntityState().setRemovedItems(false);
                    }
                }
            }
            dynamicObject.endInit();
        }
    }

    private Map<String, Map<String, MuiltLocaleResultModel>> getPrivacyDataValues(DBRoute dbRoute, String tableName,
                                                                                  List<Object> ids, Map<String, DynamicSimpleProperty> fieldNames) throws Exception {
        // The locale is set to "all" because idMuiltAllQuery returns null for any other value. The
        // fields are the lowercased aliases that matched the encrypted set.
        DBIdQueryModel queryModel = new DBIdQueryModel();
        queryModel.setFields(fieldNames.keySet());
        queryModel.setIds(ids);
        queryModel.setLocaleId("all");
        queryModel.setTableName(tableName);
        return idMuiltAllQuery(dbRoute, queryModel);
    }




}

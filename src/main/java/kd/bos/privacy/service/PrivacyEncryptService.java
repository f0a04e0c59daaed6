/*
 * Encrypts, decrypts and masks the values carried in PrivacyDataModel objects. Encryption and
 * decryption are handed to PermissionService, using the scheme id stored as the encrypt algorithm
 * string. Three kinds of setting are read from the sys database through the idb hook: encryption
 * settings per table and field, masking settings per entity, field and locale, and migration task
 * rows. Each kind is cached in an account-scoped local memory cache chosen by the ENCRYPT,
 * DESENSITIZE or ISDATAMIGRATING type. The encode, decode and desensitize entry points only read
 * these caches, and clearCache empties them so that the next lookup queries the database again.
 */
package kd.bos.privacy.service;

import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.exception.KDException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.privacy.IDesensitizeStrategy;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.utils.HashTool;
import kd.bos.privacy.utils.PrivacyDataConvertUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class PrivacyEncryptService implements IPrivacyEncryptService {
    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";

    /**
     * Prefix of every cache region name; getLocalCache appends one of the CACHE_TYPE values,
     * giving for example PRIVACY_ENCRYPT_SERVICE_REGIONENCRYPT.
     */
    private static final String PRIVACY_ENCRYPT_SERVICE_REGION = "PRIVACY_ENCRYPT_SERVICE_REGION";

    private static final Log log = LogFactory.getLog(PrivacyEncryptService.class);

    /**
     * ENCRYPT holds the table-to-field encryption map, DESENSITIZE the entity-to-field-to-locale
     * masking map, and ISDATAMIGRATING both task lookups; the same strings are accepted by
     * clearCache(String).
     */
    public static final String CACHE_TYPE_ENCRYPT = "ENCRYPT";

    public static final String CACHE_TYPE_DESENSITIZE = "DESENSITIZE";

    public static final String CACHE_TYPE_ISDATAMIGRATING = "ISDATAMIGRATING";

    /**
     * Every SQL query in this class goes through this field, so the loaders never call DB
     * directly; the default forwards both shapes unchanged to DB.queryDataSet.
     */
    private PrivacyEncryptService.IDB idb = new IDB() {
        public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
            return DB.queryDataSet(algoKey, dbRoute, sql);
        }

        public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, SqlParameter[] params) {
            return DB.queryDataSet(algoKey, dbRoute, sql, params);
        }
    };

    /**
     * Models are handled in list order; the first failure throws, so earlier models already carry
     * encrypted values while later ones are left untouched.
     */
    public void encode(List<PrivacyDataModel> modelList) throws Exception {
        for (PrivacyDataModel model : modelList)
            encodeInternal(model);
    }

    /**
     * Field-level check across all locales: true as soon as any locale entry of the field is
     * marked for masking, for example {default: not masked, en_US: masked} gives true; empty names
     * or unknown entity/field give false.
     */
    public boolean isDesensitizeField(String entityNumber, String fieldIdent) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldIdent))
            return false;
        Map<String, Map<String, PrivacyEncryptModel>> models = getDesensitizeModels(entityNumber);
        if (models.isEmpty())
            return false;
        Map<String, PrivacyEncryptModel> fieldMap = models.get(fieldIdent);
        if (fieldMap == null || fieldMap.isEmpty())
            return false;
        boolean isDesensitizeField = false;
        for (Map.Entry<String, PrivacyEncryptModel> entry : fieldMap.entrySet()) {
            PrivacyEncryptModel model = entry.getValue();
            if (model.isDesensitizeField()) {
                isDesensitizeField = model.isDesensitizeField();
                break;
            }
        }
        return isDesensitizeField;
    }

    /**
     * Locale-level check: goes through getDesensitizeModel, so it answers for the field's default
     * entry unless a locale-specific entry applies there.
     */
    public boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId, Object dynamicObject) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldIdent) || StringUtils.isEmpty(localeId))
            return false;
        PrivacyEncryptModel encryptModel = getDesensitizeModel(entityNumber, fieldIdent, localeId);
        if (encryptModel == null)
            return false;
        return encryptModel.isDesensitizeField();
    }

    public boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId) {
        return isDesensitizeField(entityNumber, fieldIdent, localeId, null);
    }

    public void encode(PrivacyDataModel model) throws Exception {
        encodeInternal(model);
    }

    public void decode(List<PrivacyDataModel> list) throws Exception {
        for (PrivacyDataModel model : list)
            decodeInternal(model);
    }

    public void decode(Map<String, List<PrivacyDataModel>> modelList) throws Exception {
        decodeInternal(modelList);
    }

    /**
     * The returned JSON is read by callers here through its success, data and description keys.
     */
    public JSONObject decryptData(long schemeId, String bizData) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.decryptData(schemeId, bizData);
    }

    /**
     * Batch form used by decodeInternal(Map); only the result's success flag and description are
     * inspected in this class.
     */
    public SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.decryptData(bizData);
    }

    /**
     * All models are decrypted with the one scheme id parsed from encrypt; a non-numeric string
     * throws NumberFormatException before any model is touched, and a failed decryption throws
     * after earlier models were already updated.
     */
    public void decode(List<PrivacyDataModel> modelList, String encrypt, Integer version) throws Exception {
        String valStr = "";
        Object val = null;
        long schemeId = Long.parseLong(encrypt);
        for (PrivacyDataModel model : modelList) {
            JSONObject jsonObject = decryptData(schemeId, model.getEncryptValue());
            // Boolean.TRUE.equals counts a missing or null success flag as a failure.
            if (Boolean.TRUE.equals(jsonObject.getBoolean("success"))) {
                valStr = jsonObject.getString("data");
                val = PrivacyDataConvertUtils.convert(valStr, model.getFieldType());
                model.setValue(val);
                continue;
            }
            log.warn(String.format("decryptData error schemeId: %s and bizData %s", new Object[] { encrypt, model.getEncryptValue() }) + jsonObject.toJSONString());
            throw new KDException(PrivacyDataConstant.ERRORCODE, new Object[] { jsonObject.get("description") });
        }
    }

    public void decode(PrivacyDataModel model) throws Exception {
        decodeInternal(model);
    }

    public void desensitize(PrivacyDataModel model) throws Exception {
        desensitizeInternal(model);
    }

    public void desensitize(List<PrivacyDataModel> modelList) throws Exception {
        for (PrivacyDataModel model : modelList)
            desensitizeInternal(model);
    }

    /**
     * Goes through getEncryptFields, so it throws instead of answering while an effective task
     * lists the table.
     */
    public boolean isEncryptField(String tableName, String fieldName) {
        Set<String> encryptFields = getEncryptFields(tableName);
        boolean isEncryptField = encryptFields.contains(fieldName);
        return isEncryptField;
    }

    /**
     * Returns the value unchanged when no locale of the field is masked; locale strings are split
     * into one model per enabled language, masked together and rebuilt into a new LocaleString,
     * and other values are masked as a single model for localeid. Checked exceptions are rethrown
     * wrapped in RuntimeException.
     */
    public Object getDesensitizeValue(String entityNum, String fieldIdent, String localeid, Object dynamicObject, Object value) {
        try {
            if (!isDesensitizeField(entityNum, fieldIdent))
                return value;
            if (value instanceof ILocaleString) {
                ILocaleString localeValue = (ILocaleString)value;
                List<PrivacyDataModel> list = new ArrayList<>(6);
                List<EnabledLang> enableLangs = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
                for (EnabledLang lang : enableLangs) {
                    String localId = lang.getNumber();
                    PrivacyDataModel data = new PrivacyDataModel();
                    data.setTableName(entityNum);
                    data.setFieldName(fieldIdent);
                    // A language missing from the value gives a null value here; if that locale is
                    // not masked, desensitizeInternal leaves its masked value unset, so that
                    // language maps to null.
                    data.setValue(localeValue.get(localId));
                    data.setLocaleId(localId);
                    list.add(data);
                }
                desensitize(list);
                LocaleString string = new LocaleString();
                for (PrivacyDataModel dataModel : list)
                    string.put(dataModel.getLocaleId(), dataModel.getDesensitizeValue());
                return string;
            }
            PrivacyDataModel data = new PrivacyDataModel();
            data.setTableName(entityNum);
            data.setFieldName(fieldIdent);
            data.setValue(value);
            data.setLocaleId(localeid);
            // When this locale turns out not to be masked, desensitizeInternal fills the masked
            // value with String.valueOf of the original.
            desensitize(data);
            return data.getDesensitizeValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws a KDException with WARNCODE while getEffectiveTasks lists the table; otherwise
     * returns the field names from getEncryptModelsByTable, which also include fields named by
     * type 1 and type 2 task rows.
     */
    public Set<String> getEncryptFields(String tableName) {
        Map<String, Map<String, PrivacyEncryptModel>> effectiveTasks = getEffectiveTasks();
        Map<String, PrivacyEncryptModel> map = effectiveTasks.get(tableName);
        if (map != null && !map.isEmpty()) {
            // The entity number of an arbitrary first field entry is only used to name the
            // document in the message.
            String entity = map.entrySet().iterator().next().getValue().getEntityNumber();
            log.warn("数据迁移任务处理中，暂不能操作单据。 tableName： " + tableName + 
                    SerializationUtils.toJsonString(effectiveTasks));
            String msg = String.format(ResManager.loadKDString("数据迁移任务处理中，暂不能操作单据（%s）。", "PrivacyEncryptService_0", BOS_PRIVACY_IMPLEMENT, new Object[0]), new Object[] { entity });
            throw new KDException(PrivacyDataConstant.WARNCODE, new Object[] { msg });
        }
        Set<String> encryptFields = getEncryptModelsByTable(tableName).keySet();
        return encryptFields;
    }

    public JSONObject encryptData(long schemeId, String bizData) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.encryptData(schemeId, bizData);
    }

    public void buildFuzzyHash(PrivacyDataModel model) {
        model.setFuzzyHash(innerBuildFuzzy(model.getValue()));
    }

    /**
     * Splits a string into overlapping four-character windows, hashes each with sha512 and joins
     * the hashes in order. For example, "abcde" (length 5) runs i = 0 and 1, giving the hashes of
     * "abcd" and "bcde". Strings shorter than four characters give an empty string, and null or
     * non-string values give null.
     */
    public String innerBuildFuzzy(Object origin) {
        if (origin == null)
            return null;
        if (origin instanceof String) {
            String originStr = (String)origin;
            int length = originStr.length();
            List<String> subStrList = new ArrayList<>(length);
            for (int i = 0; i < length - 3; i++) {
                String substring = originStr.substring(i, i + 4);
                subStrList.add(HashTool.sha512(substring));
            }
            return subStrList.stream().collect(Collectors.joining(""));
        }
        return null;
    }

    /**
     * Resolves the encryption model through getEncryptModelsByTable, so task overrides take part,
     * and throws when there is none or it has no algorithm. The version is copied onto the model
     * first, the value is converted to a string and encrypted, and only on success are the scheme
     * id and encrypted value stored.
     */
    private void encodeInternal(PrivacyDataModel model) {
        String valStr = "";
        Object val = null;

        PrivacyEncryptModel encryptModel = getEncryptModelsByTable(model.getTableName()).get(model.getFieldName());
        if (encryptModel == null || StringUtils.isEmpty(encryptModel.getEncryptAlgorithm())) {
            log.info("encodeInternal.encryptModel is null");
            throw new KDException(PrivacyDataConstant.ERRORCODE, new Object[] { ResManager.loadKDString("无法获取加密方案。", "PrivacyEncryptService_4", BOS_PRIVACY_IMPLEMENT, new Object[0]) });
        }
        model.setVersion(encryptModel.getVersion());
        // The algorithm string is the scheme id; a non-numeric one throws NumberFormatException
        // here.
        long schemeId = Long.parseLong(encryptModel.getEncryptAlgorithm());
        val = model.getValue();
        valStr = PrivacyDataConvertUtils.convert(val);
        JSONObject jsonObject = encryptData(schemeId, valStr);
        if (Boolean.TRUE.equals(jsonObject.getBoolean("success"))) {
            valStr = jsonObject.getString("data");
            model.setEncrypt(encryptModel.getEncryptAlgorithm());
            model.setEncryptValue(valStr);
        } else {

            log.warn(String.format("encryptData error schemeId: %s and bizData %s", new Object[] { schemeId, model.getEncryptValue() }) + jsonObject.toJSONString());
            throw new KDException(PrivacyDataConstant.ERRORCODE, new Object[] { jsonObject.get("description") });
        }
    }

    /**
     * Models with no encrypt scheme are returned untouched, so plain values pass through decode
     * without a call to PermissionService.
     */
    private void decodeInternal(PrivacyDataModel model) {
        String valStr = "";
        Object val = null;
        if (model.getEncrypt() == null)
            return;
        long schemeId = Long.parseLong(model.getEncrypt());
        JSONObject jsonObject = decryptData(schemeId, model.getEncryptValue());
        if (Boolean.TRUE.equals(jsonObject.getBoolean("success"))) {
            valStr = jsonObject.getString("data");
            val = PrivacyDataConvertUtils.convert(valStr, model.getFieldType());
            model.setValue(val);
        } else {

            log.warn(String.format("decryptData error schemeId: %s and bizData :%s table :%s field :%s", new Object[] { model
                            .getEncrypt(), model.getEncryptValue(), model.getTableName(), model.getFieldName() }) + jsonObject
                    .toJSONString());
            throw new KDException(PrivacyDataConstant.ERRORCODE, new Object[] { jsonObject.get("description") });
        }
    }

    /**
     * An empty map returns without calling the service; otherwise everything is sent in one call,
     * and this method itself writes no values into the models, only turning a failed result into a
     * KDException.
     */
    private void decodeInternal(Map<String, List<PrivacyDataModel>> models) {
        if (models.size() <= 0)
            return;
        SchemeDataProcessingResult jsonObject = decryptData(models);
        if (Boolean.TRUE.equals(jsonObject.isSuccess()))
            return;
        throw new KDException(PrivacyDataConstant.ERRORCODE, new Object[] { jsonObject.getDescription() });
    }

    /**
     * Looks up the model for the table name as entity, the field name and the locale, then either
     * copies the value as text, leaves it unset, or applies the strategy named by the rule.
     */
    private void desensitizeInternal(PrivacyDataModel model) {
        String entityNumber = model.getTableName();
        String fieldIdent = model.getFieldName();
        String localId = model.getLocaleId();
        PrivacyEncryptModel encryptModel = getDesensitizeModel(entityNumber, fieldIdent, localId);
        // Unmasked field: the value is copied as a string, while a null value leaves the masked
        // value unset.
        if (encryptModel == null || !encryptModel.isDesensitizeField()) {
            if (model.getValue() != null)
                model.setDesensitizeValue(String.valueOf(model.getValue()));
            return;
        }
        // With neither rule nor type there is nothing to apply, and the masked value stays unset.
        if (encryptModel.getDesensitizeRule() == null && encryptModel.getDesensitizeType() == null)
            return;
        // The strategy is chosen by the rule; a rule the factory does not know raises a
        // RuntimeException naming the entity, the field and the rule.
        IDesensitizeStrategy strategy = DesensitizeStrategyFactory.getStrategy(encryptModel.getDesensitizeRule());
        if (strategy == null)
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("实体[%1$s]，属性[%2$s]配置的策略[%3$s]未能找到对应策略", "PrivacyEncryptService_3", BOS_PRIVACY_IMPLEMENT, new Object[0]), new Object[] { encryptModel
                            .getEntityNumber(), encryptModel.getFieldIdent(), encryptModel.getDesensitizeRule() }));
        String desensitizeValue = strategy.desensitize(encryptModel, model.getValue());
        model.setDesensitizeValue(desensitizeValue);
    }

    /**
     * A field needs a "default" locale entry, otherwise null is returned even if other locales are
     * configured. A locale-specific entry replaces it only when the default's field type equals
     * "1112" and isMultiEnv is true. For example, with entries default and zh_CN, asking for zh_CN
     * under those conditions returns the zh_CN model, and in every other case the default one.
     */
    private PrivacyEncryptModel getDesensitizeModel(String entityNumber, String fieldIdent, String localId) {
        Map<String, Map<String, PrivacyEncryptModel>> encryptModels = getDesensitizeModels(entityNumber);
        if (encryptModels == null || encryptModels.isEmpty())
            return null;
        Map<String, PrivacyEncryptModel> fieldMap = encryptModels.get(fieldIdent);
        if (fieldMap == null || fieldMap.isEmpty())
            return null;
        PrivacyEncryptModel encryptModel = fieldMap.get("default");
        if (encryptModel == null)
            return null;
        if ("1112".equals(encryptModel.getFieldType()) && isMultiEnv()) {
            PrivacyEncryptModel encryptModelTmp = fieldMap.get(localId);
            if (encryptModelTmp != null)
                encryptModel = encryptModelTmp;
        }
        return encryptModel;
    }

    public void clearCache() {
        clearAllCache();
    }

    /**
     * Clears all three regions, and only for the current request's account, because getLocalCache
     * scopes regions by account id.
     */
    private void clearAllCache() {
        getLocalCache(CACHE_TYPE_ENCRYPT).clear();
        getLocalCache(CACHE_TYPE_DESENSITIZE).clear();
        getLocalCache(CACHE_TYPE_ISDATAMIGRATING).clear();
        log.info("kd.bos.privacy.service.PrivacyEncryptService.clearCache()");
    }

    /**
     * cacheKey is a type suffix such as CACHE_TYPE_ENCRYPT, not a key inside the cache, so a whole
     * region is emptied.
     */
    public void clearCache(String cacheKey) {
        getLocalCache(cacheKey).clear();
        log.info("kd.bos.privacy.service.PrivacyEncryptService.clearCache() and cacheKey:" + cacheKey);
    }

    /**
     * Merges the cached table settings with task rows: first type 1, then type 2, so a type 2
     * entry wins for the same field name. A copy is made only when there are task rows, which
     * keeps the cached map unchanged; otherwise the cached map itself is returned. The copy is a
     * plain HashMap, so field lookups on a merged result are case-sensitive, unlike on the cached
     * map.
     */
    public Map<String, PrivacyEncryptModel> getEncryptModelsByTable(String tableName) {
        Map<String, PrivacyEncryptModel> result = getEncryptModelsByTableInternal(tableName);
        Map<String, PrivacyEncryptModel> ret = null;
        Map<String, Map<String, PrivacyEncryptModel>> encodeTasks = getIneffectiveTasks(String.valueOf(1));
        Map<String, PrivacyEncryptModel> encodeFields = encodeTasks.get(tableName);
        if (encodeFields != null && !encodeFields.isEmpty()) {
            ret = new HashMap<>(result);
            ret.putAll(encodeFields);
        }
        Map<String, Map<String, PrivacyEncryptModel>> decodeTasks = getIneffectiveTasks(String.valueOf(2));
        Map<String, PrivacyEncryptModel> decodeFields = decodeTasks.get(tableName);
        if (decodeFields != null && !decodeFields.isEmpty()) {
            if (ret == null)
                ret = new HashMap<>(result);
            ret.putAll(decodeFields);
        }
        if (ret == null)
            ret = result;
        return ret;
    }

    /**
     * checkBlackListEncrypt gates the whole table: when it returns false the table has no
     * encryption models at all.
     */
    private Map<String, PrivacyEncryptModel> getEncryptModelsByTableInternal(String tableName) {
        if (!checkBlackListEncrypt(tableName))
            return Collections.emptyMap();
        Map<String, PrivacyEncryptModel> tabMap = getAllEncryptModels().get(tableName);
        if (tabMap == null)
            tabMap = Collections.emptyMap();
        return tabMap;
    }

    /**
     * Returns an empty map when both the encryption switch and the old privacy switch are off.
     * Otherwise it builds, once per cache lifetime, a case-insensitive map of table to field to
     * model from every scheme row whose algorithm is not 'NO'. A later row for the same table and
     * field replaces an earlier one.
     */
    private Map<String, Map<String, PrivacyEncryptModel>> getAllEncryptModels() {
        if (!PrivacyEnableManager.privacyEncryptIsEnable() && !PrivacyEnableManager.privacyOldIsEnable())
            return Collections.emptyMap();
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_ENCRYPT);
        String cacheKey = "getAllEncryptModels";
        Map<String, Map<String, PrivacyEncryptModel>> result = (Map) localMemoryCache.get(cacheKey);
        if (result != null)
            return result;
        // Loading happens under a lock on the cache object, so concurrent callers in this account
        // load one at a time.
        synchronized (localMemoryCache) {
            Map<String, Map<String, PrivacyEncryptModel>> tableMap = new CaseInsensitiveMap(8);
            String sql = "select C.fencrypt_table_name,C.fencrypt_field_name,C.fencrypt_field_ident,C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number \nfrom t_privacy_scheme_encrypt c where   c.fencrypt_algorithm <> 'NO'  \norder by C.fencrypt_table_name ";
            try {
                DataSet rs = this.idb.queryDataSet("PrivacyEncryptService.getAllEncryptModels", DBRoute.of("sys"), sql);
                Throwable th = null;
                try {
                    while (rs.hasNext()) {
                        Map<String, PrivacyEncryptModel> fieldMap;
                        Row row = rs.next();
                        PrivacyEncryptModel model = new PrivacyEncryptModel();
                        model.setEncryptAlgorithm(row.getString("fencrypt_algorithm"));
                        model.setVersion(row.getInteger("FVERSION"));
                        model.setEntityNumber(row.getString("fencrypt_entity_number"));
                        model.setFieldIdent(row.getString("fencrypt_field_ident"));
                        model.setTableName(row.getString("fencrypt_table_name"));
                        model.setFieldName(row.getString("fencrypt_field_name"));
                        fieldMap = tableMap.get(model.getTableName());
                        if (fieldMap == null) {
                            fieldMap = new CaseInsensitiveMap(8);
                            tableMap.put(model.getTableName(), fieldMap);
                        }
                        fieldMap.put(model.getFieldName(), model);
                    }
                } catch (Throwable ex) {
                    th = ex;
                    throw ex;
                } finally {
                    // Closes the data set in all cases; if reading already failed, a failure while
                    // closing is attached as suppressed so that the original error is the one
                    // thrown.
                    if (rs != null)
                        if (th != null) {
                            try {
                                rs.close();
                            } catch (Throwable throwable) {
                                th.addSuppressed(throwable);
                            }
                        } else {
                            rs.close();
                        }
                }
            } catch (Exception e) {
                // The error is logged and rethrown before anything is put in the cache, so the
                // next call queries again.
                log.error("privacycenter error", e);
                throw e;
            }
            // An empty result is cached too, as an immutable empty map, so a table with no rows is
            // not queried again until the entry expires or is cleared.
            if (tableMap.isEmpty())
                tableMap = Collections.emptyMap();
            localMemoryCache.put(cacheKey, tableMap);
            return tableMap;
        }
    }

    /**
     * Returns field ident to locale to model for one entity, or an empty map for an unknown
     * entity; the entity lookup is case-sensitive because the maps are plain HashMaps.
     */
    public Map<String, Map<String, PrivacyEncryptModel>> getDesensitizeModels(String entityNumber) {
        Map<String, Map<String, PrivacyEncryptModel>> result = getAllDesensitizeModels().get(entityNumber);

        if (result == null)
            return Collections.emptyMap();
        return result;
    }

    /**
     * Returns an empty map when both the masking switch and the old privacy switch are off.
     * Otherwise it builds entity to field to locale to model from active scheme rows (status '1'),
     * using a double-checked lock so that only one thread loads. A blank locale is stored under
     * "default", and rows whose rule is FOLLOW are finished in a second pass.
     */
    private Map<String, Map<String, Map<String, PrivacyEncryptModel>>> getAllDesensitizeModels() {
        if (!PrivacyEnableManager.privacyDesenIsEnable() && !PrivacyEnableManager.privacyOldIsEnable())
            return Collections.emptyMap();
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_DESENSITIZE);
        String cacheKey = "getAllDesensitizeModels";
        Map<String, Map<String, Map<String, PrivacyEncryptModel>>> result = (Map) localMemoryCache.get(cacheKey);
        if (result != null)
            return result;
        synchronized (localMemoryCache) {
            result = (Map) localMemoryCache.get(cacheKey);
            if (result != null)
                return result;
            result = new HashMap<>(8);
            // Loaded before the query so that isDesensitizeModel can turn rule ids that point at
            // the NO rule into "NO".
            Map<String, String> nonDesensitization = loadNoDesensitizationRules();
            Map<String, Set<PrivacyEncryptModel>> followFieldMap = new HashMap<>(6);
            try {
                String sql = "SELECT C.fid, C.fdense_field_ident,C.fdesensitize_rule, C.fdense_entity_number,C.fdensefieldlocale,C.fdesensitize_type,C.fplugin,C.fdense_field_type \nFROM T_PRIVACY_SCHEME_DESEN C  where  C.fdesensitiz_status = '1'\norder by C.fdense_entity_number, C.fdense_field_ident,C.fdensefieldlocale desc;";
                DataSet rs = this.idb.queryDataSet("PrivacyEncryptService.getAllDesensitizeModels", DBRoute.of("sys"), sql);
                Throwable th = null;
                try {
                    while (rs.hasNext()) {
                        Map<String, PrivacyEncryptModel> fieldMap;
                        Row row = rs.next();
                        PrivacyEncryptModel model = new PrivacyEncryptModel();
                        model.setSchemeId(row.getLong("fid"));
                        String fieldlocale = row.getString("fdensefieldlocale");
                        if (StringUtils.isEmpty(fieldlocale))
                            fieldlocale = "default";
                        model.setDesensitizeType(row.getString("FDESENSITIZE_TYPE"));
                        model.setDesensitizeRule(row.getString("fdesensitize_rule"));
                        model.setPlugin(row.getString("fplugin"));
                        model.setEntityNumber(row.getString("fdense_entity_number"));
                        model.setFieldIdent(row.getString("fdense_field_ident"));
                        model.setFieldLocale(fieldlocale);
                        model.setFieldType(row.getString("fdense_field_type"));
                        Map<String, Map<String, PrivacyEncryptModel>> entityMap = result.get(model.getEntityNumber());
                        if (entityMap == null) {
                            entityMap = new HashMap<>(8);
                            result.put(model.getEntityNumber(), entityMap);
                        }

                        fieldMap = entityMap.get(model.getFieldIdent());
                        if (fieldMap == null) {
                            fieldMap = new HashMap<>(6);
                            entityMap.put(model.getFieldIdent(), fieldMap);
                        }
                        // A second row with the same entity, field and locale replaces the first.
                        fieldMap.put(model.getFieldLocale(), model);
                        // FOLLOW rows are deferred because the field's default entry may come in a
                        // later row; their masked flag is decided only in the second pass.
                        if ("FOLLOW".equals(model.getDesensitizeRule())) {
                            Set<PrivacyEncryptModel> followFields = followFieldMap.get(model.getEntityNumber());
                            if (followFields == null) {
                                followFields = new HashSet<>(8);
                                followFieldMap.put(model.getEntityNumber(), followFields);
                            }
                            followFields.add(model);
                            continue;
                        }
                        model.setDesensitizeField(isDesensitizeModel(model, nonDesensitization));
                    }
                } catch (Throwable ex) {
                    th = ex;
                    throw ex;
                } finally {
                    if (rs != null)
                        if (th != null) {
                            try {
                                rs.close();
                            } catch (Throwable throwable) {
                                th.addSuppressed(throwable);
                            }
                        } else {
                            rs.close();
                        }
                }
            } catch (Exception e) {
                log.warn("privacycenter error", e);
                throw e;
            }

            // Second pass: each FOLLOW row takes the rule, plugin and type of its field's default
            // entry and gets its masked flag from them. Without a default entry the row is
            // removed, and the field too if it has no locales left.
            for (Map.Entry<String, Set<PrivacyEncryptModel>> entry : followFieldMap.entrySet()) {
                String entityNumber = entry.getKey();
                Set<PrivacyEncryptModel> followFields = entry.getValue();
                Map<String, Map<String, PrivacyEncryptModel>> entityMap = result.get(entityNumber);
                if (entityMap == null)
                    continue;
                for (PrivacyEncryptModel model : followFields) {
                    Map<String, PrivacyEncryptModel> fieldMap = entityMap.get(model.getFieldIdent());
                    PrivacyEncryptModel defaultModel = fieldMap.get("default");
                    //没有默认方案时移除跟随项
                    if (defaultModel == null) {
                        fieldMap.remove(model.getFieldLocale());
                        if (fieldMap.isEmpty())
                            entityMap.remove(model.getFieldIdent());
                        continue;
                    }
                    model.setDesensitizeRule(defaultModel.getDesensitizeRule());
                    model.setPlugin(defaultModel.getPlugin());
                    model.setDesensitizeType(defaultModel.getDesensitizeType());
                    model.setDesensitizeField(isDesensitizeModel(model, nonDesensitization));
                }
            }
            // An empty result is cached as an immutable empty map, so a missing configuration does
            // not trigger a query on every call.
            if (result.isEmpty())
                result = Collections.emptyMap();
            localMemoryCache.put(cacheKey, result);
            return result;
        }
    }

    /**
     * SYSTEM type: the rule is first mapped through nonDesensitization, so an id that points at
     * the NO rule becomes "NO"; it then masks only when the rule is non-empty and neither NO nor
     * FOLLOW. CUSTOM type masks when a plugin is named. Any other type does not mask.
     */
    private boolean isDesensitizeModel(PrivacyEncryptModel encryptModel, Map<String, String> nonDesensitization) {
        String rule = encryptModel.getDesensitizeRule();
        boolean isDesensitizeField;
        switch (encryptModel.getDesensitizeType()) {
            case "SYSTEM":
                rule = nonDesensitization.getOrDefault(rule, rule);
                isDesensitizeField = (StringUtils.isNotEmpty(rule) && !rule.equals("NO") && !rule.equals("FOLLOW"));
                break;
            case "CUSTOM":
                isDesensitizeField = (StringUtils.isNotEmpty(encryptModel.getPlugin()));
                break;
            default:
                isDesensitizeField = false;
                break;
        }
        return isDesensitizeField;
    }

    /**
     * Loads task rows of one type, cached under "ftask_type_" plus the type, so types 1 and 2 are
     * cached separately. The right join keeps task rows with no matching scheme row, but those
     * have no table name and are skipped. Only tasks with status 0, 1, 2 or 4 are included.
     */
    private Map<String, Map<String, PrivacyEncryptModel>> getIneffectiveTasks(String ftask_type) {
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_ISDATAMIGRATING);
        String cacheKey = "ftask_type_" + ftask_type;
        Map<String, Map<String, PrivacyEncryptModel>> result = (Map) localMemoryCache.get(cacheKey);
        if (result != null)
            return result;
        result = new HashMap<>(6);
        String sql = "SELECT C.fencrypt_table_name,C.fencrypt_field_name,C.fencrypt_field_ident,C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number,A.foldencrypt_type,A.ftask_type FROM T_PRIVACY_SCHEME_ENCRYPT C right join t_privacy_task A on C.fencrypt_table_name= A.ftable_name and C.fencrypt_field_name = A.ffield_name where (A.ftask_status = '0'  or A.ftask_status = '1' or A.ftask_status = '2'  or A.ftask_status = '4') and A.ftask_type = ?;";
        SqlParameter[] selectParas = new SqlParameter[1];
        // The single value is bound to the only placeholder in the statement.
        selectParas[0] = new SqlParameter(":ftask_type", Types.VARCHAR, ftask_type);
        try {
            DataSet rs = this.idb.queryDataSet("PrivacyEncryptService.getIneffectiveTasks", DBRoute.of("sys"), sql, selectParas);
            Throwable th = null;
            try {
                while (rs.hasNext()) {
                    Map<String, PrivacyEncryptModel> fieldMap;
                    Row row = rs.next();
                    String ftable_name = row.getString("fencrypt_table_name");
                    if (StringUtils.isEmpty(ftable_name))
                        continue;
                    fieldMap = result.get(ftable_name);
                    if (fieldMap == null) {
                        fieldMap = new HashMap<>(6);
                        result.put(ftable_name, fieldMap);
                    }
                    PrivacyEncryptModel model = new PrivacyEncryptModel();
                    String encryptAlgorithm;
                    // Type 1 rows take the scheme's current algorithm and other types take the
                    // task's old encryption type, so through getEncryptModelsByTable a type 2
                    // field is encoded with the old type.
                    if (String.valueOf(1).equals(row.getString("ftask_type"))) {
                        encryptAlgorithm = "fencrypt_algorithm";
                    } else {
                        encryptAlgorithm = "foldencrypt_type";
                    }
                    model.setEncryptAlgorithm(row.getString(encryptAlgorithm));
                    model.setVersion(row.getInteger("FVERSION"));
                    model.setEntityNumber(row.getString("fencrypt_entity_number"));
                    model.setFieldIdent(row.getString("fencrypt_field_ident"));
                    model.setTableName(ftable_name);
                    model.setFieldName(row.getString("fencrypt_field_name"));
                    // Maps here are plain HashMaps, so table and field lookups on this result are
                    // case-sensitive.
                    fieldMap.put(model.getFieldName(), model);
                }
                if (log.isInfoEnabled())
                    log.info("getIneffectiveTasks:" + SerializationUtils.toJsonString(result));
            } catch (Throwable ex) {
                th = ex;
                throw ex;
            } finally {
                if (rs != null)
                    if (th != null) {
                        try {
                            rs.close();
                        } catch (Throwable throwable) {
                            th.addSuppressed(throwable);
                        }
                    } else {
                        rs.close();
                    }
            }
        } catch (Exception e) {
            log.warn("privacycenter error", e);
            throw e;
        }
        // Empty results are cached as an immutable empty map, so the query is not repeated until
        // the entry expires or is cleared.
        if (result.isEmpty())
            result = Collections.emptyMap();
        localMemoryCache.put(cacheKey, result);
        return result;
    }

    /**
     * Loads every task row with status 2 or 5, whatever its type, into case-insensitive maps under
     * one cache key, using a double-checked lock. getEncryptFields refuses a table as soon as it
     * appears here.
     */
    private Map<String, Map<String, PrivacyEncryptModel>> getEffectiveTasks() {
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_ISDATAMIGRATING);
        String cacheKey = "geteffectiveTasks";
        Map<String, Map<String, PrivacyEncryptModel>> result = (Map) localMemoryCache.get(cacheKey);
        if (result != null)
            return result;
        synchronized (localMemoryCache) {
            result = (Map) localMemoryCache.get(cacheKey);
            if (result != null)
                return result;
            Map<String, Map<String, PrivacyEncryptModel>> tableMap = new CaseInsensitiveMap(8);
            String sql = "SELECT C.fencrypt_table_name,C.fencrypt_field_name,C.fencrypt_field_ident,C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number,A.foldencrypt_type, A.ftask_type FROM T_PRIVACY_SCHEME_ENCRYPT C right join t_privacy_task A on C.fencrypt_table_name= A.ftable_name and C.fencrypt_field_name = A.ffield_name where A.ftask_status = '2' or A.ftask_status = '5'"; //数据迁移中， 不允许重新操作
            try {
                DataSet rs = this.idb.queryDataSet("PrivacyEncryptService.geteffectiveTasks", DBRoute.of("sys"), sql);
                Throwable th = null;
                try {
                    while (rs.hasNext()) {
                        String encryptAlgorithm;
                        Row row = rs.next();
                        // The algorithm column is chosen as in getIneffectiveTasks: the current
                        // one for type 1, the old one otherwise.
                        if (String.valueOf(1).equals(row.getString("ftask_type"))) {
                            encryptAlgorithm = "fencrypt_algorithm";
                        } else {
                            encryptAlgorithm = "foldencrypt_type";
                        }
                        String ftable_name = row.getString("fencrypt_table_name");
                        if (StringUtils.isEmpty(ftable_name))
                            continue;
                        Map<String, PrivacyEncryptModel> fieldMap = tableMap.get(ftable_name);
                        if (fieldMap == null) {
                            fieldMap = new CaseInsensitiveMap(8);
                            tableMap.put(ftable_name, fieldMap);
                        }
                        PrivacyEncryptModel model = new PrivacyEncryptModel();
                        model.setEncryptAlgorithm(row.getString(encryptAlgorithm));
                        model.setVersion(row.getInteger("FVERSION"));
                        model.setEntityNumber(row.getString("fencrypt_entity_number"));
                        model.setFieldIdent(row.getString("fencrypt_field_ident"));
                        model.setTableName(ftable_name);
                        model.setFieldName(row.getString("fencrypt_field_name"));
                        fieldMap.put(model.getFieldName(), model);
                    }
                    if (log.isInfoEnabled())
                        log.info("geteffectiveTasks:" + SerializationUtils.toJsonString(tableMap));
                } catch (Throwable ex) {
                    th = ex;
                    throw ex;
                } finally {
                    if (rs != null)
                        if (th != null) {
                            try {
                                rs.close();
                            } catch (Throwable throwable) {
                                th.addSuppressed(throwable);
                            }
                        } else {
                            rs.close();
                        }
                }
            } catch (Exception e) {
                log.warn("privacycenter error", e);
                throw e;
            }
            if (tableMap.isEmpty())
                tableMap = Collections.emptyMap();
            localMemoryCache.put(cacheKey, tableMap);
            return tableMap;
        }
    }

    /**
     * Public hook consulted by getEncryptModelsByTableInternal; a false result hides every
     * encryption setting of the table.
     */
    public boolean checkBlackListEncrypt(String tableName) {
        return true;
    }

    /**
     * False when no language is enabled, or when the only enabled language is the default one; any
     * other case, including a single non-default language, counts as multi-language. The language
     * service is asked on every call.
     */
    private boolean isMultiEnv() {
        boolean isMultiEnv = true;
        List<EnabledLang> enableLangs = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
        if (enableLangs == null || enableLangs.isEmpty() || (enableLangs.size() == 1 && enableLangs.get(0).isDefault))
            isMultiEnv = false;
        return isMultiEnv;
    }

    /**
     * Each call builds a fresh config (timeout 600, at most 1000 items) and asks for the region
     * named by the prefix plus type, scoped to the current request's account, so different
     * accounts never share cached settings.
     */
    protected LocalMemoryCache getLocalCache(final String type) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(600);
        info.setMaxItemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(), PRIVACY_ENCRYPT_SERVICE_REGION + type, info);
    }

    /**
     * Reads records of privacy_desen_rules whose number is "NO", mapping id to number, so every
     * value in the result is "NO". The result is not cached and is reloaded each time the masking
     * cache is rebuilt.
     */
    private Map<String, String> loadNoDesensitizationRules() {
        DataSet dataSet = QueryServiceHelper.queryDataSet("loadDesensitizationRules", "privacy_desen_rules", "id,number", new QFilter[] { new QFilter(
                        "number", "=", "NO") }, null);
        Throwable th = null;
        try {
            Map<String, String> strategyMap = new HashMap<>(16);
            while (dataSet.hasNext()) {
                Row data = dataSet.next();
                String number = data.getString("number");
                strategyMap.put(data.getString("id"), number);
            }
            return strategyMap;
        } catch (Throwable ex) {
            th = ex;
            throw ex;
        } finally {
            if (dataSet != null)
                if (th != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable throwable) {
                        th.addSuppressed(throwable);
                    }
                } else {
                    dataSet.close();
                }
        }
    }

    /**
     * The two query shapes the loaders need, plain SQL and SQL with positional parameters, kept
     * behind one interface so that the idb field can route them.
     */
    interface IDB {
        DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql);

        DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, SqlParameter[] params);
    }
}

/*
 * Writes, updates and deletes rows in a business table's _py privacy table, one row per business
 * id, field and locale. update tries an UPDATE per model and collects models that matched no row,
 * then passes them to insert, so it works as an upsert. When the permission service reports search
 * support, insert and update first have the shared encryption service build each model's fuzzy
 * hash. Both record the current user from RequestContext, which must be set on the calling thread.
 */
package kd.bos.privacy.utils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.privacy.service.PrivacyTableBuilderService;
import kd.bos.util.StringUtils;

/**
 * 隐私表的写入：行按 (fbizid, ffield, flocaleid) 定位，空语言与null视为同一语言
 */
public class PrivacyDBUtils {

    /**
     * One shared instance serves every call of insert and update for building fuzzy hashes.
     */
    private static final PrivacyEncryptService privacyService = new PrivacyEncryptService();

    public static void insert(DBRoute dbRoute, String tableName, List<PrivacyDataModel> models, boolean isMultilanguage) {
        if (models == null || models.isEmpty()) {
            return;
        }
        // Asked once per call, so every model in one batch is handled the same way.
        boolean supportSearch = PrivacyDataCenterManager.getPermissionService().isSupportSearch();
        String sql = "INSERT INTO " + PrivacyTableBuilderService.buildPrivacyTableName(tableName)
                + " (fpkid, fbizid, flocaleid, fdata, fhash, ffuzzyhash, ffield, fcreatorid, fmodifierid, fmodifytime, fcreatetime,"
                + " fversion, fencrypt, fshardingid, ffieldtype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Used as both creator and modifier of every inserted row.
        long userId = RequestContext.get().getCurrUserId();
        List<Object[]> rows = new ArrayList<>(models.size());
        for (PrivacyDataModel model : models) {
            // 支持模糊搜索时写入模糊哈希
            if (supportSearch) {
                // Must run before the model's fuzzy hash is read for the parameters below; when
                // search is unsupported, whatever the model already holds is written.
                privacyService.buildFuzzyHash(model);
            }
            // Taken per model, so within one row the create and modify times are equal.
            Date now = new Date();
            // Each row gets a new string fpkid; fbizid is bound as VARCHAR when the business id is
            // a String and as BIGINT otherwise.
            rows.add(new SqlParameter[] {
                    new SqlParameter(":fpkid", Types.VARCHAR, DB.genStringId(PrivacyTableBuilderService.buildPrivacyTableName(tableName))),
                    new SqlParameter(":fbizid", model.getBizId() instanceof String ? Types.VARCHAR : Types.BIGINT, model.getBizId()),
                    new SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId()),
                    new SqlParameter(":fdata", Types.VARCHAR, model.getEncryptValue()),
                    new SqlParameter(":fhash", Types.VARCHAR, model.getHash()),
                    new SqlParameter(":ffuzzyhash", Types.VARCHAR, model.getFuzzyHash()),
                    new SqlParameter(":ffield", Types.VARCHAR, model.getFieldName()),
                    new SqlParameter(":fcreatorid", Types.BIGINT, userId),
                    new SqlParameter(":fmodifierid", Types.BIGINT, userId),
                    new SqlParameter(":fmodifytime", Types.TIMESTAMP, now),
                    new SqlParameter(":fcreatetime", Types.TIMESTAMP, now),
                    new SqlParameter(":fversion", Types.INTEGER, model.getVersion()),
                    new SqlParameter(":fencrypt", Types.VARCHAR, model.getEncrypt()),
                    new SqlParameter(":fshardingid", Types.VARCHAR, model.getShardingId()),
                    new SqlParameter(":ffieldtype", Types.INTEGER, model.getFieldType()) });
        }
        // All rows go in one batch after the loop.
        DB.executeBatch(dbRoute, sql, rows);
    }

    /**
     * 更新隐私行，没有对应的行时新增
     */
    public static void update(DBRoute dbRoute, String tableName, List<PrivacyDataModel> models, boolean isMultilanguage) {
        if (models == null || models.isEmpty()) {
            return;
        }
        boolean supportSearch = PrivacyDataCenterManager.getPermissionService().isSupportSearch();
        // Example: with two models of which only one has a stored row, the first UPDATE affects
        // one row and the second affects zero, so one model is inserted afterwards.
        List<PrivacyDataModel> missing = new ArrayList<>();
        for (PrivacyDataModel model : models) {
            if (supportSearch) {
                privacyService.buildFuzzyHash(model);
            }
            SqlBuilder sb = new SqlBuilder();
            sb.append("UPDATE " + PrivacyTableBuilderService.buildPrivacyTableName(tableName)
                    + " SET fdata = ?, fhash = ?, ffuzzyhash = ?, fencrypt = ?, fversion = ?, ffieldtype = ?, fmodifierid = ?, fmodifytime = ?",
                    model.getEncryptValue(), model.getHash(), model.getFuzzyHash(), model.getEncrypt(), model.getVersion(),
                    model.getFieldType(), RequestContext.get().getCurrUserId(), new Date());
            // The row is located by business id and field; appendLocale then adds the locale
            // condition.
            sb.append("WHERE fbizid = ? AND ffield = ?", model.getBizId(), model.getFieldName());
            appendLocale(sb, model.getLocaleId());
            // A zero row count means no row exists for this id, field and locale, so the model is
            // queued for insert.
            if (DB.update(dbRoute, sb) == 0) {
                missing.add(model);
            }
        }
        insert(dbRoute, tableName, missing, isMultilanguage);
    }

    /**
     * 删除业务行的隐私数据，多语言行只删除对应语言
     */
    public static void delete(DBRoute dbRoute, String tableName, List<PrivacyDataModel> models, boolean isMultilanguage) {
        if (models == null || models.isEmpty()) {
            return;
        }
        for (PrivacyDataModel model : models) {
            SqlBuilder sb = new SqlBuilder();
            // No ffield condition is added, so every field's row for the business id is removed.
            sb.append("DELETE FROM " + PrivacyTableBuilderService.buildPrivacyTableName(tableName) + " WHERE fbizid = ?", model.getBizId());
            // Without multilanguage, rows of all locales for the business id are removed.
            if (isMultilanguage) {
                appendLocale(sb, model.getLocaleId());
            }
            DB.update(dbRoute, sb);
        }
    }

    private static void appendLocale(SqlBuilder sb, String localeId) {
        // Null and "" are treated alike and match rows whose flocaleid is NULL or empty, so rows
        // written without a locale are found either way.
        if (StringUtils.isEmpty(localeId)) {
            sb.append("AND (flocaleid IS NULL OR flocaleid = '')");
        } else {
            sb.append("AND flocaleid = ?", localeId);
        }
    }

    /**
     * 主键参数，类型为主键列的JDBC类型
     */
    public static List<SqlParameter> getPKs(Object[] oids, int dbType) {
        // One parameter per id, in input order, all bound as :fbizid with the given JDBC type; an
        // empty array gives an empty list.
        List<SqlParameter> pks = new ArrayList<>(oids.length);
        for (Object oid : oids) {
            pks.add(new SqlParameter(":fbizid", dbType, oid));
        }
        return pks;
    }
}

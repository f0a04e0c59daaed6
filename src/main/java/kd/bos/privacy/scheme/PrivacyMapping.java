/*
 * Resolves which encryption setting applies to a business table column by reading
 * t_privacy_scheme_encrypt on the sys route into a PrivacyEncryptModel. Privacy table names come
 * from PrivacyTableBuilderService, so both classes share the same _py naming.
 */
package kd.bos.privacy.scheme;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.service.PrivacyTableBuilderService;

/**
 * 业务表字段与加密方案的映射
 */
public class PrivacyMapping {

    public static String buildPrivacyTableName(String tableName) {
        return PrivacyTableBuilderService.buildPrivacyTableName(tableName);
    }

    /**
     * 查询字段当前的加密配置，没有配置时返回null
     */
    public static PrivacyEncryptModel queryPrivacyEncrypt(String tableName, String fieldName) {
        // Both names are compared in lower case on the database side, so "T_DEMO_MEMBER" and
        // "t_demo_member" find the same row.
        String sql = "select fencrypt_algorithm,fversion,fencrypt_entity_number,fencrypt_field_ident,fencrypt_table_name,fencrypt_field_name"
                + " from t_privacy_scheme_encrypt where lower(fencrypt_table_name) = ? and lower(fencrypt_field_name) = ?";
        Object[] params = new Object[] { tableName.toLowerCase(Locale.ENGLISH), fieldName.toLowerCase(Locale.ENGLISH) };
        try (DataSet ds = DB.queryDataSet("PrivacyMapping.queryPrivacyEncrypt", DBRoute.of("sys"), sql, params)) {
            // Returns null when no row matches; when several rows match, only the first is turned
            // into a model.
            if (!ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            PrivacyEncryptModel model = new PrivacyEncryptModel();
            model.setEncryptAlgorithm(row.getString("fencrypt_algorithm"));
            model.setVersion(row.getInteger("fversion"));
            model.setEntityNumber(row.getString("fencrypt_entity_number"));
            model.setFieldIdent(row.getString("fencrypt_field_ident"));
            model.setTableName(row.getString("fencrypt_table_name"));
            model.setFieldName(row.getString("fencrypt_field_name"));
            return model;
        }
    }
}

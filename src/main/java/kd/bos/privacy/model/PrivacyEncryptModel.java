/*
 * Mutable bean for one field's privacy settings in a scheme, covering encryption (algorithm,
 * version, target table and column) and masking (type, rule, locale, field type, plugin).
 * PrivacyMapping.queryPrivacyEncrypt fills only the algorithm, version, entity number, field
 * ident, table name and field name; the other members keep their defaults.
 */
package kd.bos.privacy.model;

/**
 * 隐私方案中一个字段的加密与脱敏配置
 */
public class PrivacyEncryptModel {
    /**
     * A long defaulting to 0, since neither the query in PrivacyMapping nor any constructor sets
     * it.
     */
    private long schemeId;
    private String desensitizeType;
    /**
     * Holds a rule id or number; DesensitizeStrategyFactory.getStrategy accepts either form.
     */
    private String desensitizeRule;
    private String entityNumber;
    private String fieldIdent;
    private String fieldLocale;
    private String fieldType;
    /**
     * Primitive boolean, so it reads false until a setter is called.
     */
    private boolean desensitizeField;
    private String plugin;
    private String encryptAlgorithm;
    /**
     * Boxed Integer, unlike the primitive members, so it can be null when no version is known.
     */
    private Integer version;
    /**
     * Business table and column names as stored in t_privacy_scheme_encrypt, keeping their case;
     * PrivacyMapping compares them in lower case.
     */
    private String tableName;
    private String fieldName;

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getDesensitizeType() {
        return desensitizeType;
    }

    public void setDesensitizeType(String desensitizeType) {
        this.desensitizeType = desensitizeType;
    }

    public String getDesensitizeRule() {
        return desensitizeRule;
    }

    public void setDesensitizeRule(String desensitizeRule) {
        this.desensitizeRule = desensitizeRule;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldIdent() {
        return fieldIdent;
    }

    public void setFieldIdent(String fieldIdent) {
        this.fieldIdent = fieldIdent;
    }

    public String getFieldLocale() {
        return fieldLocale;
    }

    public void setFieldLocale(String fieldLocale) {
        this.fieldLocale = fieldLocale;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isDesensitizeField() {
        return desensitizeField;
    }

    public void setDesensitizeField(boolean desensitizeField) {
        this.desensitizeField = desensitizeField;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    public void setEncryptAlgorithm(String encryptAlgorithm) {
        this.encryptAlgorithm = encryptAlgorithm;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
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
}

// Stand-in for the host platform: one privacy value (plain, encrypted, masked) of a business row's field, as the host hands it to the privacy services.
package kd.bos.db.privacy.model;

public class PrivacyDataModel {
    private String id;
    private Object bizId;
    private String tableName;
    private String fieldName;
    private Object value;
    private String localeId;
    private String encrypt;
    private String encryptValue;
    private String desensitizeValue;
    private Integer fieldType;
    private String hash;
    private String fuzzyHash;
    private Integer version;
    private Object shardingId;
    private String commonLang;
    private String dataClassify;
    private Long pageTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getBizId() {
        return bizId;
    }

    public void setBizId(Object bizId) {
        this.bizId = bizId;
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public String getEncryptValue() {
        return encryptValue;
    }

    public void setEncryptValue(String encryptValue) {
        this.encryptValue = encryptValue;
    }

    public String getDesensitizeValue() {
        return desensitizeValue;
    }

    public void setDesensitizeValue(String desensitizeValue) {
        this.desensitizeValue = desensitizeValue;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public void setFieldType(Integer fieldType) {
        this.fieldType = fieldType;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFuzzyHash() {
        return fuzzyHash;
    }

    public void setFuzzyHash(String fuzzyHash) {
        this.fuzzyHash = fuzzyHash;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Object getShardingId() {
        return shardingId;
    }

    public void setShardingId(Object shardingId) {
        this.shardingId = shardingId;
    }

    public String getCommonLang() {
        return commonLang;
    }

    public void setCommonLang(String commonLang) {
        this.commonLang = commonLang;
    }

    public String getDataClassify() {
        return dataClassify;
    }

    public void setDataClassify(String dataClassify) {
        this.dataClassify = dataClassify;
    }

    public Long getPageTime() {
        return pageTime;
    }

    public void setPageTime(Long pageTime) {
        this.pageTime = pageTime;
    }
}

/*
 * Carries a business table name and its primary key type into PrivacyTableBuilderService, where
 * only "text" gives a VARCHAR(36) fbizid column and any other value gives BIGINT.
 */
package kd.bos.privacy.model;

/**
 * 建立隐私表所需的业务表信息，主键类型为 long 或 text
 */
public class PrivacyTableModel {
    private String tableName;
    private String pkType;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPkType() {
        return pkType;
    }

    public void setPkType(String pkType) {
        this.pkType = pkType;
    }
}

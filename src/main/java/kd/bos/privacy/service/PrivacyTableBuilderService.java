/*
 * Creates the shadow table that holds a business table's privacy rows, named by appending _py to
 * the business table name. buildPrivacyTable walks an entity's items and calls
 * createPrivacyDataTable for each item's table. That method returns early when the shadow table
 * already exists, so calling it again creates nothing new.
 */
package kd.bos.privacy.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.privacy.model.PrivacyTableModel;

/**
 * 隐私表（影子表）建表服务，业务表 T 的隐私数据存放在 T_py 中
 */
public class PrivacyTableBuilderService {

    private static final Log log = LogFactory.getLog(PrivacyTableBuilderService.class);

    public static String buildPrivacyTableName(String tableName) {
        // Plain concatenation with no case change: "t_demo_member" gives "t_demo_member_py".
        return tableName + "_py";
    }

    /**
     * 隐私表不存在时建表，fbizid 的类型随业务表主键类型
     */
    public static void createPrivacyDataTable(DBRoute dbRoute, PrivacyTableModel model) {
        String privacyTableName = buildPrivacyTableName(model.getTableName());
        // Existing tables are returned from untouched, so their columns are never changed here
        // even if they differ from the statement below.
        if (DB.exitsTable(dbRoute, privacyTableName)) {
            return;
        }
        // Only the exact string "text" selects VARCHAR(36); null or any other value selects
        // BIGINT.
        String bizIdType = "text".equals(model.getPkType()) ? "VARCHAR(36)" : "BIGINT";
        // The fifteen columns here are the same ones that PrivacyDBUtils.insert writes, so both
        // must change together.
        String sql = "CREATE TABLE " + privacyTableName + " (fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fbizid " + bizIdType
                + ", flocaleid VARCHAR(20), fdata CLOB, fhash VARCHAR(128), ffuzzyhash CLOB, ffield VARCHAR(60)"
                + ", fcreatorid BIGINT, fmodifierid BIGINT, fmodifytime TIMESTAMP, fcreatetime TIMESTAMP, fversion INT"
                + ", fencrypt VARCHAR(50), fshardingid VARCHAR(300), ffieldtype INT)";
        DB.execute(dbRoute, sql);
        log.info("create privacy table " + privacyTableName);
    }

    /**
     * 为实体的主实体和各分录表建立隐私表
     */
    public static void buildPrivacyTable(EntityMetadata entityMetadata) {
        // Every item's table is created on the one route derived from the entity's route key.
        DBRoute dbRoute = DBRoute.of(entityMetadata.getDBRouteKey());
        for (EntityItem item : entityMetadata.getItems()) {
            PrivacyTableModel model = new PrivacyTableModel();
            model.setTableName(item.getTableName());
            model.setPkType(item.getPkType());
            createPrivacyDataTable(dbRoute, model);
        }
    }
}

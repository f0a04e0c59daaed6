/*
 * Runs an end-to-end demonstration of the privacy features against the sys route, printing one
 * aligned line per step. It first sets up the thread's request context and the tenant's encryption
 * and masking switches. It then loads the business table and inserts one scheme that encrypts a
 * column and masks another by rule, and migrates existing rows through the task service, polling
 * until the tasks end. It stores a new row's private value through the store service, finds that
 * row by its plaintext value, reads it back and masks it. Every step depends on the rows and
 * switches set up by the steps before it.
 */
package kd.bos.privacy.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.SaveDataTable;
import kd.bos.dataentity.metadata.SaveMetaRow;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.privacy.IPrivacyTaskService;
import kd.bos.service.ServiceFactory;

/**
 * 宿主的部分：设置上下文与开关，配置加密与脱敏方案，执行加密任务，再按宿主的方式保存、查找、读取并脱敏一条会员数据
 */
public class PrivacyExample {

    /**
     * The tenant id also prefixes the switch property names below, so these properties only take
     * effect for a context whose tenant id is this value.
     */
    private static final String TENANT = "demo";

    /**
     * All demo SQL, including the helpers column and waitForTask, runs on this single route.
     */
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * The same id keys the scheme config row, its encrypt and masking entries, the tasks created
     * for it and the polling query in waitForTask.
     */
    private static final long SCHEME_ID = 9001L;

    public static void main(String[] args) throws Exception {
        System.setProperty("kd.log.level", "WARN");

        // 1. 请求上下文与租户的加密、脱敏中心开关
        RequestContext rc = new RequestContext();
        rc.setAccountId("demo_account");
        rc.setTenantId(TENANT);
        rc.setCurrUserId(1L);
        rc.setUserName("admin");
        // Binds the context to this thread; code such as PrivacyDBUtils later reads the current
        // user id from RequestContext.get(), so this must come first.
        RequestContext.set(rc);
        // Both switches are set before PrivacyDataCenterManager.isEnable() is printed on the next
        // statement, so the printed value reflects them.
        System.setProperty(TENANT + "_privacyencrycenter.enable", "true");
        System.setProperty(TENANT + "_privacydesencenter.enable", "true");
        print("context", "tenant=" + rc.getTenantId() + ", account=" + rc.getAccountId() + ", user=" + rc.getCurrUserId()
                + ", privacy enabled=" + PrivacyDataCenterManager.isEnable());

        // 2. 业务表与数据
        DB.execute(ROUTE, readResource("db/demo_member.sql"));
        // Prints the phone column before migration, as a baseline to compare with the column after
        // the encryption task.
        print("business rows", String.valueOf(column("select fphone from t_demo_member order by fid")));

        // 3. 方案配置：手机号加密（权限服务的加密方案1001），身份证号按规则脱敏
        DB.execute(ROUTE, "INSERT INTO t_privacy_scheme_config (fid, fnumber, fname) VALUES (?, ?, ?)", SCHEME_ID, "demo_scheme",
                "demo scheme");
        // Maps table t_demo_member column fphone to entity demo_member field phone; values are
        // positional, so their order must match the column list.
        DB.execute(ROUTE, "INSERT INTO t_privacy_scheme_encrypt (fentryid, fid, fapp_route, fencrypt_entity_number, fencrypt_entity_name,"
                + " fencrypt_field_ident, fencrypt_field_desc, fencrypt_field_type, fencrypt_table_name, fencrypt_field_name,"
                + " fencrypt_algorithm, fversion, fencrypt_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                DB.genLongId("t_privacy_scheme_encrypt"), SCHEME_ID, "sys", "demo_member", "member", "phone", "phone", 12,
                "t_demo_member", "fphone", "1001", 1, "0");
        // The pattern replaces each word character that has at least six word characters before it
        // and four after it. An 18-character id therefore keeps its first six and last four
        // characters, and its middle 18 - 6 - 4 = 8 characters become asterisks.
        DB.execute(ROUTE, "INSERT INTO t_privacy_desen_rules (fid, fnumber, fname, fpattern, freplacement) VALUES (?, ?, ?, ?, ?)",
                "idcard_rule", "IDCARD", "id card", "(?<=\\w{6})\\w(?=\\w{4})", "*");
        DB.execute(ROUTE, "INSERT INTO t_privacy_scheme_desen (fentryid, fid, fdense_entity_number, fdense_field_ident, fdensefieldlocale,"
                + " fdense_field_type, fdesensitize_type, fdesensitize_rule, fdesensitiz_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                DB.genLongId("t_privacy_scheme_desen"), SCHEME_ID, "demo_member", "idcard", "", "12", "SYSTEM", "IDCARD", "1");
        print("scheme", "scheme " + SCHEME_ID + ": encrypt t_demo_member.fphone with 1001, mask demo_member.idcard with rule IDCARD");

        // 4. 加密任务：迁移已有数据到隐私表
        IPrivacyTaskService taskService = ServiceFactory.getService(IPrivacyTaskService.class);
        // The same one-element list is passed to both task calls so they act on the same scheme.
        List<Long> schemeIds = Collections.singletonList(SCHEME_ID);
        // Tasks are saved before executeTask, which runs only the scheme's tasks not yet executed;
        // calling them in the other order would find nothing to run.
        taskService.saveEncryptTask(schemeIds);
        print("task saved", "tasks " + column("select fid from t_privacy_task where fschemeid = ?", SCHEME_ID));
        taskService.executeTask(schemeIds);
        // Blocks up to 60000 ms, polling every 200 ms, so at most about 300 polls; throws if any
        // task fails or the time runs out.
        print("task ended", "status " + waitForTask(60000L));
        print("business column", String.valueOf(column("select fphone from t_demo_member order by fid")));
        // The privacy table name is the business table name plus _py; get(0) throws if migration
        // wrote no fphone row.
        print("cipher text", String.valueOf(column("select fdata from t_demo_member_py where ffield = ? order by fbizid", "fphone").get(0)));

        // 5. 保存一条新数据：业务行不存手机号，隐私数据交给存储服务
        MainEntityType type = EntityMetadataCache.getDataEntityType("demo_member");
        DataEntityTypeMap typeMap = DataManagerUtils.getDataManager(type).getDataEntityTypeMap();
        DbMetadataTable dbTable = typeMap.getDbTable();
        long newId = 4L;
        String phone = "13912345678";
        String idCard = "320101199512120011";
        // The business row gets a single space instead of the phone; the plaintext goes only into
        // the values map handed to the store service.
        DB.execute(ROUTE, "INSERT INTO t_demo_member (fid, fname, fphone, fidcard) VALUES (?, ?, ?, ?)", newId, "Zhao Liu", " ", idCard);
        DynamicObject member = new DynamicObject(type);
        member.set("id", newId);
        Map<String, Object> values = new HashMap<>();
        values.put("fname", "Zhao Liu");
        values.put("fphone", phone);
        values.put("fidcard", idCard);
        List<IColumnValuePair> dirty = new ArrayList<>();
        // Only the first table group's columns are scanned, and a column becomes a dirty pair only
        // when its exact name is a key of values; other columns are left out of the save row.
        for (DbMetadataColumn col : dbTable.getColumnsByTableGroup().get(0).item2) {
            if (values.containsKey(col.getName())) {
                dirty.add(new SyncColumnValuePair(col, values.get(col.getName()), member));
            }
        }
        // An Insert row keyed by the primary key pair for newId, carrying only the dirty pairs
        // built above.
        SaveMetaRow row = new SaveMetaRow(RowOperateType.Insert, new SyncColumnValuePair(dbTable.getPrimaryKey(), newId, member), null, dirty);
        // One table holding one row, with the matching id list; the store service decides which of
        // the dirty columns go to the privacy table.
        PrivacyDataCenterManager.getStoreService().savePrivacyData(ROUTE, new SaveDataTable(dbTable, new ISaveMetaRow[] { row }, null),
                Collections.singletonList((Object) newId), Collections.emptyMap());
        // Lists the ffield value of each privacy row now stored for the new id.
        print("saved", "id " + newId + ", privacy rows " + column("select ffield from t_demo_member_py where fbizid = ?", newId));

        // 6. 按明文手机号查找
        DBPrivacyDataModel query = new DBPrivacyDataModel();
        query.setTableName("t_demo_member");
        query.setFiledName("fphone");
        // The plaintext phone is handed over as the search value; the lookup runs against the
        // hashes stored in the privacy table.
        query.setHashValue(phone);
        query.setFuzzySearch("0");
        print("found", "ids " + PrivacyDataCenterManager.getQueryService().hashQuery(ROUTE, Arrays.asList(query)) + " for phone " + phone);

        // 7. 读取：把明文回填到数据包
        DynamicObject loaded = new DynamicObject(type);
        loaded.set("id", newId);
        // Fills the loaded object in place; only its id is set beforehand, so the phone printed
        // next comes from the privacy data.
        PrivacyDataCenterManager.getQueryService().read(ROUTE, typeMap, new Object[] { loaded });
        print("read back", "phone " + loaded.get("phone"));

        // 8. 脱敏显示身份证号
        IPrivacyCenterService centerService = ServiceFactory.getService(IPrivacyCenterService.class);
        // The plaintext id card is passed as the value to mask, together with the field's
        // property, the loaded object and the "FORM" argument.
        Object masked = centerService.getDesensitizeValue(type.getProperty("idcard"), null, "FORM", loaded, idCard);
        print("masked id card", String.valueOf(masked));
    }

    private static void print(String step, String result) {
        // %-16s pads the label to 16 characters so results line up; "business column:" is exactly
        // 16 characters, and a longer label would push its result right.
        System.out.println(String.format("%-16s %s", step + ":", result));
    }

    /**
     * Returns the first column of each result row in query order, or an empty list when there are
     * no rows; try-with-resources closes the DataSet even when reading throws.
     */
    private static List<Object> column(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("PrivacyExample.column", ROUTE, sql, params)) {
            while (ds.hasNext()) {
                values.add(ds.next().get(0));
            }
        }
        return values;
    }

    /** 等待方案的任务结束（3 完成，4 失败），最多 timeoutMillis 毫秒 */
    private static Object waitForTask(long timeoutMillis) throws InterruptedException {
        // The deadline is fixed once, so the time spent in queries counts against the timeout
        // along with the sleeps.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            List<Object> status = column("select ftask_status from t_privacy_task where fschemeid = ?", SCHEME_ID);
            // Any failed task ends the wait at once, even if other tasks finished, and the message
            // carries the error logs of every task of the scheme.
            if (status.contains(4)) {
                throw new IllegalStateException("task failed: " + column("select ferrorlogs from t_privacy_task where fschemeid = ?", SCHEME_ID));
            }
            // The isEmpty check is needed because allMatch on an empty list is true; without it
            // the wait would end before any task row exists.
            if (!status.isEmpty() && status.stream().allMatch(s -> Integer.valueOf(3).equals(s))) {
                return status;
            }
            Thread.sleep(200L);
        }
        throw new IllegalStateException("task did not end within " + timeoutMillis + " ms");
    }

    private static String readResource(String resource) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one token; an empty resource makes next() throw NoSuchElementException.
        try (Scanner scanner = new Scanner(Thread.currentThread().getContextClassLoader().getResourceAsStream(resource), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}

/*
 * Runs the data migration tasks end to end on three demo customers, in a fixed order, because each
 * test starts from the state the previous one left. Test 1 encrypts t_demo_customer.fphone under
 * scheme 81 with algorithm 1001, test 2 switches it to 1002, and test 3 decrypts it back. The
 * later tests insert task rows directly through insertTask, mostly for scheme 82, and check
 * failure handling, PrivacyTaskUtils, common-language skipping, saving across schemes and paging
 * of privacy rows. Task execution runs in the background, so tests poll the task table through
 * awaitEnd and status, and strings() reads query results as text.
 */
package kd.bos.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.task.DecodeTask;
import kd.bos.privacy.task.EncodeTask;
import kd.bos.privacy.task.ExchangeTask;
import kd.bos.privacy.utils.PrivacyTaskUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 作业8：数据迁移任务（加密、算法切换、解密，任务失败与任务工具）
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PrivacyTaskTest {

    private static final String TENANT = "t_task";
    private static final long SCHEME = 81L;
    private static final long OTHER = 82L;
    /**
     * These are the plain phones of customers BASE_ID, BASE_ID + 1 and BASE_ID + 2, in the order
     * that decryptedPhones and the fid-sorted queries return them.
     */
    private static final String[] PHONES = { "13800000001", "13800000002", "13800000003" };
    private static final long BASE_ID = 8100L;

    /**
     * Resolved once in setUp and shared by all the ordered tests.
     */
    private static IPrivacyTaskService tasks;
    private static IPrivacyEncryptService encrypt;

    @BeforeAll
    public static void setUp() {
        PrivacyTestSupport.runScript("db/demo_customer.sql");
        // The privacy table is dropped so that test 1 can check that saving an encrypt task
        // creates it.
        DB.execute(PrivacyTestSupport.SYS, "DROP TABLE IF EXISTS t_demo_customer_py");
        PrivacyTestSupport.deleteAll("t_demo_customer", "t_privacy_task", "t_privacy_task_l", "t_privacy_scheme_encrypt",
                "t_privacy_scheme_config");
        // The phones start out as plain values in the business table, and the encrypt task has to
        // move them.
        for (int i = 0; i < PHONES.length; i++) {
            DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_demo_customer (fid, fname, fphone) VALUES (?, ?, ?)", BASE_ID + i,
                    "c" + i, PHONES[i]);
        }
        // fphone uses algorithm 1001 and fidcard gets NO, so tasks are expected only for fphone.
        PrivacyTestSupport.encryptRow(SCHEME, "demo_customer", "t_demo_customer", "fphone", "phone", "1001", "0", 12);
        PrivacyTestSupport.encryptRow(SCHEME, "demo_customer", "t_demo_customer", "fidcard", "idcard", "NO", "0", 12);
        tasks = ServiceFactory.getService(IPrivacyTaskService.class);
        encrypt = PrivacyDataCenterManager.getEncryptService();
    }

    @BeforeEach
    public void login() {
        // Logs in before every test with both centres on.
        PrivacyTestSupport.login(TENANT, 1L, true, true);
    }

    @AfterAll
    public static void cleanUp() {
        DB.execute(PrivacyTestSupport.SYS, "DROP TABLE IF EXISTS t_demo_customer_py");
        PrivacyTestSupport.deleteAll("t_demo_customer", "t_privacy_task", "t_privacy_task_l", "t_privacy_scheme_encrypt",
                "t_privacy_scheme_config");
        PrivacyTestSupport.clearCaches();
    }

    @Test
    @Order(1)
    public void anEncryptTaskMovesThePlainValuesIntoThePrivacyTable() throws Exception {
        assertFalse(DB.exitsTable(PrivacyTestSupport.SYS, "t_demo_customer_py"));
        // Saving records one task of type 1 and status 0, for fphone only, and creates
        // t_demo_customer_py.
        tasks.saveEncryptTask(Collections.singletonList(SCHEME));
        assertEquals(Collections.singletonList("1,0,fphone"),
                strings("select ftask_type || ',' || ftask_status || ',' || ffield_name from t_privacy_task"));
        assertTrue(DB.exitsTable(PrivacyTestSupport.SYS, "t_demo_customer_py"));
        // A second save while that task is unfinished is refused.
        KDException busy = assertThrows(KDException.class, () -> tasks.saveEncryptTask(Collections.singletonList(SCHEME)));
        assertTrue(busy.getMessage().contains("有任务未执行完，无法新增任务"), busy.getMessage());

        // executeTask returns before the work ends. While status 2 holds, getEncryptFields on the
        // table throws the migration-in-progress error.
        tasks.executeTask(Collections.singletonList(SCHEME));
        PrivacyTestSupport.waitFor("a running task", () -> status(SCHEME) == 2, 60_000);
        KDException refused = assertThrows(KDException.class, () -> encrypt.getEncryptFields("t_demo_customer"));
        assertTrue(refused.getMessage().contains("数据迁移任务处理中"), refused.getMessage());
        awaitEnd(SCHEME);

        // After status 3 the business column is empty, read as "null" by strings(). Each privacy
        // row decrypts to its phone under 1001, and the scheme row's fencrypt_status is 1.
        assertEquals(3, status(SCHEME));
        assertEquals(Arrays.asList("null", "null", "null"), strings("select fphone from t_demo_customer order by fid"));
        assertEquals(Arrays.asList(PHONES), decryptedPhones("1001"));
        assertEquals(Collections.singletonList("1"),
                strings("select fencrypt_status from t_privacy_scheme_encrypt where fencrypt_field_name = 'fphone'"));
        // Polls for up to ten seconds until getEncryptFields stops throwing and lists fphone
        // again. An exception counts as not yet.
        PrivacyTestSupport.waitFor("the refusal to end", () -> {
            try {
                return encrypt.getEncryptFields("t_demo_customer").contains("fphone");
            } catch (KDException e) {
                return false;
            }
        }, 10_000);
        // Encrypting a field that is already encrypted is refused, with a different message.
        KDException again = assertThrows(KDException.class, () -> tasks.saveEncryptTask(Collections.singletonList(SCHEME)));
        assertTrue(again.getMessage().contains("已经加密无法再次加密"), again.getMessage());
    }

    @Test
    @Order(2)
    public void anExchangeTaskReEncryptsEveryPrivacyRowWithTheNewScheme() throws Exception {
        // The scheme's algorithm is changed directly in the table, and a type 3 task is queued by
        // hand to move the existing rows to 1002.
        DB.execute(PrivacyTestSupport.SYS,
                "UPDATE t_privacy_scheme_encrypt SET fencrypt_algorithm = '1002' WHERE fencrypt_field_name = 'fphone'");
        insertTask(SCHEME, 3, "fphone", "phone", 0);

        tasks.executeTask(Collections.singletonList(SCHEME));
        awaitEnd(SCHEME);

        // Every privacy row now names 1002 and still decrypts to the same phones.
        assertEquals(Arrays.asList("1002", "1002", "1002"), strings("select fencrypt from t_demo_customer_py order by fbizid"));
        assertEquals(Arrays.asList(PHONES), decryptedPhones("1002"));
    }

    @Test
    @Order(3)
    public void aDecryptTaskPutsThePlainValuesBack() throws Exception {
        // The decrypt task is saved through the service and then run. Afterwards the phones are
        // back in the business table and no fphone rows remain in the privacy table.
        tasks.saveDecryptTask(Collections.singletonList(SCHEME));
        tasks.executeTask(Collections.singletonList(SCHEME));
        awaitEnd(SCHEME);

        assertEquals(3, status(SCHEME));
        assertEquals(Arrays.asList(PHONES), strings("select fphone from t_demo_customer order by fid"));
        assertEquals(Collections.emptyList(), strings("select fpkid from t_demo_customer_py where ffield = 'fphone'"));
    }

    @Test
    @Order(4)
    public void executeRefusesWhenNothingWaitsAndABrokenTaskFails() throws Exception {
        // Scheme 82 has no waiting task yet, so execution is refused.
        KDException none = assertThrows(KDException.class, () -> tasks.executeTask(Collections.singletonList(OTHER)));
        assertTrue(none.getMessage().contains("没有可执行的数据。"), none.getMessage());

        // A type 1 task on the nonexistent field fnosuch is expected to end with status 4 and a
        // non-empty ferrorlogs.
        long taskId = insertTask(OTHER, 1, "fnosuch", "nosuch", 0);
        try {
            tasks.executeTask(Collections.singletonList(OTHER));
            awaitEnd(OTHER);
            assertEquals(4, status(OTHER));
            assertEquals(Collections.singletonList("1"),
                    strings("select count(*) from t_privacy_task where length(ferrorlogs) > 0 and fid = " + taskId));
        } finally {
            // The finally block removes the scheme 82 tasks even when an assertion fails, so the
            // later tests start with none.
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_task WHERE fschemeid = ?", OTHER);
        }
    }

    @Test
    @Order(5)
    public void taskUtilsBuildStoredTasksAndKeyEncryptRows() {
        // Types 1, 2 and 3 are expected to be built as EncodeTask, DecodeTask and ExchangeTask.
        // done is left out by the status filter "0", and unknown by its type 9, which leaves 3
        // tasks.
        long encode = insertTask(OTHER, 1, "fphone", "phone", 0);
        long decode = insertTask(OTHER, 2, "fphone", "phone", 0);
        long exchange = insertTask(OTHER, 3, "fphone", "phone", 0);
        // The millisecond parts .125 and .375 check that the start and end times come back
        // exactly.
        Timestamp start = Timestamp.valueOf("2026-01-01 08:00:00.125"), end = Timestamp.valueOf("2026-01-01 09:30:00.375");
        DB.execute(PrivacyTestSupport.SYS, "UPDATE t_privacy_task SET fstart_date = ?, fend_date = ? WHERE fid = ?", start, end, exchange);
        long done = insertTask(OTHER, 1, "fphone", "phone", 3);
        long unknown = insertTask(OTHER, 9, "fphone", "phone", 0);
        try {
            List<BaseTask> built = PrivacyTaskUtils.getAllTaskDataByTaskId(Arrays.asList(encode, decode, exchange, done, unknown),
                    Collections.singletonList("0"));
            Map<Long, BaseTask> byId = new HashMap<>();
            built.forEach(t -> byId.put(t.getTaskId(), t));
            assertEquals(3, built.size());
            assertTrue(byId.get(encode) instanceof EncodeTask);
            assertTrue(byId.get(decode) instanceof DecodeTask);
            assertTrue(byId.get(exchange) instanceof ExchangeTask);
            BaseTask task = byId.get(exchange);
            assertEquals(3, task.getTaskType());
            // These values come from the columns insertTask writes: foldencrypt_type 1001,
            // ffield_name fphone and fislocale FALSE.
            assertEquals("1001", task.getOldEncryptType());
            assertEquals("fphone", task.getFieldName());
            assertEquals("FALSE", task.getIsCommonLang());
            assertTrue(task.getExistLastUpdate());
            assertEquals(Arrays.asList(start.getTime(), end.getTime()), Arrays.asList(task.getStartDate().getTime(), task.getEndDate().getTime()));
            assertNotNull(task.getCreateDate());
        } finally {
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_task WHERE fschemeid = ?", OTHER);
        }

        // Loads scheme 81 with its encrypt entries. queryAllEncryptData keys each row as
        // "route$table$field", which gives two keys, one for fphone and one for fidcard.
        DynamicObject config = BusinessDataServiceHelper.load("t_privacy_scheme_config", "id",
                new QFilter[] { new QFilter("id", "=", SCHEME) })[0];
        DynamicObjectCollection entries = config.getDynamicObjectCollection("t_privacy_scheme_encrypt");
        Map<String, Map<String, Object>> rows = PrivacyTaskUtils.queryAllEncryptData(SCHEME, entries);
        assertEquals(2, rows.size());
        Map<String, Object> phone = rows.get("sys$t_demo_customer$fphone");
        assertEquals("sys", phone.get("approute"));
        assertEquals("phone", phone.get("fencrypt_field_ident"));
        assertEquals("NO", rows.get("sys$t_demo_customer$fidcard").get("fencrypt_algorithm"));
        // An empty entry collection yields null rather than an empty map.
        assertNull(PrivacyTaskUtils.queryAllEncryptData(SCHEME, new DynamicObjectCollection()));
        // 两个方案加密同一字段时，各取本方案的行
        PrivacyTestSupport.encryptRow(OTHER, "demo_customer", "t_demo_customer", "fphone", "phone", "1002", "0", 12);
        // Both schemes now have a row for sys$t_demo_customer$fphone, and each call returns the
        // row whose fid is its own scheme.
        assertEquals(SCHEME, PrivacyTaskUtils.queryAllEncryptData(SCHEME, entries).get("sys$t_demo_customer$fphone").get("fid"));
        assertEquals(OTHER, PrivacyTaskUtils.queryAllEncryptData(OTHER, entries).get("sys$t_demo_customer$fphone").get("fid"));
    }

    @Test
    @Order(6)
    public void aCommonLanguageRowIsSkippedOnlyWhenItsOwnFieldAlreadyHasOne() {
        // A type 1 task on falias is built from its stored row so that batchEncodeCommonLangData
        // can be called directly.
        long taskId = insertTask(OTHER, 1, "falias", "alias", 0);
        try {
            EncodeTask task = (EncodeTask) PrivacyTaskUtils.getAllTaskDataByTaskId(Collections.singletonList(taskId),
                    Collections.singletonList("0")).get(0);
            // BASE_ID has a GLang row only for fname, a different field, while BASE_ID + 1 already
            // has one for falias.
            DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_demo_customer_py (fpkid, fbizid, flocaleid, ffield) VALUES ('glang1', ?, 'GLang',"
                    + " 'fname'), ('glang2', ?, 'GLang', 'falias')", BASE_ID, BASE_ID + 1);
            List<PrivacyDataModel> models = new ArrayList<>();
            for (long id : new long[] { BASE_ID, BASE_ID + 1 }) {
                PrivacyDataModel model = new PrivacyDataModel();
                model.setTableName("t_demo_customer");
                model.setFieldName("falias");
                model.setBizId(id);
                model.setValue("alias" + id);
                models.add(model);
            }
            // The list is expected to shrink to one model. Afterwards both ids have a GLang falias
            // row: BASE_ID's new one and BASE_ID + 1's existing one.
            task.batchEncodeCommonLangData(models, true);
            assertEquals(1, models.size());
            assertEquals(Arrays.asList(String.valueOf(BASE_ID), String.valueOf(BASE_ID + 1)),
                    strings("select fbizid from t_demo_customer_py where flocaleid = 'GLang' and ffield = 'falias' order by fbizid"));
        } finally {
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_task WHERE fschemeid = ?", OTHER);
        }
    }

    @Test
    @Order(7)
    public void savingTasksGoesPastASchemeWithoutEncryptRows() {
        // Scheme 80 has only a config row and no encrypt rows, while scheme 83 encrypts fname.
        long empty = 80L, named = 83L;
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_scheme_config (fid, fnumber, fname) VALUES (?, 'empty', 'empty')", empty);
        PrivacyTestSupport.encryptRow(named, "demo_customer", "t_demo_customer", "fname", "name", "1001", "0", 12);
        try {
            // Saving for both schemes must not stop at the empty one. The encrypt task of 83 is
            // then marked status 3 so the decrypt save is not refused as unfinished work.
            tasks.saveEncryptTask(Arrays.asList(empty, named));
            DB.execute(PrivacyTestSupport.SYS, "UPDATE t_privacy_task SET ftask_status = 3 WHERE fschemeid = ?", named);
            tasks.saveDecryptTask(Arrays.asList(empty, named));
            assertEquals(Arrays.asList("1,fname", "2,fname"),
                    strings("select ftask_type || ',' || ffield_name from t_privacy_task where fschemeid = " + named + " order by ftask_type"));
        } finally {
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_task WHERE fschemeid = ?", named);
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_scheme_encrypt WHERE fid = ?", named);
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_scheme_config WHERE fid IN (?, ?)", empty, named);
        }
    }

    @Test
    @Order(8)
    public void privacyRowsArePagedByKeyAndKeepTheirOwnShardingId() throws Exception {
        // Three rows keyed p1 to p3. p2 has an empty fshardingid.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_demo_customer_py (fpkid, fbizid, ffield, fshardingid) VALUES ('p2', 2, 'fpage', ''),"
                + " ('p1', 1, 'fpage', '8100'), ('p3', 3, 'fpage', '8101')");
        // The task is set up by hand with its table, privacy table, field and route, rather than
        // loaded from t_privacy_task.
        DecodeTask task = new DecodeTask();
        task.setTableName("t_demo_customer");
        task.setPyTableName("t_demo_customer_py");
        task.setFieldName("fpage");
        task.setDbRouter("sys");
        List<Object> read = new ArrayList<>();
        // A null key reads from the start in descending fpkid order, p3, p2, p1, and the empty
        // sharding id comes back as null.
        for (PrivacyDataModel model : task.batchQueryPrivacyData(null)) {
            read.add(model.getId() + "," + model.getShardingId());
        }
        // Passing p3 continues after it, so the first model is p2.
        read.add(task.batchQueryPrivacyData("p3").get(0).getId());
        assertEquals(Arrays.asList("p3,8101", "p2,null", "p1,8100", "p2"), read);
    }

    /**
     * Inserts a task row for t_demo_customer with fixed metadata and returns its generated fid.
     * The fixed columns include the privacy table, route sys, key column fid, fislocale FALSE and
     * old algorithm 1001. Only scheme, type, status, field and ident vary.
     */
    private static long insertTask(long schemeId, int type, String field, String ident, int status) {
        long id = DB.genLongId("t_privacy_task");
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_task (fid, fschemeid, ftask_type, ftask_status, ftable_name, fpytable_name,"
                + " ffield_name, ffield_type, ffieldident, fentity_number, fdbrouter, fpkname, fpktype, fislocale, foldencrypt_type, fversion,"
                + " fcreate_date) VALUES (?, ?, ?, ?, 't_demo_customer', 't_demo_customer_py', ?, 12, ?, 'demo_customer', 'sys', 'fid', -5,"
                + " 'FALSE', '1001', 1, CURRENT_TIMESTAMP)", id, schemeId, type, status, field, ident);
        return id;
    }

    /** 等待方案的任务都结束（状态3或4） */
    private static void awaitEnd(long schemeId) throws InterruptedException {
        // Polls for up to 60 seconds until the scheme has no task outside statuses 3 and 4.
        PrivacyTestSupport.waitFor("the tasks of scheme " + schemeId, () -> strings(
                "select fid from t_privacy_task where ftask_status not in (3, 4) and fschemeid = " + schemeId).isEmpty(), 60_000);
    }

    /** 方案最近一个任务的状态 */
    private static int status(long schemeId) {
        // The row with the highest fid counts as the latest. get(0) throws when the scheme has no
        // task.
        return Integer.parseInt(strings("select ftask_status from t_privacy_task where fschemeid = " + schemeId + " order by fid desc").get(0));
    }

    /**
     * Each privacy phone row must name the given algorithm and is then decoded. Sorting by fbizid
     * lines the values up with PHONES.
     */
    private static List<Object> decryptedPhones(String scheme) throws Exception {
        List<Object> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", PrivacyTestSupport.SYS,
                "select fencrypt, fdata, ffieldtype from t_demo_customer_py where ffield = 'fphone' order by fbizid")) {
            for (Row row : ds) {
                assertEquals(scheme, row.getString("fencrypt"));
                PrivacyDataModel model = new PrivacyDataModel();
                model.setEncrypt(row.getString("fencrypt"));
                model.setEncryptValue(row.getString("fdata"));
                model.setFieldType(row.getInteger("ffieldtype"));
                encrypt.decode(model);
                values.add(model.getValue());
            }
        }
        return values;
    }

    private static List<String> strings(String sql) {
        List<String> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", PrivacyTestSupport.SYS, sql)) {
            for (Row row : ds) {
                // Only the first column is read, and String.valueOf turns SQL null into "null",
                // which test 1 compares against.
                values.add(String.valueOf(row.get(0)));
            }
        }
        return values;
    }
}

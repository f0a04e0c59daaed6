/*
 * Exercises the permission service that decides, per user, field and operation, whether a value is
 * shown plain, shown after a click or kept masked, and how click views are counted, limited and
 * reported. setUp inserts the test users into t_sec_user and takes the service; each test logs in
 * as its own user, writes the global control with control(), grants rights with authority() and
 * adds a masking scheme with a daily limit through decryptControl(). Counted views are written by
 * a background log thread, so waitForLog polls until the rows settle before asserting. cleanUp
 * deletes every row these helpers write and clears the caches; tearDown removes the users and the
 * centre switches.
 */
package kd.bos.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.privacy.service.PrivacyDataPermissionService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.MessageCenterService;

/**
 * 作业5：明文权限与解密控制
 */
public class PlainTextPermissionTest {

    private static final String TENANT = "t_perm";
    private static final String ENTITY = "demo_customer";
    /**
     * CONTROL keys the global control, receiver, authority and decrypt control rows; SCHEME keys
     * the masking scheme and the log rows.
     */
    private static final long CONTROL = 5000L, SCHEME = 5001L;
    /** 每个场景一个用户，互不影响计数与一小时的提醒标记 */
    private static final long USER = 5010L, OTHER = 5011L, REFUSED = 5012L, WARNED = 5013L, RECEIVER = 5020L, RECEIVER2 = 5021L;
    /**
     * The placeholders are filled from the viewer and the field; the trailing {} comes out empty,
     * as the expected message in the warning test shows.
     */
    private static final String TEMPLATE = "{userName}({userNumber}) 查看 {entityName}.{propertyName} 第{clickCount}次{}";

    private static IPrivacyDataPermissionService service;

    @BeforeAll
    public static void setUp() {
        // Each user gets number U<id>, name name<id> and phone 138<id>, which the user-info test
        // checks field by field.
        for (long id : new long[] { USER, OTHER, REFUSED, WARNED, RECEIVER, RECEIVER2 }) {
            DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_sec_user (fid, fuid, fnumber, fname, fphone, femail) VALUES (?, ?, ?, ?, ?, ?)",
                    id, "uid" + id, "U" + id, "name" + id, "138" + id, id + "@example.com");
        }
        service = PrivacyDataCenterManager.getPermissionService();
    }

    @AfterEach
    public void cleanUp() {
        for (String table : new String[] { "t_privacy_global_control", "t_privacy_global_receiver", "t_privacy_decrypt_control",
                "t_privacy_desen_authority" }) {
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM " + table + " WHERE fid = ?", CONTROL);
        }
        // The range 5010 to 5021 covers every test user, so permuser rows from any test are
        // removed.
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_scheme_permuser WHERE fbasedataid BETWEEN ? AND ?", USER, RECEIVER2);
        for (String table : new String[] { "t_privacy_scheme_desen", "t_privacy_desen_log", "t_privacy_desen_detaillog" }) {
            // The log tables point to the scheme through fschemeid; the other tables use fid.
            DB.execute(PrivacyTestSupport.SYS, "DELETE FROM " + table + " WHERE " + (table.endsWith("log") ? "fschemeid" : "fid") + " = ?", SCHEME);
        }
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_desen_rules WHERE fid = 'perm_mid'");
        PrivacyTestSupport.clearCaches();
    }

    @AfterAll
    public static void tearDown() {
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_sec_user WHERE fid BETWEEN ? AND ?", USER, RECEIVER2);
        System.clearProperty(TENANT + "_privacydesencenter.enable");
        System.clearProperty(TENANT + "_privacyencrycenter.enable");
    }

    /** 全局控制：检查解密权限、支持搜索、特殊权限、每日总量10、全局规则、渠道、模板和两个接收人 */
    private static void control(String checkPerm, String supportSearch, String specialPerm, String rule) {
        // MERGE keyed by fid replaces the row when a test calls control() again, so the last
        // call's settings are the ones in force.
        DB.execute(PrivacyTestSupport.SYS, "MERGE INTO t_privacy_global_control (fid, fcheckdesenperm, fsupportsearch, fspecialperm,"
                + " fdailytotallimit, fcontrolrule, fmessagechannel, ftemplate) KEY (fid) VALUES (?, ?, ?, ?, 10, ?, 'email,sms', ?)",
                CONTROL, checkPerm, supportSearch, specialPerm, rule, TEMPLATE);
        // Keyed by user id, so calling control() twice does not add the receivers twice.
        DB.execute(PrivacyTestSupport.SYS, "MERGE INTO t_privacy_global_receiver (fuserid, fid) KEY (fuserid) VALUES (?, ?), (?, ?)",
                RECEIVER, CONTROL, RECEIVER2, CONTROL);
        // Without this the service keeps answering from the control data it cached before the
        // merge.
        service.clearCache();
    }

    /** 用户对字段的解密权限：表单、引出、打印策略 */
    private static void authority(long user, String field, String form, String export, String print) {
        // The generated entry id ties the authority row to the permuser row that grants it to the
        // user.
        long entryId = DB.genLongId("t_privacy_desen_authority");
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_desen_authority (fentryid, fid, fentitynumber, ffieldident, fformpolicy,"
                + " fexportpolicy, fprintpolicy) VALUES (?, ?, ?, ?, ?, ?, ?)", entryId, CONTROL, ENTITY, field, form, export, print);
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_scheme_permuser (fpkid, fentryid, fbasedataid) VALUES (?, ?, ?)",
                DB.genStringId("t_privacy_scheme_permuser"), entryId, user);
    }

    /** phone 字段的脱敏方案与每日2次的解密控制 */
    private static void decryptControl(String rule) {
        // perm_mid masks like the phone rule in the masking tests: 13812345678 becomes
        // 138****5678.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_desen_rules (fid, fnumber, fname, fpattern, freplacement)"
                + " VALUES ('perm_mid', 'perm_mid', 'perm_mid', ?, ?)", "(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "phone", null, "12", "perm_mid");
        // The rule argument decides what happens once the limit is passed; the refuse test passes
        // REFUSE and the warning test passes WARN.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_decrypt_control (fentryid, fid, fentitynumber, ffieldident, fdailylimit, frule)"
                + " VALUES (?, ?, ?, 'phone', 2, ?)", DB.genLongId("t_privacy_decrypt_control"), CONTROL, ENTITY, rule);
        PrivacyTestSupport.clearCaches();
    }

    /**
     * Reads the first columns of every result row into lists, so whole rows can be compared with
     * assertEquals.
     */
    private static List<List<Object>> rows(int columns, String sql, Object... params) {
        List<List<Object>> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("PlainTextPermissionTest", PrivacyTestSupport.SYS, sql, params)) {
            for (Row row : ds) {
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < columns; i++) {
                    values.add(row.get(i));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /** 等待日志线程写完：当日计数行为 count，明细 count 行 */
    private static void waitForLog(long user, int count) throws InterruptedException {
        // The waiting also requires that no thread named privacycenter-decryptlogtask-thread is
        // alive and that the user has exactly one summary row for phone; 10000 is the bound handed
        // to waitFor.
        PrivacyTestSupport.waitFor("decrypt log " + count, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && "privacycenter-decryptlogtask-thread".equals(t.getName()))
                && rows(1, "SELECT fid FROM t_privacy_desen_log WHERE foperator = ? AND ffieldident = 'phone'", user).size() == 1
                && rows(1, "SELECT fid FROM t_privacy_desen_detaillog WHERE foperator = ?", user).size() == count, 10000);
        List<Object> log = rows(6, "SELECT frealcount, fopdate, fusername, ffieldname, fentityname, fschemeid FROM t_privacy_desen_log"
                + " WHERE foperator = ? AND ffieldident = 'phone'", user).get(0);
        // The summary date is midnight today and frealcount must equal count, so each view adds to
        // one row per day rather than writing a new one.
        Timestamp today = Timestamp.valueOf(LocalDate.now().atStartOfDay());
        assertEquals(Arrays.asList(count, today, "user" + user, "手机号", "客户", SCHEME), log);
    }

    /** 已有的解密计数行：用户在 days 天后那天看了 count 次 */
    private static void logged(long user, int days, int count) {
        // Written for idcard, so these rows never match the phone rows that waitForLog reads.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_desen_log (fid, fentitynumber, ffieldident, frealcount, foperator, fopdate,"
                + " fschemeid) VALUES (?, ?, 'idcard', ?, ?, ?, ?)", DB.genLongId("t_privacy_desen_log"), ENTITY, count, user,
                Timestamp.valueOf(LocalDate.now().plusDays(days).atStartOfDay()), SCHEME);
    }

    private static String strategy(String field, String operateType) {
        return service.getDesensitizeStrategy(ENTITY, field, operateType, null);
    }

    private static KDException refused(String field, String operateType) {
        // Fails the test unless checkDecryptPermission throws, and hands back the exception so its
        // message can be checked.
        return assertThrows(KDException.class, () -> service.checkDecryptPermission(ENTITY, field, operateType, "PC", null));
    }

    @Test
    public void strategyFollowsTheGlobalControlAndTheUsersAuthorityAndOnlyDesensitizeIsRefused() {
        // With no control row yet the strategy is CLICKVIEW.
        PrivacyTestSupport.login(TENANT, USER, true, false);
        assertEquals("CLICKVIEW", strategy("phone", "FORM"));
        control("0", "0", null, "WARN");
        // With permission checks off (first argument "0") the default and every operation give
        // CLICKVIEW.
        assertEquals(Arrays.asList("CLICKVIEW", "CLICKVIEW", "CLICKVIEW", "CLICKVIEW"), Arrays.asList(service.getDefaultStrategy(),
                strategy("phone", "FORM"), strategy("phone", "EXPORT"), strategy("phone", "API")));

        control("1", "0", null, "WARN");
        authority(USER, "phone", "CLICKVIEW", "PLAINTEXT", "DESENSITIZE");
        authority(USER, "idcard", "DESENSITIZE", "CLICKVIEW", "PLAINTEXT");
        authority(OTHER, "password", "PLAINTEXT", "PLAINTEXT", "PLAINTEXT");
        service.clearCache();
        // With checks on, anything without an authority row falls back to DESENSITIZE.
        assertEquals("DESENSITIZE", service.getDefaultStrategy());
        // FORM and LIST both use the form policy, EXPORT and PRINT their own policies, and IMPORT
        // and a null operation the default; password is granted only to OTHER, so USER gets
        // DESENSITIZE.
        assertEquals(Arrays.asList("CLICKVIEW", "CLICKVIEW", "PLAINTEXT", "DESENSITIZE", "DESENSITIZE", "DESENSITIZE"),
                Arrays.asList(strategy("phone", "FORM"), strategy("phone", "LIST"), strategy("phone", "EXPORT"),
                        strategy("phone", "PRINT"), strategy("phone", "IMPORT"), strategy("phone", null)));
        assertEquals(Arrays.asList("DESENSITIZE", "DESENSITIZE", "CLICKVIEW", "PLAINTEXT", "DESENSITIZE"),
                Arrays.asList(strategy("idcard", "FORM"), strategy("idcard", "LIST"), strategy("idcard", "EXPORT"),
                        strategy("idcard", "PRINT"), strategy("password", "FORM")));
        // CLICKVIEW and PLAINTEXT pass the check, while PRINT under DESENSITIZE throws.
        service.checkDecryptPermission(ENTITY, "phone", "FORM", "PC", null);
        service.checkDecryptPermission(ENTITY, "phone", "EXPORT", "PC", null);
        assertEquals("没有权限查看明文。", refused("phone", "PRINT").getMessage());

        // For this user API gives PLAINTEXT until a third-party app id is set on the request
        // context, and DESENSITIZE after that.
        assertEquals("PLAINTEXT", strategy("phone", "API"));
        RequestContext.get().setApi3rdAppId("app1");
        assertEquals("DESENSITIZE", strategy("phone", "API"));
    }

    @Test
    public void theCreatorSeesClickViewOnTheFormWhenTheSpecialPermissionIsSet() {
        PrivacyTestSupport.login(TENANT, USER, true, false);
        // CREATOR as the special permission lets the creator of a record click-view it on the form
        // without any authority row.
        control("1", "0", "CREATOR", "WARN");
        DynamicObject own = customer(USER);
        assertEquals("CLICKVIEW", service.getDesensitizeStrategy(ENTITY, "phone", "FORM", own));
        service.checkDecryptPermission(ENTITY, "phone", "FORM", "PC", own);
        // The right holds only on FORM and only when the creator id is the current user's; another
        // creator or a null creator id gets DESENSITIZE.
        assertEquals("DESENSITIZE", service.getDesensitizeStrategy(ENTITY, "phone", "LIST", own));
        assertEquals("DESENSITIZE", service.getDesensitizeStrategy(ENTITY, "phone", "FORM", customer(OTHER)));
        assertEquals("DESENSITIZE", service.getDesensitizeStrategy(ENTITY, "phone", "FORM", customer(null)));

        control("1", "0", null, "WARN");
        // Without the special permission the user's own record is masked again.
        assertEquals("DESENSITIZE", service.getDesensitizeStrategy(ENTITY, "phone", "FORM", own));
    }

    /**
     * Builds an in-memory record whose creator reference carries only an id, which is all the
     * creator check needs here.
     */
    private static DynamicObject customer(Long creatorId) {
        DynamicObject customer = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        DynamicObject creator = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        creator.set("id", creatorId);
        customer.set("creator", creator);
        return customer;
    }

    @Test
    public void clickViewsOverTheDailyLimitAreRefusedUnderRuleRefuse() throws Exception {
        PrivacyTestSupport.login(TENANT, REFUSED, true, false);
        control("1", "0", null, "WARN");
        authority(REFUSED, "phone", "CLICKVIEW", "CLICKVIEW", "CLICKVIEW");
        authority(REFUSED, "idcard", "CLICKVIEW", "CLICKVIEW", "CLICKVIEW");
        // The field rule is REFUSE while the global rule is WARN, and refusal is the expected
        // outcome.
        decryptControl("REFUSE");
        // 每日总量10只数本人当日的：别人今天的、本人昨天的不算
        logged(OTHER, 0, 10);
        logged(REFUSED, -1, 10);

        for (int i = 0; i < 3; i++) { // 没有脱敏方案的字段不计数
            service.checkDecryptPermission(ENTITY, "idcard", "FORM", "PC", null);
        }
        // First counted view; the detail row records operation, terminal, user name, scheme, field
        // and entity.
        service.checkDecryptPermission(ENTITY, "phone", "FORM", "PC", null);
        waitForLog(REFUSED, 1);
        assertEquals(Arrays.asList("FORM", "PC", "user" + REFUSED, SCHEME, "phone", ENTITY), rows(6, "SELECT foperatetype, foperateterminal,"
                + " fusername, fschemeid, ffieldident, fentitynumber FROM t_privacy_desen_detaillog WHERE foperator = ?", REFUSED).get(0));
        // The export view counts as well and brings today's count to the limit of 2.
        service.checkDecryptPermission(ENTITY, "phone", "EXPORT", "PC", null);
        waitForLog(REFUSED, 2);

        // A third view would pass the limit of 2 and is refused; the waitForLog call after it
        // shows that the refused view wrote no log row.
        assertEquals("已超过当日解密次数限制，无法查看明文。", refused("phone", "PRINT").getMessage());
        waitForLog(REFUSED, 2);
    }

    @Test
    public void clickViewsOverTheDailyLimitWarnTheReceiversOnceAnHourUnderRuleWarn() throws Exception {
        PrivacyTestSupport.login(TENANT, WARNED, true, false);
        // Global rule REFUSE but field rule WARN: views over the limit go through and are reported
        // instead.
        control("1", "0", null, "REFUSE");
        authority(WARNED, "phone", "CLICKVIEW", "CLICKVIEW", "CLICKVIEW");
        decryptControl("WARN");

        // Views 1 and 2 stay within the limit and send nothing; view 3 is the first over it and
        // sends one message; view 4 is expected to add no second message.
        for (int i = 1; i <= 4; i++) {
            service.checkDecryptPermission(ENTITY, "phone", "FORM", "PC", null);
            waitForLog(WARNED, i);
            List<MessageInfo> sent = MessageCenterService.getSentMessages().stream()
                    .filter(m -> m.getContent() != null && m.getContent().contains("U" + WARNED)).collect(Collectors.toList());
            assertEquals(i < 3 ? 0 : 1, sent.size(), "messages after view " + i);
            if (i == 3) {
                MessageInfo message = sent.get(0);
                // userName and userNumber come from t_sec_user, so for 5013 they read name5013 and
                // U5013, and clickCount is 3.
                assertEquals("name" + WARNED + "(U" + WARNED + ") 查看 客户.手机号 第3次", message.getContent());
                // The message goes to both receivers through both channels set by control().
                assertEquals(Arrays.asList(RECEIVER, RECEIVER2), message.getUserIds().stream().sorted().collect(Collectors.toList()));
                assertEquals("email,sms", message.getNotifyType());
                assertEquals("解密控制通知", message.getTitle());
            }
        }
    }

    @Test
    public void searchAndAuthorityChangesTakeEffectAfterClearCache() {
        PrivacyTestSupport.login(TENANT, USER, true, false);
        PrivacyDataPermissionService permission = (PrivacyDataPermissionService) service;
        control("1", "1", null, "WARN");
        authority(USER, "phone", "CLICKVIEW", "CLICKVIEW", "CLICKVIEW");
        assertTrue(permission.isSupportSearch());
        assertEquals("CLICKVIEW", strategy("phone", "FORM"));

        // The rows change behind the service; until clearCache both answers still come from its
        // cache.
        DB.execute(PrivacyTestSupport.SYS, "UPDATE t_privacy_global_control SET fsupportsearch = '0' WHERE fid = ?", CONTROL);
        DB.execute(PrivacyTestSupport.SYS, "UPDATE t_privacy_desen_authority SET fformpolicy = 'PLAINTEXT' WHERE ffieldident = 'phone'"
                + " AND fentryid IN (SELECT fentryid FROM t_privacy_scheme_permuser WHERE fbasedataid = ?)", USER);
        assertTrue(permission.isSupportSearch());
        assertEquals("CLICKVIEW", strategy("phone", "FORM"));
        permission.clearCache();
        assertFalse(permission.isSupportSearch());
        assertEquals("PLAINTEXT", strategy("phone", "FORM"));
    }

    @Test
    public void userInfoIsReadFromBosUser() {
        PrivacyTestSupport.login(TENANT, USER, true, false);
        // 5999 has no user row and is simply left out of the result.
        List<Map<String, Object>> users = PrivacyDataPermissionService.getUserInfoByID(Arrays.asList(USER, RECEIVER, 5999L));
        assertEquals(Arrays.asList("U" + USER, "U" + RECEIVER),
                users.stream().map(u -> (String) u.get("number")).sorted().collect(Collectors.toList()));
        Map<String, Object> user = users.stream().filter(u -> ("U" + USER).equals(u.get("number"))).findFirst().get();
        assertEquals(Arrays.asList(USER, "uid" + USER, "name" + USER, "138" + USER, USER + "@example.com", "1"),
                Arrays.asList(user.get("userID"), user.get("uid"), user.get("name"), user.get("phone"), user.get("email"), user.get("type")));
        assertTrue(PrivacyDataPermissionService.getUserInfoByID(Arrays.asList(5999L)).isEmpty());

        // The single-id form returns a DynamicObject with the requested fields, or null for an
        // unknown id.
        assertEquals("name" + RECEIVER, PrivacyDataPermissionService.getUserInfoByID(RECEIVER, "id,number,name").getString("name"));
        assertNull(PrivacyDataPermissionService.getUserInfoByID(5999L, "id,number,name"));
    }
}

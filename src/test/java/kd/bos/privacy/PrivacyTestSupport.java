/*
 * Sets up the host state that privacy tests need. login puts a fresh request context on the
 * current thread, stores the tenant's desensitization and encryption switches as JVM system
 * properties, and then calls clearCaches. runScript, encryptRow, desenRow and deleteAll write
 * through DB on the sys route. waitFor polls until background work finishes.
 */
package kd.bos.privacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;

/**
 * 测试公共部分：做宿主的事（上下文、开关、配置行），并清理缓存
 */
public final class PrivacyTestSupport {

    /**
     * Every statement in this class runs on this route, which matches the 'sys' app route that
     * encryptRow writes.
     */
    public static final DBRoute SYS = DBRoute.of("sys");

    private PrivacyTestSupport() {
    }

    /** 设置当前线程的请求上下文，并设置租户的脱敏、加密中心开关 */
    public static void login(String tenant, long userId, boolean desen, boolean encrypt) {
        // Each call replaces the thread's context. For tenant "t1" and user 7, the account is
        // "acct_t1" and the user name is "user7".
        RequestContext rc = new RequestContext();
        rc.setTenantId(tenant);
        rc.setAccountId("acct_" + tenant);
        rc.setCurrUserId(userId);
        rc.setUserName("user" + userId);
        RequestContext.set(rc);
        // Keys carry the tenant prefix, for example "t1_privacydesencenter.enable". Unlike the
        // thread's context, these JVM-wide properties stay set until a later call overwrites them.
        System.setProperty(tenant + "_privacydesencenter.enable", String.valueOf(desen));
        System.setProperty(tenant + "_privacyencrycenter.enable", String.valueOf(encrypt));
        clearCaches();
    }

    public static void clearCaches() {
        ThreadCache.clear();
        PrivacyDataCenterManager.getEncryptService().clearCache();
        PrivacyDataCenterManager.getPermissionService().clearCache();
    }

    /** 运行类路径上的SQL脚本 */
    public static void runScript(String resource) {
        // A resource missing from the classpath gives a null stream, so in.read fails with
        // NullPointerException rather than IllegalStateException.
        try (InputStream in = PrivacyTestSupport.class.getClassLoader().getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream. A 10000-byte script takes reads of 4096, 4096 and
            // 1808 bytes.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            DB.execute(SYS, new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 加密方案分录：方案 schemeId 下的一个字段，返回分录ID */
    public static long encryptRow(long schemeId, String entity, String table, String field, String ident, String algorithm,
            String status, int fieldType) {
        // This upsert is keyed on fid, so repeated calls for scheme 5 keep one header row,
        // numbered and named "scheme5".
        DB.execute(SYS, "MERGE INTO t_privacy_scheme_config (fid, fnumber, fname) KEY (fid) VALUES (?, ?, ?)", schemeId,
                "scheme" + schemeId, "scheme" + schemeId);
        long entryId = DB.genLongId("t_privacy_scheme_encrypt");
        // The entity is written as both number and name, and the ident as both field ident and
        // description. The version is fixed at 1.
        DB.execute(SYS, "INSERT INTO t_privacy_scheme_encrypt (fentryid, fid, fapp_route, fencrypt_entity_number, fencrypt_entity_name,"
                + " fencrypt_field_ident, fencrypt_field_desc, fencrypt_field_type, fencrypt_table_name, fencrypt_field_name,"
                + " fencrypt_algorithm, fversion, fencrypt_status) VALUES (?, ?, 'sys', ?, ?, ?, ?, ?, ?, ?, ?, 1, ?)", entryId, schemeId,
                entity, entity, ident, ident, fieldType, table, field, algorithm, status);
        return entryId;
    }

    /** 脱敏方案分录：实体字段（某语言或 default）按规则脱敏 */
    public static void desenRow(long schemeId, String entity, String ident, String locale, String fieldType, String rule) {
        // Unlike encryptRow, this writes no scheme header and returns no entry id. Type 'SYSTEM'
        // and status '1' are fixed.
        DB.execute(SYS, "INSERT INTO t_privacy_scheme_desen (fentryid, fid, fdense_entity_number, fdense_field_ident, fdensefieldlocale,"
                + " fdense_field_type, fdesensitize_type, fdesensitize_rule, fdesensitiz_status) VALUES (?, ?, ?, ?, ?, ?, 'SYSTEM', ?, '1')",
                DB.genLongId("t_privacy_scheme_desen"), schemeId, entity, ident, locale, fieldType, rule);
    }

    /**
     * Table names go straight into the SQL text. Each DELETE runs separately in argument order,
     * and no arguments means no statements run.
     */
    public static void deleteAll(String... tables) {
        for (String table : tables) {
            DB.execute(SYS, "DELETE FROM " + table);
        }
    }

    /** 等待后台工作完成，最多 timeoutMillis 毫秒 */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once even with a timeout of 0. With 1000 ms, about eleven checks 100 ms apart
        // come before the AssertionError.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}

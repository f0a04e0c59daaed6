/*
 * Checks how masking rules are chosen and applied, for entity demo_customer and in some tests
 * demo_maskgroup. setUp inserts four regex rules and rows under scheme 41 that bind fields,
 * sometimes per locale, to a rule id, to FOLLOW or to a rule that does not exist; cleanUp removes
 * them. Before each test the user logs in with both centres on and kd.langs is saved; after each
 * test the property is put back and the control, authority, user and encryption rows that tests
 * add under scheme 41 are deleted with the caches, so one test's rows cannot leak into the next.
 * Results are read through both the encryption service and the privacy centre service.
 */
package kd.bos.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.db.DB;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.service.ServiceFactory;

/**
 * 作业4：脱敏（脱敏规则、多语言与跟随、明文权限、密码字段）
 */
public class MaskingTest {

    private static final String TENANT = "t_mask";
    private static final long USER = 4001L;
    private static final long SCHEME = 41L;
    private static final String ENTITY = "demo_customer";
    private static final String PHONE = "13812345678";
    /**
     * MASKED is PHONE after rule r1: group 1 keeps 138, the middle 1234 becomes ****, and group 2
     * keeps 5678.
     */
    private static final String MASKED = "138****5678";

    /**
     * Value of kd.langs before the test, or null when it was unset, so restore can reset it
     * exactly.
     */
    private String langs;

    @BeforeAll
    public static void setUp() {
        rule("r1", "PHONE", "(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        // r2 replaces every character that has one before it, so only the first stays; r3 replaces
        // only the first; rno is numbered NO, which the tests expect to leave values as they are.
        rule("r2", "KEEPHEAD", "(?<=.).", "*");
        rule("r3", "HIDEHEAD", "^.", "*");
        rule("rno", "NO", ".", "*");
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "phone", null, "12", "r1");
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "password", null, "12", "r1");
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "idcard", null, "12", "rno");
        // rmissing has no rule row, which the missing-rule test depends on.
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "contactphone", null, "12", "rmissing");
        // name gets a default row with r2, a zh_CN row that follows the default and an en_US row
        // with r3.
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "name", null, "1112", "r2");
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "name", "zh_CN", "1112", "FOLLOW");
        PrivacyTestSupport.desenRow(SCHEME, ENTITY, "name", "en_US", "1112", "r3");
    }

    @AfterAll
    public static void cleanUp() {
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_desen_rules WHERE fid IN ('r1', 'r2', 'r3', 'rno')");
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_scheme_desen WHERE fid = ?", SCHEME);
        PrivacyTestSupport.clearCaches();
    }

    @BeforeEach
    public void login() {
        langs = System.getProperty("kd.langs");
        PrivacyTestSupport.login(TENANT, USER, true, true);
    }

    @AfterEach
    public void restore() {
        // Clearing rather than setting an empty string returns the JVM to its state before the
        // test.
        if (langs == null) {
            System.clearProperty("kd.langs");
        } else {
            System.setProperty("kd.langs", langs);
        }
        // These tables are keyed by the scheme id because tests insert their rows under that id.
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_global_control WHERE fid = ?", SCHEME);
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_desen_authority WHERE fentryid = ?", SCHEME);
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_scheme_permuser WHERE fentryid = ?", SCHEME);
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_scheme_encrypt WHERE fid = ?", SCHEME);
        DB.execute(PrivacyTestSupport.SYS, "DELETE FROM t_privacy_scheme_config WHERE fid = ?", SCHEME);
        // Cached schemes and permissions would otherwise outlive the deleted rows.
        PrivacyTestSupport.clearCaches();
    }

    /**
     * The rule number doubles as its name, so rules can be looked up by id or by number.
     */
    private static void rule(String id, String number, String pattern, String replacement) {
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_desen_rules (fid, fnumber, fname, fpattern, freplacement) VALUES (?, ?, ?, ?, ?)",
                id, number, number, pattern, replacement);
    }

    private static IPrivacyCenterService center() {
        return ServiceFactory.getService(IPrivacyCenterService.class);
    }

    /**
     * The centre service checks take a property from entity metadata rather than an entity name
     * and field key.
     */
    private static IDataEntityProperty prop(String entity, String key) {
        return EntityMetadataCache.getDataEntityType(entity).findProperty(key);
    }

    @Test
    public void aFieldIsMaskedByItsRule() {
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        assertTrue(service.isDesensitizeField(ENTITY, "phone"));
        assertEquals(MASKED, service.getDesensitizeValue(ENTITY, "phone", "zh_CN", null, PHONE));

        assertEquals(MASKED, center().getDesenValueByRule("r1", PHONE));
        // A rule is found by its id r1 or by its number PHONE; an unknown one throws with a fixed
        // message.
        assertEquals(MASKED, center().getDesenValueByRule("PHONE", PHONE));
        RuntimeException e = assertThrows(RuntimeException.class, () -> center().getDesenValueByRule("r404", PHONE));
        assertEquals("未找到相应脱敏策略。", e.getMessage());
    }

    @Test
    public void nothingIsMaskedWhileTheDesensitizationCenterIsOff() {
        // Logging in again with the third flag false switches masking off here, so every call
        // returns the plain value.
        PrivacyTestSupport.login(TENANT, USER, false, true);
        assertFalse(PrivacyDataCenterManager.getEncryptService().isDesensitizeField(ENTITY, "phone"));
        assertEquals(PHONE, PrivacyDataCenterManager.getEncryptService().getDesensitizeValue(ENTITY, "phone", "zh_CN", null, PHONE));
        assertEquals(PHONE, center().getDesensitizeValueWithoutPerm(prop(ENTITY, "phone"), "zh_CN", "FORM", null, PHONE));
    }

    @Test
    public void aRuleNumberedNoLeavesTheValueAndAMissingRuleFails() throws Exception {
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        assertFalse(service.isDesensitizeField(ENTITY, "idcard"));
        assertFalse(service.isDesensitizeField(ENTITY, "idcard", "zh_CN"));
        assertEquals("110101", service.getDesensitizeValue(ENTITY, "idcard", "zh_CN", null, "110101"));
        PrivacyDataModel model = new PrivacyDataModel();
        model.setTableName(ENTITY);
        model.setFieldName("idcard");
        // A Long is given, but the masked value comes back as the string "110101" even though rule
        // NO changes no character.
        model.setValue(110101L);
        service.desensitize(model);
        assertEquals("110101", model.getDesensitizeValue());

        // contactphone still counts as masked, but reading its value fails, and the cause names
        // the entity, field and missing rule id.
        assertTrue(service.isDesensitizeField(ENTITY, "contactphone"));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> service.getDesensitizeValue(ENTITY, "contactphone", "zh_CN", null, PHONE));
        String message = e.getCause().getMessage();
        assertTrue(message.contains(ENTITY) && message.contains("contactphone") && message.contains("rmissing"), message);
    }

    @Test
    public void eachLanguageTakesItsOwnRowAndFollowTakesTheDefaultRule() {
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        // With two languages each locale uses its own row: en_US applies r3, so Alice becomes
        // *lice, while zh_CN follows the default r2, so 张三丰 becomes 张**.
        System.setProperty("kd.langs", "zh_CN,en_US");
        assertTrue(service.isDesensitizeField(ENTITY, "name", "zh_CN"));
        assertEquals("*lice", service.getDesensitizeValue(ENTITY, "name", "en_US", null, "Alice"));
        assertEquals("张**", service.getDesensitizeValue(ENTITY, "name", "zh_CN", null, "张三丰"));
        LocaleString name = new LocaleString();
        name.put("zh_CN", "张三丰");
        name.put("en_US", "Alice");
        // A LocaleString is masked entry by entry, each language with its own row.
        LocaleString masked = (LocaleString) service.getDesensitizeValue(ENTITY, "name", "zh_CN", null, name);
        assertEquals("张**", masked.get("zh_CN"));
        assertEquals("*lice", masked.get("en_US"));

        // 单语言环境只用默认行
        System.setProperty("kd.langs", "zh_CN");
        // Here the default r2 masks Alice to A****, and the masked LocaleString keeps only its
        // zh_CN entry.
        assertEquals("A****", service.getDesensitizeValue(ENTITY, "name", "en_US", null, "Alice"));
        masked = (LocaleString) service.getDesensitizeValue(ENTITY, "name", "zh_CN", null, name);
        assertEquals(1, masked.size());
        assertEquals("张**", masked.get("zh_CN"));
    }

    @Test
    public void withoutPermTakesTheLocaleRowOfALocaleFieldOutsideForms() {
        System.setProperty("kd.langs", "zh_CN,en_US");
        // These rows are added after setUp, so the caches are cleared before the lookups.
        PrivacyTestSupport.desenRow(SCHEME, "demo_maskgroup", "title", null, "1112", "rno");
        PrivacyTestSupport.desenRow(SCHEME, "demo_maskgroup", "title", "en_US", "1112", "r3");
        PrivacyTestSupport.clearCaches();
        IDataEntityProperty title = prop("demo_maskgroup", "title");
        // In LIST the asked locale decides: zh_CN has no row of its own and falls to the default
        // rno, so it is not masked, while en_US uses r3; in FORM the zh_CN check is expected to be
        // true.
        assertFalse(center().isDesensitizeFieldWithoutPerm(title, "zh_CN", "LIST", null));
        assertTrue(center().isDesensitizeFieldWithoutPerm(title, "en_US", "LIST", null));
        assertTrue(center().isDesensitizeFieldWithoutPerm(title, "zh_CN", "FORM", null));
    }

    @Test
    public void customRowsMaskByTheirPluginAndAFollowRowWithoutDefaultIsDropped() {
        // A CUSTOM row names a plugin class instead of a rule and still marks the field as masked.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_scheme_desen (fentryid, fid, fdense_entity_number, fdense_field_ident,"
                + " fdense_field_type, fdesensitize_type, fplugin, fdesensitiz_status) VALUES (?, ?, 'demo_maskgroup', 'mobile', '12',"
                + " 'CUSTOM', 'demo.MobilePlugin', '1')", DB.genLongId("t_privacy_scheme_desen"), SCHEME);
        // remark has a FOLLOW row but no default row to follow, so it must be absent from the
        // entity's models.
        PrivacyTestSupport.desenRow(SCHEME, "demo_maskgroup", "remark", "zh_CN", "1112", "FOLLOW");
        PrivacyTestSupport.clearCaches();
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        assertTrue(service.isDesensitizeField("demo_maskgroup", "mobile"));
        assertFalse(((PrivacyEncryptService) service).getDesensitizeModels("demo_maskgroup").containsKey("remark"));
    }

    @Test
    public void passwordsAndPlaintextPermissionAreNotMaskedUnlessWithoutPerm() {
        IPrivacyCenterService center = center();
        IDataEntityProperty phone = prop(ENTITY, "phone");
        IDataEntityProperty password = prop(ENTITY, "password");
        // The password field is left unmasked by the permission-aware check but masked by the
        // WithoutPerm one.
        assertTrue(center.isDesensitizeField(phone, null, "FORM", null));
        assertFalse(center.isDesensitizeField(password, null, "FORM", null));
        assertFalse(center.isDesensitizeField(password, null, "FORM"));
        assertTrue(center.isDesensitizeFieldWithoutPerm(password, null, "FORM", null));

        // Turns on permission checks and grants this user PLAINTEXT on forms, DESENSITIZE on
        // export and CLICKVIEW on print for phone, with the permuser row linked through entry id
        // SCHEME.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_global_control (fid, fcheckdesenperm) VALUES (?, '1')", SCHEME);
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_desen_authority (fentryid, fid, fentitynumber, ffieldident, fformpolicy,"
                + " fexportpolicy, fprintpolicy) VALUES (?, ?, ?, 'phone', 'PLAINTEXT', 'DESENSITIZE', 'CLICKVIEW')", SCHEME, SCHEME, ENTITY);
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_scheme_permuser (fpkid, fentryid, fbasedataid) VALUES ('mask1', ?, ?)",
                SCHEME, USER);
        PrivacyTestSupport.clearCaches();
        // FORM and LIST both follow the form policy, so the value is plain unless WithoutPerm is
        // used; EXPORT follows its own policy and masks.
        assertFalse(center.isDesensitizeField(phone, null, "FORM", null));
        assertFalse(center.isDesensitizeField(phone, null, "LIST"));
        assertEquals(PHONE, center.getDesensitizeValue(phone, null, "FORM", null, PHONE));
        assertEquals(MASKED, center.getDesensitizeValueWithoutPerm(phone, null, "FORM", null, PHONE));
        assertTrue(center.isDesensitizeField(phone, null, "EXPORT", null));
        assertEquals(MASKED, center.getDesensitizeValue(phone, null, "EXPORT", null, PHONE));

        // The next user id has no permuser row, so the form check masks again.
        PrivacyTestSupport.login(TENANT, USER + 1, true, true);
        assertTrue(center.isDesensitizeField(phone, null, "FORM", null));
    }

    @Test
    public void encryptFieldIsLookedUpByTheTableAliasAndGroup() {
        // Rows for the main table, for an entry table and for an extension table of
        // demo_maskgroup.
        PrivacyTestSupport.encryptRow(SCHEME, ENTITY, "t_demo_customer", "fphone", "phone", "1001", "1", 12);
        PrivacyTestSupport.encryptRow(SCHEME, ENTITY, "t_demo_customer_entry", "fcontactphone", "contactphone", "1001", "1", 12);
        PrivacyTestSupport.encryptRow(SCHEME, "demo_maskgroup", "t_demo_maskgroup_ext", "fmobile", "mobile", "1001", "1", 12);
        IPrivacyCenterService center = center();
        // Each property is found encrypted through the row for its own table; idcard has no row.
        assertTrue(center.isEncryptField(prop(ENTITY, "phone")));
        assertFalse(center.isEncryptField(prop(ENTITY, "idcard")));
        assertTrue(center.isEncryptField(prop(ENTITY, "contactphone")));
        assertTrue(center.isEncryptField(prop("demo_maskgroup", "mobile")));

        // With the fourth login flag false, phone is no longer reported as encrypted although its
        // row remains.
        PrivacyTestSupport.login(TENANT, USER, true, false);
        assertFalse(center.isEncryptField(prop(ENTITY, "phone")));
    }
}

/*
 * Checks how the privacy switches follow tenant-scoped system properties. Also checks how the
 * encrypt and query services list the encrypted fields of t_demo, including a refusal while a
 * migration task runs and the choice of algorithm while a decrypt task waits. Each test logs in
 * tenant t_switch and writes scheme rows. cleanUp then empties the scheme and task tables, drops
 * the centre property and clears the caches, so switch and field results are worked out afresh in
 * the next test.
 */
package kd.bos.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.privacy.IPrivacyDataQueryService;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.exception.KDException;
import kd.bos.privacy.service.PrivacyEnableManager;
import kd.bos.privacy.service.PrivacyEncryptService;

/**
 * 作业1：隐私开关；作业2：加密字段查询
 */
public class PrivacySwitchAndLookupTest {

    private static final String TENANT = "t_switch";

    @AfterEach
    public void cleanUp() {
        PrivacyTestSupport.deleteAll("t_privacy_scheme_encrypt", "t_privacy_scheme_config", "t_privacy_task");
        System.clearProperty(TENANT + "_privacycenter.enable");
        PrivacyTestSupport.clearCaches();
    }

    @Test
    public void switchesFollowTheTenantsSystemProperties() {
        // The last two login flags turn on the desensitize centre and the encrypt centre.
        PrivacyTestSupport.login(TENANT, 1L, true, true);
        assertTrue(PrivacyEnableManager.privacyIsEnable());
        assertTrue(PrivacyDataCenterManager.isEnable());

        // either centre alone opens the gate; each service checks its own switch below it
        PrivacyTestSupport.login(TENANT, 1L, true, false);
        // With true,false only privacyDesenIsEnable is expected on. With false,true
        // privacyIsEnable is on. Either one is enough for PrivacyDataCenterManager.isEnable.
        assertTrue(PrivacyEnableManager.privacyDesenIsEnable());
        assertTrue(PrivacyDataCenterManager.isEnable());
        PrivacyTestSupport.login(TENANT, 1L, false, true);
        assertTrue(PrivacyEnableManager.privacyIsEnable());
        assertTrue(PrivacyDataCenterManager.isEnable());

        PrivacyTestSupport.login(TENANT, 1L, false, false);
        // With both centres off, the tenant's _privacycenter.enable property alone opens the
        // manager but not privacyIsEnable. ThreadCache is cleared so the answer is worked out
        // again rather than read from the cache.
        System.setProperty(TENANT + "_privacycenter.enable", "true");
        ThreadCache.clear();
        assertTrue(PrivacyDataCenterManager.isEnable());
        assertFalse(PrivacyEnableManager.privacyIsEnable());

        // The properties are scoped by tenant name. t_other has none set, so it sees everything
        // off.
        PrivacyTestSupport.login("t_other", 1L, false, false);
        assertFalse(PrivacyEnableManager.privacyOldIsEnable());
        assertFalse(PrivacyDataCenterManager.isEnable());
    }

    @Test
    public void encryptFieldsAreTheRowsThatNameAScheme() {
        PrivacyTestSupport.login(TENANT, 1L, false, true);
        PrivacyTestSupport.encryptRow(11L, "demo", "t_demo", "fphone", "phone", "1001", "1", 12);
        // Algorithm "NO" keeps fidcard out: only rows that name a real algorithm count as
        // encrypted.
        PrivacyTestSupport.encryptRow(11L, "demo", "t_demo", "fidcard", "idcard", "NO", "1", 12);
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();

        assertEquals(Collections.singleton("fphone"), service.getEncryptFields("t_demo"));
        // The table name is matched regardless of case.
        assertTrue(service.getEncryptFields("T_DEMO").contains("fphone"));
        assertTrue(service.isEncryptField("t_demo", "fphone"));
        assertFalse(service.isEncryptField("t_demo", "fidcard"));

        IPrivacyDataQueryService query = PrivacyDataCenterManager.getQueryService();
        DBPrivacyDataModel model = new DBPrivacyDataModel();
        model.setTableName("t_demo");
        model.setFiledName("fphone");
        // The int argument changes the answer: the test expects true for 0 and false for 1.
        assertTrue(query.isEncryptField(model, 0));
        assertFalse(query.isEncryptField(model, 1));
        assertTrue(query.isTableHaveEncryptField("t_demo"));
        assertFalse(query.isTableHaveEncryptField("t_other"));
        // The privacy table name is the business table name plus "_py".
        assertEquals("t_demo_py", query.getEncryptTableName("t_demo"));
    }

    @Test
    public void encryptFieldsAreEmptyWhileTheEncryptCenterIsOff() {
        PrivacyTestSupport.login(TENANT, 1L, true, false);
        PrivacyTestSupport.encryptRow(11L, "demo", "t_demo", "fphone", "phone", "1001", "1", 12);
        // The scheme row exists, but with the encrypt centre off the field list is empty.
        assertTrue(PrivacyDataCenterManager.getEncryptService().getEncryptFields("t_demo").isEmpty());
    }

    @Test
    public void aRunningMigrationRefusesTheTable() {
        PrivacyTestSupport.login(TENANT, 1L, false, true);
        PrivacyTestSupport.encryptRow(11L, "demo", "t_demo", "fphone", "phone", "1001", "1", 12);
        // A task of type 1 and status 2 on t_demo.fphone stands for a running migration. The
        // ISDATAMIGRATING cache entry is cleared so the service sees the new task.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_task (fid, fschemeid, ftask_type, ftask_status, ftable_name, ffield_name)"
                + " VALUES (?, 11, 1, 2, 't_demo', 'fphone')", DB.genLongId("t_privacy_task"));
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        service.clearCache("ISDATAMIGRATING");

        // Only the table under migration is refused. t_other still answers, with an empty set.
        KDException e = assertThrows(KDException.class, () -> service.getEncryptFields("t_demo"));
        assertTrue(e.getMessage().contains("数据迁移任务处理中"), e.getMessage());
        assertTrue(service.getEncryptFields("t_other").isEmpty());
    }

    @Test
    public void aWaitingDecryptTaskKeepsTheOldScheme() {
        PrivacyTestSupport.login(TENANT, 1L, false, true);
        PrivacyTestSupport.encryptRow(11L, "demo", "t_demo", "fphone", "phone", "NO", "1", 12);
        // The scheme now says NO, but a decrypt task of type 2 and status 0 still records old
        // algorithm 1001. The service is expected to keep using 1001, so the field stays in the
        // encrypted list.
        DB.execute(PrivacyTestSupport.SYS, "INSERT INTO t_privacy_task (fid, fschemeid, ftask_type, ftask_status, ftable_name, ffield_name,"
                + " foldencrypt_type) VALUES (?, 11, 2, 0, 't_demo', 'fphone', '1001')", DB.genLongId("t_privacy_task"));
        // The cast reaches getEncryptModelsByTable on the implementation class.
        PrivacyEncryptService service = (PrivacyEncryptService) PrivacyDataCenterManager.getEncryptService();
        service.clearCache("ISDATAMIGRATING");

        assertEquals("1001", service.getEncryptModelsByTable("t_demo").get("fphone").getEncryptAlgorithm());
        assertTrue(service.getEncryptFields("t_demo").contains("fphone"));
    }
}

/*
 * Round-trips values through the encryption service set up for table t_demo, column fphone, under
 * scheme number "1001" and version 1. setUp logs into tenant t_crypt, writes that scheme row and
 * only then takes the service, so every test reads the same configuration; cleanUp deletes the
 * scheme tables and clears the caches. Tests build models with model(), encode them, drop the
 * plain value so only the cipher text is left, and then check what decode gives back or how it
 * fails.
 */
package kd.bos.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.exception.KDException;

/**
 * 作业3：加密与解密
 */
public class EncryptDecryptTest {

    /**
     * Taken after the scheme row exists and shared by all tests in this class.
     */
    private static IPrivacyEncryptService service;

    @BeforeAll
    public static void setUp() {
        PrivacyTestSupport.login("t_crypt", 1L, false, true);
        PrivacyTestSupport.encryptRow(21L, "demo", "t_demo", "fphone", "phone", "1001", "1", 12);
        service = PrivacyDataCenterManager.getEncryptService();
    }

    @AfterAll
    public static void cleanUp() {
        PrivacyTestSupport.deleteAll("t_privacy_scheme_encrypt", "t_privacy_scheme_config");
        PrivacyTestSupport.clearCaches();
    }

    /**
     * Every model targets t_demo.fphone, the only column given a scheme here; tests that need an
     * unencrypted field change the field name afterwards.
     */
    private static PrivacyDataModel model(Object value, int fieldType) {
        PrivacyDataModel model = new PrivacyDataModel();
        model.setTableName("t_demo");
        model.setFieldName("fphone");
        model.setValue(value);
        model.setFieldType(fieldType);
        return model;
    }

    /** 加密后只留密文，再解密 */
    private static PrivacyDataModel encrypted(Object value, int fieldType) throws Exception {
        PrivacyDataModel model = model(value, fieldType);
        service.encode(model);
        // Any value seen after decode must then come from the cipher text and the scheme data that
        // encode wrote, not from a leftover plain value.
        model.setValue(null);
        return model;
    }

    @Test
    public void valuesSurviveEncryptAndDecryptWithTheirType() throws Exception {
        // Each case pairs a value with its SQL type; decode must return an equal value of the same
        // class, so 13812345678L comes back as a Long, and BigDecimal 1024.50 must keep its scale
        // because BigDecimal.equals also compares scale.
        Object[][] cases = { { "13812345678", Types.VARCHAR }, { 13812345678L, Types.BIGINT },
                { new BigDecimal("1024.50"), Types.DECIMAL }, { new Date(1700000000123L), Types.DATE } };
        for (Object[] c : cases) {
            PrivacyDataModel model = model(c[0], (Integer) c[1]);
            service.encode(model);
            assertEquals("1001", model.getEncrypt());
            assertEquals(Integer.valueOf(1), model.getVersion());
            assertNotEquals(String.valueOf(c[0]), model.getEncryptValue());
            model.setValue(null);
            service.decode(model);
            assertEquals(c[0], model.getValue());
            assertEquals(c[0].getClass(), model.getValue().getClass());
        }
    }

    @Test
    public void batchDecodesRestoreEveryModel() throws Exception {
        List<PrivacyDataModel> byScheme = Arrays.asList(encrypted("a-1", Types.VARCHAR), encrypted(7L, Types.BIGINT));
        // The map form groups models by scheme number; the list form takes one scheme number and
        // version for all models, and a model encrypted from null is expected to decode back to
        // null.
        service.decode(Collections.singletonMap("1001", byScheme));
        assertEquals("a-1", byScheme.get(0).getValue());
        assertEquals(7L, byScheme.get(1).getValue());

        List<PrivacyDataModel> exchanged = Arrays.asList(encrypted("b-2", Types.VARCHAR), encrypted(null, Types.VARCHAR));
        service.decode(exchanged, "1001", 1);
        assertEquals("b-2", exchanged.get(0).getValue());
        assertEquals(null, exchanged.get(1).getValue());
    }

    @Test
    public void tamperedCipherTextFailsWithTheServiceDescription() throws Exception {
        PrivacyDataModel model = encrypted("13812345678", Types.VARCHAR);
        String cipher = model.getEncryptValue();
        // Swapping only the first character between A and B gives a cipher text of the same length
        // that no longer matches the real one.
        model.setEncryptValue((cipher.charAt(0) == 'A' ? 'B' : 'A') + cipher.substring(1));
        KDException e = assertThrows(KDException.class, () -> service.decode(model));
        assertTrue(e.getMessage().contains("scheme 1001"), e.getMessage());

        PrivacyDataModel otherScheme = encrypted("13812345678", Types.VARCHAR);
        // This model is intact but is decoded under scheme "1002", which must fail as well.
        assertThrows(KDException.class, () -> service.decode(Collections.singletonList(otherScheme), "1002", 1));
    }

    @Test
    public void aFieldWithoutSchemeCannotBeEncrypted() {
        PrivacyDataModel model = model("x", Types.VARCHAR);
        // fidcard has no scheme row, so encode must throw rather than keep the plain value.
        model.setFieldName("fidcard");
        KDException e = assertThrows(KDException.class, () -> service.encode(model));
        assertEquals("无法获取加密方案。", e.getMessage());
    }

    @Test
    public void aModelWithoutSchemeIsLeftAsItIs() throws Exception {
        PrivacyDataModel model = model("plain", Types.VARCHAR);
        // The model never went through encode, so it carries no scheme number, and decode is
        // expected to leave the plain value untouched even though the encrypt value is not a
        // cipher.
        model.setEncryptValue("not a cipher");
        service.decode(model);
        assertEquals("plain", model.getValue());
    }
}

// Stand-in for the host platform: encryption schemes as AES-GCM with a 128-bit key derived from the scheme id (SHA-256 of its decimal text); cipher text is Base64 of IV and data.
package kd.bos.permission.api;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.privacy.utils.PrivacyDataConvertUtils;

public class AesPermissionService implements PermissionService {
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec key(long schemeId) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Long.toString(schemeId).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static String decrypt(long schemeId, String text) throws GeneralSecurityException {
        if (text == null) {
            return null;
        }
        byte[] data = Base64.getDecoder().decode(text);
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(schemeId), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static JSONObject failure(long schemeId, Exception e) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("description", "scheme " + schemeId + ": " + e);
        return result;
    }

    @Override
    public JSONObject encryptData(long schemeId, String bizData) {
        try {
            String data = null;
            if (bizData != null) {
                byte[] iv = new byte[IV_LENGTH];
                RANDOM.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key(schemeId), new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(bizData.getBytes(StandardCharsets.UTF_8));
                data = Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array());
            }
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("data", data);
            return result;
        } catch (GeneralSecurityException e) {
            return failure(schemeId, e);
        }
    }

    @Override
    public JSONObject decryptData(long schemeId, String bizData) {
        try {
            JSONObject result = new JSONObject();
            result.put("data", decrypt(schemeId, bizData));
            result.put("success", true);
            return result;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return failure(schemeId, e);
        }
    }

    /** Decrypts every model of every scheme key in place; models under a null key carry no cipher text. */
    @Override
    public SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {
        for (Map.Entry<String, List<PrivacyDataModel>> entry : bizData.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            long schemeId = Long.parseLong(entry.getKey());
            for (PrivacyDataModel model : entry.getValue()) {
                JSONObject result = decryptData(schemeId, model.getEncryptValue());
                if (!result.getBooleanValue("success")) {
                    return new SchemeDataProcessingResult(false, result.getString("description"));
                }
                model.setValue(PrivacyDataConvertUtils.convert(result.getString("data"), model.getFieldType()));
            }
        }
        return new SchemeDataProcessingResult(true, null);
    }
}

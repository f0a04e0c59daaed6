// Stand-in for the host platform: the encryption and masking service that the privacy module provides.
package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;

public interface IPrivacyEncryptService {

    void encode(PrivacyDataModel model) throws Exception;

    void encode(List<PrivacyDataModel> modelList) throws Exception;

    void decode(PrivacyDataModel model) throws Exception;

    void decode(List<PrivacyDataModel> list) throws Exception;

    void decode(Map<String, List<PrivacyDataModel>> modelList) throws Exception;

    void decode(List<PrivacyDataModel> modelList, String encrypt, Integer version) throws Exception;

    JSONObject encryptData(long schemeId, String bizData);

    JSONObject decryptData(long schemeId, String bizData);

    SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData);

    void desensitize(PrivacyDataModel model) throws Exception;

    void desensitize(List<PrivacyDataModel> modelList) throws Exception;

    boolean isEncryptField(String tableName, String fieldName);

    Set<String> getEncryptFields(String tableName);

    boolean isDesensitizeField(String entityNumber, String fieldIdent);

    boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId);

    boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId, Object dynamicObject);

    Object getDesensitizeValue(String entityNum, String fieldIdent, String localeid, Object dynamicObject, Object value);

    void clearCache();

    void clearCache(String cacheKey);
}

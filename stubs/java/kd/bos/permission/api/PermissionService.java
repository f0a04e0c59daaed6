// Stand-in for the host platform: the permission service's encryption schemes, which encrypt and decrypt privacy values.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;

public interface PermissionService {

    JSONObject encryptData(long schemeId, String bizData);

    JSONObject decryptData(long schemeId, String bizData);

    SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData);
}

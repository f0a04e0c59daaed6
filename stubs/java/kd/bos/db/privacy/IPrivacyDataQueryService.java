// Stand-in for the host platform: the privacy data query service that the privacy module provides.
package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.db.privacy.model.MuiltLocaleResultModel;

public interface IPrivacyDataQueryService {

    boolean isEncryptField(DBPrivacyDataModel model, int queryType);

    List<DBPrivacyDataModel> isEncryptField(List<DBPrivacyDataModel> models, int queryType);

    List<Object> hashQuery(DBRoute dbRoute, List<DBPrivacyDataModel> queryModels);

    Map<String, Map<String, Object>> idQuery(DBRoute dbRoute, DBIdQueryModel queryModel) throws Exception;

    Map<String, Map<String, MuiltLocaleResultModel>> idMuiltAllQuery(DBRoute dbRoute, DBIdQueryModel queryModel) throws Exception;

    Map<String, Map<String, Map<String, Object>>> idQuery(DBRoute dbRoute, List<DBIdQueryModel> queryModel) throws Exception;

    Integer toHash(String data);

    String toHash512(String data);

    void read(DBRoute dbRoute, Object dataEntityTypeMap, Object[] dataEntities);

    boolean isTableHaveEncryptField(String tableName);

    String getEncryptTableName(String tableName);
}

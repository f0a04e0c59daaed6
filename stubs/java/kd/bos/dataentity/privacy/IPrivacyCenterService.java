// Stand-in for the host platform: the privacy center service that the privacy module provides to forms, lists and reports.
package kd.bos.dataentity.privacy;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IPrivacyCenterService {

    boolean isEncryptField(IDataEntityProperty prop);

    Set<String> getEncryptFields(String tableName);

    boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject);

    boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType);

    Object getDesensitizeValue(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value);

    Object getDesenValueByRule(String desenRuleId, Object value);

    String getDesensitizeStrategy(IDataEntityProperty prop, String operateType);

    String getDesensitizeStrategy(IDataEntityProperty prop, String operateType, DynamicObject dynamicObject);

    void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal);

    void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject);

    boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject);

    Object getDesensitizeValueWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value);
}

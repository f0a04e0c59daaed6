/*
 * Decides whether privacy handling applies to a data entity property, and produces masked values,
 * by delegating to the encryption and permission services that PrivacyDataCenterManager supplies.
 * Every public method first checks that the privacy center is enabled. When it is not, the method
 * returns a neutral result: false, the input value unchanged, an empty set, "PLAINTEXT", or no
 * check at all. Fields are identified by the root entity number from getEntityNumber plus the
 * property name; only isEncryptField uses table and column aliases instead. The permission-aware
 * methods let a "PLAINTEXT" strategy cancel a configured mask, while the WithoutPerm variants
 * consult only the field configuration.
 */
package kd.bos.privacy.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.privacy.IDesensitizeStrategy;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PrivacyCenterService implements IPrivacyCenterService {

    /**
     * Works on physical storage names rather than entity numbers: the parent entity alias is the
     * table and the property alias is the column.
     */
    public boolean isEncryptField(IDataEntityProperty prop) {
        if (!PrivacyDataCenterManager.isEnable() || prop == null) {
            return false;
        }
        IDataEntityType entityType = prop.getParent();
        String tableName = null;
        if (entityType != null) {
            tableName = entityType.getAlias();
        }
        // 有分表组时，表名追加分组后缀
        String tableGroup = prop.getTableGroup();
        // Example: entity alias "t_a" with table group "b" gives "t_a_b". With no group, the plain
        // alias is kept.
        if (StringUtils.isNotEmpty(tableGroup)) {
            tableName = tableName + "_" + tableGroup;
        }
        String fieldName = prop.getAlias();
        // 没有表名或字段名时不再继续判断
        if (!StringUtils.isEmpty(tableName) && !StringUtils.isEmpty(fieldName)) {
            IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
            return service.isEncryptField(tableName, fieldName);
        }
        return false;
    }

    @Override
    public boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject) {
        if (!PrivacyDataCenterManager.isEnable()) {
            return false;
        }
        if (prop == null) {
            return false;
        }
        // A password text property is never reported as desensitized, whatever the configuration
        // says.
        if (prop instanceof TextProp) {
            TextProp textProp = (TextProp) prop;
            if (textProp.isPassword()) {
                return false;
            }
        }

        // 支持查询不同语言脱敏标识
        if (StringUtils.isEmpty(localeId)) {
            localeId = Lang.get().toString();
        }
        IDataEntityType entityType = prop.getParent();
        String entityNum = getEntityNumber(entityType);
        String fieldIdent = prop.getName();
        // 没有实体标识或字段标识时不再继续判断
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
            return false;
        }
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        boolean isDesen;
        // 查用时，不需要判断语言
        if ("FORM".equals(operateType) && prop instanceof ILocaleProperty) {
            isDesen = service.isDesensitizeField(entityNum, fieldIdent);
        } else {
            isDesen = service.isDesensitizeField(entityNum, fieldIdent, localeId, dynamicObject);
        }

        // 如果是需要脱敏的字段，默认再判断一下权限，如果明文查看就算不需要脱敏
        if (isDesen) {
            IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
            String strategy = permissionService.getDesensitizeStrategy(entityNum, fieldIdent, operateType, dynamicObject);
            if ("PLAINTEXT".equals(strategy)) {
                isDesen = false;
            }
        }
        return isDesen;
    }

    @Override
    public boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType) {
        if (!PrivacyDataCenterManager.isEnable()) {
            return false;
        }
        if (prop == null) {
            return false;
        }
        if (prop instanceof TextProp) {
            TextProp textProp = (TextProp) prop;
            if (textProp.isPassword()) {
                return false;
            }
        }
        // 支持查询不同语言脱敏标识
        if (StringUtils.isEmpty(localeId)) {
            localeId = Lang.get().toString();
        }
        IDataEntityType entityType = prop.getParent();
        String entityNum = getEntityNumber(entityType);
        String fieldIdent = prop.getName();
        // 没有实体标识或字段标识时不再继续判断
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
            return false;
        }
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        boolean isDesen;
        // 查用时，不需要判断语言
        if ("FORM".equals(operateType) && prop instanceof ILocaleProperty) {
            isDesen = service.isDesensitizeField(entityNum, fieldIdent);
        } else {
            isDesen = service.isDesensitizeField(entityNum, fieldIdent, localeId);
        }

        // 如果是需要脱敏的字段，默认再判断一下权限，如果明文查看就算不需要脱敏
        if (isDesen) {
            IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
            String strategy = permissionService.getDesensitizeStrategy(entityNum, fieldIdent, operateType);
            if ("PLAINTEXT".equals(strategy)) {
                isDesen = false;
            }
        }
        return isDesen;
    }

    /**
     * An empty set is returned when the privacy center is disabled; otherwise the encryption
     * service answers for the given table name.
     */
    public Set<String> getEncryptFields(String tableName) {
        if (!PrivacyDataCenterManager.isEnable()) {
            return Collections.emptySet();
        }
        return PrivacyDataCenterManager.getEncryptService().getEncryptFields(tableName);
    }

    public Object getDesensitizeValue(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
        if (!PrivacyDataCenterManager.isEnable()) {
            return value;
        }
        if (prop == null) {
            return value;
        }
        IDataEntityType entityType = prop.getParent();
        String entityNum = getEntityNumber(entityType);
        String fieldIdent = prop.getName();
        // 没有实体标识或字段标识时不再继续判断
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
            return value;
        }
        // This call already applies the password exclusion, the locale rules and the plaintext
        // permission. A false result returns the value untouched before any masking service is
        // asked to work.
        if (!isDesensitizeField(prop, localeid, operateType, dynamicObject)) {
            return value;
        }
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
        // The strategy is looked up again with the same entity, field, operation and row.
        // "PLAINTEXT" returns the original value, and any other strategy hands the value to the
        // encryption service for masking.
        String permStrategy = permissionService.getDesensitizeStrategy(entityNum, fieldIdent, operateType, dynamicObject);
        // 明文查看权限时返回原值
        if ("PLAINTEXT".equals(permStrategy)) {
            return value;
        }
        return service.getDesensitizeValue(entityNum, fieldIdent, localeid, dynamicObject, value);
    }

    @Override
    public Object getDesenValueByRule(String desenRuleId, Object value) {
        // The try-with-resources block closes the trace span on both the return and the throw
        // path. The rule id is tagged only when the span reports realtime tracing.
        try (EntityTraceSpan span = EntityTracer.create("privacy", "getDesenValueByRule")) {
            if (span.isRealtime()) {
                span.addLocaleTag("desenRuleId", desenRuleId);
            }
            PrivacyEncryptModel encryptModel = new PrivacyEncryptModel();
            encryptModel.setDesensitizeRule(desenRuleId);
            // The model carries the rule id and a type code derived from the runtime class of the
            // value, so the strategy knows how to treat it.
            encryptModel.setFieldType(getFieldType(value));
            IDesensitizeStrategy strategy = DesensitizeStrategyFactory.getStrategy(desenRuleId);
            // An unknown rule id throws a RuntimeException with a localized message instead of
            // returning the value unmasked.
            if (strategy == null) {
                throw new RuntimeException(
                    ResManager.loadKDString("未找到相应脱敏策略。", "PrivacyCenterService_0", "bos-privacy-implement", new Object[0]));
            }
            return strategy.desensitize(encryptModel, value);
        }
    }

    /**
     * Maps String, Integer, BigDecimal, Long, ILocaleString and Date each to a fixed code string.
     * Checks run in this order, and null or any other class yields "".
     */
    private String getFieldType(Object value) {
        String fieldType = "";
        if (value instanceof String) {
            fieldType = "12";
        } else if (value instanceof Integer) {
            fieldType = "4";
        } else if (value instanceof BigDecimal) {
            fieldType = "3";
        } else if (value instanceof Long) {
            fieldType = "-5";
        } else if (value instanceof ILocaleString) {
            fieldType = "1112";
        } else if (value instanceof Date) {
            fieldType = "91";
        }
        return fieldType;
    }

    @Override
    public String getDesensitizeStrategy(IDataEntityProperty prop, String operateType) {
        // Delegates with a null row, so the permission service resolves a row-independent
        // strategy.
        return getDesensitizeStrategy(prop, operateType, null);
    }

    @Override
    public String getDesensitizeStrategy(IDataEntityProperty prop, String operateType, DynamicObject dynamicObject) {
        // When the privacy center is disabled, the method reports "PLAINTEXT" rather than the
        // default strategy, meaning nothing is masked.
        if (!PrivacyDataCenterManager.isEnable()) {
            return "PLAINTEXT";
        }
        // A null property, an empty operation, or a missing entity or field identifier all fall
        // back to the permission service's default strategy instead of a field-specific one.
        if (prop == null) {
            return PrivacyDataCenterManager.getPermissionService().getDefaultStrategy();
        }
        if (StringUtils.isEmpty(operateType)) {
            return PrivacyDataCenterManager.getPermissionService().getDefaultStrategy();
        }

        IDataEntityType entityType = prop.getParent();
        String entityNum = getEntityNumber(entityType);
        String fieldIdent = prop.getName();
        // 没有实体标识或字段标识时返回默认策略
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
            return PrivacyDataCenterManager.getPermissionService().getDefaultStrategy();
        }
        return PrivacyDataCenterManager.getPermissionService().getDesensitizeStrategy(entityNum, fieldIdent, operateType, dynamicObject);
    }

    @Override
    public void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal) {
        // Delegates with a null row object.
        checkDecryptPermission(prop, operateType, operateTerminal, null);
    }

    @Override
    public void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject) {
        if (!PrivacyDataCenterManager.isEnable()) {
            return;
        }
        // Returns silently without checking anything when the property, terminal or operation is
        // missing. The permission service is only asked when entity and field identifiers are both
        // present.
        if (prop == null || StringUtils.isEmpty(operateTerminal)) {
            return;
        }
        if (StringUtils.isEmpty(operateType)) {
            return;
        }
        IDataEntityType entityType = prop.getParent();
        String entityNum = getEntityNumber(entityType);
        String fieldName = prop.getName();
        // 没有实体标识或字段标识时不再继续判断
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldName)) {
            return;
        }
        PrivacyDataCenterManager.getPermissionService().checkDecryptPermission(entityNum, fieldName, operateType, operateTerminal, dynamicObject);
    }

    /**
     * Same configuration logic as isDesensitizeField, but there is no password exclusion and no
     * permission step. A field configured for masking reports true even for users with plaintext
     * rights.
     */
    public boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject) {
        if (!PrivacyDataCenterManager.isEnable()) {
            return false;
        }
        if (prop == null) {
            return false;
        }
        // 支持查询不同语言脱敏标识
        if (StringUtils.isEmpty(localeId)) {
            localeId = Lang.get().toString();
        }
        IDataEntityType entityType = prop.getParent();
        String entityNum = getEntityNumber(entityType);
        String fieldIdent = prop.getName();
        // 没有实体标识或字段标识时不再继续判断
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
            return false;
        }
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        boolean isDesen;
        // 查用时，不需要判断语言
        if ("FORM".equals(operateType) && prop instanceof ILocaleProperty) {
            isDesen = service.isDesensitizeField(entityNum, fieldIdent);
        } else {
            isDesen = service.isDesensitizeField(entityNum, fieldIdent, localeId, dynamicObject);
        }
        return isDesen;
    }

    /**
     * Skips both the locale rule and the permission step: it always uses the locale-free
     * configuration check, then masks with the supplied localeid and row.
     */
    public Object getDesensitizeValueWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
        if (!PrivacyDataCenterManager.isEnable()) {
            return value;
        }
        if (prop == null) {
            return value;
        }
        IDataEntityType entityType = prop.getParent();
        String entityNum = getEntityNumber(entityType);
        String fieldIdent = prop.getName();
        // 没有实体标识或字段标识时不再继续判断
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
            return value;
        }
        IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
        if (!service.isDesensitizeField(entityNum, fieldIdent)) {
            return value;
        }
        return service.getDesensitizeValue(entityNum, fieldIdent, localeid, dynamicObject, value);
    }

    /**
     * Walks up the parent chain and overwrites the result at each level, so the returned number
     * belongs to the topmost entity. For example, an entry whose parent is bill X yields X's
     * number. A null type yields null, which callers treat as "no identifier".
     */
    private String getEntityNumber(IDataEntityType entityType) {
        String entityNum = null;
        while (entityType != null) {
            // 查询类型的实体，优先取实体标识
            if (entityType instanceof QueryEntityType) {
                entityNum = ((QueryEntityType) entityType).getEntityName();
            } else {
                entityNum = entityType.getName();
            }
            entityType = entityType.getParent();
        }
        return entityNum;
    }

}

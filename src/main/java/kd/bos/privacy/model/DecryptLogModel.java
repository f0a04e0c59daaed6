/*
 * Mutable bean describing one plaintext view: which scheme, entity and property, the kind of
 * operation, its terminal, time and operator. Nothing is validated; unset ids stay 0 and unset
 * references stay null.
 */
package kd.bos.privacy.model;

import java.sql.Timestamp;

/**
 * 一次明文查看的解密日志
 */
public class DecryptLogModel {
    /**
     * Stays 0 when never set, since no constructor or setter supplies a default.
     */
    private long schemeId;
    private String entity;
    private String entityName;
    private String prop;
    private String propName;
    private String operateType;
    private String operateTerminal;
    /**
     * PrivacyDataTools.getOperateDate reduces this to midnight of the same day in the JVM's
     * default time zone, and the per-day grouping of logs uses that value.
     */
    private Timestamp operateTime;
    /**
     * Operator id and name are stored independently; nothing keeps them consistent with each other
     * or with the request context.
     */
    private long operatorId;
    private String operatorName;

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getOperateTerminal() {
        return operateTerminal;
    }

    public void setOperateTerminal(String operateTerminal) {
        this.operateTerminal = operateTerminal;
    }

    public Timestamp getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Timestamp operateTime) {
        this.operateTime = operateTime;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}

/*
 * Mutable holder for one field's decryption limits: per-day counts, a rule for when they are
 * exceeded, and a message channel, template and receivers. The int limits read 0 until set.
 */
package kd.bos.privacy.model;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 字段的解密控制规则（每日次数限制、超限规则、提醒渠道、模板与接收人）
 */
public class SchemeLimitCacheItem {
    private long schemeId;
    private String entityNumber;
    private String fieldIdent;
    /**
     * Two separate limits are kept as plain ints with no range checks; negative values are stored
     * as given.
     */
    private int dailyLimit;
    private int dailyTotalLimit;
    private String rule;
    private String messagechannel;
    private String template;
    /**
     * The setter stores the given collection itself, so later changes to it by the caller show
     * through this item.
     */
    private DynamicObjectCollection receiver;

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldIdent() {
        return fieldIdent;
    }

    public void setFieldIdent(String fieldIdent) {
        this.fieldIdent = fieldIdent;
    }

    public int getDailyLimit() {
        return dailyLimit;
    }

    public void setDailyLimit(int dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    public int getDailyTotalLimit() {
        return dailyTotalLimit;
    }

    public void setDailyTotalLimit(int dailyTotalLimit) {
        this.dailyTotalLimit = dailyTotalLimit;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getMessagechannel() {
        return messagechannel;
    }

    public void setMessagechannel(String messagechannel) {
        this.messagechannel = messagechannel;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public DynamicObjectCollection getReceiver() {
        return receiver;
    }

    public void setReceiver(DynamicObjectCollection receiver) {
        this.receiver = receiver;
    }
}

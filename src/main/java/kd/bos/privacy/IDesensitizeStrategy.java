package kd.bos.privacy;

import kd.bos.privacy.model.PrivacyEncryptModel;

/**
 * 脱敏策略
 */
public interface IDesensitizeStrategy {

    /**
     * 返回脱敏后的值
     */
    String desensitize(PrivacyEncryptModel model, Object value);
}

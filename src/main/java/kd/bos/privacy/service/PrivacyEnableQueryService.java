/*
 * Answers the privacy switches from JVM system properties for the current request's tenant. A flag
 * is on only when the property "<tenantId>_<name>.enable" equals "true" exactly, so for tenant t1,
 * encryption needs t1_privacyencrycenter.enable=true. A missing request context, or a failure
 * reading it, yields false.
 */
package kd.bos.privacy.service;

import kd.bos.db.RequestContextInfo;
import kd.bos.privacy.IPrivacyEnableQueryService;

public class PrivacyEnableQueryService implements IPrivacyEnableQueryService {

	/**
	 * 判断隐私脱敏中心是否打开
	 */
	@Override
	public boolean getPrivacyDesenEnable() {
		RequestContextInfo currentRc = null;
		try {
			// Exceptions are swallowed here, so a failing lookup is handled the same way as a
			// missing context.
			currentRc = RequestContextInfo.get();
		} catch (Exception e) {
		}
		if (currentRc == null) {
			return false;
		}
		String tenantId = currentRc.getTenantId();
		if ("true".equals(System.getProperty(tenantId + "_privacydesencenter.enable"))) {
			return true;
		}
		return false;
	}

	/**
	 * 判断隐私加密中心是否打开
	 */
	@Override
	public boolean getPrivacyEncryptEnable() {
		RequestContextInfo currentRc = null;
		try {
			currentRc = RequestContextInfo.get();
		} catch (Exception e) {
		}
		if (currentRc == null) {
			return false;
		}
		String tenantId = currentRc.getTenantId();
		if ("true".equals(System.getProperty(tenantId + "_privacyencrycenter.enable"))) {
			return true;
		}
		return false;
	}

	/**
	 * 判断旧版隐私数据中心是否打开
	 */
	@Override
	public boolean getPrivacyOldEnable() {
		RequestContextInfo currentRc = null;
		try {
			currentRc = RequestContextInfo.get();
		} catch (Exception e) {
		}
		if (currentRc == null) {
			return false;
		}
		String tenantId = currentRc.getTenantId();
		if ("true".equals(System.getProperty(tenantId + "_privacycenter.enable"))) {
			return true;
		}
		return false;
	}

	/**
	 * 判断隐私脱敏与加密是否打开
	 */
	@Override
	public boolean getPrivacyIsEnable() {
		// This is true when masking or encryption is enabled for the tenant.
		return getPrivacyDesenEnable() || getPrivacyEncryptEnable();
	}
}

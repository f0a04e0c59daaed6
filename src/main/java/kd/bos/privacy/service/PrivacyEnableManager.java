/*
 * Static entry point for asking which privacy features are enabled. The query service is looked up
 * through ServiceFactory on first use and kept in a static field; if the lookup throws, the error
 * is logged and a local PrivacyEnableQueryService is used in its place. Each check returns false
 * when no service is available or when the call throws, so callers never see an exception from
 * these checks.
 */
package kd.bos.privacy.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.IPrivacyEnableQueryService;
import kd.bos.service.ServiceFactory;

public class PrivacyEnableManager {

	private static final Log log = LogFactory.getLog(PrivacyEnableManager.class);
	/**
	 * Cached after the first successful lookup or the fallback, and shared by every check.
	 */
	private static IPrivacyEnableQueryService privacyEnableQueryService = null;

	private static IPrivacyEnableQueryService getService() {
		if (privacyEnableQueryService == null) {
			try {
				privacyEnableQueryService = ServiceFactory
						.getService(IPrivacyEnableQueryService.class);
			} catch (Throwable t) {
				log.error(t);
				// The fallback reads the switches from JVM system properties for the current
				// tenant.
				privacyEnableQueryService = new PrivacyEnableQueryService();
			}
		}
		return privacyEnableQueryService;
	}

	/**
	 * 判断旧版隐私数据中心是否打开
	 */
	public static boolean privacyOldIsEnable() {
		try {
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyOldEnable();
		} catch (Exception e) {
			log.error("privacyOldIsEnable fail:" + e);
			return false;
		}
	}

	/**
	 * 判断隐私加密中心是否打开
	 */
	public static boolean privacyEncryptIsEnable() {
		try {
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyEncryptEnable();
		} catch (Exception e) {
			log.error("privacyEncryptIsEnable fail:" + e);
			return false;
		}
	}

	/**
	 * 判断隐私脱敏中心是否打开
	 */
	public static boolean privacyDesenIsEnable() {
		try {
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyDesenEnable();
		} catch (Exception e) {
			log.error("privacyDesenIsEnable fail:" + e);
			return false;
		}
	}

	/**
	 * 判断隐私加密与脱敏是否打开
	 */
	public static boolean privacyIsEnable() {
		try {
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyIsEnable();
		} catch (Exception e) {
			log.error("privacyIsEnable fail:" + e);
			return false;
		}
	}
}

package kd.bos.privacy;

/**
 * 隐私开关查询服务
 */
public interface IPrivacyEnableQueryService {

	/**
	 * 判断隐私脱敏中心是否打开
	 */
	boolean getPrivacyDesenEnable();

	/**
	 * 判断隐私加密中心是否打开
	 */
	boolean getPrivacyEncryptEnable();

	/**
	 * 判断旧版隐私数据中心是否打开
	 */
	boolean getPrivacyOldEnable();

	/**
	 * 判断隐私脱敏与加密是否打开
	 */
	boolean getPrivacyIsEnable();
}

// Stand-in for the host platform: the privacy center's error codes.
package kd.bos.db.privacy;

import kd.bos.exception.ErrorCode;

public class PrivacyDataConstant {
    public static final ErrorCode ERRORCODE = new ErrorCode("bos.privacy.error", "%s");
    public static final ErrorCode WARNCODE = new ErrorCode("bos.privacy.warn", "%s");
}

// Stand-in for the host platform: the plain-text permission service that the privacy module provides.
package kd.bos.db.privacy;

public interface IPrivacyDataPermissionService {

    @Deprecated
    String getDesensitizeStrategy(String entity, String prop, String operateType);

    String getDesensitizeStrategy(String entity, String prop, String operateType, Object dObj);

    void checkDecryptPermission(String entity, String prop, String operateType, String operateTerminal, Object dObj);

    String getDefaultStrategy();

    boolean isPrivacyEnable();

    boolean isSupportSearch();

    void clearCache();
}

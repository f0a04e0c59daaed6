// Stand-in for the host platform: hands out the privacy services that the module registers, and tells whether privacy is on.
package kd.bos.db.privacy;

import kd.bos.service.ServiceFactory;

public class PrivacyDataCenterManager {

    public static IPrivacyEncryptService getEncryptService() {
        return ServiceFactory.getService(IPrivacyEncryptService.class);
    }

    public static IPrivacyDataPermissionService getPermissionService() {
        return ServiceFactory.getService(IPrivacyDataPermissionService.class);
    }

    public static IPrivacyDataQueryService getQueryService() {
        return ServiceFactory.getService(IPrivacyDataQueryService.class);
    }

    public static IPrivacyDataStoreService getStoreService() {
        return ServiceFactory.getService(IPrivacyDataStoreService.class);
    }

    public static boolean isEnable() {
        return getPermissionService().isPrivacyEnable();
    }
}

// Stand-in for the host platform: asks the registered privacy center service.
package kd.bos.dataentity.privacy;

import java.util.Set;

import kd.bos.service.ServiceFactory;

public class PrivacyCenterUtils {

    public static Set<String> getEncryptFields(String tableName) {
        return ServiceFactory.getService(IPrivacyCenterService.class).getEncryptFields(tableName);
    }
}

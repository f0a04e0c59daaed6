// Stand-in for the host platform: this node's id, stable for the life of the process.
package kd.bos.instance;

import java.util.UUID;

public class Instance {
    private static final String INSTANCE_ID = "node-" + UUID.randomUUID().toString().substring(0, 8);

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}

// Stand-in for the host platform: a field's decrypted values by locale id.
package kd.bos.db.privacy.model;

import java.util.HashMap;
import java.util.Map;

public class MuiltLocaleResultModel {
    private final Map<String, Object> fieldValue = new HashMap<>();

    public Map<String, Object> getFieldValue() {
        return fieldValue;
    }
}

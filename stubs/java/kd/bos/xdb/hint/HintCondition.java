// Stand-in for the host platform: a sharding hint's condition on the sharding field.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType filterType, Object values) {
    }
}

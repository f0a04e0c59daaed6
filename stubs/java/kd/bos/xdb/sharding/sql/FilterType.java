// Stand-in for the host platform: filter kinds of a sharding hint.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}

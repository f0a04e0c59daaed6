// Stand-in for the host platform: what a save does with a row.
package kd.bos.dataentity.metadata;

public enum RowOperateType {
    Insert, Update
}

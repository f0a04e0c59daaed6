// Stand-in for the host platform: a row that a save inserts or updates, with its key, its parent's key and its changed columns.
package kd.bos.dataentity.metadata;

import java.util.List;

public interface ISaveMetaRow {

    RowOperateType getOperate();

    IColumnValuePair getOid();

    IColumnValuePair getParentOid();

    List<IColumnValuePair> getDirtyValues();
}

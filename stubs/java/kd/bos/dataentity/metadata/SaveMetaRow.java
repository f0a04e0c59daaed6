// Stand-in for the host platform: a plain ISaveMetaRow that the host's part fills.
package kd.bos.dataentity.metadata;

import java.util.List;

public class SaveMetaRow implements ISaveMetaRow {
    private final RowOperateType operate;
    private final IColumnValuePair oid;
    private final IColumnValuePair parentOid;
    private final List<IColumnValuePair> dirtyValues;

    public SaveMetaRow(RowOperateType operate, IColumnValuePair oid, IColumnValuePair parentOid, List<IColumnValuePair> dirtyValues) {
        this.operate = operate;
        this.oid = oid;
        this.parentOid = parentOid;
        this.dirtyValues = dirtyValues;
    }

    public RowOperateType getOperate() {
        return operate;
    }

    public IColumnValuePair getOid() {
        return oid;
    }

    public IColumnValuePair getParentOid() {
        return parentOid;
    }

    public List<IColumnValuePair> getDirtyValues() {
        return dirtyValues;
    }
}

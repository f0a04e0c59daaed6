// Stand-in for the host platform: a plain IDeleteMetaRow that the host's part fills.
package kd.bos.dataentity.metadata;

public class DeleteMetaRow implements IDeleteMetaRow {
    private final Object oid;

    public DeleteMetaRow(Object oid) {
        this.oid = oid;
    }

    public Object getOid() {
        return oid;
    }
}

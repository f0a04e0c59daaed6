// Stand-in for the host platform: a row that a save deletes.
package kd.bos.dataentity.metadata;

public interface IDeleteMetaRow {

    Object getOid();
}

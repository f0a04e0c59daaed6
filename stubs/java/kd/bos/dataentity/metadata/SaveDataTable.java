// Stand-in for the host platform: a plain ISaveDataTable that the host's part fills.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

public class SaveDataTable implements ISaveDataTable {
    private final DbMetadataTable schema;
    private final ISaveMetaRow[] saveRows;
    private final IDeleteMetaRow[] deleteRows;

    public SaveDataTable(DbMetadataTable schema, ISaveMetaRow[] saveRows, IDeleteMetaRow[] deleteRows) {
        this.schema = schema;
        this.saveRows = saveRows;
        this.deleteRows = deleteRows;
    }

    public DbMetadataTable getSchema() {
        return schema;
    }

    public ISaveMetaRow[] getSaveRows() {
        return saveRows;
    }

    public IDeleteMetaRow[] getDeleteRows() {
        return deleteRows;
    }
}

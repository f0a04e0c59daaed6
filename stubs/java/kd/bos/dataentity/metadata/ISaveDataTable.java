// Stand-in for the host platform: what a save writes to one table.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

public interface ISaveDataTable {

    DbMetadataTable getSchema();

    ISaveMetaRow[] getSaveRows();

    IDeleteMetaRow[] getDeleteRows();
}

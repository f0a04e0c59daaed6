// Stand-in for the host platform: the data manager of an entity type, with the tables of its whole entity.
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.orm.datamanager.IDataManager;

public class DataManagerImplement implements IDataManager {
    private final DataEntityTypeMap dataEntityTypeMap;
    private final DbMetadataDatabase database;

    public DataManagerImplement(DataEntityTypeMap dataEntityTypeMap, DbMetadataDatabase database) {
        this.dataEntityTypeMap = dataEntityTypeMap;
        this.database = database;
    }

    public DataEntityTypeMap getDataEntityTypeMap() {
        return dataEntityTypeMap;
    }

    public DbMetadataDatabase getDatabase() {
        return database;
    }
}

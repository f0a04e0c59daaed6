// Stand-in for the host platform: the data manager of an entity type.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.database.DataEntityTypeMap;

public interface IDataManager {

    DataEntityTypeMap getDataEntityTypeMap();
}

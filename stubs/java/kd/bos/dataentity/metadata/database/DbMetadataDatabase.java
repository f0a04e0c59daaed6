// Stand-in for the host platform: the tables that hold an entity.
package kd.bos.dataentity.metadata.database;

public class DbMetadataDatabase {
    private final DbMetadataTableCollection tables = new DbMetadataTableCollection();

    public DbMetadataTableCollection getTables() {
        return tables;
    }
}

// Stand-in for the host platform: a column, with the class of its values and its JDBC type.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {
    private final String name;
    private final Class<?> clrType;
    private final int dbType;

    public DbMetadataColumn(String name, Class<?> clrType, int dbType) {
        this.name = name;
        this.clrType = clrType;
        this.dbType = dbType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getClrType() {
        return clrType;
    }

    public int getDbType() {
        return dbType;
    }
}

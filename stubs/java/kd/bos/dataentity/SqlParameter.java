// Stand-in for the host platform: a named SQL parameter with its JDBC type.
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final int dbType;
    private Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}

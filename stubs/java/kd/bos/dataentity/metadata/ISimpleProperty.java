// Stand-in for the host platform: a property stored in one column.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /** The java.sql.Types code of the column. */
    int getDbType();
}

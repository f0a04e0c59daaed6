// Stand-in for the host platform: an entity type (a main entity, an entry, a per-locale row type).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /** The table of the type. */
    String getAlias();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getModifyTimeProperty();
}

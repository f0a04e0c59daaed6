// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The column of the property. */
    String getAlias();

    IDataEntityType getParent();

    /** The table group: the property lives in table "alias_group" when it is set. */
    String getTableGroup();

    boolean isDbIgnore();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}

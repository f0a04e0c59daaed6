// Stand-in for the host platform: ORM settings of entity types.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class ORMConfiguration {

    /** True for the per-locale row type of an entity's multi-language fields. */
    public static boolean isMultiLangDataEntityType(IDataEntityType type) {
        IDataEntityType parent = type.getParent();
        if (parent == null) {
            return false;
        }
        for (IDataEntityProperty property : parent.getProperties()) {
            if (property instanceof DynamicLocaleProperty && ((DynamicLocaleProperty) property).getItemType() == type) {
                return true;
            }
        }
        return false;
    }
}

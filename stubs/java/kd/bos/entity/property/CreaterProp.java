// Stand-in for the host platform: the creator field; its column holds the user id and its value is the bos_user object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CreaterProp extends DynamicProperty {

    public CreaterProp(String name, String alias) {
        super(name, alias);
    }
}

// Stand-in for the host platform: a text field, which may be a password.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    private final boolean password;

    public TextProp(String name, String alias, boolean password) {
        super(name, alias, Types.VARCHAR, String.class);
        this.password = password;
    }

    protected TextProp(String name, String alias, int dbType, Class<?> propertyType) {
        super(name, alias, dbType, propertyType);
        this.password = false;
    }

    public boolean isPassword() {
        return password;
    }
}

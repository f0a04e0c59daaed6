// Stand-in for the host platform: a multi-language text field, whose value is a LocaleString.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ILocaleProperty;

public class LocaleTextProp extends TextProp implements ILocaleProperty {

    public LocaleTextProp(String name, String alias) {
        super(name, alias, Types.NVARCHAR, LocaleString.class);
    }
}

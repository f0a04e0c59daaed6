// Stand-in for the host platform: a map of locale id to text; its value is the text of the current language (or, when that is missing, the first one).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}

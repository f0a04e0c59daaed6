// Stand-in for the host platform: a text in several languages, by locale id.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language. */
    String getLocaleValue();
}

// Stand-in for the host platform: the languages service.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getMultiLangEnabledLang();
}

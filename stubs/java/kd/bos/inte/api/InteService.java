// Stand-in for the host platform: enabled languages from system property kd.langs (comma list, the first is the default; zh_CN when unset).
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

public class InteService implements IInteService {

    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String number : System.getProperty("kd.langs", "zh_CN").split(",")) {
            langs.add(new EnabledLang(number.trim(), langs.isEmpty()));
        }
        return langs;
    }
}

// Stand-in for the host platform: the current language, the default (first) one of system property kd.langs.
package kd.bos.lang;

public class Lang {
    private final String localeId;

    private Lang(String localeId) {
        this.localeId = localeId;
    }

    public static Lang get() {
        return new Lang(System.getProperty("kd.langs", "zh_CN").split(",")[0].trim());
    }

    @Override
    public String toString() {
        return localeId;
    }
}

// Stand-in for the host platform: an enabled language.
package kd.bos.inte.api;

public class EnabledLang {
    public boolean isDefault;
    private final String number;

    public EnabledLang(String number, boolean isDefault) {
        this.number = number;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }
}

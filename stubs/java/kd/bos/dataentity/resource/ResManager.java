// Stand-in for the host platform: resource strings; the stand-in has one language, so the text given is the text returned.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }
}

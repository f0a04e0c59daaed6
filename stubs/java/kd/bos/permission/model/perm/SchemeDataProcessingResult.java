// Stand-in for the host platform: the outcome of decrypting a batch of privacy values.
package kd.bos.permission.model.perm;

public class SchemeDataProcessingResult {
    private final boolean success;
    private final String description;

    public SchemeDataProcessingResult(boolean success, String description) {
        this.success = success;
        this.description = description;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDescription() {
        return description;
    }
}

// Stand-in for the host platform: lets an operation plug-in cancel the operation with a message.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
    private boolean cancel;
    private String cancelMessage;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}

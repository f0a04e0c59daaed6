// Stand-in for the host platform: the message center keeps every message sent, for the host's part to read, and logs it.
package kd.bos.workflow.message.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterService implements IMessageCenterService {
    private static final Log log = LogFactory.getLog(MessageCenterService.class);
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }

    @Override
    public void sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        log.info("message to " + messageInfo.getUserIds() + " by " + messageInfo.getNotifyType() + ": " + messageInfo.getContent());
    }
}

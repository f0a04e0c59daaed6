// Stand-in for the host platform: the message center.
package kd.bos.workflow.message.api;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {

    void sendMessage(MessageInfo messageInfo);
}

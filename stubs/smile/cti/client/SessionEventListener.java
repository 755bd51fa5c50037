// Stand-in for the client SDK's listener of one session's events (smile.cti.client.SessionEventListener).
package smile.cti.client;

import java.util.List;

public interface SessionEventListener {
    /** Events: 1 updated, 3 image changed, 4 parties changed, 6 messages cleared, 7 renamed. */
    int EVENT_UPDATED = 1, EVENT_IMAGE = 3, EVENT_PARTIES = 4, EVENT_CLEARED = 6, EVENT_RENAMED = 7;

    void sessionEvent(int event, SessionInfo session);
    void messagesLoaded(List<MessageInfo> messages, SessionInfo session);
    void messageReceived(MessageInfo message, SessionInfo session);
    void messageUpdated(MessageInfo message, SessionInfo session);
    void messageRemoved(MessageInfo message, SessionInfo session);
    void imageUploaded(String id);
}

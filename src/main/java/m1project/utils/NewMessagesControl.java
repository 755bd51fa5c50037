/*
 * Tracks the sessions that have unread messages, keyed by session id. Each add or remove recounts
 * the unread messages from every tracked session and queues a CHECK_NEW_MESSAGES action carrying
 * the one-to-one, group and external totals.
 */
package m1project.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import m1project.ActionsThread;
import m1project.connector.ClientApplication;

import smile.cti.client.SessionInfo;

/**
 * Keeps the sessions that have unread messages and broadcasts their counts per kind of session.
 */
public class NewMessagesControl {

    public static final String SESSION_NEW_MESSAGES = "sessionNewMessages";
    public static final String GROUP_NEW_MESSAGES = "groupNewMessages";
    public static final String EXTERNAL_NEW_MESSAGES = "externalNewMessages";

    /**
     * Re-adding a session replaces its entry, so a session is never counted twice.
     */
    private static final Map<String, SessionInfo> sessions = new LinkedHashMap<String, SessionInfo>();

    public static void addNewMessages(SessionInfo session) {
        synchronized (sessions) {
            sessions.put(session.getSessionId(), session);
        }
        checkNewMessages();
    }

    public static void removeNewMessages(SessionInfo session) {
        synchronized (sessions) {
            sessions.remove(session.getSessionId());
        }
        checkNewMessages();
    }

    /**
     * Empties the map without broadcasting, so the last counts sent stay as they were.
     */
    public static void clear() {
        synchronized (sessions) {
            sessions.clear();
        }
    }

    /**
     * Reads each session's current unread count at call time. Group sessions are classed first, so
     * an external group still counts as a group. The action is queued after the lock is released.
     */
    public static void checkNewMessages() {
        int count = 0;
        int groupCount = 0;
        int externalCount = 0;
        synchronized (sessions) {
            for (SessionInfo session : sessions.values()) {
                int n = session.getNewMessagesCount();
                if (session.isGroup()) {
                    groupCount += n;
                } else if (ClientApplication.getInstance().ifExternalSession(session)) {
                    externalCount += n;
                } else {
                    count += n;
                }
            }
        }
        Map data = new HashMap();
        data.put(SESSION_NEW_MESSAGES, count);
        data.put(GROUP_NEW_MESSAGES, groupCount);
        data.put(EXTERNAL_NEW_MESSAGES, externalCount);
        ActionsThread.addAction(BroadcastContacts.CHECK_NEW_MESSAGES, data);
    }
}

/*
 * Records each notified message against its session and shows, on the first tray icon, every
 * message recorded so far for that session. The record persists until clearMessages empties it.
 */
package m1project.utils;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.List;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Desktop notifications for unread messages, shown through the application's tray icon.
 */
public class NotificationUtils {

    /**
     * Holds pairs of session id and message content, in arrival order.
     */
    private static final List<String[]> messages = new ArrayList<String[]>();

    public static void addNotifyMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
        StringBuilder text = new StringBuilder();
        synchronized (messages) {
            messages.add(new String[]{sessionInfo.getSessionId(), messageInfo.getContent()});
            // Rebuilds the text from every stored message of this session, joined by line breaks,
            // so each notification repeats the session's earlier messages too.
            for (String[] message : messages) {
                if (message[0].equals(sessionInfo.getSessionId())) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(message[1]);
                }
            }
        }
        if (!SystemTray.isSupported()) {
            return;
        }
        // Only the first tray icon is used; with no icon nothing is shown, although the message
        // has already been recorded.
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        if (icons.length > 0) {
            icons[0].displayMessage(sessionInfo.toString(), text.toString(), TrayIcon.MessageType.INFO);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}

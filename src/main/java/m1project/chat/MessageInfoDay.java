package m1project.chat;

import smile.cti.client.MessageInfo;

/**
 * MessageInfo class using just in message list view
 * as separator of each message days
 */
public class MessageInfoDay extends MessageInfo {
    /**
     * Create MessageInfoDay instance with String label.
     * @param label String with date to separate one message days from another
     */
    public MessageInfoDay(String label) {
        // The id comes from the current milliseconds, so separators made in the same millisecond
        // share an id.
        super.setId(String.valueOf(System.currentTimeMillis()));
        setContent(label, 1001);
    }
}

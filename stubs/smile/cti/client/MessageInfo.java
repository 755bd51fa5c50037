// Stand-in for the client SDK's chat message (smile.cti.client.MessageInfo).
package smile.cti.client;

import java.util.HashMap;
import java.util.Map;

public class MessageInfo extends Data {

    /** Message types (getType). */
    public static final int TYPE_TEXT = 1, TYPE_FILE = 2, TYPE_ADDED = 3, TYPE_REMOVED = 4, TYPE_CALL = 8,
            TYPE_LOCATION = 11, TYPE_TYPING = 14, TYPE_MENU = 17;
    /** Message statuses (getStatus): outgoing pending, sent, delivered, read; incoming new and read. */
    public static final int STATUS_PENDING = -1, STATUS_SENT = 0, STATUS_NEW = 1, STATUS_RECEIVED = 2,
            STATUS_DELIVERED = 3, STATUS_READ = 4, STATUS_CALL_IN = 5, STATUS_CALL_OUT = 6;

    public MessageInfo() {
        super(null);
    }

    public MessageInfo(String id, String senderId, String content, int type, int status, long time) {
        super(null);
        d.put("id", id);
        d.put("senderId", senderId);
        d.put("content", content);
        d.put("type", type);
        d.put("status", status);
        d.put("time", time);
    }

    MessageInfo(Map<String, Object> d) {
        super(d);
    }

    static MessageInfo of(Map<String, Object> m) {
        int type = m.get("type") instanceof Number ? ((Number) m.get("type")).intValue() : 0;
        if (m.containsKey("fileName"))
            return new FileInfo(m);
        if (type == TYPE_MENU)
            return new MenuInfo(m);
        if (m.containsKey("subject"))
            return new EmailInfo(m);
        return new MessageInfo(m);
    }

    Map<String, Object> toMap() {
        return new HashMap<>(d);
    }

    public void setId(String id) { d.put("id", id); }
    public void setContent(String content, int type) { d.put("content", content); d.put("type", type); }
    public String getId() { return str("id"); }
    public String getSessionId() { return str("sessionId"); }
    public String getSenderId() { return str("senderId"); }
    public String getSenderName() { return str("senderName"); }
    public String getContent() { return str("content"); }
    public int getType() { return num("type", TYPE_TEXT); }
    public int getStatus() { return num("status", STATUS_PENDING); }
    public long getTime() { return lng("time"); }
    public int getLifetime() { return num("lifetime", 0); }
    public long getExpired() { return lng("expired"); }
    public int getCode() { return num("code", 0); }
    public void setCode(int code) { d.put("code", code); }

    @Override
    public String toString() {
        return getContent();
    }
}

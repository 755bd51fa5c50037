// Stand-in for the client SDK's chat session (smile.cti.client.SessionInfo): a one-to-one chat or a
// group, with the messages the client holds.
package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionInfo extends Data {

    /** Session statuses (getStatus). */
    public static final int STATUS_CALLS = -3, STATUS_EVENTS = -2, STATUS_NOT_AUTHORIZED = -1, STATUS_REQUEST = 0,
            STATUS_ACTIVE = 1, STATUS_GROUP = 2, STATUS_REMOVED = 3, STATUS_BLOCKED_BY_PEER = 4, STATUS_REJECTED = 6;
    /** A group's status for its owner and for an admin (a member sees STATUS_GROUP, one no longer in it -1). */
    public static final int STATUS_GROUP_OWNER = 3, STATUS_GROUP_ADMIN = 1;
    /** The user's own state in a group (getPartyState). */
    public static final int PARTY_MEMBER = 0, PARTY_REMOVED = 5;

    List<ContactInfo> parties = new ArrayList<>();
    final List<MessageInfo> messages = new CopyOnWriteArrayList<>();
    final List<SessionEventListener> listeners = new CopyOnWriteArrayList<>();
    File imageFile;
    int lifetime = -1;
    /** The admins as the server last sent them: a save sends the admins only when setAdmins changed them. */
    List<String> serverAdmins = new ArrayList<>();

    SessionInfo(Map<String, Object> d) {
        super(d);
    }

    public String getSessionId() { return str("sessionId"); }
    public String getName() { return str("name"); }
    public void setName(String name) { d.put("name", name); }
    public int getStatus() { return num("status", STATUS_ACTIVE); }
    public int getPartyState() { return num("partyState", PARTY_MEMBER); }
    public long getCreated() { return lng("created"); }
    public boolean isGroup() { return Boolean.TRUE.equals(d.get("group")); }
    public List<ContactInfo> getParties() { return parties; }
    public List<MessageInfo> getMessages() { return messages; }
    public int getNewMessagesCount() { return num("newCount", 0); }
    public File getImageFile() { return imageFile; }
    public void setImageFile(File file) { imageFile = file; }
    public Integer getMessageLifetime() { return lifetime; }
    public void setMessageLifetime(int seconds) { lifetime = seconds; }

    public List<String> getAdmins() {
        List<String> admins = list("admins");
        return admins == null ? new ArrayList<>() : admins;
    }

    public void setAdmins(List<String> admins) { d.put("admins", new ArrayList<>(admins)); }

    @SuppressWarnings("unchecked")
    Map<String, Object> props() {
        Map<String, Object> p = (Map<String, Object>) d.get("properties");
        if (p == null)
            d.put("properties", p = new HashMap<>());
        return p;
    }

    public Object getProperty(String name) { return props().get(name); }
    public void setProperty(String name, Object value) { props().put(name, value); }

    public MessageInfo getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public MessageInfo getMessage(String id) {
        for (MessageInfo m : messages)
            if (m.getId().equals(id))
                return m;
        return null;
    }

    private boolean withApprovedContact() {
        return !isGroup() && parties.size() == 1 && parties.get(0).getStatus() == ContactInfo.STATUS_APPROVED
                && !parties.get(0).getUsername().startsWith("@");
    }

    public boolean canChat() { return getStatus() != STATUS_REMOVED && getStatus() != STATUS_BLOCKED_BY_PEER; }
    public boolean canMakeCall() { return withApprovedContact(); }
    public boolean canMakeVideoCall() { return withApprovedContact(); }

    public void addListener(SessionEventListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    @Override
    public String toString() {
        if (getName() != null && !getName().isEmpty())
            return getName();
        StringBuilder sb = new StringBuilder();
        for (ContactInfo c : parties)
            sb.append(sb.length() == 0 ? "" : ", ").append(c);
        return sb.toString();
    }
}

// Stand-in for the client SDK's contact (smile.cti.client.ContactInfo): a user as one user sees it.
package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactInfo extends Data {

    /** Relation codes (getStatus), as seen by the user who holds the contact. */
    public static final int STATUS_NONE = -1, STATUS_REJECTED = 0, STATUS_REQUESTED = 1, STATUS_WAITING = 2,
            STATUS_BLOCKED = 3, STATUS_APPROVED = 4, STATUS_CHANNEL = 10;
    /** Presence codes (getState); -1 is unknown. */
    public static final int STATE_OFFLINE = 0, STATE_ONLINE = 1;

    final List<ContactEventListener> listeners = new CopyOnWriteArrayList<>();
    File imageFile;

    public ContactInfo(Map<String, Object> d) {
        super(d);
    }

    public static class Detail {
        private final String name;
        private final Object value;

        public Detail(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            if (value instanceof Map) {
                Object v = ((Map) value).get(name);
                return v == null ? "" : v.toString();
            }
            return value == null ? "" : value.toString();
        }
    }

    public String getUserId() { return str("userId"); }
    public String getName() { return str("name"); }
    public void setName(String name) { d.put("name", name); }
    public String getUsername() { return str("username") == null ? "" : str("username"); }
    public String getNumber() { return getUsername(); }
    public String getDescription() { return str("description"); }
    public int getStatus() { return num("status", STATUS_NONE); }
    public int getState() { return num("state", -1); }
    public long getStateTimestamp() { return lng("stateTime"); }
    public boolean isCustom() { return Boolean.TRUE.equals(d.get("custom")); }
    public Object getProperty(String name) { return d.get(name); }
    public File getImageFile() { return imageFile; }
    public void setImageFile(File file) { imageFile = file; }
    public List<Map> getUserInfo() { return list("userInfo"); }

    @SuppressWarnings("unchecked")
    public Detail getUserDetail(String name) {
        Map<String, Object> details = (Map<String, Object>) d.get("details");
        Object v = details == null ? null : details.get(name);
        return v == null ? null : new Detail(name, v);
    }

    public List<Detail> getEmailDetails() {
        List<Detail> list = new ArrayList<>();
        Detail email = getUserDetail("email");
        if (email != null && !email.toString().isEmpty())
            list.add(email);
        return list;
    }

    public List<Detail> getPhoneDetails() {
        List<Detail> list = new ArrayList<>();
        Detail phone = getUserDetail("phone");
        if (phone != null)
            list.add(phone);
        return list;
    }

    public boolean checkListener(ContactEventListener l) { return listeners.contains(l); }
    public void addListener(ContactEventListener l) { listeners.add(l); }
    public void removeListener(ContactEventListener l) { listeners.remove(l); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactInfo && Objects.equals(getUserId(), ((ContactInfo) o).getUserId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUserId());
    }

    @Override
    public String toString() {
        return getName() != null && !getName().isEmpty() ? getName() : getUsername();
    }
}

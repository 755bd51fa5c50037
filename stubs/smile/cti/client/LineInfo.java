// Stand-in for the client SDK's phone line (smile.cti.client.LineInfo): one call and its state.
package smile.cti.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineInfo extends Data {

    /** Line states (getState): outgoing is the caller's side while the callee's rings. */
    public static final int STATE_IDLE = 0, STATE_OUTGOING = 1, STATE_INCOMING = 2, STATE_CONNECTED = 3,
            STATE_DISCONNECTED = 8;

    List<ContactInfo> contacts = new ArrayList<>();

    LineInfo(Map<String, Object> d) {
        super(d);
    }

    public String getLineId() { return str("lineId"); }
    public int getState() { return num("state", STATE_IDLE); }
    public boolean isVideoEnabled() { return Boolean.TRUE.equals(d.get("video")); }
    public boolean isPushCall() { return Boolean.TRUE.equals(d.get("push")); }
    public List<ContactInfo> getContacts() { return contacts; }

    /** The other parties' names, or the dialled number when it reached no one. */
    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        for (ContactInfo c : contacts)
            names.add(c.toString());
        return names.isEmpty() ? str("number") : String.join(", ", names);
    }
}

// Stand-in for the client SDK's phone line (smile.cti.client.LineInfo): one call and its state.
package smile.cti.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineInfo extends Data {

    /** Line states (getState). */
    public static final int STATE_IDLE = 0, STATE_RINGING = 1, STATE_CALLING = 2, STATE_CONNECTED = 3,
            STATE_DROPPED = 4, STATE_FAILED = 5;

    List<ContactInfo> contacts = new ArrayList<>();

    LineInfo(Map<String, Object> d) {
        super(d);
    }

    public String getLineId() { return str("lineId"); }
    public int getState() { return num("state", STATE_IDLE); }
    public boolean isVideoEnabled() { return Boolean.TRUE.equals(d.get("video")); }
    public List<ContactInfo> getContacts() { return contacts; }
}

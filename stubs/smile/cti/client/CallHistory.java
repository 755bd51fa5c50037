// Stand-in for the client SDK's call history (smile.cti.client.CallHistory): the calls with one party.
package smile.cti.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallHistory extends Data {

    /** Kinds of the calls in getCalls (key "kind"; "time" and "duration" in seconds beside it). */
    public static final int CALL_MISSED = 0, CALL_IN = 1, CALL_OUT = 2;

    List<ContactInfo> contacts = new ArrayList<>();

    CallHistory(Map<String, Object> d) {
        super(d);
    }

    public List<ContactInfo> getContacts() { return contacts; }
    public List<Map> getCalls() { return list("calls"); }
    public String getPartyName() { return str("partyName"); }
    public String getPartyNumber() { return str("partyNumber"); }
    public long getLastTimestamp() { return lng("lastTime"); }

    @Override
    public int hashCode() {
        return getPartyNumber() == null ? 0 : getPartyNumber().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CallHistory && hashCode() == o.hashCode();
    }
}

// Part of the stand-in server (see Server): chat sessions (one-to-one and groups) and their messages.
package standin;

import java.util.ArrayList;
import java.util.List;

class Sessions {

    private final Server server;

    Sessions(Server server) {
        this.server = server;
    }

    public Object getSessions(Server.Conn c, List<Object> a) {
        return new ArrayList<>();
    }

    public Object getCallsHistory(Server.Conn c, List<Object> a) {
        return new ArrayList<>();
    }
}

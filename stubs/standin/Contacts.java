// Part of the stand-in server (see Server): each user's contacts and the relation codes of
// smile.cti.client.ContactInfo (request, accept, reject, block, unblock, delete), and directory search.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Contacts {

    private final Server server;

    Contacts(Server server) {
        this.server = server;
    }

    /** The relations a user holds: other user's id to its ContactInfo status code. */
    static Map<String, Integer> relations(Server server, String owner) {
        return server.store.<Map<String, Integer>>map("contacts").computeIfAbsent(owner, k -> new HashMap<>());
    }

    static int status(Server server, String owner, String other) {
        return relations(server, owner).getOrDefault(other, -1);
    }

    public Object getContacts(Server.Conn c, List<Object> a) {
        List<Map<String, Object>> list = new ArrayList<>();
        Accounts accounts = new Accounts(server);
        for (String id : relations(server, c.userId).keySet())
            list.add(accounts.view(c.userId, id));
        return list;
    }
}

// Part of the stand-in server (see Server): each user's contacts and the relation codes of
// smile.cti.client.ContactInfo (request, accept, reject, block, unblock, delete), and directory search.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.cti.client.SessionEventListener;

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

    private void set(String owner, String other, int status) {
        if (status == -1)
            relations(server, owner).remove(other);
        else
            relations(server, owner).put(other, status);
    }

    /** Sends both users their view of each other, and of their session as one whose parties changed. */
    private void changed(String a, String b, Map<String, Object> session) {
        Accounts accounts = new Accounts(server);
        server.store.save();
        server.push(a, Server.event("contact", "contact", accounts.view(a, b)));
        server.push(b, Server.event("contact", "contact", accounts.view(b, a)));
        if (session != null)
            new Sessions(server).pushSession(session, SessionEventListener.EVENT_PARTIES);
    }

    private String user(Object id) throws Exception {
        if (!server.store.map("users").containsKey(id))
            throw new Exception("Not found");
        return (String) id;
    }

    /** A contact request: the other user must accept it; the message opens their chat. */
    public Object inviteContact(Server.Conn c, List<Object> a) throws Exception {
        String other = user(a.get(0));
        int theirs = status(server, other, c.userId);
        if (theirs == 3)
            throw new Exception("Forbidden");
        boolean approved = theirs == 4 || theirs == 2;
        set(c.userId, other, approved ? 4 : 2);
        set(other, c.userId, approved ? 4 : 1);
        Sessions sessions = new Sessions(server);
        Map<String, Object> s = sessions.oneToOne(c.userId, other);
        Sessions.member(s, c.userId).remove("deleted");
        changed(c.userId, other, null);
        sessions.pushSession(s, 1);
        sessions.post(s, c.userId, 1, a.get(1) == null ? "" : (String) a.get(1), 0, null);
        return null;
    }

    public Object sendContactAccept(Server.Conn c, List<Object> a) throws Exception {
        String other = user(a.get(0));
        if (status(server, c.userId, other) != 1)
            throw new Exception("No request from this user");
        set(c.userId, other, 4);
        set(other, c.userId, 4);
        Sessions sessions = new Sessions(server);
        Map<String, Object> s = sessions.oneToOne(c.userId, other);
        changed(c.userId, other, null);
        sessions.post(s, c.userId, 1, a.get(1) == null ? "contact accepted" : (String) a.get(1), 0, null);
        sessions.pushSession(s, 1);
        return null;
    }

    /**
     * Refuses a request: the requester's side says so with a type-4 message naming the requester. The
     * requester takes a request back the same way, and then neither side keeps the other.
     */
    public Object sendContactReject(Server.Conn c, List<Object> a) throws Exception {
        String other = user(a.get(0));
        boolean withdrawn = status(server, c.userId, other) == 2;
        set(c.userId, other, -1);
        set(other, c.userId, withdrawn ? -1 : 0);
        Sessions sessions = new Sessions(server);
        Map<String, Object> s = sessions.oneToOne(c.userId, other);
        if (withdrawn) {
            changed(c.userId, other, s);
            return null;
        }
        Map<String, Object> u = new Accounts(server).users().get(other);
        changed(c.userId, other, null);
        sessions.post(s, c.userId, 4, (String) u.get("name"), 0, null);
        sessions.pushSession(s, 1);
        return null;
    }

    public Object blockContact(Server.Conn c, List<Object> a) throws Exception {
        String other = user(a.get(0));
        server.store.<Integer>map("blockedFrom").put(c.userId + ">" + other, status(server, c.userId, other));
        set(c.userId, other, 3);
        changed(c.userId, other, new Sessions(server).oneToOne(c.userId, other));
        return null;
    }

    /** Lifts a block: the relation returns to what it was before. */
    public Object unblockContact(Server.Conn c, List<Object> a) throws Exception {
        String other = user(a.get(0));
        Integer before = server.store.<Integer>map("blockedFrom").remove(c.userId + ">" + other);
        set(c.userId, other, before == null || before == 3 ? -1 : before);
        changed(c.userId, other, new Sessions(server).oneToOne(c.userId, other));
        return null;
    }

    public Object deleteContact(Server.Conn c, List<Object> a) throws Exception {
        String other = user(a.get(0));
        set(c.userId, other, -1);
        if (status(server, other, c.userId) == 4 || status(server, other, c.userId) == 2)
            set(other, c.userId, -1);
        changed(c.userId, other, new Sessions(server).existing(c.userId, other));
        return null;
    }

    /** Users whose login, name or e-mail contains the query. */
    @SuppressWarnings("unchecked")
    public Object findContacts(Server.Conn c, List<Object> a) {
        String q = ((String) a.get(0)).trim().toLowerCase();
        int offset = ((Number) a.get(1)).intValue(), count = ((Number) a.get(2)).intValue();
        Accounts accounts = new Accounts(server);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> u : accounts.users().values()) {
            Map<String, Object> mail = (Map<String, Object>) ((Map<String, Object>) u.get("details")).get("email");
            String text = u.get("login") + "\n" + u.get("name") + "\n" + (mail == null ? "" : mail.get("email"));
            if (!q.isEmpty() && text.toLowerCase().contains(q))
                list.add(accounts.view(c.userId, (String) u.get("userId")));
        }
        list.sort((x, y) -> ((String) x.get("username")).compareTo((String) y.get("username")));
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size())));
    }

    public Object getContacts(Server.Conn c, List<Object> a) {
        List<Map<String, Object>> list = new ArrayList<>();
        Accounts accounts = new Accounts(server);
        for (String id : relations(server, c.userId).keySet())
            list.add(accounts.view(c.userId, id));
        return list;
    }
}

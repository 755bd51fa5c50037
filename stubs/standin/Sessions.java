// Part of the stand-in server (see Server): chat sessions (one-to-one and groups) and their messages,
// each message with its status per party, and each session as one member sees it.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.cti.client.MessageInfo;

class Sessions {

    /** Messages a session view carries. */
    static final int PAGE = 50;

    private final Server server;

    Sessions(Server server) {
        this.server = server;
    }

    Map<String, Map<String, Object>> sessions() {
        return server.store.map("sessions");
    }

    @SuppressWarnings("unchecked")
    static List<String> parties(Map<String, Object> s) {
        return (List<String>) s.get("parties");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> messages(Map<String, Object> s) {
        return (List<Map<String, Object>>) s.get("messages");
    }

    /** What one member keeps of a session: "deleted" (the session is out of the member's list), "partyState", "removedAt", "properties". */
    @SuppressWarnings("unchecked")
    static Map<String, Object> member(Map<String, Object> s, String userId) {
        return ((Map<String, Map<String, Object>>) s.get("members")).computeIfAbsent(userId, k -> new HashMap<>());
    }

    Map<String, Object> newSession(String owner, List<String> parties, String name, boolean group) {
        Map<String, Object> s = new HashMap<>();
        String id = server.store.newId("s");
        s.put("sessionId", id);
        s.put("owner", owner);
        s.put("parties", new ArrayList<>(parties));
        s.put("name", name);
        s.put("group", group);
        s.put("created", System.currentTimeMillis());
        s.put("admins", new ArrayList<>(List.of(owner)));
        s.put("properties", new HashMap<String, Object>());
        s.put("messages", new ArrayList<Map<String, Object>>());
        s.put("members", new HashMap<String, Map<String, Object>>());
        sessions().put(id, s);
        return s;
    }

    /** The one-to-one session of two users, made when there is none. */
    Map<String, Object> oneToOne(String a, String b) {
        Map<String, Object> s = existing(a, b);
        return s != null ? s : newSession(a, List.of(a, b), null, false);
    }

    /** The one-to-one session of two users, or null. */
    Map<String, Object> existing(String a, String b) {
        for (Map<String, Object> s : sessions().values())
            if (!Boolean.TRUE.equals(s.get("group")) && parties(s).contains(a) && parties(s).contains(b))
                return s;
        return null;
    }

    /** The session with the id, when the user is one of its parties. */
    Map<String, Object> session(Server.Conn c, Object id) throws Exception {
        Map<String, Object> s = sessions().get(id);
        if (s == null || !parties(s).contains(c.userId) && !member(s, c.userId).containsKey("partyState"))
            throw new Exception("No such session");
        return s;
    }

    /** The other party of a one-to-one session. */
    static String peer(Map<String, Object> s, String userId) {
        for (String p : parties(s))
            if (!p.equals(userId))
                return p;
        return userId;
    }

    /** The session's status for a member (smile.cti.client.SessionInfo codes; a group: owner 3, admin 1, member 2, gone -1). */
    @SuppressWarnings("unchecked")
    int status(Map<String, Object> s, String userId) {
        if (Boolean.TRUE.equals(s.get("group")))
            return !parties(s).contains(userId) ? -1 : userId.equals(s.get("owner")) ? 3 : ((List<String>) s.get("admins")).contains(userId) ? 1 : 2;
        String peer = peer(s, userId);
        if (Contacts.status(server, peer, userId) == 3)
            return 4;
        int relation = Contacts.status(server, userId, peer);
        return relation == 4 ? 1 : relation == 0 ? 6 : relation == -1 ? -1 : 0;
    }

    /** A message as a member sees it: own messages sent, delivered or read; others' new or read; call records out or in. */
    @SuppressWarnings("unchecked")
    Map<String, Object> messageView(String userId, Map<String, Object> m) {
        Map<String, Object> v = new HashMap<>(m);
        Map<String, Integer> statuses = (Map<String, Integer>) v.remove("statuses");
        Map<String, Object> codes = (Map<String, Object>) v.remove("codes");
        v.remove("readAt");
        v.put("code", codes == null ? 0 : codes.getOrDefault(userId, 0));
        if (userId.equals(m.get("senderId"))) {
            int min = 4;
            for (Integer st : statuses.values())
                min = Math.min(min, st == 1 ? 0 : st == 2 ? 4 : st);
            v.put("status", statuses.isEmpty() ? 0 : min);
        } else if (statuses.containsKey(userId)) {
            v.put("status", statuses.get(userId) == 1 || statuses.get(userId) == 3 ? 1 : 2);
        } else {
            v.put("status", 2);
        }
        if (Integer.valueOf(MessageInfo.TYPE_CALL).equals(m.get("type")))
            v.put("status", userId.equals(m.get("senderId")) ? MessageInfo.STATUS_CALL_OUT : MessageInfo.STATUS_CALL_IN);
        return v;
    }

    /** A session as a member sees it, with its last messages. */
    @SuppressWarnings("unchecked")
    Map<String, Object> view(String userId, Map<String, Object> s) {
        Map<String, Object> v = new HashMap<>();
        for (String k : new String[] {"sessionId", "name", "group", "created", "imageVersion", "image"})
            v.put(k, s.get(k));
        v.put("admins", new ArrayList<>((List<String>) s.get("admins")));
        v.put("properties", new HashMap<>((Map<String, Object>) s.get("properties")));
        ((Map<String, Object>) v.get("properties")).putAll((Map<String, Object>) member(s, userId).getOrDefault("properties", new HashMap<>()));
        v.put("status", status(s, userId));
        v.put("partyState", member(s, userId).getOrDefault("partyState", 0));
        Accounts accounts = new Accounts(server);
        List<Map<String, Object>> parties = new ArrayList<>();
        for (String p : parties(s))
            if (!p.equals(userId))
                parties.add(accounts.view(userId, p));
        v.put("parties", parties);
        List<Map<String, Object>> all = visible(userId, s);
        List<Map<String, Object>> last = new ArrayList<>();
        for (Map<String, Object> m : all.subList(Math.max(0, all.size() - PAGE), all.size()))
            last.add(messageView(userId, m));
        v.put("messages", last);
        v.put("newCount", unread(userId, s));
        return v;
    }

    /**
     * The messages a member may see: those after the member cleared the history and before it left the
     * group, less those of a one-to-one session that were not delivered to the member (sent while the
     * member blocked the sender).
     */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> visible(String userId, Map<String, Object> s) {
        long since = ((Number) member(s, userId).getOrDefault("clearedAt", 0L)).longValue();
        long until = ((Number) member(s, userId).getOrDefault("removedAt", Long.MAX_VALUE)).longValue();
        boolean group = Boolean.TRUE.equals(s.get("group"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : messages(s))
            if (((Number) m.get("time")).longValue() > since && ((Number) m.get("time")).longValue() <= until
                    && (group || userId.equals(m.get("senderId")) || ((Map<String, Integer>) m.get("statuses")).containsKey(userId)))
                list.add(m);
        return list;
    }

    /** Sends each member its view of the session (event: a SessionEventListener event code). */
    void pushSession(Map<String, Object> s, int event) {
        for (String p : parties(s))
            if (!Boolean.TRUE.equals(member(s, p).get("deleted")))
                server.push(p, Server.event("session", "sessionId", s.get("sessionId"), "session", view(p, s), "event", event));
    }

    /**
     * Adds a message to a session and delivers it to the members; a one-to-one session whose peer
     * blocked the sender delivers nothing to the peer.
     */
    Map<String, Object> post(Map<String, Object> s, String senderId, int type, String content, int lifetime,
            Map<String, Object> extra) {
        Map<String, Object> m = new HashMap<>();
        if (extra != null)
            m.putAll(extra);
        m.put("id", server.store.newId("m"));
        m.put("sessionId", s.get("sessionId"));
        m.put("senderId", senderId);
        Map<String, Object> sender = new Accounts(server).users().get(senderId);
        m.put("senderName", sender == null ? senderId : sender.get("name"));
        m.put("type", type);
        m.put("content", content);
        long now = System.currentTimeMillis();
        m.put("time", now);
        m.put("lifetime", lifetime > 0 ? lifetime : 0);
        if (lifetime > 0)
            m.put("expired", now + lifetime * 1000L);
        Map<String, Integer> statuses = new HashMap<>();
        for (String p : parties(s))
            if (!p.equals(senderId) && !blocked(s, senderId, p))
                statuses.put(p, 1);
        m.put("statuses", statuses);
        Messages.stopTyping(server, s, senderId);
        messages(s).add(m);
        server.store.save();
        for (String p : parties(s)) {
            if (!p.equals(senderId) && !statuses.containsKey(p))
                continue;
            Map<String, Object> member = member(s, p);
            if (p.equals(senderId) && Boolean.TRUE.equals(member.get("deleted")))
                continue;
            if (Boolean.TRUE.equals(member.remove("deleted")))
                server.push(p, Server.event("session", "sessionId", s.get("sessionId"), "session", view(p, s)));
            server.push(p, Server.event("message", "sessionId", s.get("sessionId"), "message", messageView(p, m),
                    "newCount", unread(p, s)));
        }
        Messages.posted(server, s, m);
        return m;
    }

    /** How many of the session's messages are new to the member. */
    int unread(String userId, Map<String, Object> s) {
        int n = 0;
        for (Map<String, Object> m : visible(userId, s))
            if (Integer.valueOf(1).equals(messageView(userId, m).get("status")))
                n++;
        return n;
    }

    /** True when the recipient of a one-to-one session has blocked the sender. */
    boolean blocked(Map<String, Object> s, String senderId, String recipient) {
        return !Boolean.TRUE.equals(s.get("group")) && Contacts.status(server, recipient, senderId) == 3;
    }

    public Object getSessions(Server.Conn c, List<Object> a) {
        Messages.deliverAll(server, c.userId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> s : sessions().values())
            if ((parties(s).contains(c.userId) || member(s, c.userId).containsKey("partyState"))
                    && !Boolean.TRUE.equals(member(s, c.userId).get("deleted")))
                list.add(view(c.userId, s));
        return list;
    }

    public Object getSession(Server.Conn c, List<Object> a) throws Exception {
        String peer = (String) a.get(0);
        if (!new Accounts(server).users().containsKey(peer))
            throw new Exception("Not found");
        Map<String, Object> s = existing(c.userId, peer);
        if (s == null)
            return null;
        member(s, c.userId).remove("deleted");
        server.store.save();
        return view(c.userId, s);
    }

    public Object sendMessage(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> s = session(c, a.get(0));
        if (!parties(s).contains(c.userId))
            throw new Exception("Forbidden");
        Map<String, Object> extra = a.size() > 3 && a.get(3) != null ? Map.of("localId", a.get(3)) : null;
        return messageView(c.userId, post(s, c.userId, 1, (String) a.get(1), ((Number) a.get(2)).intValue(), extra));
    }

    /** The session leaves the user's list, with its history, until a new message comes. */
    public Object deleteSession(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> s = session(c, a.get(0));
        member(s, c.userId).put("deleted", true);
        member(s, c.userId).put("clearedAt", System.currentTimeMillis());
        server.store.save();
        server.push(c.userId, Server.event("sessionDeleted", "sessionId", s.get("sessionId")));
        return null;
    }

    /** Marks the user's new messages read and tells their senders. */
    @SuppressWarnings("unchecked")
    public Object sendRead(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> s = session(c, a.get(0));
        for (Map<String, Object> m : messages(s)) {
            Map<String, Integer> statuses = (Map<String, Integer>) m.get("statuses");
            Integer st = statuses.get(c.userId);
            if (st != null && st != 2) {
                statuses.put(c.userId, 2);
                Messages.read(m, c.userId);
                String sender = (String) m.get("senderId");
                server.push(sender, Server.event("messageUpdated", "sessionId", s.get("sessionId"), "message", messageView(sender, m)));
            }
        }
        server.store.save();
        server.push(c.userId, Server.event("session", "sessionId", s.get("sessionId"), "session", view(c.userId, s), "event", 1));
        return null;
    }
}

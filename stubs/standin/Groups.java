// Part of the stand-in server (see Server): groups (create; rename, add and remove parties, leave, image,
// admins), each member's own session properties, and who has read a message and when.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

class Groups {

    private final Server server;
    private final Sessions sessions;

    Groups(Server server) {
        this.server = server;
        sessions = new Sessions(server);
    }

    @SuppressWarnings("unchecked")
    static List<String> admins(Map<String, Object> s) {
        return (List<String>) s.get("admins");
    }

    /** The ids of existing users in the list, without repeats and without those in skip. */
    private List<String> users(Object ids, List<String> skip) {
        List<String> list = new ArrayList<>();
        for (Object id : (List<?>) ids)
            if (new Accounts(server).users().containsKey(id) && !skip.contains(id) && !list.contains(id))
                list.add((String) id);
        return list;
    }

    /** Sends the users their view of the session with an event (a SessionEventListener code). */
    private void push(Map<String, Object> s, List<String> users, int event) {
        for (String p : users)
            server.push(p, Server.event("session", "sessionId", s.get("sessionId"), "session", sessions.view(p, s), "event", event));
    }

    /** A new group of the user and at least two others; the others get it, then a type-3 message names them. */
    public Object createSession(Server.Conn c, List<Object> a) throws Exception {
        List<String> others = users(a.get(0), List.of(c.userId));
        String name = (String) a.get(1);
        if (name == null || name.trim().isEmpty() || others.size() < 2)
            throw new Exception("A group needs a name and at least 2 members");
        List<String> parties = new ArrayList<>(others);
        parties.add(0, c.userId);
        Map<String, Object> s = sessions.newSession(c.userId, parties, name, true);
        server.store.save();
        push(s, others, SessionEventListener.EVENT_UPDATED);
        sessions.post(s, c.userId, MessageInfo.TYPE_ADDED, String.join(",", others), 0, null);
        return sessions.view(c.userId, s);
    }

    /**
     * updateType 0 renames, 1 adds parties, 2 removes them (a member may remove only itself: leaving),
     * -1 keeps the caller's own properties and, in a group, takes a new image (from an admin) and a new
     * admin list (from the owner; a request without one leaves the admins). Every member gets the group's change.
     */
    @SuppressWarnings("unchecked")
    public Object updateSession(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> s = sessions.session(c, a.get(0));
        int type = ((Number) a.get(1)).intValue();
        List<String> parties = Sessions.parties(s);
        boolean group = Boolean.TRUE.equals(s.get("group"));
        boolean admin = group ? parties.contains(c.userId) && admins(s).contains(c.userId) : type == 0;
        boolean leave = type == 2 && Boolean.TRUE.equals(s.get("group")) && List.of(c.userId).equals(a.get(2));
        if (type != -1 && !admin && !leave || type == -1 && a.get(6) != null && !admin)
            throw new Exception("Forbidden");
        if (type == -1 && a.get(5) != null)
            ((Map<String, Object>) Sessions.member(s, c.userId).computeIfAbsent("properties", k -> new HashMap<String, Object>()))
                    .putAll((Map<String, Object>) a.get(5));
        if (type == 0) {
            String name = (String) a.get(3);
            if (name == null || name.trim().isEmpty())
                throw new Exception("A group needs a name");
            s.put("name", name);
            server.store.save();
            sessions.pushSession(s, group ? SessionEventListener.EVENT_PARTIES : SessionEventListener.EVENT_RENAMED);
        } else if (type == 1) {
            List<String> added = users(a.get(2), parties);
            if (added.isEmpty())
                return null;
            for (String p : added) {
                Map<String, Object> m = Sessions.member(s, p);
                m.remove("partyState");
                m.remove("removedAt");
                m.remove("deleted");
            }
            parties.addAll(added);
            sessions.pushSession(s, SessionEventListener.EVENT_PARTIES);
            sessions.post(s, c.userId, MessageInfo.TYPE_ADDED, String.join(",", added), 0, null);
        } else if (type == 2) {
            List<String> removed = new ArrayList<>((List<String>) a.get(2));
            removed.retainAll(parties);
            if (!leave && removed.contains(s.get("owner")))
                throw new Exception("Forbidden");
            if (removed.isEmpty())
                return null;
            sessions.post(s, c.userId, MessageInfo.TYPE_REMOVED, String.join(",", removed), 0, null);
            parties.removeAll(removed);
            admins(s).removeAll(removed);
            for (String p : removed) {
                Sessions.member(s, p).put("partyState", SessionInfo.PARTY_REMOVED);
                Sessions.member(s, p).put("removedAt", System.currentTimeMillis());
            }
            if (removed.contains(s.get("owner")) && !parties.isEmpty()) {
                s.put("owner", admins(s).isEmpty() ? parties.get(0) : admins(s).get(0));
                if (admins(s).isEmpty())
                    admins(s).add(parties.get(0));
            }
            server.store.save();
            sessions.pushSession(s, SessionEventListener.EVENT_PARTIES);
            push(s, removed, SessionEventListener.EVENT_PARTIES);
        } else if (Boolean.TRUE.equals(s.get("group"))) {
            byte[] image = (byte[]) a.get(6);
            List<String> newAdmins = users(a.get(4) == null ? List.of() : a.get(4), List.of());
            newAdmins.retainAll(parties);
            newAdmins.remove(s.get("owner"));
            newAdmins.add(0, (String) s.get("owner"));
            boolean adminsChanged = a.get(4) != null && c.userId.equals(s.get("owner")) && !newAdmins.equals(admins(s));
            if (image != null) {
                s.put("image", image);
                s.put("imageVersion", ((Number) s.getOrDefault("imageVersion", 0)).intValue() + 1);
            }
            if (adminsChanged)
                s.put("admins", newAdmins);
            server.store.save();
            if (image != null || adminsChanged)
                sessions.pushSession(s, image != null ? SessionEventListener.EVENT_IMAGE : SessionEventListener.EVENT_UPDATED);
        } else {
            server.store.save();
            server.push(c.userId, Server.event("session", "sessionId", s.get("sessionId"), "session",
                    sessions.view(c.userId, s), "event", SessionEventListener.EVENT_UPDATED));
        }
        return null;
    }

    /** Each recipient of a message with the time it read it, or 0: user id to Long. */
    @SuppressWarnings("unchecked")
    public Object getMessageStatus(Server.Conn c, List<Object> a) throws Exception {
        for (Map<String, Object> s : sessions.sessions().values())
            for (Map<String, Object> m : Sessions.messages(s))
                if (m.get("id").equals(a.get(0))) {
                    sessions.session(c, s.get("sessionId"));
                    Map<String, Object> readAt = (Map<String, Object>) m.getOrDefault("readAt", Map.of());
                    Map<String, Long> status = new HashMap<>();
                    for (String p : ((Map<String, Integer>) m.get("statuses")).keySet())
                        status.put(p, readAt.containsKey(p) ? ((Number) readAt.get(p)).longValue() : 0L);
                    return status;
                }
        throw new Exception("Not found");
    }
}

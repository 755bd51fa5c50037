// Part of the stand-in server (see Server): what happens to messages after they are posted: typing
// indications, delivery and read marks, delete, star codes, clear history, older pages, self-destructing
// lifetimes, session rename and each member's session properties, and the bots listed in bots.json.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;

import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;

class Messages {

    /** Typing indications shown now: sessionId + " " + userId to the type-14 message sent. */
    private static final Map<String, Map<String, Object>> typing = new HashMap<>();

    private final Server server;
    private long botsLoaded;

    Messages(Server server) {
        this.server = server;
        Timer timer = new Timer("standin-messages", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (server.store) {
                    expire();
                    loadBots();
                }
            }
        }, 0, 1000);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Integer> statuses(Map<String, Object> m) {
        return (Map<String, Integer>) m.get("statuses");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.computeIfAbsent(key, k -> new HashMap<String, Object>());
    }

    /** Tells the sender how its message stands now. */
    private static void updated(Server server, Map<String, Object> s, Map<String, Object> m) {
        String sender = (String) m.get("senderId");
        server.push(sender, Server.event("messageUpdated", "sessionId", s.get("sessionId"), "message",
                new Sessions(server).messageView(sender, m)));
    }

    /** Removes a message for the user, with the user's new unread count. */
    private static void removed(Server server, Map<String, Object> s, Map<String, Object> m, String userId) {
        server.push(userId, Server.event("messageRemoved", "sessionId", s.get("sessionId"), "messageId", m.get("id"),
                "newCount", new Sessions(server).unread(userId, s)));
    }

    /** The members a message reached: its sender and the parties it was delivered to. */
    private static List<String> reached(Map<String, Object> m) {
        List<String> list = new ArrayList<>(statuses(m).keySet());
        list.add((String) m.get("senderId"));
        return list;
    }

    /** Hook of Sessions.post: a new message ends its sender's typing indication. */
    static void stopTyping(Server server, Map<String, Object> s, String userId) {
        Map<String, Object> t = typing.remove(s.get("sessionId") + " " + userId);
        if (t != null)
            for (String p : Sessions.parties(s))
                if (!p.equals(userId))
                    server.push(p, Server.event("messageRemoved", "sessionId", s.get("sessionId"), "messageId", t.get("id")));
    }

    /** Hook of Sessions.post: online recipients have it delivered; a bot reads it, accepts a contact request and answers with its menu. */
    @SuppressWarnings("unchecked")
    static void posted(Server server, Map<String, Object> s, Map<String, Object> m) {
        Map<String, Integer> statuses = statuses(m);
        Accounts accounts = new Accounts(server);
        boolean changed = false;
        List<Map<String, Object>> bots = new ArrayList<>();
        for (Map.Entry<String, Integer> e : statuses.entrySet()) {
            Map<String, Object> bot = (Map<String, Object>) accounts.users().get(e.getKey()).get("bot");
            if (bot != null) {
                e.setValue(MessageInfo.STATUS_RECEIVED);
                map(m, "readAt").put(e.getKey(), System.currentTimeMillis());
                bots.add(accounts.users().get(e.getKey()));
                changed = true;
            } else if (server.isOnline(e.getKey())) {
                e.setValue(MessageInfo.STATUS_DELIVERED);
                changed = true;
            }
        }
        if (changed) {
            server.store.save();
            updated(server, s, m);
        }
        if (accounts.users().get(m.get("senderId")).get("bot") != null)
            return;
        String sender = (String) m.get("senderId");
        for (Map<String, Object> u : bots) {
            Map<String, Object> bot = (Map<String, Object>) u.get("bot");
            if (Contacts.status(server, sender, (String) u.get("userId")) == 2) {
                Contacts.relations(server, sender).put((String) u.get("userId"), 4);
                Contacts.relations(server, (String) u.get("userId")).put(sender, 4);
                server.push(sender, Server.event("contact", "contact", accounts.view(sender, (String) u.get("userId"))));
                new Sessions(server).pushSession(s, SessionEventListener.EVENT_UPDATED);
            }
            List<Object> menu = (List<Object>) bot.getOrDefault("menu", new ArrayList<>());
            int columns = Math.max(1, ((Number) bot.getOrDefault("columns", 1)).intValue());
            Map<String, Object> extra = new HashMap<>();
            extra.put("menu", new ArrayList<>(menu));
            extra.put("columns", columns);
            extra.put("rows", (menu.size() + columns - 1) / columns);
            new Sessions(server).post(s, (String) u.get("userId"), MessageInfo.TYPE_MENU,
                    (String) bot.getOrDefault("greeting", u.get("name")), 0, extra);
        }
    }

    /** Hook of Sessions.sendRead: when the user read the message. */
    static void read(Map<String, Object> m, String userId) {
        map(m, "readAt").put(userId, System.currentTimeMillis());
    }

    /** Hook of Sessions.getSessions: the user's program now has the messages sent to it. */
    static void deliverAll(Server server, String userId) {
        Sessions sessions = new Sessions(server);
        for (Map<String, Object> s : sessions.sessions().values())
            for (Map<String, Object> m : Sessions.messages(s))
                if (Integer.valueOf(MessageInfo.STATUS_NEW).equals(statuses(m).get(userId))) {
                    statuses(m).put(userId, MessageInfo.STATUS_DELIVERED);
                    updated(server, s, m);
                }
        server.store.save();
    }

    /** A type-14 message to the other members while the user types; its removal when the user stops. */
    public Object sendTypingIndication(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> s = new Sessions(server).session(c, a.get(0));
        String key = s.get("sessionId") + " " + c.userId;
        if (!Boolean.TRUE.equals(a.get(1))) {
            stopTyping(server, s, c.userId);
        } else if (!typing.containsKey(key)) {
            Map<String, Object> t = new HashMap<>();
            t.put("id", server.store.newId("t"));
            t.put("sessionId", s.get("sessionId"));
            t.put("senderId", c.userId);
            Object name = new Accounts(server).users().get(c.userId).get("name");
            t.put("senderName", name);
            t.put("type", MessageInfo.TYPE_TYPING);
            t.put("content", String.valueOf(name));
            t.put("time", System.currentTimeMillis());
            t.put("status", MessageInfo.STATUS_RECEIVED);
            typing.put(key, t);
            for (String p : Sessions.parties(s))
                if (!p.equals(c.userId) && !new Sessions(server).blocked(s, c.userId, p))
                    server.push(p, Server.event("message", "sessionId", s.get("sessionId"), "message", new HashMap<>(t)));
        }
        return null;
    }

    /** Deletes a message for everyone it reached. */
    public Object deleteMessage(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> s = new Sessions(server).session(c, a.get(0));
        for (Iterator<Map<String, Object>> i = Sessions.messages(s).iterator(); i.hasNext();) {
            Map<String, Object> m = i.next();
            if (m.get("id").equals(a.get(1))) {
                i.remove();
                server.store.save();
                for (String p : reached(m))
                    removed(server, s, m, p);
                return null;
            }
        }
        throw new Exception("No such message");
    }

    /** Sets the user's own code of a message (1: starred). */
    public Object updateMessage(Server.Conn c, List<Object> a) throws Exception {
        Map<String, Object> s = new Sessions(server).session(c, a.get(0));
        for (Map<String, Object> m : Sessions.messages(s))
            if (m.get("id").equals(a.get(1))) {
                map(m, "codes").put(c.userId, ((Number) a.get(2)).intValue());
                server.store.save();
                server.push(c.userId, Server.event("messageUpdated", "sessionId", s.get("sessionId"), "message",
                        new Sessions(server).messageView(c.userId, m)));
                return null;
            }
        throw new Exception("No such message");
    }

    /** Clears the history for the user alone. */
    public Object deleteMessages(Server.Conn c, List<Object> a) throws Exception {
        Sessions sessions = new Sessions(server);
        Map<String, Object> s = sessions.session(c, a.get(0));
        List<Map<String, Object>> cleared = sessions.visible(c.userId, s);
        Sessions.member(s, c.userId).put("clearedAt", System.currentTimeMillis());
        server.store.save();
        for (Map<String, Object> m : cleared)
            removed(server, s, m, c.userId);
        return null;
    }

    /** The page of messages before the one with the id (none when the id is unknown). */
    public Object loadPreviousMessages(Server.Conn c, List<Object> a) throws Exception {
        Sessions sessions = new Sessions(server);
        Map<String, Object> s = sessions.session(c, a.get(0));
        List<Map<String, Object>> all = sessions.visible(c.userId, s);
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).get("id").equals(a.get(1))) {
                for (Map<String, Object> m : all.subList(Math.max(0, i - Sessions.PAGE), i))
                    page.add(sessions.messageView(c.userId, m));
                break;
            }
        return page;
    }

    /** Removes the messages whose lifetime is over, for everyone they reached; ends typing of users gone. */
    private void expire() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Map<String, Object> s : new Sessions(server).sessions().values())
            for (Iterator<Map<String, Object>> i = Sessions.messages(s).iterator(); i.hasNext();) {
                Map<String, Object> m = i.next();
                long expired = ((Number) m.getOrDefault("expired", 0L)).longValue();
                if (expired > 0 && expired <= now) {
                    i.remove();
                    changed = true;
                    for (String p : reached(m))
                        removed(server, s, m, p);
                }
            }
        if (changed)
            server.store.save();
        for (Iterator<Map<String, Object>> i = typing.values().iterator(); i.hasNext();) {
            Map<String, Object> t = i.next();
            if (server.isOnline((String) t.get("senderId")))
                continue;
            i.remove();
            Map<String, Object> s = new Sessions(server).sessions().get(t.get("sessionId"));
            if (s != null)
                for (String p : Sessions.parties(s))
                    server.push(p, Server.event("messageRemoved", "sessionId", s.get("sessionId"), "messageId", t.get("id")));
        }
    }

    /** Makes or updates the bot accounts that bots.json in the data folder lists, when the file changed. */
    @SuppressWarnings("unchecked")
    private void loadBots() {
        File f = new File(server.dataDir, "bots.json");
        if (!f.exists() || f.lastModified() == botsLoaded)
            return;
        botsLoaded = f.lastModified();
        try {
            Accounts accounts = new Accounts(server);
            for (Object o : new JSONArray(Files.readString(f.toPath())).toList()) {
                Map<String, Object> b = (Map<String, Object>) o;
                String login = (String) b.get("login");
                if (login == null || !login.startsWith("@"))
                    continue;
                Map<String, Object> u = accounts.byLogin(login);
                if (u == null) {
                    u = new HashMap<>();
                    String id = server.store.newId("u");
                    u.put("userId", id);
                    u.put("login", login);
                    u.put("passw", UUID.randomUUID().toString());
                    u.put("details", new HashMap<String, Object>());
                    accounts.users().put(id, u);
                }
                u.put("name", b.getOrDefault("name", login));
                u.put("description", b.get("description"));
                u.put("userInfo", new ArrayList<>((List<Object>) b.getOrDefault("rows", new ArrayList<>())));
                Map<String, Object> bot = new HashMap<>();
                bot.put("greeting", b.getOrDefault("greeting", u.get("name")));
                bot.put("columns", b.getOrDefault("columns", 1));
                bot.put("menu", new ArrayList<>((List<Object>) b.getOrDefault("menu", new ArrayList<>())));
                u.put("bot", bot);
            }
            server.store.save();
        } catch (Exception e) {
            System.err.println("bots.json: " + e.getMessage());
        }
    }
}

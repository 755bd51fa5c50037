// Part of the stand-in server (see Server): phone lines (ring, answer, connect, reject or drop, calls
// that reach no one, push-to-talk, live-TV channels), DTMF digits and 8 kHz audio frames relayed
// between the connected parties, each user's call history, and the call record (type 8) that an ended
// call leaves in the chat. Live-TV channels are the entries of the "channels" folder in the data folder.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import smile.cti.client.CallHistory;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;

class Calls {

    /** How long a call that reaches no one shows as outgoing before it fails. */
    static final long FAIL_DELAY = 1500;
    static final String CHANNEL = "channel:";

    private final Server server;
    private final Map<String, Line> lines = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-calls");
        t.setDaemon(true);
        return t;
    });

    /** One call: the caller's connection, and per callee the connection that answered, when, and when it left. */
    private static class Line {
        String id, caller, number, sessionId, channel;
        Server.Conn callerConn;
        boolean video, push;
        long started = System.currentTimeMillis(), connected;
        final List<String> callees = new ArrayList<>();
        final Set<String> present = new LinkedHashSet<>();
        final Map<String, Server.Conn> answered = new HashMap<>();
        final Map<String, Long> answeredAt = new HashMap<>(), leftAt = new HashMap<>();
    }

    Calls(Server server) {
        this.server = server;
    }

    private Line line(Server.Conn c, Object id) throws Exception {
        Line l = lines.get(id);
        if (l == null || !c.userId.equals(l.caller) && !l.present.contains(c.userId))
            throw new Exception("No such line");
        return l;
    }

    /** The line as one party sees it, in a state. */
    private Map<String, Object> view(Line l, String viewer, int state) {
        Map<String, Object> v = new HashMap<>();
        v.put("lineId", l.id);
        v.put("state", state);
        v.put("video", l.video);
        v.put("push", l.push);
        v.put("number", l.number);
        v.put("sessionId", l.sessionId);
        List<Map<String, Object>> contacts = new ArrayList<>();
        Accounts accounts = new Accounts(server);
        if (l.channel != null)
            contacts.add(channel(l.channel));
        else if (viewer.equals(l.caller))
            for (String p : l.callees)
                contacts.add(accounts.view(viewer, p));
        else
            contacts.add(accounts.view(viewer, l.caller));
        v.put("contacts", contacts);
        return Server.event("line", "line", v);
    }

    /** Tells a callee its state: on the connection that answered, else on all its connections. */
    private void toCallee(Line l, String p, int state) {
        Server.Conn c = l.answered.get(p);
        if (c != null)
            c.send(view(l, p, state));
        else
            server.push(p, view(l, p, state));
    }

    /** Args: number (a login) or session id, video, push. Callees who are offline or block the caller are not rung. */
    public Object makeCall(Server.Conn c, List<Object> a) throws Exception {
        Line l = new Line();
        l.id = server.store.newId("l");
        l.caller = c.userId;
        l.callerConn = c;
        l.number = (String) a.get(0);
        l.video = Boolean.TRUE.equals(a.get(2));
        l.push = Boolean.TRUE.equals(a.get(3));
        if (a.get(1) != null) {
            Map<String, Object> s = new Sessions(server).session(c, a.get(1));
            l.sessionId = (String) s.get("sessionId");
            for (String p : Sessions.parties(s))
                if (!p.equals(c.userId))
                    l.callees.add(p);
        } else {
            Map<String, Object> u = l.number == null ? null : new Accounts(server).byLogin(l.number.trim());
            if (u != null && !u.get("userId").equals(c.userId))
                l.callees.add((String) u.get("userId"));
        }
        lines.put(l.id, l);
        c.send(view(l, l.caller, LineInfo.STATE_OUTGOING));
        for (String p : l.callees) {
            if (server.isOnline(p) && Contacts.status(server, p, c.userId) != ContactInfo.STATUS_BLOCKED) {
                l.present.add(p);
                server.push(p, view(l, p, LineInfo.STATE_INCOMING));
            }
        }
        if (l.present.isEmpty())
            timer.schedule(() -> {
                synchronized (server.store) {
                    end(l);
                }
            }, FAIL_DELAY, TimeUnit.MILLISECONDS);
        return l.id;
    }

    /** Args: line id, video (false answers a video call with sound only). */
    public Object answerCall(Server.Conn c, List<Object> a) throws Exception {
        Line l = line(c, a.get(0));
        if (!l.present.contains(c.userId) || l.answered.containsKey(c.userId))
            throw new Exception("The line is not ringing");
        l.answered.put(c.userId, c);
        l.answeredAt.put(c.userId, System.currentTimeMillis());
        if (l.connected == 0) {
            l.connected = System.currentTimeMillis();
            l.video = l.video && Boolean.TRUE.equals(a.get(1));
            l.callerConn.send(view(l, l.caller, LineInfo.STATE_CONNECTED));
        }
        for (Server.Conn o : server.online.getOrDefault(c.userId, List.of()))
            if (o != c)
                o.send(view(l, c.userId, LineInfo.STATE_DISCONNECTED));
        c.send(view(l, c.userId, LineInfo.STATE_CONNECTED));
        return null;
    }

    /** The caller ends the line; a callee rejects it, or leaves it, and it ends when no callee is left. */
    public Object dropCall(Server.Conn c, List<Object> a) throws Exception {
        Line l = line(c, a.get(0));
        if (c.userId.equals(l.caller))
            end(l);
        else
            leave(l, c.userId);
        return null;
    }

    private void leave(Line l, String p) {
        l.present.remove(p);
        l.leftAt.put(p, System.currentTimeMillis());
        toCallee(l, p, LineInfo.STATE_DISCONNECTED);
        if (l.present.isEmpty())
            end(l);
    }

    private void end(Line l) {
        if (!lines.remove(l.id, l))
            return;
        for (String p : new ArrayList<>(l.present)) {
            l.leftAt.put(p, System.currentTimeMillis());
            toCallee(l, p, LineInfo.STATE_DISCONNECTED);
        }
        l.present.clear();
        l.callerConn.send(view(l, l.caller, LineInfo.STATE_DISCONNECTED));
        if (l.channel == null)
            record(l);
    }

    /** A closed connection leaves its lines; a callee who goes offline while rung stops ringing. */
    void closed(Server.Conn c) {
        for (Line l : new ArrayList<>(lines.values())) {
            if (l.callerConn == c)
                end(l);
            for (String p : new ArrayList<>(l.present))
                if (l.answered.get(p) == c || !l.answered.containsKey(p) && !server.isOnline(p))
                    leave(l, p);
        }
    }

    /** The connected parties of a line other than the sender. */
    private List<Server.Conn> others(Line l, Server.Conn c) {
        List<Server.Conn> list = new ArrayList<>();
        if (l.connected == 0)
            return list;
        list.add(l.callerConn);
        for (String p : l.present)
            if (l.answered.containsKey(p))
                list.add(l.answered.get(p));
        list.remove(c);
        return list;
    }

    /** Args: line id, one DTMF digit. */
    public Object sendDigit(Server.Conn c, List<Object> a) throws Exception {
        Line l = line(c, a.get(0));
        for (Server.Conn o : others(l, c))
            o.send(Server.event("lineDigit", "lineId", l.id, "digit", a.get(1)));
        return null;
    }

    /** Args: line id, 8 kHz 16-bit mono frames. */
    public Object sendAudio(Server.Conn c, List<Object> a) throws Exception {
        Line l = line(c, a.get(0));
        for (Server.Conn o : others(l, c))
            o.send(Server.event("lineAudio", "lineId", l.id, "data", a.get(1)));
        return null;
    }

    /** Each callee's call goes in both users' histories; the chat gets a record: one per callee, or one in a group. */
    private void record(Line l) {
        Sessions sessions = new Sessions(server);
        Map<String, Object> group = l.sessionId == null ? null : sessions.sessions().get(l.sessionId);
        if (group != null && !Boolean.TRUE.equals(group.get("group")))
            group = null;
        long longest = 0;
        for (String p : l.callees) {
            Long at = l.answeredAt.get(p);
            long duration = at == null ? 0 : Math.max(1, Math.round((l.leftAt.get(p) - at) / 1000.0));
            longest = Math.max(longest, duration);
            addHistory(l.caller, p, l.started, duration, CallHistory.CALL_OUT);
            addHistory(p, l.caller, l.started, duration, at == null ? CallHistory.CALL_MISSED : CallHistory.CALL_IN);
            if (group == null) {
                int known = sessions.sessions().size();
                Map<String, Object> s = sessions.oneToOne(l.caller, p);
                sessions.post(s, l.caller, MessageInfo.TYPE_CALL, content(l, p, duration), 0, null);
                if (sessions.sessions().size() > known)
                    sessions.pushSession(s, SessionEventListener.EVENT_UPDATED);
            }
        }
        if (group != null && !l.callees.isEmpty())
            sessions.post(group, l.caller, MessageInfo.TYPE_CALL, content(l, null, longest), 0, null);
        server.store.save();
    }

    /** A missed call is the plain count "0", which the session row reads as missed; others are JSON. */
    private String content(Line l, String callee, long duration) {
        if (duration == 0)
            return "0";
        Map<String, Map<String, Object>> users = new Accounts(server).users();
        return new JSONObject().put("duration", String.valueOf(duration)).put("caller", users.get(l.caller).get("login"))
                .put("called", callee == null ? "" : users.get(callee).get("login")).toString();
    }

    private Map<String, Map<String, Object>> histories(String owner) {
        return server.store.<Map<String, Map<String, Object>>>map("calls").computeIfAbsent(owner, k -> new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    private void addHistory(String owner, String party, long time, long duration, int kind) {
        Map<String, Object> h = histories(owner).computeIfAbsent(party, k -> new HashMap<>());
        List<Map<String, Object>> calls = (List<Map<String, Object>>) h.computeIfAbsent("calls", k -> new ArrayList<>());
        Map<String, Object> call = new HashMap<>();
        call.put("time", time);
        call.put("duration", duration);
        call.put("kind", kind);
        calls.add(call);
        h.put("lastTime", time);
        server.push(owner, Server.event("callReport", "history", historyView(owner, party)));
    }

    /** The calls with one party as their owner sees them (smile.cti.client.CallHistory). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> historyView(String owner, String party) {
        Map<String, Object> h = histories(owner).get(party);
        Accounts accounts = new Accounts(server);
        Map<String, Object> v = new HashMap<>();
        v.put("partyName", accounts.users().get(party).get("name"));
        v.put("partyNumber", accounts.users().get(party).get("login"));
        v.put("lastTime", h.get("lastTime"));
        List<Map<String, Object>> calls = new ArrayList<>();
        for (Map<String, Object> call : (List<Map<String, Object>>) h.get("calls"))
            calls.add(new HashMap<>(call));
        v.put("calls", calls);
        v.put("contacts", new ArrayList<>(List.of(accounts.view(owner, party))));
        return v;
    }

    public Object getCallsHistory(Server.Conn c, List<Object> a) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String party : histories(c.userId).keySet())
            list.add(historyView(c.userId, party));
        return list;
    }

    /** The channel names: the entries of the data folder's "channels" folder, without extensions. */
    private Set<String> channelNames() {
        Set<String> names = new TreeSet<>();
        File[] files = new File(server.dataDir, "channels").listFiles();
        if (files != null)
            for (File f : files)
                if (!f.getName().startsWith("."))
                    names.add(f.getName().replaceFirst("\\.[^.]*$", ""));
        return names;
    }

    private static Map<String, Object> channel(String name) {
        Map<String, Object> v = new HashMap<>();
        v.put("userId", CHANNEL + name);
        v.put("username", name);
        v.put("name", name);
        v.put("status", ContactInfo.STATUS_CHANNEL);
        v.put("state", -1);
        return v;
    }

    /** Args: offset, count. */
    public Object getChannels(Server.Conn c, List<Object> a) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String name : channelNames())
            list.add(channel(name));
        int offset = ((Number) a.get(0)).intValue(), count = ((Number) a.get(1)).intValue();
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size())));
    }

    /** Args: channel id. Watching a channel is a video line that connects at once. */
    public Object makeVideoCall(Server.Conn c, List<Object> a) throws Exception {
        String id = (String) a.get(0);
        if (id == null || !id.startsWith(CHANNEL) || !channelNames().contains(id.substring(CHANNEL.length())))
            throw new Exception("Not found");
        Line l = new Line();
        l.id = server.store.newId("l");
        l.caller = c.userId;
        l.callerConn = c;
        l.channel = id.substring(CHANNEL.length());
        l.number = l.channel;
        l.video = true;
        l.connected = System.currentTimeMillis();
        lines.put(l.id, l);
        c.send(view(l, l.caller, LineInfo.STATE_OUTGOING));
        c.send(view(l, l.caller, LineInfo.STATE_CONNECTED));
        return l.id;
    }
}

// Stand-in for the client SDK's connector (smile.cti.client.ClientConnector). It talks to the stand-in
// server (standin.Server) over one loopback TCP connection with Java object streams of plain Maps,
// turns the server's pushed events into listener calls, and keeps the client's settings in a file.
package smile.cti.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import smile.cti.phone.PhoneDevice;

public class ClientConnector {

    /** dataLoaded modes. */
    public static final int DATA_LOADED = 0, DATA_RELOADED = 10, USER_UPDATED = 7;
    /** stateChanged states. */
    public static final int OFFLINE = 0, ONLINE = 1;

    private final File folder;
    private final File propertiesFile;
    private final ClientEventListener listener;
    private final Map<String, Object> properties;
    private final Map<String, ContactInfo> contacts = new ConcurrentHashMap<>();
    private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    private final Map<String, LineInfo> lines = new ConcurrentHashMap<>();
    private final Map<String, Map> sipAccounts = new ConcurrentHashMap<>();
    private final Map<Long, LinkedBlockingQueue<Map<String, Object>>> replies = new ConcurrentHashMap<>();
    private final List<LineEventListener> lineListeners = new CopyOnWriteArrayList<>();
    private final Lines calls = new Lines(this, lines, lineListeners);
    private final Map<String, FileTransferListener> transferListeners = new ConcurrentHashMap<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    private final AtomicLong ids = new AtomicLong();
    private final PhoneDevice phoneDevice;
    private final FileTransfers files;
    private Socket socket;
    private ObjectOutputStream out;
    private String userId;
    private ContactInfo user;
    private long timeShift;

    public ClientConnector(File folder, ClientEventListener listener, PhoneDevice phoneDevice) {
        this.folder = folder;
        this.listener = listener;
        this.phoneDevice = phoneDevice;
        folder.mkdirs();
        propertiesFile = new File(folder, "client.properties.ser");
        properties = loadProperties();
        files = new FileTransfers(this, folder, listener, transferListeners);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadProperties() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(propertiesFile))) {
            return new ConcurrentHashMap<>((Map<String, Object>) in.readObject());
        } catch (Exception e) {
            return new ConcurrentHashMap<>();
        }
    }

    private synchronized void saveProperties() {
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(propertiesFile))) {
            o.writeObject(new HashMap<>(properties));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
        saveProperties();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /* ---------------------------------------------------------------- connection */

    private static InetSocketAddress address() {
        String a = System.getProperty("m1.server", "localhost:" + standin.Server.DEFAULT_PORT);
        int i = a.lastIndexOf(':');
        return new InetSocketAddress(a.substring(0, i), Integer.parseInt(a.substring(i + 1)));
    }

    /** Connects to the server, starting the stand-in server in this process when nothing answers. */
    private synchronized void connect() throws IOException {
        if (socket != null && !socket.isClosed())
            return;
        InetSocketAddress address = address();
        Socket s = new Socket();
        try {
            s.connect(address, 2000);
        } catch (IOException e) {
            standin.Server.startIfAbsent(address.getPort());
            s = new Socket();
            s.connect(address, 2000);
        }
        final Socket connected = s;
        socket = s;
        out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
        out.flush();
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
        Thread reader = new Thread(() -> read(connected, in), "connector-reader");
        reader.setDaemon(true);
        reader.start();
    }

    @SuppressWarnings("unchecked")
    private void read(Socket s, ObjectInputStream in) {
        try {
            while (true) {
                Map<String, Object> m = (Map<String, Object>) in.readObject();
                Object rid = m.get("rid");
                if (rid != null) {
                    LinkedBlockingQueue<Map<String, Object>> q = replies.get(((Number) rid).longValue());
                    if (q != null)
                        q.add(m);
                } else {
                    events.execute(() -> {
                        try {
                            onEvent(m);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (socket != s)
                    return;
                socket = null;
                events.execute(calls::disconnected);
                if (userId != null)
                    events.execute(() -> listener.stateChanged(OFFLINE));
            }
            failReplies();
        }
    }

    /** Ends the requests still waiting for a reply on a connection that is gone. */
    private void failReplies() {
        for (LinkedBlockingQueue<Map<String, Object>> q : replies.values())
            q.add(Map.of("err", "socket closed"));
    }

    /** Sends one request and waits for its reply; an error reply throws with the server's message. */
    Object request(String op, Object... args) throws Exception {
        if (socket == null || socket.isClosed()) {
            if (!"findLogin".equals(op) && !"signUp".equals(op) && !"signIn".equals(op) && userId == null)
                throw new Exception("NotConnected");
            connect();
        }
        long rid = ids.incrementAndGet();
        LinkedBlockingQueue<Map<String, Object>> q = new LinkedBlockingQueue<>();
        replies.put(rid, q);
        try {
            Map<String, Object> m = new HashMap<>();
            m.put("op", op);
            m.put("rid", rid);
            m.put("args", new ArrayList<>(java.util.Arrays.asList(args)));
            synchronized (this) {
                if (out == null)
                    throw new Exception("NotConnected");
                out.writeObject(m);
                out.flush();
                out.reset();
            }
            Map<String, Object> reply = q.poll(30, TimeUnit.SECONDS);
            if (reply == null)
                throw new Exception("NotConnected");
            if (reply.containsKey("err"))
                throw new Exception((String) reply.get("err"));
            return reply.get("ok");
        } finally {
            replies.remove(rid);
        }
    }

    /** A request whose failure is only printed, for the calls the program makes without a throws clause. */
    private Object quiet(String op, Object... args) {
        try {
            return request(op, args);
        } catch (Exception e) {
            System.err.println(op + ": " + e.getMessage());
            return null;
        }
    }

    /* ---------------------------------------------------------------- accounts */

    @SuppressWarnings("unchecked")
    public Map findLogin(String login) throws Exception {
        return (Map) request("findLogin", login);
    }

    @SuppressWarnings("unchecked")
    public Map signUp(Map data) throws Exception {
        return (Map) request("signUp", new HashMap<>(data));
    }

    /** Signs in; a refused login throws with the server's message ("Forbidden"). */
    @SuppressWarnings("unchecked")
    public void signIn(String login, char[] password) throws Exception {
        Map<String, Object> r = (Map<String, Object>) request("signIn", login, new String(password),
                System.getProperty("os.name") + " " + System.getProperty("user.name"));
        userId = (String) r.get("userId");
        timeShift = System.currentTimeMillis() - ((Number) r.get("time")).longValue();
        properties.put("login", login);
        properties.put("password", password.clone());
        saveProperties();
        user = contact((Map<String, Object>) r.get("user"));
        load();
        listener.initOk();
        listener.stateChanged(ONLINE);
        listener.dataLoaded(DATA_LOADED);
    }

    /** Loads the contacts and sessions the server holds for this user. */
    @SuppressWarnings("unchecked")
    private void load() throws Exception {
        for (Map<String, Object> m : (List<Map<String, Object>>) request("getContacts")) {
            ContactInfo c = contact(m);
            listener.contactAdded(c);
        }
        for (Map<String, Object> m : (List<Map<String, Object>>) request("getSessions"))
            session(m);
    }

    public String getUserId() {
        return userId;
    }

    /** The signed-in user; with true, fresh from the server. */
    @SuppressWarnings("unchecked")
    public ContactInfo getUserInfo(boolean reload) {
        if (reload && userId != null) {
            Object m = quiet("getContactInfo", userId);
            if (m != null)
                contact((Map<String, Object>) m);
        }
        return user;
    }

    public long getLocalTime(long serverTime) {
        return serverTime + timeShift;
    }

    /** Ends the connection (the user signs out); with true, the program is ending. */
    public void onExit(boolean exit) {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
            failReplies();
            events.execute(calls::disconnected);
        }
        if (exit)
            events.shutdown();
    }

    public void onExit() {
        onExit(false);
    }

    /** Forgets the signed-in user's data after onExit. */
    public void clear() {
        userId = null;
        user = null;
        contacts.clear();
        sessions.clear();
        lines.clear();
        sipAccounts.clear();
    }

    /* ---------------------------------------------------------------- contacts and sessions */

    /** The contact for a server map: one object per user, updated in place. */
    ContactInfo contact(Map<String, Object> m) {
        String id = (String) m.get("userId");
        ContactInfo c = id.equals(userId) && user != null ? user : contacts.get(id);
        if (c == null) {
            c = new ContactInfo(m);
            if (id.equals(userId))
                user = c;
            else
                contacts.put(id, c);
        } else {
            c.update(m);
        }
        byte[] image = (byte[]) m.get("image");
        if (image != null) {
            c.d.remove("image");
            c.imageFile = saveImage("contact_" + id + "_" + m.get("imageVersion"), image);
        }
        return c;
    }

    private File saveImage(String name, byte[] image) {
        File dir = new File(folder, "Profile Images");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try {
            if (!f.exists())
                Files.write(f.toPath(), image);
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    @SuppressWarnings("unchecked")
    SessionInfo session(Map<String, Object> m) {
        String id = (String) m.get("sessionId");
        SessionInfo s = sessions.get(id);
        List<Map<String, Object>> parties = (List<Map<String, Object>>) m.remove("parties");
        List<Map<String, Object>> messages = (List<Map<String, Object>>) m.remove("messages");
        byte[] image = (byte[]) m.remove("image");
        if (s == null) {
            s = new SessionInfo(m);
            Object lifetime = properties.get(id + ".keySessMessagesLifeTime");
            if (lifetime instanceof Number)
                s.lifetime = ((Number) lifetime).intValue();
            sessions.put(id, s);
        } else {
            s.update(m);
        }
        s.serverAdmins = new ArrayList<>(s.getAdmins());
        if (parties != null) {
            List<ContactInfo> list = new ArrayList<>();
            for (Map<String, Object> p : parties)
                list.add(contact(p));
            s.parties = list;
        }
        if (messages != null) {
            List<MessageInfo> typing = new ArrayList<>();
            for (MessageInfo old : s.messages)
                if (old.getType() == MessageInfo.TYPE_TYPING)
                    typing.add(old);
            s.messages.clear();
            for (Map<String, Object> msg : messages)
                s.messages.add(files.attach(MessageInfo.of(msg)));
            s.messages.addAll(typing);
        }
        if (image != null)
            s.imageFile = saveImage("session_" + id + "_" + m.get("imageVersion"), image);
        return s;
    }

    public ContactInfo getContact(String userId) {
        if (userId != null && userId.equals(this.userId))
            return user;
        return userId == null ? null : contacts.get(userId);
    }

    @SuppressWarnings("unchecked")
    public ContactInfo getContactInfo(String userId) {
        ContactInfo c = getContact(userId);
        if (c == null && userId != null) {
            Object m = quiet("getContactInfo", userId);
            if (m != null)
                c = contact((Map<String, Object>) m);
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    public ContactInfo getContactInfo(ContactInfo contact) throws Exception {
        return contact((Map<String, Object>) request("getContactInfo", contact.getUserId()));
    }

    /** The user's contacts (approved, requested, waiting or blocked). */
    public List<ContactInfo> getContacts() {
        List<ContactInfo> list = new ArrayList<>();
        for (ContactInfo c : contacts.values())
            if (c.getStatus() != ContactInfo.STATUS_NONE && c.getStatus() != ContactInfo.STATUS_CHANNEL)
                list.add(c);
        return list;
    }

    @SuppressWarnings("unchecked")
    public List<ContactInfo> findContacts(String query, int offset, int count) throws Exception {
        List<ContactInfo> list = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) request("findContacts", query, offset, count))
            list.add(contact(m));
        return list;
    }

    public List<SessionInfo> getSessions(String prefix) throws Exception {
        request("ping");
        List<SessionInfo> list = new ArrayList<>();
        for (SessionInfo s : sessions.values())
            if (prefix == null || prefix.isEmpty() || s.toString().startsWith(prefix))
                list.add(s);
        return list;
    }

    public Iterator<SessionInfo> getSessionInfos() {
        return new ArrayList<>(sessions.values()).iterator();
    }

    public SessionInfo getSessionInfo(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public SessionInfo getSessionInfoByMessageId(String messageId) {
        for (SessionInfo s : sessions.values())
            if (s.getMessage(messageId) != null)
                return s;
        return null;
    }

    /** The one-to-one session with a contact (back in the list if the user deleted it), or null when there is none. */
    @SuppressWarnings("unchecked")
    public SessionInfo getSession(ContactInfo contact) throws Exception {
        for (SessionInfo s : sessions.values())
            if (!s.isGroup() && s.parties.size() == 1 && s.parties.get(0).equals(contact))
                return s;
        Map<String, Object> m = (Map<String, Object>) request("getSession", contact.getUserId());
        if (m == null)
            return null;
        boolean created = !sessions.containsKey(m.get("sessionId"));
        SessionInfo s = session(m);
        if (created)
            listener.sessionCreated(s);
        return s;
    }

    @SuppressWarnings("unchecked")
    public SessionInfo createSession(List<ContactInfo> parties, String name) throws Exception {
        List<String> ids = new ArrayList<>();
        for (ContactInfo c : parties)
            ids.add(c.getUserId());
        SessionInfo s = session((Map<String, Object>) request("createSession", ids, name));
        listener.sessionCreated(s);
        return s;
    }

    public void inviteContact(ContactInfo contact, String message) throws Exception {
        request("inviteContact", contact.getUserId(), message);
    }

    public void sendContactAccept(String userId, String message) throws Exception {
        request("sendContactAccept", userId, message);
    }

    public void sendContactReject(String userId) throws Exception {
        request("sendContactReject", userId);
    }

    public void blockContact(ContactInfo contact) throws Exception {
        request("blockContact", contact.getUserId());
    }

    public void unblockContact(ContactInfo contact) throws Exception {
        request("unblockContact", contact.getUserId());
    }

    public void deleteContact(ContactInfo contact) throws Exception {
        request("deleteContact", contact.getUserId());
    }

    public void deleteSession(SessionInfo session) throws Exception {
        request("deleteSession", session.getSessionId());
    }

    /** updateType: 0 rename, 1 add parties, 2 remove parties, -1 image, admins (when changed) and properties. */
    public void updateSession(SessionInfo session, int updateType, Collection<ContactInfo> parties, boolean withImage)
            throws Exception {
        List<String> ids = new ArrayList<>();
        if (parties != null)
            for (ContactInfo c : parties)
                ids.add(c.getUserId());
        byte[] image = withImage && session.imageFile != null ? Files.readAllBytes(session.imageFile.toPath()) : null;
        request("updateSession", session.getSessionId(), updateType, ids, session.getName(),
                session.getAdmins().equals(session.serverAdmins) ? null : new ArrayList<>(session.getAdmins()),
                new HashMap<>(session.props()), image);
    }

    /** Shows the message at once as pending (the clock) until the server's copy replaces it. */
    public void sendMessage(String text, SessionInfo session, boolean withLifetime) throws Exception {
        int lifetime = withLifetime ? session.lifetime : -1;
        MessageInfo pending = new MessageInfo("local" + ids.incrementAndGet(), userId, text, MessageInfo.TYPE_TEXT,
                MessageInfo.STATUS_PENDING, System.currentTimeMillis() - timeShift);
        pending.d.put("sessionId", session.getSessionId());
        if (lifetime > 0) {
            pending.d.put("lifetime", lifetime);
            pending.d.put("expired", System.currentTimeMillis() + lifetime * 1000L);
        }
        session.messages.add(pending);
        events.execute(() -> {
            for (SessionEventListener l : session.listeners)
                l.messageReceived(pending, session);
        });
        try {
            request("sendMessage", session.getSessionId(), text, lifetime, pending.getId());
        } catch (Exception e) {
            events.execute(() -> {
                if (session.messages.remove(pending))
                    for (SessionEventListener l : session.listeners)
                        l.messageRemoved(pending, session);
            });
            throw e;
        }
    }

    public void sendTypingIndication(SessionInfo session, boolean typing) throws Exception {
        request("sendTypingIndication", session.getSessionId(), typing);
    }

    public void sendRead(SessionInfo session) throws Exception {
        request("sendRead", session.getSessionId());
    }

    public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception {
        request("deleteMessage", session.getSessionId(), message.getId());
    }

    public void updateMessage(SessionInfo session, MessageInfo message) throws Exception {
        request("updateMessage", session.getSessionId(), message.getId(), message.getCode());
    }

    public void deleteMessages(SessionInfo session) throws Exception {
        request("deleteMessages", session.getSessionId());
    }

    @SuppressWarnings("unchecked")
    public void loadPreviousMessages(SessionInfo session) throws Exception {
        MessageInfo first = session.messages.isEmpty() ? null : session.messages.get(0);
        List<Map<String, Object>> older = (List<Map<String, Object>>) request("loadPreviousMessages",
                session.getSessionId(), first == null ? null : first.getId());
        List<MessageInfo> list = new ArrayList<>();
        for (Map<String, Object> m : older)
            list.add(files.attach(MessageInfo.of(m)));
        session.messages.addAll(0, list);
        for (SessionEventListener l : session.listeners)
            l.messagesLoaded(list, session);
    }

    @SuppressWarnings("unchecked")
    public Map getMessageStatus(String messageId) throws Exception {
        return (Map) request("getMessageStatus", messageId);
    }

    /* ---------------------------------------------------------------- files */

    public void sendFile(File file, SessionInfo session, boolean withLifetime) throws Exception {
        files.send(file, session, withLifetime ? session.lifetime : -1);
    }

    /** Uploads a file to the server's store for a resource (the bug report). */
    public void sendFile(String resource, File file) throws Exception {
        request("uploadFile", resource, file.getName(), Files.readAllBytes(file.toPath()));
    }

    public void addFileTransferListener(FileInfo file, FileTransferListener l) {
        transferListeners.put(file.getId(), l);
    }

    public void removeFileTransferListener(FileInfo file) {
        transferListeners.remove(file.getId());
    }

    /** Downloads a file message's file into the local folder of its kind, in the background. */
    public void getFile(FileInfo file) {
        files.get(file);
    }

    /* ---------------------------------------------------------------- profile and account */

    /** Keys "displayname", "gender", "about", "userpage", "country". */
    public void updateUserInfo(Map info) throws Exception {
        request("updateUserInfo", new HashMap<>(info));
    }

    /** Sends the contact's name and, with true, its image file as the new avatar. */
    public void setContactInfo(ContactInfo contact, boolean withImage) throws Exception {
        byte[] image = withImage && contact.getImageFile() != null ? Files.readAllBytes(contact.getImageFile().toPath()) : null;
        request("setContactInfo", contact.getName(), image);
    }

    /** The e-mail contact {email, plevel, nlevel}. */
    public void addUserContact(Map contact) throws Exception {
        request("addUserContact", new HashMap<>(contact));
    }

    public void removeUserContact(Map contact) throws Exception {
        request("removeUserContact", new HashMap<>(contact));
    }

    public void updateUserContact(Map contact) throws Exception {
        request("updateUserContact", new HashMap<>(contact));
    }

    /** Billing is a stand-in that answers unpaid: balance 0 and no history rows. */
    public Object getBillingInfo(String name, Map args) throws Exception {
        return request("getBillingInfo", name, args == null ? null : new HashMap<>(args));
    }

    @SuppressWarnings("unchecked")
    public List<Map> getDevices() throws Exception {
        return (List<Map>) request("getDevices");
    }

    @SuppressWarnings("unchecked")
    public Map getSIPCredentials(boolean reload) throws Exception {
        return (Map) request("getSIPCredentials");
    }

    @SuppressWarnings("unchecked")
    public List<Map> getSIPTrunks() throws Exception {
        return (List<Map>) request("getSIPTrunks");
    }

    /** The accounts; the maps handed out are kept up to date by the calls below. */
    @SuppressWarnings("unchecked")
    public List<Map> getSIPAccounts() throws Exception {
        List<Map> list = (List<Map>) request("getSIPAccounts");
        for (Map m : list)
            sipAccounts.put((String) m.get("oid"), m);
        return list;
    }

    /** Saves the account; a new one (no oid) gets the server's oid and state in the map given. */
    @SuppressWarnings("unchecked")
    public void setSIPAccount(Map account) throws Exception {
        account.putAll((Map) request("setSIPAccount", new HashMap<>(account)));
        sipAccounts.put((String) account.get("oid"), account);
    }

    @SuppressWarnings("unchecked")
    public void setSIPAccountState(String oid, int state) throws Exception {
        request("setSIPAccountState", oid, state);
        Map account = sipAccounts.get(oid);
        if (account != null)
            account.put("state", state);
    }

    public void deleteSIPAccount(String oid) throws Exception {
        request("deleteSIPAccount", oid);
        sipAccounts.remove(oid);
    }

    /* ---------------------------------------------------------------- calls */

    public void addLineListener(LineEventListener l) {
        lineListeners.add(l);
    }

    public PhoneDevice getPhoneDevice() {
        return phoneDevice;
    }

    public void makeCall(String number, boolean video) {
        calls.makeCall(number, null, video, false);
    }

    public void makeCall(SessionInfo session, boolean video) {
        calls.makeCall(null, session, video, false);
    }

    public void makeVideoCall(ContactInfo channel) throws Exception {
        calls.makeVideoCall(channel);
    }

    public void makePushCall(SessionInfo session) {
        calls.makeCall(null, session, false, true);
    }

    public void answerCall(LineInfo line, boolean video) {
        calls.answerCall(line, video);
    }

    public void dropCall(LineInfo line) {
        calls.dropCall(line);
    }

    public void sendDigit(char digit) {
        calls.sendDigit(digit);
    }

    public void setMute(boolean mute) {
        calls.setMute(mute);
    }

    public boolean getMute() {
        return calls.getMute();
    }

    public void setDisplayChannel(Object pane) {
        calls.setDisplayChannel(pane);
    }

    public void setLocalView(Object pane) {
        calls.setLocalView(pane);
    }

    /** The stand-in VideoDevice has one generated camera, so there is no device to choose. */
    public void setCaptureChannel(String device, boolean on) {
    }

    public void startVideo() {
        calls.setVideo(true);
    }

    public void stopVideo() {
        calls.setVideo(false);
    }

    @SuppressWarnings("unchecked")
    public List<CallHistory> getCallsHistory() {
        Object calls = quiet("getCallsHistory");
        if (calls == null)
            return null;
        List<CallHistory> list = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) calls)
            list.add(history(m));
        return list;
    }

    @SuppressWarnings("unchecked")
    private CallHistory history(Map<String, Object> m) {
        CallHistory h = new CallHistory(m);
        for (Map<String, Object> c : (List<Map<String, Object>>) m.remove("contacts"))
            h.contacts.add(contact(c));
        return h;
    }

    @SuppressWarnings("unchecked")
    public List<ContactInfo> getChannels(int offset, int count) throws Exception {
        List<ContactInfo> list = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) request("getChannels", offset, count))
            list.add(contact(m));
        return list;
    }

    /* ---------------------------------------------------------------- events pushed by the server */

    @SuppressWarnings("unchecked")
    private void onEvent(Map<String, Object> e) throws Exception {
        String ev = (String) e.get("ev");
        if ("contact".equals(ev)) {
            Map<String, Object> m = (Map<String, Object>) e.get("contact");
            ContactInfo old = getContact((String) m.get("userId"));
            int status = old == null ? Integer.MIN_VALUE : old.getStatus();
            int state = old == null ? Integer.MIN_VALUE : old.getState();
            ContactInfo c = contact(m);
            if (old == null && c.getStatus() != ContactInfo.STATUS_NONE) {
                listener.contactAdded(c);
            } else if (old != null && status != c.getStatus()) {
                if (c.getStatus() == ContactInfo.STATUS_NONE && status != Integer.MIN_VALUE) {
                    listener.contactRemoved(c);
                } else {
                    if (status == ContactInfo.STATUS_NONE)
                        listener.contactAdded(c);
                    listener.contactStatusChanged(c);
                }
                for (ContactEventListener l : c.listeners)
                    l.statusChanged(c);
            }
            if (old != null && state != c.getState())
                for (ContactEventListener l : c.listeners)
                    l.stateChanged(c);
            if (m.containsKey("image")) {
                listener.contactImageChanged(c);
                for (ContactEventListener l : c.listeners)
                    l.imageLoaded(c);
            }
            if (c == user)
                listener.dataLoaded(USER_UPDATED);
        } else if ("session".equals(ev)) {
            boolean created = !sessions.containsKey(e.get("sessionId"));
            SessionInfo s = session((Map<String, Object>) e.get("session"));
            if (created) {
                listener.sessionCreated(s);
            } else {
                int event = e.get("event") == null ? SessionEventListener.EVENT_UPDATED : ((Number) e.get("event")).intValue();
                for (SessionEventListener l : s.listeners)
                    l.sessionEvent(event, s);
                listener.sessionUpdated(s);
            }
        } else if ("sessionDeleted".equals(ev)) {
            SessionInfo s = sessions.remove((String) e.get("sessionId"));
            if (s != null)
                listener.sessionDeleted(s);
        } else if ("message".equals(ev)) {
            SessionInfo s = sessions.get((String) e.get("sessionId"));
            if (s == null)
                return;
            MessageInfo m = files.attach(MessageInfo.of((Map<String, Object>) e.get("message")));
            MessageInfo pending = userId.equals(m.getSenderId()) ? s.getMessage(m.str("localId")) : null;
            if (pending != null)
                s.messages.remove(pending);
            if (s.getMessage(m.getId()) == null)
                s.messages.add(m);
            if (e.get("newCount") != null)
                s.d.put("newCount", e.get("newCount"));
            for (SessionEventListener l : s.listeners)
                l.messageReceived(m, s);
            listener.messageReceived(m, s);
            if (m instanceof FileInfo)
                files.download((FileInfo) m);
        } else if ("messageUpdated".equals(ev)) {
            SessionInfo s = sessions.get((String) e.get("sessionId"));
            Map<String, Object> mm = (Map<String, Object>) e.get("message");
            MessageInfo m = s == null ? null : s.getMessage((String) mm.get("id"));
            if (m == null)
                return;
            m.update(mm);
            for (SessionEventListener l : s.listeners)
                l.messageUpdated(m, s);
        } else if ("messageRemoved".equals(ev)) {
            SessionInfo s = sessions.get((String) e.get("sessionId"));
            MessageInfo m = s == null ? null : s.getMessage((String) e.get("messageId"));
            if (m == null)
                return;
            s.messages.remove(m);
            for (SessionEventListener l : s.listeners)
                l.messageRemoved(m, s);
            if (e.get("newCount") != null && !e.get("newCount").equals(s.d.put("newCount", e.get("newCount"))))
                listener.sessionUpdated(s);
        } else if (ev.startsWith("line")) {
            calls.event(ev, e);
        } else if ("callReport".equals(ev)) {
            listener.callReportReceived(history((Map<String, Object>) e.get("history")));
        }
    }
}

/*
 * Wires the client SDK to the GUI as one shared instance obtained through getInstance.
 * setGUIListener must run before createClientConnector, because the listeners and the image cache
 * are built around guiListener and the no-login path broadcasts through it. After that, nearly
 * every instance method delegates to clientConnector, which stays null until createClientConnector
 * has run. The contact and session predicates all reduce a session to its single peer through peer
 * and compare status codes. A static, lazily opened log writer and a few static flags are shared
 * with the rest of the program.
 */
package m1project.connector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import m1project.M1Project;
import m1project.api.net.sipnet.client.AudioDevice;
import m1project.audio.AudioPaneController;
import m1project.connector.listeners.ClientListener;
import m1project.connector.listeners.ContactListener;
import m1project.connector.listeners.FileListener;
import m1project.connector.listeners.GUIClientListener;
import m1project.connector.listeners.SessionListener;
import m1project.fragments.FragmentController;
import m1project.utils.BroadcastContacts;
import m1project.utils.FileLocation;
import m1project.utils.NewMessagesControl;
import m1project.utils.image.ImageCache;

import smile.awt.ScaledImage;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneDevice;

/**
 * The application's link to the client SDK: it holds the connector, the listeners that turn its
 * callbacks into GUI broadcasts, the image cache and the log, and answers the GUI's questions about
 * contacts and sessions.
 */
public class ClientApplication {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static ClientApplication instance;
    /**
     * Opened on the first toLog call in append mode and shared by every caller; closeLogFile sets
     * it back to null so the next toLog reopens the file.
     */
    private static PrintWriter logFile;
    /**
     * Keyed by message id and guarded by its own monitor rather than the class lock, so link
     * lookups never wait on log writes.
     */
    private static final Map<String, Object[]> linkMessages = new HashMap<>();

    /** Content prefix of a location message, followed by "lat,lng". */
    public static String LOCATION_PREFIX = "https://www.google.com/maps/place/";
    /** True while a push-to-talk call is placed or active. */
    public static boolean IS_PUSH_CALL = false;
    public static boolean IS_VIDEO_CHANNEL_VIEW = false;
    public static boolean IS_VIDEO_CHANNEL_SHOW = false;
    /** Downloaded files are deleted when the program ends. */
    public static boolean isNoLocalCopy = false;
    /** 0: the desktop application. */
    public static int APPLICATION_MODE = 0;
    /** 1 when the user has SIP credentials, else 0. */
    public static int SIP_CREDENTIAL_CONN = 0;

    private M1Project m1Project;
    /**
     * Set by setGUIListener and handed to every listener and to the image cache; while it is null,
     * the no-login branch of createClientConnector throws NullPointerException.
     */
    private GUIClientListener guiListener;
    private ImageCache imageCache;
    /**
     * Null until createClientConnector runs; every delegating method dereferences it without a
     * check.
     */
    private ClientConnector clientConnector;
    /**
     * Stays null until createClientConnector runs, which is what checkClientListener tests.
     */
    private ClientListener clientListener;
    private ContactListener contactListener;
    private SessionListener sessionListener;
    private FileListener fileListener;

    /**
     * Synchronized on the class, so two threads making the first call concurrently still get the
     * same instance.
     */
    public static synchronized ClientApplication getInstance() {
        if (instance == null)
            instance = new ClientApplication();
        return instance;
    }

    /* ---------------------------------------------------------------- log */

    public static synchronized void toLog(String tag, String message) {
        // Only opening the file can throw IOException here, because PrintWriter swallows write
        // errors. A failed open therefore sends the entry to standard error and leaves logFile
        // null, so the next call tries to open the file again.
        try {
            if (logFile == null)
                logFile = new PrintWriter(new FileWriter(new File(FileLocation.getStorageDirectory(), "log.txt"), true));
            // Each entry is a millisecond timestamp, the tag and the message. A multi-line message
            // such as a stack trace still forms one entry.
            logFile.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + tag + ": " + message);
            // Flushed after every entry because the writer stays open until closeLogFile, so an
            // abrupt exit loses nothing that was already logged.
            logFile.flush();
        } catch (IOException e) {
            System.err.println(tag + ": " + message);
        }
    }

    /**
     * Renders the whole stack trace into a string first, so the trace is written as a single entry
     * tagged "Error".
     */
    public static void errorToLog(Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        toLog("Error", trace.toString());
    }

    /**
     * Resetting the field to null matters: a closed PrintWriter fails silently, whereas a null
     * field makes toLog open the file again in append mode.
     */
    public synchronized void closeLogFile() {
        if (logFile != null)
            logFile.close();
        logFile = null;
    }

    /* ---------------------------------------------------------------- start */

    public void setM1Project(M1Project m1Project) {
        this.m1Project = m1Project;
    }

    public M1Project getM1Project() {
        return m1Project;
    }

    public void setGUIListener(GUIClientListener guiListener) {
        this.guiListener = guiListener;
        // The static defaults are assigned before the cache is built. Each call builds a new
        // ImageCache, so images held by an earlier cache are no longer reachable from here.
        ImageCache.DEFAULT_CONTACT_IMAGE = "default_contact.svg";
        ImageCache.DEFAULT_GROUP_IMAGE = "default_group.svg";
        ImageCache.DEFAULT_PHONE_IMAGE = "default_phone.svg";
        ImageCache.DEFAULT_IMAGE_IMAGE = "default_image.png";
        ImageCache.DEFAULT_FILE_IMAGE = "default_file.svg";
        imageCache = new ImageCache(guiListener);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Builds the connector with the listeners and the phone's sound device, then signs in with the
     * stored login, or sends the user to the welcome screen when there is none.
     */
    public void createClientConnector() throws Exception {
        // The picture is cached before super.fileLoaded runs, so anything the base listener
        // broadcasts for this file can already find the scaled image. A caching failure is caught
        // inside cacheContentImage, so the base call still happens.
        clientListener = new ClientListener(guiListener) {
            @Override
            public void fileLoaded(FileInfo fileInfo) {
                cacheContentImage(fileInfo);
                super.fileLoaded(fileInfo);
            }
        };
        contactListener = new ContactListener(guiListener);
        sessionListener = new SessionListener(guiListener);
        fileListener = new FileListener(guiListener);
        // The phone device gets a fresh AudioDevice on each call of this method.
        PhoneDevice phoneDevice = new PhoneDevice(new AudioDevice());
        // The connector is rooted in the storage directory, and the stored login and password are
        // read back through its properties on the next lines.
        clientConnector = new ClientConnector(FileLocation.getStorageDirectory(), clientListener, phoneDevice);
        String login = (String) clientConnector.getProperty("login");
        char[] password = (char[]) clientConnector.getProperty("password");
        // A missing or empty login, or a missing password, sends the user to the welcome screen
        // without a sign-in attempt. An empty password array still goes on to signIn.
        if (login == null || login.isEmpty() || password == null) {
            guiListener.actionBroadcast(BroadcastContacts.activityNewInstance);
            return;
        }
        // A refused stored login is logged and broadcast as NOT_REGISTERED_APP, then swallowed, so
        // the caller returns normally. Only failures while building the connector propagate.
        try {
            clientConnector.signIn(login, password);
        } catch (Exception ex) {
            toLog("ClientApplication", "stored login refused: " + ex.getMessage());
            guiListener.actionBroadcast(BroadcastContacts.NOT_REGISTERED_APP);
        }
    }

    public ClientConnector getClientConnector() {
        return clientConnector;
    }

    public ClientListener getClientListener() {
        return clientListener;
    }

    public ContactListener getContactListener() {
        return contactListener;
    }

    /**
     * The password is passed on as a char array; a null password throws NullPointerException
     * before the connector is reached.
     */
    public void signIn(String login, String password) throws Exception {
        clientConnector.signIn(login, password.toCharArray());
    }

    /** Signs in with an account that signUp has just made. */
    public boolean newRegistration(String login, String password) throws Exception {
        clientConnector.signIn(login, password.toCharArray());
        return true;
    }

    public void setProperty(String name, Object value) {
        clientConnector.setProperty(name, value);
    }

    /**
     * Walks every session the connector holds and attaches the one shared session listener to
     * each. Sessions with unread messages go to NewMessagesControl, and each such add
     * re-broadcasts all the unread counts.
     */
    public void initSessionListeners(boolean reload) {
        java.util.Iterator<SessionInfo> sessions = clientConnector.getSessionInfos();
        while (sessions.hasNext()) {
            SessionInfo session = sessions.next();
            addSessionListener(session);
            if (session.getNewMessagesCount() > 0)
                NewMessagesControl.addNewMessages(session);
        }
    }

    /**
     * The same SessionListener instance serves every session.
     */
    public void addSessionListener(SessionInfo sessionInfo) {
        sessionInfo.addListener(sessionListener);
    }

    /** Sets SIP_CREDENTIAL_CONN from the user's SIP credentials; a failure leaves it 0. */
    public void initSipCredentials() {
        try {
            Map cred = clientConnector.getSIPCredentials(false);
            // The flag becomes 1 only when the map exists and its "userid" entry is non-null with
            // a non-empty string form. For example, a "userid" of "" gives 0.
            SIP_CREDENTIAL_CONN = cred != null && cred.get("userid") != null && !cred.get("userid").toString().isEmpty() ? 1 : 0;
        } catch (Exception ex) {
            SIP_CREDENTIAL_CONN = 0;
        }
    }

    /**
     * Lets callers fail early with an exception when createClientConnector has not run yet.
     */
    public void checkClientListener() throws Exception {
        if (clientListener == null)
            throw new Exception("no client listener");
    }

    /**
     * The call panes follow the line states; a push call that the "Autoanswer" setting answered
     * connects as a push call (IS_PUSH_CALL) on the callee's side too.
     */
    public void initLines(FragmentController fragmentController) {
        // Boolean.TRUE.equals treats a missing or non-Boolean "Autoanswer" property as off. This
        // listener only ever sets IS_PUSH_CALL to true; clearing it happens outside this method.
        clientConnector.addLineListener(line -> {
            if (line.getState() == LineInfo.STATE_CONNECTED && line.isPushCall() && Boolean.TRUE.equals(clientConnector.getProperty("Autoanswer")))
                IS_PUSH_CALL = true;
        });
        // AudioPaneController receives the line events and drives the call panes through the
        // fragment controller.
        clientConnector.addLineListener(new AudioPaneController(fragmentController));
    }

    /**
     * Each file gets its own registration with the shared fileListener; the remove method
     * unregisters by file alone.
     */
    public void addFileTransfrerListener(FileInfo fileInfo) {
        clientConnector.addFileTransferListener(fileInfo, fileListener);
    }

    public void removeFileTransfrerListener(FileInfo fileInfo) {
        clientConnector.removeFileTransferListener(fileInfo);
    }

    /** Puts a downloaded picture, scaled as getFileImage scales it, into the cache under its path, where fileLoaded looks. */
    private void cacheContentImage(FileInfo fileInfo) {
        // Non-images, and files with no local file yet, are skipped, so only downloaded pictures
        // enter the cache.
        if (!fileInfo.isImage() || fileInfo.getFile() == null)
            return;
        try {
            // Keyed by the absolute path and bounded by maxImageSide on both sides. A failure to
            // read or scale the picture is logged and leaves the cache unchanged.
            imageCache.putImage(fileInfo.getFile().getAbsolutePath(), new ScaledImage(fileInfo.getFile(),
                    ImageCache.maxImageSide, ImageCache.maxImageSide, 10, false).getImage());
        } catch (Exception ex) {
            errorToLog(ex);
        }
    }

    /* ---------------------------------------------------------------- contacts and sessions */

    public List<ContactInfo> getContacts() {
        return clientConnector.getContacts();
    }

    public boolean isContactApproved(ContactInfo contact) {
        // A null contact counts as not approved.
        return contact != null && contact.getStatus() == ContactInfo.STATUS_APPROVED;
    }

    /** The only other party of a one-to-one session, or null. */
    private ContactInfo peer(SessionInfo session) {
        // Returns null for a null session, a group session, or a party list whose size is not
        // exactly one. For example, a non-group session listing two parties yields null.
        return session == null || session.isGroup() || session.getParties().size() != 1 ? null : session.getParties().get(0);
    }

    /**
     * Because a missing peer gives false, every session predicate built on this returns false for
     * group sessions.
     */
    private boolean peerStatus(SessionInfo session, int status) {
        ContactInfo peer = peer(session);
        return peer != null && peer.getStatus() == status;
    }

    public boolean ifContactRequested(SessionInfo session) {
        return peerStatus(session, ContactInfo.STATUS_REQUESTED);
    }

    public boolean ifContactWaitAuth(SessionInfo session) {
        return peerStatus(session, ContactInfo.STATUS_WAITING);
    }

    public boolean ifContactAproved(SessionInfo session) {
        return peerStatus(session, ContactInfo.STATUS_APPROVED);
    }

    /** Neither approved nor pending nor blocked: the request was rejected, or there is no relation. */
    public boolean ifContactIsNotAuth(SessionInfo session) {
        // Each check resolves the peer again; the result is true for the rejected status and for
        // the no-relation status.
        return peerStatus(session, ContactInfo.STATUS_REJECTED) || peerStatus(session, ContactInfo.STATUS_NONE);
    }

    public boolean ifContactBlocked(SessionInfo session) {
        return peerStatus(session, ContactInfo.STATUS_BLOCKED);
    }

    public boolean ifContactBlocked(ContactInfo contact) {
        return contact != null && contact.getStatus() == ContactInfo.STATUS_BLOCKED;
    }

    /**
     * Reads the session's own status rather than the contact's, so it reports a block set by the
     * other side.
     */
    public boolean ifContactWasBlocked(SessionInfo session) {
        return session != null && session.getStatus() == SessionInfo.STATUS_BLOCKED_BY_PEER;
    }

    public boolean ifContactWasBlocked(ContactInfo contact) {
        // A null contact, or a contact with no one-to-one session, gives false.
        SessionInfo session = contact == null ? null : getContactSessionInfo(contact.getUserId());
        return ifContactWasBlocked(session);
    }

    /** A user who has an account but is not (or no longer) one of the user's contacts. */
    public boolean ifContactMember(ContactInfo contact) {
        // Calls getUsername on the contact, so the contact must have a non-null username.
        return contact != null && contact.getStatus() == ContactInfo.STATUS_NONE && !contact.getUsername().isEmpty();
    }

    public boolean ifContactRemoved(SessionInfo session) {
        return peerStatus(session, ContactInfo.STATUS_NONE);
    }

    public boolean ifBlockedContactRemoved(SessionInfo session) {
        // True only when the peer has no relation left and the session still carries the
        // blocked-by-peer status.
        return ifContactRemoved(session) && ifContactWasBlocked(session);
    }

    public boolean ifSessionRemoved(SessionInfo session) {
        // Limited to one-to-one sessions; group sessions are judged by their party state in
        // ifGroupSessionRemoved.
        return session != null && !session.isGroup() && session.getStatus() == SessionInfo.STATUS_REMOVED;
    }

    public boolean ifGroupSessionRemoved(SessionInfo session) {
        return session != null && session.isGroup() && session.getPartyState() == SessionInfo.PARTY_REMOVED;
    }

    public boolean ifExternalSession(SessionInfo session) {
        // NewMessagesControl uses this status to count a session's unread messages as external.
        return session != null && session.getStatus() == SessionInfo.STATUS_CALLS;
    }

    /** The one-to-one session with a contact, or null. */
    public SessionInfo getContactSessionInfo(String userId) {
        // A linear scan over all sessions that returns the first one-to-one session whose peer has
        // the given user id. A null userId matches nothing.
        java.util.Iterator<SessionInfo> sessions = clientConnector.getSessionInfos();
        while (sessions.hasNext()) {
            SessionInfo s = sessions.next();
            ContactInfo peer = peer(s);
            if (peer != null && peer.getUserId().equals(userId))
                return s;
        }
        return null;
    }

    /** The presence icon of an approved contact's state, or null. */
    public Image getResourceOnLineStateSvg(int state) {
        // Returns null for any state other than online or offline, so callers must handle a
        // missing icon.
        if (state == ContactInfo.STATE_ONLINE)
            return imageCache.getSvgImage("ic_state_online.svg");
        if (state == ContactInfo.STATE_OFFLINE)
            return imageCache.getSvgImage("ic_state_offline.svg");
        return null;
    }

    /* ---------------------------------------------------------------- chat */

    public static Object[] getLinkMessage(String messageId) {
        // Returns the stored array itself, or null for an unknown id.
        synchronized (linkMessages) {
            return linkMessages.get(messageId);
        }
    }

    /**
     * A second put for the same id replaces the earlier data.
     */
    public static void setLinkMessage(String messageId, Object[] data) {
        synchronized (linkMessages) {
            linkMessages.put(messageId, data);
        }
    }

    /** Plays the short new-message tone on the default sound device, where there is one. */
    public void singleTone() {
        // Runs on its own thread because drain blocks until the tone has played.
        new Thread(() -> {
            // 8000 samples per second, 16-bit signed, mono, little-endian.
            AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
            // 3200 bytes are 1600 two-byte samples, which lasts 0.2 seconds at 8000 Hz.
            byte[] tone = new byte[3200];
            for (int i = 0; i < tone.length / 2; i++) {
                // An 880 Hz sine at amplitude 8000, about a quarter of the 16-bit range.
                short v = (short) (Math.sin(2 * Math.PI * 880 * i / 8000.0) * 8000);
                // The low byte comes first, matching the little-endian format above.
                tone[2 * i] = (byte) v;
                tone[2 * i + 1] = (byte) (v >> 8);
            }
            // When no matching line exists, getSourceDataLine throws; the failure is only logged,
            // so there is no sound. try-with-resources closes the line after drain.
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                line.write(tone, 0, tone.length);
                line.drain();
            } catch (Exception ex) {
                toLog("ClientApplication", "singleTone: " + ex.getMessage());
            }
        }).start();
    }

    /* ---------------------------------------------------------------- calls */

    public void makeCall(String number, boolean video) {
        // Call failures are logged and not rethrown, so the caller receives no signal that the
        // call failed.
        try {
            clientConnector.makeCall(number, video);
        } catch (Exception ex) {
            errorToLog(ex);
        }
    }

    /**
     * Places the call by session; the connector's session overload receives only the session and
     * the video flag.
     */
    public void makeCall(String number, SessionInfo session, boolean video) {
        try {
            clientConnector.makeCall(session, video);
        } catch (Exception ex) {
            errorToLog(ex);
        }
    }

    /**
     * Stores a Boolean, which is the type the line listener in initLines compares against.
     */
    public void switchAutoanswer(boolean on) throws Exception {
        clientConnector.setProperty("Autoanswer", on);
    }

    /* ---------------------------------------------------------------- dates */

    private static String format(String pattern, long time) {
        // Creates a new SimpleDateFormat on every call, so threads never share one; it uses the
        // default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public String getDateString(long time) {
        return format("dd.MM.yyyy HH:mm", time);
    }

    public String getDateHString(long time) {
        return format("HH:mm", time);
    }

    public String getDateWMonthString(long time) {
        return format("d MMMM yyyy", time);
    }

    public String getDateWithMonthString(long time) {
        return format("d MMM", time);
    }

    public String getDateTimeMonthString(long time) {
        return format("d MMM HH:mm", time);
    }

    /** A duration as [h:]mm:ss. */
    public String getLifeTimeString(long millis) {
        // Negative durations clamp to zero, and partial seconds are truncated. For example,
        // 3725000 ms gives "1:02:05", while 65000 ms gives "01:05".
        long s = Math.max(0, millis / 1000);
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
    }
}

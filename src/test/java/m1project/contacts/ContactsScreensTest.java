/*
 * Drives the contacts and chat screens of the running JavaFX program through TestFX, with the
 * program's own connector `me` on one side and further users created by `otherUser` acting through
 * direct SDK calls on the other. `start` and `restartAs` set the shared `stage` and `me`, and
 * every helper reads them, so all helpers are usable only after the program has started. Screen
 * reads go through `fx` so they run on the FX thread, and every expected change is polled with
 * `waitUntil` because the server and the UI update asynchronously. Expected labels come from the
 * program's own string bundle, so the checks follow its texts rather than fixed words.
 */
package m1project.contacts;

import static m1project.ProgramTestSupport.newLogin;
import static m1project.ProgramTestSupport.otherUser;
import static m1project.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import m1project.ProgramTestSupport;
import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.fragments.SessionsComparator;
import m1project.fragments.SessionsListViewCell;
import m1project.utils.FileLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Issue 4's jobs run in the program as its user would, with a second user signed in through the SDK. */
class ContactsScreensTest {

    /**
     * The program's own string bundle; assertions compare shown labels with its entries, so a
     * changed text does not break a test.
     */
    static final ResourceBundle TEXT = ResourceBundle.getBundle("bundles.strings");
    static final FxRobot robot = new FxRobot();
    /**
     * Replaced on each `restartAs`; helpers that look nodes up read the current value.
     */
    static Stage stage;
    /**
     * Re-read after each start, because the program makes a new connector every time it starts.
     */
    static ClientConnector me;

    /**
     * Maps an unknown contact to STATUS_NONE, so a polling predicate can compare before the viewer
     * has heard of the other user at all.
     */
    static int status(ClientConnector viewer, ClientConnector other) {
        ContactInfo c = viewer.getContact(other.getUserId());
        return c == null ? ContactInfo.STATUS_NONE : c.getStatus();
    }

    static ContactInfo contact(ClientConnector viewer, ClientConnector other) throws Exception {
        return viewer.getContactInfo(other.getUserInfo(false));
    }

    /**
     * False instead of an exception while no session exists yet, which lets `waitUntil` keep
     * polling until the message arrives.
     */
    static boolean has(ClientConnector c, ClientConnector peer, String text) throws Exception {
        SessionInfo s = c.getSession(contact(c, peer));
        return s != null && s.getMessages().stream().anyMatch(m -> text.equals(m.getContent()));
    }

    @BeforeAll
    static void start() throws Exception {
        String login = newLogin();
        // Opens the login once through `otherUser` and closes that connection before the program
        // starts with the same login.
        otherUser(login, "pw").onExit();
        restartAs(login);
    }

    /** Starts the program with the login stored, as after an earlier sign-in. */
    static void restartAs(String login) throws Exception {
        // Closes the running program's connector first, when there is one, before the program is
        // started again.
        if (ClientApplication.getInstance().getClientConnector() != null)
            ClientApplication.getInstance().getClientConnector().onExit();
        // This connector only writes the login and password into the storage directory; its
        // listener proxy answers null to every event, so it reacts to nothing.
        ClientConnector settings = new ClientConnector(FileLocation.getStorageDirectory(), (ClientEventListener) Proxy
                .newProxyInstance(ClientEventListener.class.getClassLoader(), new Class<?>[] {ClientEventListener.class},
                        (p, m, a) -> null), null);
        settings.setProperty("login", login);
        settings.setProperty("password", "pw".toCharArray());
        stage = ProgramTestSupport.startProgram();
        // The sessions list marks the main screen as ready; `me` is read only after it appears,
        // once the program has made its connector.
        ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
        me = ClientApplication.getInstance().getClientConnector();
    }

    /**
     * Runs the callable on the FX application thread and blocks on `get` until it finishes, so a
     * node read sees a consistent scene and an exception thrown there fails the caller.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        return WaitForAsyncUtils.asyncFx(c).get();
    }

    static Node node(String id) {
        return stage.getScene().lookup(id);
    }

    /**
     * Null when the chat pane is absent or detached from the scene, as after its chat closes, so
     * the lookup never finds a stale node.
     */
    static Node chat(String id) {
        Node pane = node("#fx_bpChatPane");
        return pane == null || pane.getScene() == null ? null : pane.lookup(id);
    }

    /** The visible row of a list whose item belongs to the user. */
    static ListCell<?> row(String listId, ClientConnector user) {
        // Only the cells the list has built are searched, so a row that is not in view is not
        // found. A one-party session or a contact counts; group sessions and empty cells give null
        // and are passed over.
        for (Node n : node(listId).lookupAll(".list-cell")) {
            Object item = ((ListCell<?>) n).getItem();
            ContactInfo c = item instanceof SessionInfo && ((SessionInfo) item).getParties().size() == 1
                    ? ((SessionInfo) item).getParties().get(0) : item instanceof ContactInfo ? (ContactInfo) item : null;
            // A cell with no graphic is built but shows nothing, and is not taken for the user's
            // row.
            if (c != null && c.getUserId().equals(user.getUserId()) && ((ListCell<?>) n).getGraphic() != null)
                return (ListCell<?>) n;
        }
        return null;
    }

    static String text(Node parent, String id) throws Exception {
        // Null on a missing parent or label, so polls can compare with `equals` without failing;
        // the id must name a Label.
        return fx(() -> parent == null || parent.lookup(id) == null ? null : ((Label) parent.lookup(id)).getText());
    }

    /** The second line of the chat header, or null when it is not shown. */
    static String chatState() throws Exception {
        return fx(() -> {
            VBox box = (VBox) chat("#fx_lbSession");
            // Null while the header box has fewer than two children, so a missing state line reads
            // as null.
            return box == null || box.getChildren().size() < 2 ? null : ((Label) box.getChildren().get(1)).getText();
        });
    }

    static boolean chatShows(String content) throws Exception {
        // Searches the list's items rather than its cells, so a message out of view still counts.
        return fx(() -> chat("#fx_lvChat") != null && ((ListView<?>) chat("#fx_lvChat")).getItems().stream()
                .anyMatch(m -> content.equals(((MessageInfo) m).getContent())));
    }

    /**
     * Returns a second user already approved both ways: the accept is sent only after the request
     * has reached `me`, and the method returns once the peer sees APPROVED.
     */
    static ClientConnector approvedPeer() throws Exception {
        ClientConnector b = otherUser(newLogin(), "pw");
        b.inviteContact(contact(b, me), "hi");
        waitUntil(() -> status(me, b) == ContactInfo.STATUS_REQUESTED);
        me.sendContactAccept(b.getUserId(), "ok");
        waitUntil(() -> status(b, me) == ContactInfo.STATUS_APPROVED);
        return b;
    }

    /** Clicks the node as the mouse would, without moving the pointer (a list refreshing meanwhile takes no stray click). */
    static void fire(Node n, MouseButton button) throws Exception {
        fx(() -> {
            // Screen bounds of the node; the event lands one pixel inside its top-left corner,
            // with a click count of 1, no modifier keys, no pressed buttons, no popup trigger,
            // `stillSincePress` true and no pick result.
            Bounds b = n.localToScreen(n.getBoundsInLocal());
            n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, b.getMinX() + 1, b.getMinY() + 1, button, 1,
                    false, false, false, false, false, false, false, false, false, true, null));
            return null;
        });
    }

    /** Selects the session row with the user and clicks the list, as a click on the row does. */
    @SuppressWarnings("unchecked")
    static void openChat(ClientConnector b) throws Exception {
        ListView<SessionInfo> list = (ListView<SessionInfo>) node("#fx_lvSessions");
        // Shows the sessions list first when another panel has hidden it.
        if (!list.isVisible())
            robot.clickOn(node("#fx_ivSessions"));
        waitUntil(() -> row("#fx_lvSessions", b) != null);
        // The selection is set on the FX thread before the click, because the list's click handler
        // opens whatever is selected.
        fx(() -> {
            list.getSelectionModel().select((SessionInfo) row("#fx_lvSessions", b).getItem());
            return null;
        });
        fire(list, MouseButton.PRIMARY);
        // The chat counts as open once the header names the peer.
        waitUntil(() -> b.getUserInfo(false).getName().equals(text(chat("#fx_lbSession"), "#fx_lbSessionName")));
    }

    /** Gives the window the focus back (a closed dialog leaves none), which a popup menu needs to stay open. */
    static void focus() throws Exception {
        fx(() -> {
            stage.requestFocus();
            return null;
        });
        // A focus request is asynchronous, so the method waits until the stage reports focus.
        waitUntil(() -> stage.isFocused());
    }

    static void chatMenu(String item) throws Exception {
        focus();
        // Opens the chat's popup menu, then clicks the item by its text.
        robot.clickOn(chat("#fx_ivChatPopupMenu"));
        click(item);
    }

    /** Clicks the control that shows the text, once it shows. */
    static void click(String text) throws Exception {
        // TestFX matches the string against the text that nodes show; clicking before the control
        // exists would fail, so the method waits for it first.
        waitUntil(() -> robot.lookup(text).tryQuery().isPresent());
        robot.clickOn(text);
    }

    /** Waits until the sliding panel that holds the node has slid in (it is clickable only then). */
    static void slidIn(String id) throws Exception {
        // The node must sit inside `fx_sbMainMenuPanel`; the loop climbs parents until it reaches
        // that panel, and a translateX of 0 means the panel has finished sliding.
        waitUntil(() -> fx(() -> {
            Node pane = node(id);
            while (!"fx_sbMainMenuPanel".equals(pane.getId()))
                pane = pane.getParent();
            return pane.getTranslateX() == 0;
        }));
    }

    static void search(String query) throws Exception {
        slidIn("#fx_tfContact");
        fx(() -> {
            ((TextField) node("#fx_tfContact")).setText(query);
            return null;
        });
        robot.clickOn(node("#fx_tfContact")).type(KeyCode.ENTER);
    }

    @Test
    void searchOpensTheProfileAndAddSendsARequest() throws Exception {
        ClientConnector b = otherUser(newLogin(), "pw"), c = otherUser(newLogin(), "pw");
        robot.clickOn(node("#fx_ivSearch"));
        waitUntil(() -> node("#fx_tfContact") != null);
        // A name that matches nobody brings up the not-found dialog, which the test confirms with
        // Yes.
        search("nobody-" + b.getUserInfo(false).getName());
        click(TEXT.getString("searchNotFound"));
        click("Yes");
        search(c.getUserInfo(false).getName());
        waitUntil(() -> row("#fx_lvAccounts", c) != null);
        search(b.getUserInfo(false).getName());
        // A new search replaces the earlier results: only b stays listed, and c's row is gone.
        waitUntil(() -> row("#fx_lvAccounts", b) != null && row("#fx_lvAccounts", c) == null);
        assertEquals(1, ((ListView<?>) node("#fx_lvAccounts")).getItems().size());
        robot.clickOn(row("#fx_lvAccounts", b));
        // Clicking the result opens the profile, whose name label shows b.
        waitUntil(() -> b.getUserInfo(false).getName().equals(text(node("#fx_pbChatLayout"), "#fx_lbUserName")));
        assertTrue(node("#fx_ivCreateSession").isVisible());
        slidIn("#fx_ivCreateSession");
        // `fire` returns only after the click handler has run on the FX thread, so this elapsed
        // time bounds the handler; it must stay under one second, so the request cannot block the
        // UI while it is sent.
        long clicked = System.nanoTime();
        fire(node("#fx_ivCreateSession"), MouseButton.PRIMARY);
        assertTrue(System.nanoTime() - clicked < 1_000_000_000L);
        // After the add, b sees the request as REQUESTED and `me` sees it as WAITING.
        waitUntil(() -> status(b, me) == ContactInfo.STATUS_REQUESTED && status(me, b) == ContactInfo.STATUS_WAITING);
        waitUntil(() -> row("#fx_lvSessions", b) != null);
        waitUntil(() -> TEXT.getString("requestWaitingForAuth").equals(text(row("#fx_lvSessions", b), "#fx_lbLastMessage")));
    }

    @Test
    void aRequestIsAcceptedInItsChatAndPresenceFollows() throws Exception {
        ClientConnector b = otherUser(newLogin(), "pw");
        b.inviteContact(contact(b, me), "hi");
        robot.clickOn(node("#fx_ivContacts"));
        // An incoming request shows the requestAuth text in the contact's row.
        waitUntil(() -> TEXT.getString("requestAuth").equals(text(row("#fx_lvContacts", b), "#fx_lbContactStatus")));
        openChat(b);
        // The message input stays hidden while the request is pending.
        assertFalse(chat("#fx_ChatBottomPane").isVisible());
        // In a chat with a pending request, the audio-call icon is what accepts it, as the wait
        // below shows.
        robot.clickOn(chat("#fx_ivAudioCall"));
        waitUntil(() -> status(b, me) == ContactInfo.STATUS_APPROVED && status(me, b) == ContactInfo.STATUS_APPROVED);
        waitUntil(() -> TEXT.getString("chat_party_state").equals(chatState()));
        assertTrue(chat("#fx_ChatBottomPane").isVisible());
        b.onExit();
        // Once the peer signs out, the header state line changes to text starting with the
        // chat_party_state_ entry.
        waitUntil(() -> chatState() != null && chatState().startsWith(TEXT.getString("chat_party_state_")));
    }

    @Test
    void aRequestIsRejectedWithTheTrashIcon() throws Exception {
        ClientConnector b = otherUser(newLogin(), "pw");
        b.inviteContact(contact(b, me), "hi");
        openChat(b);
        // In a pending request's chat this icon rejects the request: b then sees REJECTED and `me`
        // sees nothing.
        robot.clickOn(chat("#fx_ivChatPopupMenu"));
        waitUntil(() -> status(b, me) == ContactInfo.STATUS_REJECTED && status(me, b) == ContactInfo.STATUS_NONE);
        waitUntil(() -> b.getSession(contact(b, me)).getStatus() == SessionInfo.STATUS_REJECTED);
        // After rejection the chat layout is emptied.
        assertTrue(fx(() -> ((Pane) node("#fx_pbChatLayout")).getChildren().isEmpty()));
    }

    @Test
    void messagesGoBothWaysLive() throws Exception {
        ClientConnector b = approvedPeer();
        openChat(b);
        // Enter in the chat text area sends what was typed.
        robot.clickOn(chat(".text-area")).write("hello b").type(KeyCode.ENTER);
        waitUntil(() -> has(b, me, "hello b"));
        b.sendMessage("hello a", b.getSession(contact(b, me)), false);
        waitUntil(() -> chatShows("hello a"));
        assertEquals(1001, fx(() -> ((MessageInfo) ((ListView<?>) chat("#fx_lvChat")).getItems().get(0)).getType()));
        // An incoming message row carries the sender's avatar, and an outgoing one carries a
        // delivery mark.
        assertTrue(fx(() -> cell("hello a").lookup("#fx_ivAvatar") != null && cell("hello b").lookup("#fx_ivMessageDelivery") != null));
        // Leaving the chat makes the next message unread: the row shows a count of 1 and the
        // message as its last text.
        robot.clickOn(chat("#fx_ivBackArrow"));
        b.sendMessage("unread", b.getSession(contact(b, me)), false);
        waitUntil(() -> "1".equals(text(row("#fx_lvSessions", b), "#fx_lbNewMessages")));
        assertEquals("unread", text(row("#fx_lvSessions", b), "#fx_lbLastMessage"));
    }

    @Test
    void rowsOfAnAcceptedContactAndOfAClearedFormerOneShowTheirText() throws Exception {
        ClientConnector b = otherUser(newLogin(), "pw");
        me.inviteContact(contact(me, b), "hi");
        waitUntil(() -> status(b, me) == ContactInfo.STATUS_REQUESTED);
        b.sendContactAccept(me.getUserId(), null);
        // Accepting with null text leads to one of the two accepted-message texts; both are
        // allowed.
        waitUntil(() -> row("#fx_lvSessions", b) != null && List.of(TEXT.getString("chat_accepted_message"),
                TEXT.getString("chat_accepted_message_")).contains(text(row("#fx_lvSessions", b), "#fx_lbLastMessage")));
        SessionInfo s = me.getSession(contact(me, b));
        // The comparator must give 0 when a session is compared with itself.
        assertEquals(0, new SessionsComparator().compare(s, s));
        me.deleteMessages(s);
        me.deleteContact(contact(me, b));
        // Once messages and contact are deleted, the session is empty and NOT_AUTHORIZED while its
        // row stays listed.
        waitUntil(() -> s.getMessages().isEmpty() && s.getStatus() == SessionInfo.STATUS_NOT_AUTHORIZED && row("#fx_lvSessions", b) != null);
        // Calling `setLastMessage` on that cleared row must not throw; `fx` would rethrow the
        // error and fail the test.
        fx(() -> {
            ((SessionsListViewCell) row("#fx_lvSessions", b)).setLastMessage();
            return null;
        });
    }

    /**
     * Must run on the FX thread, as it does inside `fx`; null when no built cell shows the
     * content.
     */
    static Node cell(String content) {
        for (Node n : chat("#fx_lvChat").lookupAll(".list-cell"))
            if (((ListCell<?>) n).getItem() != null && content.equals(((MessageInfo) ((ListCell<?>) n).getItem()).getContent()))
                return ((ListCell<?>) n).getGraphic();
        return null;
    }

    @Test
    void blockAndUnblockFromTheChatMenu() throws Exception {
        ClientConnector b = approvedPeer();
        openChat(b);
        // Item 6 blocks and item 6 with the suffix unblocks; the peer's session follows as
        // BLOCKED_BY_PEER, then ACTIVE again.
        chatMenu(TEXT.getString("chat_menu_item6"));
        waitUntil(() -> b.getSession(contact(b, me)).getStatus() == SessionInfo.STATUS_BLOCKED_BY_PEER);
        waitUntil(() -> TEXT.getString("contact_blocked").equals(chatState()));
        b.sendMessage("while blocked", b.getSession(contact(b, me)), false);
        chatMenu(TEXT.getString("chat_menu_item6_"));
        waitUntil(() -> b.getSession(contact(b, me)).getStatus() == SessionInfo.STATUS_ACTIVE);
        b.sendMessage("after", b.getSession(contact(b, me)), false);
        waitUntil(() -> chatShows("after"));
        // A message sent while blocked must not appear even after the unblock.
        assertFalse(chatShows("while blocked"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void deletedContactAndChatAreGoneAfterARestart() throws Exception {
        // b is deleted as a contact, c's chat is deleted, and d keeps a message; after a restart
        // only d's data should remain.
        ClientConnector b = approvedPeer(), c = approvedPeer(), d = approvedPeer();
        d.sendMessage("kept", d.getSession(contact(d, me)), false);
        robot.clickOn(node("#fx_ivContacts"));
        waitUntil(() -> row("#fx_lvContacts", b) != null);
        // Collects every record FragmentController's logger publishes during the deletions; the
        // list is thread-safe because records may arrive off the test thread.
        List<LogRecord> errors = new CopyOnWriteArrayList<>();
        Logger log = Logger.getLogger(FragmentController.class.getName());
        Handler keep = new StreamHandler() {
            public void publish(LogRecord r) {
                errors.add(r);
            }
        };
        log.addHandler(keep);
        fx(() -> {
            ((ListView<Object>) node("#fx_lvContacts")).getSelectionModel().select(row("#fx_lvContacts", b).getItem());
            return null;
        });
        focus();
        fire(row("#fx_lvContacts", b).lookup("#fx_ivAvatar"), MouseButton.SECONDARY);
        click(TEXT.getString("chat_group_menu_item7"));
        click("Yes");
        waitUntil(() -> status(me, b) == ContactInfo.STATUS_NONE && status(b, me) == ContactInfo.STATUS_NONE);
        openChat(c);
        chatMenu(TEXT.getString("chat_group_menu_item7"));
        // Cancel in the confirmation must leave the chat open.
        click("Cancel");
        assertTrue(fx(() -> chat("#fx_lvChat") != null));
        chatMenu(TEXT.getString("chat_group_menu_item7"));
        click("Yes");
        waitUntil(() -> row("#fx_lvSessions", c) == null && chat("#fx_lvChat") == null);

        // Restarts the program with the same user stored, so the state checked next is what was
        // saved.
        restartAs(me.getUserInfo(false).getUsername());
        openChat(d);
        waitUntil(() -> chatShows("kept"));
        assertNull(row("#fx_lvSessions", c));
        robot.clickOn(node("#fx_ivContacts"));
        waitUntil(() -> row("#fx_lvContacts", d) != null);
        assertNull(row("#fx_lvContacts", b));
        log.removeHandler(keep);
        // No record at all may have been logged through FragmentController while contact and chat
        // were deleted.
        assertEquals(List.of(), errors);
    }
}

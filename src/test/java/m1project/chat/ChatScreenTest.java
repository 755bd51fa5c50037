/*
 * Drives the running JavaFX program as its own user while peers act through SDK connectors, and
 * checks what the chat screen shows. `start` runs once and sets the shared `stage` and `login`.
 * Each test then calls `peer()` for a fresh contact and opens its chat. Each check polls through
 * `waitUntil`, using helpers that look nodes up by id and read label text or image identity. UI
 * work is done on the FX thread through `fx`/`run`, which block until it is done. The typing test
 * carries `@Order(1)` and the remaining tests run after it.
 */
package m1project.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import m1project.M1Project;
import m1project.ProgramTestSupport;
import m1project.chat.forwardmessage.FMContactsListViewCell;
import m1project.connector.ClientApplication;
import m1project.fragments.SessionsListViewCell;
import m1project.utils.FileLocation;
import m1project.utils.NotificationUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MenuInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The chat jobs as the program's user does them, with the other users signed in through the SDK. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatScreenTest {

    /**
     * The password shared by every user the tests create.
     */
    static final String PASSWORD = "secret1";
    static Stage stage;
    static String login;

    /**
     * Signs up the program's user through the SDK, then exits that connector. Writes the login and
     * password into the program's storage folder before starting the program. The program is taken
     * as ready once its session list node shows.
     */
    @BeforeAll
    static void start() throws Exception {
        login = ProgramTestSupport.newLogin();
        ProgramTestSupport.otherUser(login, PASSWORD).onExit();
        ClientConnector settings = new ClientConnector(FileLocation.getStorageDirectory(), null, null);
        settings.setProperty("login", login);
        settings.setProperty("password", PASSWORD.toCharArray());
        stage = ProgramTestSupport.startProgram();
        ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
    }

    /**
     * The program's own connector, fetched anew on each call.
     */
    static ClientConnector a() {
        return ClientApplication.getInstance().getClientConnector();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        ProgramTestSupport.waitUntil(condition);
    }

    /**
     * Runs the callable on the FX thread and blocks the test thread for its result. An exception
     * thrown inside comes back out of get().
     */
    static <T> T fx(Callable<T> c) throws Exception {
        return WaitForAsyncUtils.asyncFx(c).get();
    }

    static void run(Runnable r) throws Exception {
        WaitForAsyncUtils.asyncFx(r).get();
    }

    /**
     * Dispatches a single click directly to the node at 0,0, with the primary or secondary flag
     * set to match the button. The node does not need to sit under the pointer.
     */
    static void click(Node node, MouseButton button) throws Exception {
        run(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null)));
    }

    static Node node(String id) {
        // Returns the first node matching the CSS id selector, or null.
        return stage.getScene().lookup(id);
    }

    /** The node with the id in the chat pane. */
    static Node chat(String id) {
        // Null while no chat is open, so callers can poll on it.
        Node pane = node("#fx_pbChatLayout");
        return pane == null ? null : pane.lookup(id);
    }

    static String text(String id) {
        return ((Label) chat(id)).getText();
    }

    static String bundle(String key) {
        return M1Project.getResource().getString(key);
    }

    /**
     * Tests compare these to the images shown by identity (==), so they rely on the cache handing
     * back the same Image object.
     */
    static Image svg(String name) {
        return ClientApplication.getInstance().getImageCache().getSvgImage(name, true);
    }

    /** A new user who accepted the program user's request, with its session listed in the program. */
    static ClientConnector peer() throws Exception {
        // Waits for the invitation to reach the new user before accepting it. Waits again until
        // the session row shows in the program. The invite note "hi" and the accept note "ok"
        // become messages that later tests look for.
        ClientConnector p = ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), PASSWORD);
        a().inviteContact(a().getContactInfo(p.getUserId()), "hi");
        waitUntil(() -> p.getContact(a().getUserId()) != null);
        p.sendContactAccept(a().getUserId(), "ok");
        waitUntil(() -> rows().getItems().contains(session(a(), p)));
        return p;
    }

    static SessionInfo session(ClientConnector c, ClientConnector other) throws Exception {
        return c.getSession(c.getContactInfo(other.getUserId()));
    }

    static MessageInfo find(SessionInfo s, String content) {
        // Skips pending copies, so a message is found only once it has left the pending status.
        // Returns the first match in list order.
        for (MessageInfo m : s.getMessages())
            if (content.equals(m.getContent()) && m.getStatus() != MessageInfo.STATUS_PENDING)
                return m;
        return null;
    }

    @SuppressWarnings("unchecked")
    static ListView<SessionInfo> rows() {
        return (ListView<SessionInfo>) node("#fx_lvSessions");
    }

    static SessionsListViewCell row(SessionInfo s) {
        // Matches the session by identity and only among visible cells, since the list reuses its
        // cells.
        for (Node n : rows().lookupAll(".list-cell"))
            if (n instanceof SessionsListViewCell && n.isVisible() && ((SessionsListViewCell) n).getSessionInfo() == s)
                return (SessionsListViewCell) n;
        return null;
    }

    /** A label's text or an image view's image in the session's row, when it shows. */
    static Object rowLook(SessionInfo s, String id) {
        SessionsListViewCell c = row(s);
        Node n = c == null ? null : c.lookup(id);
        // Nodes that are neither labels nor image views come back as is. The result is null when
        // the row is not shown.
        return n instanceof Label ? ((Label) n).getText() : n instanceof ImageView ? ((ImageView) n).getImage() : n;
    }

    /** Clicks the session's row (again while the list is being rebuilt) until its chat shows. */
    static void openChat(SessionInfo s) throws Exception {
        // Up to 10 tries of 2 s each, about 20 s in all. A try succeeds when the header's name
        // label equals the session's toString().
        for (int i = 0; i < 10; i++) {
            run(() -> rows().getSelectionModel().select(s));
            click(rows(), MouseButton.PRIMARY);
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                if (chat("#fx_lvChat") != null && fx(() -> s.toString().equals(text("#fx_lbSessionName"))))
                    return;
                Thread.sleep(50);
            }
        }
        throw new AssertionError("chat not opened");
    }

    /** The chat list's items, copied on the FX thread: a reload sets them to null and back there. */
    @SuppressWarnings("unchecked")
    static List<MessageInfo> chatItems() throws Exception {
        if (!Platform.isFxApplicationThread())
            return fx(() -> chatItems());
        // The cast and lookup assume a chat is open.
        return new java.util.ArrayList<>(((ListView<MessageInfo>) chat("#fx_lvChat")).getItems());
    }

    static ChatListViewCell cell(MessageInfo m) {
        // Matches by message id rather than identity, and ignores empty cells, which have no
        // graphic.
        for (Node n : chat("#fx_lvChat").lookupAll(".list-cell"))
            if (n instanceof ChatListViewCell && n.isVisible() && ((ChatListViewCell) n).getMessageInfo() != null
                    && m.getId().equals(((ChatListViewCell) n).getMessageInfo().getId()) && ((ChatListViewCell) n).getGraphic() != null)
                return (ChatListViewCell) n;
        return null;
    }

    /** The node with the id in the bubble of the message, when it shows. */
    static Node part(MessageInfo m, String id) {
        ChatListViewCell c = m == null ? null : cell(m);
        Node g = c == null ? null : c.getGraphic();
        return g == null ? null : g.lookup(id);
    }

    static Object look(MessageInfo m, String id) {
        Node n = part(m, id);
        // The same conversion as rowLook, applied to a node inside the bubble.
        return n instanceof Label ? ((Label) n).getText() : n instanceof ImageView ? ((ImageView) n).getImage() : n;
    }

    static void send(String message) throws Exception {
        // Types the text, puts the caret at its end and fires an ENTER key press at the text area.
        // It does not wait for the message to go out.
        run(() -> {
            TextArea input = (TextArea) chat("#fx_pTextArea").lookup(".text-area");
            input.setText(message);
            input.positionCaret(message.length());
            input.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /** The menu that shows with the item text first. */
    static ContextMenu menu(String first) throws Exception {
        // A one-element array, so the polling lambda can hand back what it found.
        ContextMenu[] found = new ContextMenu[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof ContextMenu && w.isShowing() && ((ContextMenu) w).getItems().get(0).getText().equals(first))
                    found[0] = (ContextMenu) w;
            return found[0] != null;
        });
        // Hides every context menu, so the next search cannot find a stale one. The returned
        // menu's items can still be fired. The window list is copied first, because hiding changes
        // it.
        run(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0]))
                if (w instanceof ContextMenu)
                    ((ContextMenu) w).hide();
        });
        return found[0];
    }

    /**
     * Right-clicks the bubble's background. As the tests use the items: 0 replies, 1 forwards, 2
     * copies, 3 deletes and 4 stars.
     */
    static void bubbleMenu(MessageInfo m, int item) throws Exception {
        waitUntil(() -> part(m, "#fx_BackPane") != null);
        click(part(m, "#fx_BackPane"), MouseButton.SECONDARY);
        MenuItem i = menu(bundle("message_menu0")).getItems().get(item);
        run(() -> i.fire());
    }

    static MenuItem chatMenu(int item) throws Exception {
        // Opens the chat's popup menu from its icon and returns the item at that index.
        click(chat("#fx_ivChatPopupMenu"), MouseButton.PRIMARY);
        return menu(bundle("chat_menu_item1")).getItems().get(item);
    }

    /** Picks a chat menu item that asks first, and answers its dialog with the button. */
    static void chatMenuDialog(int item, ButtonType answer, String input) throws Exception {
        MenuItem i = chatMenu(item);
        // Fired without waiting, so the test thread can find and answer the dialog the item opens.
        Platform.runLater(i::fire);
        DialogPane[] pane = new DialogPane[1];
        // Takes the last showing window whose scene root is a DialogPane.
        waitUntil(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    pane[0] = (DialogPane) w.getScene().getRoot();
            return pane[0] != null;
        });
        run(() -> {
            // With input given, fills the dialog's text field before pressing the button.
            if (input != null)
                ((TextField) pane[0].lookup(".text-field")).setText(input);
            ((Button) pane[0].lookupButton(answer)).fire();
        });
    }

    /** What the tray notification of a session shows now. */
    @SuppressWarnings("unchecked")
    static String notified(SessionInfo s) throws Exception {
        // Reads the private static list by reflection. Each entry holds the session id at 0 and
        // the shown text at 1. The list is locked while it is walked. The result is "" when the
        // session has no entries.
        Field f = NotificationUtils.class.getDeclaredField("messages");
        f.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        synchronized (f.get(null)) {
            for (String[] m : (List<String[]>) f.get(null))
                if (m[0].equals(s.getSessionId()))
                    sb.append(m[1]).append('\n');
        }
        return sb.toString();
    }

    /** Focuses another window, so the program's window is not focused. */
    static Stage unfocus() throws Exception {
        // Shows a small second stage and asks for its focus. Then waits until the program's stage
        // reports it is unfocused. The returned stage is meant for refocus.
        Stage other = fx(() -> {
            Stage o = new Stage();
            o.setScene(new Scene(new Label("elsewhere"), 200, 100));
            o.show();
            o.requestFocus();
            return o;
        });
        waitUntil(() -> !stage.isFocused());
        return other;
    }

    static void refocus(Stage other) throws Exception {
        run(() -> {
            other.close();
            stage.requestFocus();
        });
    }

    static Node badge() {
        // Returns the first new-messages label with no SessionsListViewCell above it, found by
        // walking up its parents. Labels inside rows are skipped. Returns null when every such
        // label sits in a row.
        for (Node n : stage.getScene().getRoot().lookupAll("#fx_lbNewMessages")) {
            Parent p = n.getParent();
            while (p != null && !(p instanceof SessionsListViewCell))
                p = p.getParent();
            if (p == null)
                return n;
        }
        return null;
    }

    /** First: the program sends a typing indication only when its last one has ended (5 to 10 s after a send). */
    @Test
    @Order(1)
    void typingShowsInTheHeaderAndTheRowUntilItStops() throws Exception {
        // Checks both the header and the row. The typing state must not add a message to the chat
        // list. Stopping brings the row back to the last real message, "ok". Typing into the
        // program's input must then reach b as a typing message.
        ClientConnector b = peer();
        SessionInfo s = session(a(), b), sb = session(b, a());
        openChat(s);
        String typing = bundle("chat_message_typing");
        b.sendTypingIndication(sb, true);
        waitUntil(() -> text("#fx_lbSessionState").startsWith(typing)
                && String.valueOf(rowLook(s, "#fx_lbLastMessage")).startsWith(typing));
        assertFalse(chatItems().stream().anyMatch(m -> m.getType() == MessageInfo.TYPE_TYPING));
        b.sendTypingIndication(sb, false);
        waitUntil(() -> !text("#fx_lbSessionState").startsWith(typing)
                && "ok".equals(rowLook(s, "#fx_lbLastMessage")));
        run(() -> ((TextArea) chat("#fx_pTextArea").lookup(".text-area")).setText("wri"));
        waitUntil(() -> sb.getLastMessage().getType() == MessageInfo.TYPE_TYPING);
    }

    @Test
    void sentMessageIconsTurnDeliveredThenReadLive() throws Exception {
        ClientConnector b = peer();
        SessionInfo s = session(a(), b), sb = session(b, a());
        openChat(s);
        send("status check");
        Image delivered = svg("ic_status_check_two_grey.svg"), read = svg("ic_status_check_two_green.svg");
        waitUntil(() -> find(s, "status check") != null && find(s, "status check").getStatus() == MessageInfo.STATUS_DELIVERED
                && look(find(s, "status check"), "#fx_ivMessageDelivery") == delivered);
        b.sendRead(sb);
        waitUntil(() -> find(s, "status check").getStatus() == MessageInfo.STATUS_READ
                && look(find(s, "status check"), "#fx_ivMessageDelivery") == read
                && rowLook(s, "#fx_ivMessageDelivery") == read);
    }

    @Test
    void messageMenuRepliesCopiesStarsAndDeletes() throws Exception {
        ClientConnector b = peer();
        SessionInfo s = session(a(), b), sb = session(b, a());
        openChat(s);
        b.sendMessage("quote me", sb, false);
        waitUntil(() -> find(s, "quote me") != null);
        MessageInfo quoted = find(s, "quote me");
        bubbleMenu(quoted, 0);
        waitUntil(() -> chat("#fx_ReplyMessage") != null && text("#fx_ReplyMessage").contains("quote me"));
        send("my answer");
        // The peer receives the quote inline: REPLY_LEFT, the quoted sender's name, " :\n", the
        // quoted text, REPLY_RIGHT, then the answer.
        String reply = ChatListViewController.REPLY_LEFT + b.getUserInfo(false).getName() + " :\nquote me" + ChatListViewController.REPLY_RIGHT + "my answer";
        waitUntil(() -> find(sb, reply) != null && String.valueOf(look(find(s, reply), "#fx_Reply_Message")).contains("quote me"));
        bubbleMenu(quoted, 2);
        assertEquals("quote me", fx(() -> Clipboard.getSystemClipboard().getString()));
        bubbleMenu(quoted, 4);
        Image star = svg("ic_star_orange_16.svg");
        waitUntil(() -> part(quoted, "#fx_hbDelivery") != null && part(quoted, "#fx_hbDelivery").lookupAll(".image-view").stream()
                .anyMatch(n -> ((ImageView) n).getImage() == star));
        // A second connector on the program's login reads the stored star back, expected as code
        // 1.
        ClientConnector again = ProgramTestSupport.otherUser(login, PASSWORD);
        assertEquals(1, find(session(again, b), "quote me").getCode());
        again.onExit();
        // Sending with the input empty, before and after a typed message, must leave the input in
        // place.
        click(chat("#fx_ivSend"), MouseButton.PRIMARY);
        send("no quote");
        waitUntil(() -> find(sb, "no quote") != null && chat("#fx_pTextArea") != null);
        click(chat("#fx_ivSend"), MouseButton.PRIMARY);
        bubbleMenu(quoted, 0);
        click(chat("#fx_ivSend"), MouseButton.PRIMARY);
        // After an empty send the reply bar stays pending, with three children in the bottom area.
        assertTrue(chat("#fx_ReplyMessage") != null && chat("#fx_pTextArea") != null
                && ((Parent) chat("#fx_vbBottomContent")).getChildrenUnmodifiable().size() == 3);
        // Reopening the chat drops the pending reply.
        openChat(s);
        assertTrue(chat("#fx_ReplyMessage") == null && chat("#fx_pTextArea") != null);
        bubbleMenu(quoted, 3);
        // Delete removes the message on both sides and from the chat list.
        waitUntil(() -> find(sb, "quote me") == null && find(s, "quote me") == null && !chatItems().contains(quoted));
    }

    @Test
    void forwardGoesToEachCheckedContactOnly() throws Exception {
        ClientConnector b = peer(), c = peer(), d = peer();
        SessionInfo s = session(a(), b);
        openChat(s);
        b.sendMessage("pass it on", session(b, a()), false);
        waitUntil(() -> find(s, "pass it on") != null);
        bubbleMenu(find(s, "pass it on"), 1);
        for (ClientConnector checked : new ClientConnector[] {c, d}) {
            ContactInfo contact = a().getContact(checked.getUserId());
            FMContactsListViewCell[] cell = new FMContactsListViewCell[1];
            // While the wanted contact's cell is not shown, every other visible cell scrolls its
            // list to that contact. This repeats until the cell appears.
            waitUntil(() -> {
                for (Node n : stage.getScene().getRoot().lookupAll(".list-cell"))
                    if (n instanceof FMContactsListViewCell && n.isVisible() && ((FMContactsListViewCell) n).getGraphic() != null) {
                        if (contact.equals(((FMContactsListViewCell) n).getContactInfo()))
                            cell[0] = (FMContactsListViewCell) n;
                        else
                            Platform.runLater(() -> ((FMContactsListViewCell) n).getListView().scrollTo(contact));
                    }
                return cell[0] != null;
            });
            run(() -> {
                ((CheckBox) cell[0].getGraphic().lookup("#fx_cbCheckBox")).setSelected(true);
            });
        }
        Node save = null;
        // The save icon is looked up next to the forward list, through the parent of the last
        // forward cell found.
        for (Node n : stage.getScene().getRoot().lookupAll(".list-cell"))
            if (n instanceof FMContactsListViewCell)
                save = ((FMContactsListViewCell) n).getListView().getParent().lookup("#fx_ivSave");
        click(save, MouseButton.PRIMARY);
        waitUntil(() -> find(session(c, a()), "pass it on") != null && find(session(d, a()), "pass it on") != null);
        // Forwarded copies carry the program user as sender. b, the original sender, keeps a
        // single copy.
        assertEquals(a().getUserId(), find(session(c, a()), "pass it on").getSenderId());
        assertEquals(1, session(b, a()).getMessages().stream().filter(m -> "pass it on".equals(m.getContent())).count());
    }

    @Test
    void forwardCellShowsOnlyItsOwnContactChecked() throws Exception {
        ClientConnector b = peer(), c = peer();
        // Index 0 checked, then index 1 must show unchecked, so the checked state does not follow
        // a reused cell. Index 2 lies past the two items, and there the cell must have no graphic.
        FMContactsListViewCell cell = new FMContactsListViewCell(true);
        run(() -> {
            cell.updateListView(new ListView<>(FXCollections.observableArrayList(a().getContact(b.getUserId()), a().getContact(c.getUserId()))));
            cell.updateIndex(0);
        });
        WaitForAsyncUtils.waitForFxEvents();
        run(() -> {
            ((CheckBox) cell.getGraphic().lookup("#fx_cbCheckBox")).setSelected(true);
            cell.updateIndex(1);
        });
        assertFalse(cell.isChecked() || ((CheckBox) cell.getGraphic().lookup("#fx_cbCheckBox")).isSelected());
        run(() -> {
            cell.updateIndex(0);
            cell.updateIndex(2);
        });
        WaitForAsyncUtils.waitForFxEvents();
        assertNull(cell.getGraphic());
    }

    @Test
    void messagesOfTheSameTimeKeepTheirOrder() throws Exception {
        ClientConnector b = peer();
        SessionInfo s = session(a(), b);
        // A stored push mode keeps the chat from asking for a session update, whose answer would reload the messages.
        s.setProperty("push", false);
        openChat(s);
        waitUntil(() -> find(s, "ok").getStatus() == MessageInfo.STATUS_RECEIVED);
        // Both messages share the same time, one past the last message. They are inserted straight
        // into the session, in this order, and the chat must keep that order.
        long time = s.getLastMessage().getTime() + 1;
        MessageInfo first = new MessageInfo("same-1", b.getUserId(), "same first", MessageInfo.TYPE_TEXT, MessageInfo.STATUS_RECEIVED, time);
        MessageInfo second = new MessageInfo("same-2", b.getUserId(), "same second", MessageInfo.TYPE_TEXT, MessageInfo.STATUS_RECEIVED, time);
        s.getMessages().addAll(List.of(first, second));
        openChat(s);
        waitUntil(() -> chatItems().contains(second));
        List<MessageInfo> items = chatItems();
        assertEquals(List.of(first, second), items.subList(items.size() - 2, items.size()));
    }

    @Test
    void groupLinkOfAFormerMemberNamesItsSender() throws Exception {
        // c and d are never invited by the program's user, so c is not among its contacts. After
        // b's two session updates, the program's user holds the group session. The link's bubble
        // must name c and show the default avatar.
        ClientConnector b = peer(), c = ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), PASSWORD),
                d = ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), PASSWORD);
        SessionInfo g = b.createSession(List.of(b.getContactInfo(c.getUserId()), b.getContactInfo(d.getUserId())), "links");
        waitUntil(() -> c.getSessionInfo(g.getSessionId()) != null);
        String text = "see http://localhost:1/page";
        c.sendMessage(text, c.getSessionInfo(g.getSessionId()), false);
        waitUntil(() -> find(g, text) != null);
        b.updateSession(g, 2, List.of(b.getContactInfo(c.getUserId())), false);
        b.updateSession(g, 1, List.of(b.getContactInfo(a().getUserId())), false);
        waitUntil(() -> a().getSessionInfo(g.getSessionId()) != null && rows().getItems().contains(a().getSessionInfo(g.getSessionId())));
        SessionInfo s = a().getSessionInfo(g.getSessionId());
        openChat(s);
        waitUntil(() -> c.getUserInfo(false).getName().equals(look(find(s, text), "#fx_lbOriginator"))
                && look(find(s, text), "#fx_ivAvatar") == ClientApplication.getInstance().getImageCache().getDefaultContactImage());
    }

    @Test
    void selfDestructingMessagesArePinkCountDownAndGoForBoth() throws Exception {
        ClientConnector b = peer();
        SessionInfo s = session(a(), b), sb = session(b, a());
        openChat(s);
        // The submenu's second item sets the lifetime, stored under
        // "<sessionId>.keySessMessagesLifeTime" as 60.
        MenuItem minute = ((Menu) chatMenu(4)).getItems().get(1);
        run(() -> minute.fire());
        assertEquals(60, a().getProperty(s.getSessionId() + ".keySessMessagesLifeTime"));
        send("pink");
        // The bubble's time label turns into a countdown of the form 00:ss or 01:ss, and its
        // background has the pink style.
        waitUntil(() -> find(s, "pink") != null && find(s, "pink").getLifetime() == 60 && part(find(s, "pink"), "#fx_BackPane") != null
                && part(find(s, "pink"), "#fx_BackPane").getStyle().contains("#ffb7ba")
                && String.valueOf(look(find(s, "pink"), "#fx_lbMessageTime")).matches("0[01]:\\d\\d"));
        // A peer message with a 3 s lifetime must show and then vanish from the chat list and both
        // sessions.
        sb.setMessageLifetime(3);
        b.sendMessage("brief", sb, true);
        waitUntil(() -> chatItems().contains(find(s, "brief")));
        MessageInfo brief = find(s, "brief");
        waitUntil(() -> !chatItems().contains(brief) && find(s, "brief") == null && find(sb, "brief") == null);
    }

    @Test
    void chatMenuRenamesMutesClearsAndDeletes() throws Exception {
        ClientConnector b = peer();
        SessionInfo s = session(a(), b), sb = session(b, a());
        openChat(s);
        chatMenuDialog(1, ButtonType.OK, "Our chat");
        waitUntil(() -> "Our chat".equals(sb.getName()) && "Our chat".equals(text("#fx_lbSessionName")));
        MenuItem mute = chatMenu(5);
        run(() -> mute.fire());
        waitUntil(() -> Boolean.TRUE.equals(s.getProperty("nodisturb")) && chat("#fx_ivDontDisturb").isVisible());
        click(chat("#fx_ivBackArrow"), MouseButton.PRIMARY);
        // While unfocused, a message to the muted session must leave no tray notification. Muting
        // is local, so b's session has no "nodisturb".
        Stage other = unfocus();
        b.sendMessage("shh", sb, false);
        waitUntil(() -> find(s, "shh") != null);
        refocus(other);
        assertEquals("", notified(s));
        assertNull(sb.getProperty("nodisturb"));
        openChat(s);
        chatMenuDialog(3, ButtonType.YES, null);
        // Clearing empties only the program's copy; b still has "shh".
        waitUntil(() -> s.getMessages().isEmpty() && chatItems().isEmpty());
        assertTrue(find(sb, "shh") != null);
        chatMenuDialog(6, ButtonType.YES, null);
        waitUntil(() -> a().getSessionInfo(s.getSessionId()) == null && !rows().getItems().contains(s));
    }

    @Test
    void scrollingToTheTopLoadsOlderMessages() throws Exception {
        ClientConnector b = peer();
        SessionInfo s = session(a(), b), sb = session(b, a());
        // 55 messages plus "hi" and "ok" make 57. The chat first loads 50 and holds 51 items
        // without "older 0". Scrolling to the top loads the rest, up to 57 including "hi".
        for (int i = 0; i < 55; i++)
            b.sendMessage("older " + i, sb, false);
        waitUntil(() -> find(s, "older 54") != null);
        openChat(s);
        waitUntil(() -> s.getMessages().size() == 50);
        openChat(s);
        waitUntil(() -> chatItems().size() == 51 && !chatItems().contains(find(s, "older 0")));
        ScrollBar bar = (ScrollBar) chat("#fx_lvChat").lookup(".scroll-bar:vertical");
        run(() -> {
            bar.setValue(0);
        });
        waitUntil(() -> s.getMessages().size() == 57 && chatItems().contains(find(s, "older 0")) && chatItems().contains(find(s, "hi")));
    }

    @Test
    void unreadCountsShowUntilTheChatOpensAndNotifyWhileUnfocused() throws Exception {
        ClientConnector b = peer();
        SessionInfo s = session(a(), b), sb = session(b, a());
        Stage other = unfocus();
        b.sendMessage("first", sb, false);
        b.sendMessage("second", sb, false);
        // Three unread: the accept's "ok" plus "first" and "second". The overall badge may count
        // other sessions, so it only needs at least 3, and after opening it must drop by exactly
        // 3.
        waitUntil(() -> "3".equals(rowLook(s, "#fx_lbNewMessages"))
                && badge().isVisible() && Integer.parseInt(((Label) badge()).getText()) >= 3);
        int before = Integer.parseInt(((Label) badge()).getText());
        assertTrue(notified(s).endsWith("first\nsecond\n"));
        refocus(other);
        openChat(s);
        waitUntil(() -> s.getNewMessagesCount() == 0 && java.util.Optional.ofNullable(row(s)).map(r -> !r.lookup("#fx_lbNewMessages").isVisible()).orElse(false)
                && (!badge().isVisible() || Integer.parseInt(((Label) badge()).getText()) == before - 3));
        assertEquals("", notified(s));
    }

    @Test
    void linkAfterOtherWordsShowsThePagePreviewAndOpensTheLink() throws Exception {
        // A loopback server on a free port serves an 8x8 PNG for paths ending in ".png" and the
        // page for any other path. The page's og:image points back at that PNG.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = http.getAddress().getPort();
        byte[] page = ("<html><head><title>Local page</title><meta property=\"og:description\" content=\"Served here\">"
                + "<meta property=\"og:image\" content=\"http://127.0.0.1:" + port + "/pic.png\"></head><body></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        http.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : page;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            ClientConnector b = peer();
            SessionInfo s = session(a(), b);
            openChat(s);
            String url = "http://127.0.0.1:" + port + "/page.html", text = "look at " + url;
            b.sendMessage(text, session(b, a()), false);
            waitUntil(() -> "Local page".equals(look(find(s, text), "#fx_lbTitle")) && "Served here".equals(look(find(s, text), "#fx_lbDescription")));
            // The preview is also cached by message id, with the title at WEB_TITLE.
            assertEquals("Local page", ClientApplication.getLinkMessage(find(s, text).getId())[ChatListViewCell.WEB_TITLE]);
            run(() -> ((Hyperlink) part(find(s, text), "#fx_Hyperlink")).fire());
            // The test expects the opened URL to be written to opened-urls.txt in the user's home
            // folder.
            File opened = new File(System.getProperty("user.home"), "opened-urls.txt");
            waitUntil(() -> opened.exists() && Files.readAllLines(opened.toPath()).contains(url));
        } finally {
            // Stopped with no delay even when a check fails.
            http.stop(0);
        }
    }

    @Test
    void botAnswersWithItsMenuAndAClickSendsTheItem() throws Exception {
        String bot = "@bot" + ProgramTestSupport.newLogin().substring(4);
        // The server data folder comes from the m1.server.data property, with a folder under the
        // user's home as the default. The bot is defined by writing bots.json there, and the test
        // waits until a search finds it.
        File data = new File(System.getProperty("m1.server.data", System.getProperty("user.home") + "/.m1/server"));
        Files.writeString(new File(data, "bots.json").toPath(), "[{\"login\": \"" + bot + "\", \"name\": \"Test bot\","
                + "\"rows\": [{\"text\": \"Open 9-18\", \"image\": \"U+1F552\"}], \"greeting\": \"Pick one\", \"columns\": 2,"
                + "\"menu\": [{\"text\": \"Prices\", \"image\": \"U+1F4B0\"}, {\"text\": \"Hours\", \"image\": \"U+1F552\"}]}]");
        waitUntil(() -> !a().findContacts(bot, 0, 5).isEmpty());
        ContactInfo contact = a().findContacts(bot, 0, 5).get(0);
        assertEquals("Open 9-18", contact.getUserInfo().get(0).get("text"));
        a().inviteContact(contact, "hello");
        SessionInfo s = a().getSession(contact);
        waitUntil(() -> s.getLastMessage() instanceof MenuInfo && ((MenuInfo) s.getLastMessage()).getMenu().size() == 2);
        // The combo box holding main_menu_2 switches which set of sessions the list shows.
        ComboBox<?> sets = (ComboBox<?>) stage.getScene().getRoot().lookupAll(".combo-box").stream()
                .filter(n -> ((ComboBox<?>) n).getItems().contains(bundle("main_menu_2"))).findFirst().get();
        run(() -> {
            sets.getSelectionModel().select(M1Project.SET_SESSION_BUSINESS);
        });
        try {
            // In the business set every listed session's first party has a login starting with
            // "@", and the bot's session must be among them.
            waitUntil(() -> rows().getItems().contains(s) && rows().getItems().size() == rows().getItems().stream()
                    .filter(x -> x.getParties().get(0).getUsername().startsWith("@")).count());
            openChat(s);
            MessageInfo menu = s.getLastMessage();
            Label[] item = new Label[1];
            waitUntil(() -> part(menu, "#fx_vbMenu") != null && (item[0] = (Label) part(menu, "#fx_vbMenu").lookupAll(".label").stream()
                    .filter(n -> "Hours".equals(((Label) n).getText())).findFirst().orElse(null)) != null);
            click(item[0], MouseButton.PRIMARY);
            // Clicking a menu item sends its text as a message, and the bot answers with a new
            // menu.
            waitUntil(() -> find(s, "Hours") != null && s.getLastMessage() instanceof MenuInfo && s.getLastMessage() != menu);
            assertEquals(ContactInfo.STATUS_APPROVED, contact.getStatus());
        } finally {
            run(() -> {
                // Restores the usual set, so tests that run later see all sessions.
                sets.getSelectionModel().select(M1Project.SET_SESSION_M1);
            });
        }
    }
}

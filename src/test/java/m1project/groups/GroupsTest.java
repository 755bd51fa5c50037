/*
 * Drives group chats through the running program as the owner, while two other accounts act as
 * members through the SDK and report what reached them. A one-time setup creates the program's
 * account, stores its login so the program signs in at launch, and then makes two approved
 * contacts. The static connectors and the group counter are shared by every test. Helpers find
 * screen nodes by id or by their shown text, then click or fill them with the robot. Each result
 * is checked on the member connectors after waiting for the server to deliver it.
 */
package m1project.groups;

import static m1project.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import m1project.M1Project;
import m1project.ProgramTestSupport;
import m1project.connector.ClientApplication;
import m1project.utils.FileLocation;
import m1project.utils.SendRequest;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** Groups as a user works them in the program (the owner), with two members signed in through the SDK. */
class GroupsTest {

    /**
     * Menu items and alerts are found by their shown text, so the tests read it from the same
     * bundle as the program.
     */
    static final ResourceBundle TEXT = ResourceBundle.getBundle("bundles.strings");
    static final FxRobot robot = new FxRobot();
    /**
     * p is the connector the program itself uses, and b and c are the member accounts. contact()
     * calls p, so p must be set before either member is made.
     */
    static ClientConnector p, b, c;
    /**
     * Each group made by the helpers gets a new name ("group0", "group1", …), so a lookup by name
     * never finds a group left by an earlier test.
     */
    static int groups;

    @BeforeAll
    static void start() throws Exception {
        // The account is made and signed out through the SDK, then its login and password are
        // written to the storage directory. The program reads them at launch and opens the main
        // window directly, which the popup-menu button shows.
        String login = ProgramTestSupport.newLogin();
        ProgramTestSupport.otherUser(login, "secret1").onExit();
        ClientConnector stored = new ClientConnector(FileLocation.getStorageDirectory(), null, null);
        stored.setProperty("login", login);
        stored.setProperty("password", "secret1".toCharArray());
        ProgramTestSupport.waitForNode(ProgramTestSupport.startProgram(), "#fx_ivPopupMenu");
        // This lookup runs only after the main window is up.
        p = ClientApplication.getInstance().getClientConnector();
        b = contact();
        c = contact();
    }

    /** True when the user holds a message of the type and content in the session. */
    static boolean has(ClientConnector u, String sessionId, int type, String content) {
        SessionInfo s = u.getSessionInfo(sessionId);
        // A user who never had the session, or who has left it, gets null here, and the method
        // then returns false.
        if (s != null)
            for (MessageInfo m : s.getMessages())
                if (m.getType() == type && m.getContent().equals(content))
                    return true;
        return false;
    }

    /** A new user who is the program user's approved contact. */
    static ClientConnector contact() throws Exception {
        // The member invites nobody. The program user sends the invitation and the member accepts
        // it. The wait ensures p sees the contact as approved before groups are made with it.
        ClientConnector m = ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), "secret1");
        p.inviteContact(p.getContactInfo(m.getUserId()), "hi");
        m.sendContactAccept(p.getUserId(), null);
        waitUntil(() -> p.getContact(m.getUserId()).getStatus() == ContactInfo.STATUS_APPROVED);
        return m;
    }

    static String name(ClientConnector u) {
        return u.getUserInfo(false).getName();
    }

    static SessionInfo group(ClientConnector u, String name) {
        for (Iterator<SessionInfo> i = u.getSessionInfos(); i.hasNext();) {
            SessionInfo s = i.next();
            // Only the first group of that name is returned, and null if there is none.
            if (s.isGroup() && name.equals(s.getName()))
                return s;
        }
        return null;
    }

    static Set<String> ids(List<ContactInfo> contacts) {
        // Party lists are compared as sets, so order does not matter and duplicates collapse.
        Set<String> set = new HashSet<>();
        for (ContactInfo ci : contacts)
            set.add(ci.getUserId());
        return set;
    }

    /** The program user's new group with both members, shown in its chat. */
    static SessionInfo openNewGroupChat() throws Exception {
        // The group is made through the SDK, not the screen. The wait makes sure both members hold
        // it before the chat opens, so the first message sent cannot miss either of them.
        SessionInfo s = p.createSession(List.of(p.getContact(b.getUserId()), p.getContact(c.getUserId())), "group" + groups++);
        waitUntil(() -> b.getSessionInfo(s.getSessionId()) != null && c.getSessionInfo(s.getSessionId()) != null);
        openChat(s);
        return s;
    }

    static void openChat(SessionInfo s) throws Exception {
        clickText("#fx_lvSessions", s.getName());
        // The chat counts as open only when its toolbar shows the session's name.
        waitUntil(() -> s.getName().equals(robot.lookup("#fx_chatToolBar #fx_lbSessionName").queryAs(Label.class).getText()));
    }

    static void clickText(String parent, String text) throws Exception {
        // The wait repeats the lookup on each try, because the row may not exist yet. The click
        // then looks the label up again, since the waiting lambda keeps nothing.
        waitUntil(() -> robot.from(robot.lookup(parent).queryAs(Node.class)).lookup((Label l) -> text.equals(l.getText())).tryQuery().isPresent());
        robot.clickOn(robot.from(robot.lookup(parent).queryAs(Node.class)).lookup((Label l) -> text.equals(l.getText())).queryAs(Label.class));
    }

    static void menu(String opener, String item) {
        robot.interact(() -> M1Project.getStage().requestFocus());
        robot.clickOn(opener);
        robot.clickOn(item);
        // Pending FX events are flushed so the screen the item opens is built before the caller
        // looks into it.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Checks the users in the member or admin picker of the group screen and confirms. */
    static void pick(boolean admins, ClientConnector... users) throws Exception {
        robot.clickOn(admins ? "#fx_ivAdmins" : "#fx_ivUsers");
        // A fixed pause lets the picker finish showing before its rows are looked up. The same
        // pause after Save lets the group screen come back.
        WaitForAsyncUtils.sleep(600, TimeUnit.MILLISECONDS);
        Node save = robot.lookup("#fx_ivSave").queryAs(Node.class);
        for (ClientConnector u : users) {
            // Rows are searched in the panel two levels above the save button and matched by
            // display name. The first match wins, so names must be unique. The check box is found
            // in that label's own row.
            Label l = robot.from(save.getParent().getParent()).lookup((Label x) -> name(u).equals(x.getText())).query();
            robot.clickOn(l.getParent().lookup("#fx_cbCheckBox"));
        }
        robot.clickOn(save);
        WaitForAsyncUtils.sleep(600, TimeUnit.MILLISECONDS);
    }

    static void send(String text) {
        robot.clickOn(robot.lookup("#fx_pTextArea .text-area").queryAs(TextArea.class)).write(text).type(KeyCode.ENTER);
    }

    /** The alert shows the bundle text of the key; it is closed. */
    static void assertAlert(String key) throws Exception {
        waitUntil(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane pane = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        // The alert text must match the bundle text exactly. Yes is pressed to close the alert so
        // the next step is not blocked by it.
        assertEquals(TEXT.getString(key), pane.getContentText());
        robot.clickOn(pane.lookupButton(ButtonType.YES));
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void newGroupFromTheMainMenuReachesBothMembersLive() throws Exception {
        String name = "m";
        menu("#fx_ivPopupMenu", TEXT.getString("main_menu_action1"));
        pick(false, b, c);
        robot.clickOn("#fx_tfGroupName").write(name);
        robot.clickOn("#fx_lbSave");
        // The group exists only once the owner and both members all hold it.
        waitUntil(() -> group(b, name) != null && group(c, name) != null && group(p, name) != null);
        // A member's parties are the other two users, never the member itself.
        assertEquals(Set.of(p.getUserId(), c.getUserId()), ids(group(b, name).getParties()));
        assertEquals(SessionInfo.STATUS_GROUP, group(b, name).getStatus());
        assertEquals(SessionInfo.STATUS_GROUP_OWNER, group(p, name).getStatus());
        // Only the owner is an admin of a new group.
        assertEquals(List.of(p.getUserId()), group(c, name).getAdmins());
    }

    @Test
    void saveChecksMembersThenNameThenTwoMembersEachWithItsAlert() throws Exception {
        // The session count is read first so the end can prove that none of the refused saves
        // created a group.
        int before = p.getSessions(null).size();
        menu("#fx_ivPopupMenu", TEXT.getString("main_menu_action1"));
        robot.clickOn("#fx_tfGroupName").write("n");
        robot.clickOn("#fx_lbSave");
        // With no members picked the first alert appears, even though a name was given.
        assertAlert("group_warning");
        menu("#fx_ivPopupMenu", TEXT.getString("main_menu_action1"));
        pick(false, b, c);
        robot.clickOn("#fx_lbSave");
        // Two members but an empty name give the second alert.
        assertAlert("group_warning1");
        menu("#fx_ivPopupMenu", TEXT.getString("main_menu_action1"));
        pick(false, b);
        robot.clickOn("#fx_tfGroupName").write("n");
        robot.clickOn("#fx_lbSave");
        // A name and a single member give the third alert.
        assertAlert("group_warning2");
        menu("#fx_ivPopupMenu", TEXT.getString("main_menu_action1"));
        pick(false, b, c);
        // A name of spaces only is refused with a fixed text, not a bundle key.
        robot.clickOn("#fx_tfGroupName").write("  ");
        robot.clickOn("#fx_lbSave");
        waitUntil(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        DialogPane refused = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        assertEquals("A group needs a name and at least 2 members", refused.getContentText());
        robot.clickOn(refused.lookupButton(ButtonType.YES));
        assertEquals(before, p.getSessions(null).size());
    }

    @Test
    void aCheckStaysWithItsContactWhenTheListGivesItsRowToAnother() throws Exception {
        menu("#fx_ivPopupMenu", TEXT.getString("main_menu_action1"));
        // The picker's list is lower than a row at its first layout, so it makes a single row; scrolling
        // then gives that row to the other contact, as scrolling a long list does.
        Node panel = robot.lookup("#fx_ivUsers").query();
        // The picker panes are children of the main-menu panel, which is found by walking up from
        // the users button.
        while (!"fx_sbMainMenuPanel".equals(panel.getId()))
            panel = panel.getParent();
        ObservableList<Node> panes = ((Pane) panel).getChildren();
        // From here on, every pane added to that panel has its list capped at 10 pixels before its
        // first layout. Adding the listener on the FX thread keeps it out of the panel's own
        // changes.
        robot.interact(() -> panes.addListener((ListChangeListener<Node>) change -> {
            while (change.next())
                for (Node pane : change.getAddedSubList())
                    ((ListView<?>) pane.lookup(".list-view")).setMaxHeight(10);
        }));
        robot.clickOn("#fx_ivUsers");
        WaitForAsyncUtils.sleep(600, TimeUnit.MILLISECONDS);
        Node save = robot.lookup("#fx_ivSave").queryAs(Node.class);
        ListView<?> list = robot.from(save.getParent().getParent()).lookup(".list-view").queryAs(ListView.class);
        // The list is made taller only after it has built its single cell, so it still reuses that
        // one cell.
        robot.interact(() -> list.setMaxHeight(40));
        Object first = list.getItems().get(0);
        // Only the visible cell holding the first contact is clicked, because a hidden cell may
        // hold a stale item.
        robot.clickOn(robot.from(list).lookup((ListCell<?> l) -> l.isVisible() && first.equals(l.getItem())).queryAs(ListCell.class).lookup("#fx_cbCheckBox"));
        // Scrolling moves the only cell to the second contact, while the check box must stay with
        // the first.
        robot.interact(() -> list.scrollTo(1));
        robot.clickOn(save);
        WaitForAsyncUtils.sleep(600, TimeUnit.MILLISECONDS);
        // Only the contact that was checked may be saved as a member, even though its row now
        // shows another contact.
        assertEquals(List.of(first), robot.lookup("#fx_lvUsers").queryListView().getItems());
        // Several screens hold a back button with this id, so only the visible one is clicked.
        robot.clickOn(robot.lookup("#fx_ivBack").match(Node::isVisible).queryAs(Node.class));
    }

    @Test
    void groupChatGoesToEveryMemberAndShowsSendersPartiesAndAvatar() throws Exception {
        SessionInfo s = openNewGroupChat();
        send("hey");
        // The owner's message must reach both members before a member replies.
        waitUntil(() -> has(b, s.getSessionId(), MessageInfo.TYPE_TEXT, "hey") && has(c, s.getSessionId(), MessageInfo.TYPE_TEXT, "hey"));
        b.sendMessage("from b", b.getSessionInfo(s.getSessionId()), false);
        waitUntil(() -> robot.lookup("#fx_lbSender").queryAllAs(Label.class).stream().anyMatch(l -> name(b).equals(l.getText())));
        // The added notice may list the two members in either order, so both orders are accepted.
        String added = name(c) + "," + name(b) + " " + TEXT.getString("added_to_conference");
        String added2 = name(b) + "," + name(c) + " " + TEXT.getString("added_to_conference");
        assertTrue(robot.from(robot.lookup("#fx_lvChat").queryAs(Node.class)).lookup((Label l) -> added.equals(l.getText()) || added2.equals(l.getText())).tryQuery().isPresent());
        Label row = robot.from(robot.lookup("#fx_lvSessions").queryAs(Node.class)).lookup((Label l) -> s.getName().equals(l.getText())).query();
        assertNotNull(row.getParent().lookup("#fx_spGroupAvatar"));
        Image avatar = ((ImageView) row.getParent().getParent().getParent().lookup("#fx_ivAvatar")).getImage();
        // A group with no image of its own shows the cache's shared default group image, the very
        // same object.
        assertSame(ClientApplication.getInstance().getImageCache().getDefaultGroupImage(), avatar);
    }

    @Test
    void ownerRenamesSetsAdminsRemovesAndAddsMembersAndImageLive() throws Exception {
        SessionInfo s = openNewGroupChat();
        String id = s.getSessionId();
        menu("#fx_ivChatPopupMenu", TEXT.getString("chat_group_menu_item1"));
        // Select-all makes the typed "Z" replace the old name instead of adding to it.
        robot.clickOn("#fx_tfGroupName").push(KeyCode.CONTROL, KeyCode.A).write("Z");
        pick(true, b);
        // The member picker is confirmed with b alone checked. The wait below shows that this
        // keeps b and removes c.
        pick(false, b);
        robot.clickOn("#fx_lbSave");
        // The wait covers the rename and the new admin at b, and the removal at c, because they
        // arrive separately.
        waitUntil(() -> "Z".equals(b.getSessionInfo(id).getName()) && b.getSessionInfo(id).getAdmins().contains(b.getUserId())
                && c.getSessionInfo(id).getPartyState() == SessionInfo.PARTY_REMOVED);
        assertEquals(SessionInfo.STATUS_GROUP_ADMIN, b.getSessionInfo(id).getStatus());
        assertEquals(Set.of(p.getUserId()), ids(b.getSessionInfo(id).getParties()));
        // A removal message carries the removed user's id as its content.
        assertTrue(has(c, id, MessageInfo.TYPE_REMOVED, c.getUserId()));
        menu("#fx_ivChatPopupMenu", TEXT.getString("chat_group_menu_item1"));
        // The admins are now the owner and b.
        assertEquals(2, robot.lookup("#fx_lvAdmins").queryListView().getItems().size());
        pick(false, b, c);
        robot.clickOn("#fx_lbSave");
        // Picking both members brings c back, and b gets an added message whose content is c's id.
        waitUntil(() -> c.getSessionInfo(id).getPartyState() == SessionInfo.PARTY_MEMBER && has(b, id, MessageInfo.TYPE_ADDED, c.getUserId()));
        s.setImageFile(new File(getClass().getResource("/resources/svg/ic_launcher.png").toURI()));
        // The image goes out through the request helper, not the screen, so the check is only that
        // both members receive an image file.
        SendRequest.updateSession(s, -1, new HashSet<>(), true);
        waitUntil(() -> b.getSessionInfo(id).getImageFile() != null && c.getSessionInfo(id).getImageFile() != null);
    }

    @Test
    void leavingFromTheChatMenuRemovesTheUserAndTheGroupGoesOn() throws Exception {
        // Here b creates the group, so the program user is only a member and can leave it.
        SessionInfo s = b.createSession(List.of(b.getContactInfo(p.getUserId()), b.getContactInfo(c.getUserId())), "left" + groups++);
        String id = s.getSessionId();
        openChat(s);
        menu("#fx_ivChatPopupMenu", TEXT.getString("chat_group_menu_item10"));
        waitUntil(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        robot.clickOn(robot.lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(ButtonType.YES));
        // After leaving, the program user is gone from c's parties and holds no session for the
        // group.
        waitUntil(() -> !ids(c.getSessionInfo(id).getParties()).contains(p.getUserId()) && p.getSessionInfo(id) == null);
        assertTrue(has(b, id, MessageInfo.TYPE_REMOVED, p.getUserId()));
        // The group still works between the two remaining members.
        b.sendMessage("still here", b.getSessionInfo(id), false);
        waitUntil(() -> has(c, id, MessageInfo.TYPE_TEXT, "still here"));
        assertNull(p.getSessionInfo(id));
    }

    @Test
    void deliveryReportListsEachMemberReadTimeOrNotRead() throws Exception {
        SessionInfo s = openNewGroupChat();
        send("read");
        waitUntil(() -> has(b, s.getSessionId(), MessageInfo.TYPE_TEXT, "read") && has(c, s.getSessionId(), MessageInfo.TYPE_TEXT, "read"));
        // Only b marks the session read, so the report must show one read member and one unread.
        b.sendRead(b.getSessionInfo(s.getSessionId()));
        waitUntil(() -> robot.from(robot.lookup("#fx_lvChat").queryAs(Node.class)).lookup((Label l) -> "read".equals(l.getText())).tryQuery().isPresent());
        robot.interact(() -> M1Project.getStage().requestFocus());
        // The message is found by its text in the chat, and its menu is opened with a right click.
        robot.rightClickOn(robot.from(robot.lookup("#fx_lvChat").queryAs(Node.class)).lookup((Label l) -> "read".equals(l.getText())).queryAs(Label.class));
        robot.clickOn(TEXT.getString("message_menu5"));
        // The report lists the two members, not the sender.
        waitUntil(() -> robot.lookup("#fx_lvMembers").queryListView().getItems().size() == 2);
        Node report = robot.lookup("#fx_lvMembers").query();
        waitUntil(() -> robot.from(report).lookup("#fx_lbContactStatus").queryAll().size() == 2);
        for (Label status : robot.from(report).lookup("#fx_lbContactStatus").queryAllAs(Label.class)) {
            String who = ((Label) status.getParent().lookup("#fx_lbContactName")).getText();
            if (who.equals(name(b)))
                assertTrue(status.getText().startsWith(TEXT.getString("chat_read") + " "));
            else
                assertEquals(TEXT.getString("chat_noread"), status.getText());
        }
        // The report panel is clicked only once it has slid fully in (translation 0). The pause
        // after Back lets it slide out again.
        waitUntil(() -> report.getParent().getParent().getTranslateX() == 0);
        robot.clickOn(report.getParent().getParent().lookup("#fx_ivBack"));
        WaitForAsyncUtils.sleep(700, TimeUnit.MILLISECONDS);
    }

    @Test
    void enableRadioWritesAndReadsTheAutoanswerSetting() throws Exception {
        openNewGroupChat();
        // An unset property counts as false.
        boolean before = Boolean.TRUE.equals(p.getProperty("Autoanswer"));
        menu("#fx_ivChatPopupMenu", TEXT.getString("chat_group_menu_item1"));
        assertEquals(before, robot.lookup("#fx_cbEnableRadio").queryAs(CheckBox.class).isSelected());
        robot.clickOn("#fx_cbEnableRadio");
        robot.clickOn("#fx_lbSave");
        waitUntil(() -> Boolean.valueOf(!before).equals(p.getProperty("Autoanswer")));
        menu("#fx_ivChatPopupMenu", TEXT.getString("chat_group_menu_item1"));
        // The reopened screen must show the flipped value, so the saved property is also read back
        // into the check box.
        assertFalse(before == robot.lookup("#fx_cbEnableRadio").queryAs(CheckBox.class).isSelected());
        robot.clickOn(robot.lookup("#fx_ivBack").match(Node::isVisible).queryAs(Node.class));
    }
}

/*
 * Drives the running JavaFX program through TestFX as a freshly signed-up user, opening drawer
 * items and checking both the screens and what a second user's own connector receives. The static
 * setup makes two users, makes them contacts through their own ClientConnector instances, and
 * starts the program signed in as ann; bob's connector records the name of each method called on
 * its listener in bobEvents, which later tests poll. Tests run in @Order sequence and share state:
 * test 3 expects the profile saved in test 1 and the email changed in test 2, and test 10 closes
 * the connection, so it must stay last. The helpers treat the children of #fx_MainPane as a stack
 * of open panes, where the newest pane is the last child.
 */
package m1project.profile;

import static m1project.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import m1project.ProgramTestSupport;
import m1project.connector.ClientApplication;
import m1project.connector.listeners.ClientListener;
import m1project.mainmenu.sipaccount.Trunk;
import m1project.utils.FileLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactInfo;
import smile.utils.SpinnerLocaleObject;

/** Issue 9's jobs, each run from the drawer of the program signed in as a new user (Ann). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountMenuTest {

    /**
     * Shared by every account here: user signs in with it and startAs stores it for the program.
     */
    static final String PASSWORD = "password1";
    /**
     * Labels and dialog texts are compared with entries from this bundle rather than with literal
     * strings.
     */
    static final ResourceBundle TEXT = ResourceBundle.getBundle("bundles.strings");
    static final FxRobot robot = new FxRobot();
    /**
     * A thread-safe list, so the listener proxy can add names while the test thread reads it
     * inside waitUntil.
     */
    static final List<String> bobEvents = new CopyOnWriteArrayList<>();
    /**
     * Set once in start from ProgramTestSupport.newLogin, so each run works with new, empty
     * accounts.
     */
    static String ann, bob;
    /**
     * Stays signed in across all tests as the contact that watches ann's changes.
     */
    static ClientConnector bobConnector;
    /**
     * Replaced on each startAs call; the helpers always read the current stage.
     */
    static Stage stage;

    /** A user's own connector, signed in (after signing up when create), its events given to the listener. */
    static ClientConnector user(String login, boolean create, ClientEventListener listener) throws Exception {
        // With no listener given, a proxy that returns null from every method is used, so the
        // connector still has a listener but ignores all events.
        ClientEventListener l = listener != null ? listener : (ClientEventListener) Proxy.newProxyInstance(
                AccountMenuTest.class.getClassLoader(), new Class<?>[] {ClientEventListener.class}, (p, m, a) -> null);
        // The nanoTime suffix gives each connector its own storage folder, so a second connector
        // for the same login, as test 6 makes, does not reuse the first one's folder.
        ClientConnector c = new ClientConnector(new File(FileLocation.getStorageDirectory(), "sdk-" + login + System.nanoTime()), l, null);
        if (create)
            c.signUp(new HashMap<>(Map.of("login", login, "passw", PASSWORD, "email", login + "@example.com", "create", true)));
        // Signing in comes after the optional sign-up, so one path serves both new and existing
        // users.
        c.signIn(login, PASSWORD.toCharArray());
        return c;
    }

    /** Starts the program signed in as the user, as a stored login does. */
    static void startAs(String login) throws Exception {
        // Writes the login and password into the program's storage directory before start, so the
        // program signs in by itself.
        ClientConnector settings = new ClientConnector(FileLocation.getStorageDirectory(), null, null);
        settings.setProperty("login", login);
        settings.setProperty("password", PASSWORD.toCharArray());
        stage = ProgramTestSupport.startProgram();
        // The menu icon appears only on the main screen, so finding it means sign-in has finished.
        ProgramTestSupport.waitForNode(stage, "#fx_ivMainMenu");
        settle();
    }

    @BeforeAll
    static void start() throws Exception {
        ann = ProgramTestSupport.newLogin();
        bob = ProgramTestSupport.newLogin();
        ClientConnector a = user(ann, true, null);
        // Bob's listener keeps every callback name, which test 1 searches for contactImageChanged.
        bobConnector = user(bob, true, (ClientEventListener) Proxy.newProxyInstance(AccountMenuTest.class.getClassLoader(),
                new Class<?>[] {ClientEventListener.class}, (p, m, args) -> {
                    bobEvents.add(m.getName());
                    return null;
                }));
        // Bob invites ann and ann accepts, so the two are contacts and bob is sent ann's profile
        // and avatar changes.
        bobConnector.inviteContact(a.getUserInfo(false), "hi");
        a.sendContactAccept(bobConnector.getUserId(), "hello");
        // Ann's own connector exits before the program starts as her; from here on the program
        // holds her session.
        a.onExit();
        startAs(ann);
    }

    static void settle() {
        // A fixed pause lets work that does not pass through the FX queue, such as server replies,
        // arrive; waitForFxEvents then drains the queue.
        WaitForAsyncUtils.sleep(800, TimeUnit.MILLISECONDS);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Each opened screen is pushed as a child of this pane; top takes the last child as the screen
     * in front.
     */
    static List<Node> panes() {
        return ((Pane) stage.getScene().lookup("#fx_MainPane")).getChildren();
    }

    static Node top() {
        return panes().get(panes().size() - 1);
    }

    /** Opens the drawer and clicks one of its items; returns the pane the item opens. */
    static Node open(String item) throws Exception {
        // The count taken before the click lets waitUntil detect the newly pushed pane, so an item
        // that opens no pane would time out here.
        int n = panes().size();
        robot.clickOn("#fx_ivMainMenu");
        settle();
        robot.clickOn(item);
        waitUntil(() -> panes().size() > n);
        settle();
        return top();
    }

    /** Clicks back until the pane is gone (an editor stacked inside it goes first). */
    static void back(Node pane) throws Exception {
        // At most four clicks; each pass takes the last visible, laid-out child that holds a back
        // icon, so a nested editor closes before the pane itself.
        for (int i = 0; i < 4 && panes().contains(pane); i++) {
            Node icon = null;
            for (Node n : ((Pane) pane).getChildren())
                if (n.isVisible() && ((Region) n).getWidth() > 0 && n.lookup("#fx_ivBack") != null)
                    icon = n.lookup("#fx_ivBack");
            robot.clickOn(icon);
            settle();
        }
        // Fails if four back clicks did not remove the pane.
        assertTrue(!panes().contains(pane));
    }

    /** Clicks the button of the open dialog that shows the text. */
    static void closeDialog(String text) throws Exception {
        // A one-element array lets the lambda keep the matching dialog for the click below.
        DialogPane[] d = new DialogPane[1];
        // Scans every window for a DialogPane root whose content text equals the given text
        // exactly.
        waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane
                && (d[0] = (DialogPane) w.getScene().getRoot()).getContentText().equals(text)));
        // Clicks the dialog's first button type.
        robot.clickOn(d[0].lookupButton(d[0].getButtonTypes().get(0)));
        WaitForAsyncUtils.waitForFxEvents();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String opened() throws Exception {
        // The browser tests wait for URLs in this file; an empty string while it is absent keeps
        // waitUntil polling.
        File f = new File(System.getProperty("user.home"), "opened-urls.txt");
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    @Test
    @Order(1)
    void myProfileSavesNameDetailsAndAnAvatarThatShowsInTheDrawerAndToContacts() throws Exception {
        Node p = open("#fx_lbProfileItem");
        TextField name = (TextField) p.lookup("#fx_tfUserName");
        // The name field starts as the login, because sign-up gave no separate name.
        waitUntil(() -> ann.equals(name.getText()));
        File avatar = new File(System.getProperty("user.home"), "avatar-" + ann + ".png");
        // A new 40x40 RGB image is all black; it is written as the avatar ann uploads.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", avatar);
        List<SpinnerLocaleObject> locales = SpinnerLocaleObject.getLocales();
        // Index of the first locale with country code NO, used as the country combo's selection
        // index.
        int norway = locales.indexOf(locales.stream().filter(l -> l.getCountryCode().equals("NO")).findFirst().get());
        // interact runs the field changes on the FX thread.
        robot.interact(() -> {
            name.setText("Ann Profile");
            ((ComboBox<?>) p.lookup("#fx_cbCountry")).getSelectionModel().select(norway);
            ((ComboBox<?>) p.lookup("#fx_cbGender")).getSelectionModel().select(1);
            ((TextArea) p.lookup("#fx_taPersonalInfo")).setText("About Ann");
            ((TextField) p.lookup("#fx_tfWeb")).setText("ann.example.org");
        });
        // The file chooser is a native dialog: the test puts the chosen file where setAvatar keeps it.
        Object fragments = field(ClientApplication.getInstance().getM1Project(), "fragmentController");
        // Both reads return the same controller, so the file set here is the one the save uploads.
        Field chosen = field(fragments, "myProfileController").getClass().getDeclaredField("imageFile");
        chosen.setAccessible(true);
        chosen.set(field(fragments, "myProfileController"), avatar);
        robot.clickOn(p.lookup("#fx_lbSave"));
        // Saving closes the editor pane, which marks the end of the save.
        waitUntil(() -> !panes().contains(p));

        String annId = ClientApplication.getInstance().getClientConnector().getUserId();
        ContactInfo seen = bobConnector.getContact(annId);
        // Seen is polled, not fetched again, so this relies on bob's contact object being updated
        // in place.
        waitUntil(() -> bobEvents.contains("contactImageChanged") && seen.getUserDetail("about") != null);
        assertEquals("Ann Profile", seen.getName());
        assertEquals("NO", seen.getUserDetail("country").getValue());
        assertEquals(1, seen.getUserDetail("gender").getValue());
        assertEquals("About Ann", seen.getUserDetail("about").getValue());
        // The avatar must reach bob unchanged, byte for byte.
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), Files.readAllBytes(seen.getImageFile().toPath()));
        // Walks up from the profile item until an ancestor contains the avatar view, which is the
        // drawer header.
        Node drawer = stage.getScene().lookup("#fx_lbProfileItem").getParent();
        while (drawer.lookup("#fx_ivAvatar") == null)
            drawer = drawer.getParent();
        ImageView drawerAvatar = (ImageView) drawer.lookup("#fx_ivAvatar");
        waitUntil(() -> drawerAvatar.getImage() != null);
        assertEquals("Ann Profile", ((Label) drawer.lookup("#fx_lbUserName")).getText());
    }

    @Test
    @Order(2)
    void aChangedEmailIsConfirmedAndReplacesTheOldOne() throws Exception {
        Node p = open("#fx_lbProfileItem");
        TextField email = (TextField) p.lookup("#fx_tfUserEmail");
        // Waits for the address set at sign-up before changing it.
        waitUntil(() -> (ann + "@example.com").equals(email.getText()));
        robot.interact(() -> email.setText("ann.new@example.org"));
        robot.clickOn(p.lookup("#fx_lbSave"));
        // Saving a changed email opens a confirmation pane with a sign-in button; clicking that
        // button brings up the reg6_warning2 dialog.
        waitUntil(() -> top().lookup("#fx_btnSingIn") != null);
        settle();
        robot.clickOn(top().lookup("#fx_btnSingIn"));
        closeDialog(TEXT.getString("reg6_warning2"));
        String annId = ClientApplication.getInstance().getClientConnector().getUserId();
        // Bob's email details must become exactly one entry, the new address, so the old one must
        // be gone.
        waitUntil(() -> bobConnector.getContactInfo(bobConnector.getContact(annId)).getEmailDetails().toString()
                .equals("[ann.new@example.org]"));
        assertEquals(1, ((Map) bobConnector.getContact(annId).getUserDetail("email").getValue()).get("plevel"));
        settle();
    }

    @Test
    @Order(3)
    void theProfileComesBackOnAnotherUsersViewAndAfterARestart() throws Exception {
        // The program restarts as bob; the finally block restarts it as ann even if a check fails,
        // so later tests still run as her.
        startAs(bob);
        try {
            robot.clickOn("#fx_ivContacts");
            Node contacts = stage.getScene().lookup("#fx_lvContacts");
            Node view = stage.getScene().lookup("#fx_pbChatLayout");
            ListCell<?>[] cell = new ListCell<?>[1];
            // Waits for a contact cell that has an item and a rendered graphic; ann is bob's only
            // contact.
            waitUntil(() -> (cell[0] = robot.from(contacts).lookup((ListCell<?> c) -> c.getItem() != null && c.getGraphic() != null)
                    .<ListCell<?>>tryQuery().orElse(null)) != null);
            settle();
            robot.clickOn(cell[0]);
            waitUntil(() -> view.lookup("#fx_tfUserEmail") != null);
            // The country label shows the locale's toString, not its code.
            String norway = SpinnerLocaleObject.getLocales().stream().filter(l -> l.getCountryCode().equals("NO")).findFirst().get().toString();
            waitUntil(() -> norway.equals(((Label) view.lookup("#fx_cbCountry")).getText()));
            assertEquals("Ann Profile", ((Label) view.lookup("#fx_lbUserName")).getText());
            assertEquals("ann.new@example.org", ((Label) view.lookup("#fx_tfUserEmail")).getText());
            assertEquals("ann.example.org", ((Label) view.lookup("#fx_tfWeb")).getText());
        } finally {
            startAs(ann);
        }
        // After the restart the editor must reload what tests 1 and 2 saved.
        Node p = open("#fx_lbProfileItem");
        waitUntil(() -> "About Ann".equals(((TextArea) p.lookup("#fx_taPersonalInfo")).getText()));
        assertEquals("Ann Profile", ((TextField) p.lookup("#fx_tfUserName")).getText());
        assertEquals("ann.new@example.org", ((TextField) p.lookup("#fx_tfUserEmail")).getText());
        assertEquals("ann.example.org", ((TextField) p.lookup("#fx_tfWeb")).getText());
        // The gender index 1 chosen in test 1 is shown as the gender_famale text.
        assertEquals(TEXT.getString("gender_famale"), ((ComboBox<?>) p.lookup("#fx_cbGender")).getValue());
        assertEquals("NO", ((SpinnerLocaleObject) ((ComboBox<?>) p.lookup("#fx_cbCountry")).getValue()).getCountryCode());
        assertTrue(((ImageView) p.lookup("#fx_ivAvatar")).getImage() != null);
        back(p);
    }

    @Test
    @Order(4)
    void balanceIsUnpaidAndTheRatesLinkOpensTheBrowser() throws Exception {
        // A new account shows the drawer_balance text followed by ": 0.00".
        String zero = TEXT.getString("drawer_balance") + ": 0.00";
        waitUntil(() -> zero.equals(((Label) stage.getScene().lookup("#fx_lbUserBalance")).getText()));
        Node p = open("#fx_lbBalanceItem");
        waitUntil(() -> zero.equals(((Label) p.lookup("#fx_lbBalance")).getText()));
        TableView<List<String>> table = (TableView<List<String>>) p.lookup("#fx_tvBalanceTable");
        assertTrue(table.getItems().isEmpty());
        // A history row of a paid account, put in by the test: each column shows its own value.
        List<String> row = List.of("10:00:00 01/12", "1:30", "1.50", "47", "4712345678", "2.0", "Oslo");
        robot.interact(() -> table.getItems().add(row));
        // Column i must show element i of the row.
        for (int i = 0; i < row.size(); i++)
            assertEquals(row.get(i), table.getColumns().get(i).getCellData(0));
        robot.clickOn(p.lookup("#fx_bCheckBalance"));
        // The rates button does not open a pane; the test waits for its URL to be recorded
        // instead.
        waitUntil(() -> opened().contains("http://provider.example/rates"));
        back(p);
    }

    @Test
    @Order(5)
    void activeSessionsListTheDevicesAndTheBugReportIsUploaded() throws Exception {
        Node p = open("#fx_lbSettingsItem");
        TableView<?> online = (TableView<?>) p.lookup("#fx_tvOnlineTable");
        TableView<?> offline = (TableView<?>) p.lookup("#fx_tvOfflineTable");
        // Needs at least one row in each table before reading their first rows.
        waitUntil(() -> !online.getItems().isEmpty() && !offline.getItems().isEmpty());
        // Exactly one separator line among the children of the tables' box.
        assertEquals(1, ((Pane) p.lookup("#fx_vbTabls")).getChildren().stream().filter(n -> n instanceof Line).count());
        // The first online row must begin with this JVM's OS name.
        assertTrue(online.getColumns().get(0).getCellData(0).toString().startsWith(System.getProperty("os.name")));
        assertTrue(offline.getColumns().get(1).getCellData(0).toString().startsWith(TEXT.getString("settings_l5_l4")));

        String id = ClientApplication.getInstance().getClientConnector().getUserId();
        // Uploaded reports are looked for here under names like <userid>_..._client.txt.
        File reports = new File(System.getProperty("user.home"), ".m1/server/uploads/bugreport");
        robot.clickOn(p.lookup("#fx_bSendReport"));
        closeDialog(TEXT.getString("sended_log"));
        File[] sent = reports.listFiles((d, n) -> n.startsWith(id + "_") && n.endsWith("_client.txt"));
        // Exactly one matching file, so a single click uploads exactly one report.
        assertEquals(1, sent.length);
        assertTrue(Files.readString(sent[0].toPath()).contains("userid: " + id));
        back(p);
    }

    @Test
    @Order(6)
    void sipEquipmentShowsTheCredentialsTheServerHolds() throws Exception {
        // A second connector signed in as ann reads the SIP credentials from the server and exits
        // before the screen opens.
        ClientConnector device = user(ann, false, null);
        Map cred = device.getSIPCredentials(false);
        device.onExit();
        Node p = open("#fx_lbSipDeviceItem");
        waitUntil(() -> ann.equals(((Label) p.lookup("#fx_lbUserName")).getText()));
        assertEquals(cred.get("passw"), ((Label) p.lookup("#fx_lbPassword")).getText());
        // The server value has the form address:port, so the two labels are joined with a colon to
        // compare.
        assertEquals(cred.get("server"), ((Label) p.lookup("#fx_lbSipAddress")).getText() + ":" + ((Label) p.lookup("#fx_lbSipPort")).getText());
        assertEquals(1, ClientApplication.SIP_CREDENTIAL_CONN);
        assertEquals(TEXT.getString("sip_label6"), ((Label) p.lookup("#fx_lbStatus")).getText());
        back(p);
    }

    @Test
    @Order(7)
    void sipAccountsAreAddedEnabledAndDeletedAndTheListComesBack() throws Exception {
        Node p = open("#fx_lbSipAccountsItem");
        robot.clickOn(p.lookup("#fx_ivAddAccount"));
        settle();
        // After the add click, the account editor is the last child of the accounts pane.
        Node edit = ((Pane) p).getChildren().get(((Pane) p).getChildren().size() - 1);
        robot.interact(() -> {
            ((TextField) edit.lookup("#fx_lbSipName")).setText("Office");
            ((TextField) edit.lookup("#fx_lbDomain")).setText("sip.example.org");
        });
        robot.clickOn(edit.lookup("#fx_ivSave"));
        ListView<Trunk> list = (ListView<Trunk>) p.lookup("#fx_lvAccounts");
        // A saved account shows as one trunk whose oid starts with sip.
        waitUntil(() -> list.getItems().size() == 1 && list.getItems().get(0).getOid().startsWith("sip"));
        settle();
        // Saving the account again from its editor redraws its row; a click on the box is then one request.
        robot.clickOn(list.lookup("#fx_lbAccountName"));
        settle();
        robot.clickOn(((Pane) p).getChildren().get(((Pane) p).getChildren().size() - 1).lookup("#fx_ivSave"));
        settle();
        // The connector's private id counter, read by reflection, counts outgoing requests.
        AtomicLong requests = (AtomicLong) field(ClientApplication.getInstance().getClientConnector(), "ids");
        long before = requests.get();
        robot.clickOn(list.lookup("#fx_cbAccount"));
        settle();
        // One checkbox click must raise the counter by exactly one.
        assertEquals(before + 1, requests.get());
        waitUntil(() -> ClientApplication.getInstance().getClientConnector().getSIPTrunks().size() == 1);
        back(p);

        Node again = open("#fx_lbSipAccountsItem");
        ListView<Trunk> reloaded = (ListView<Trunk>) again.lookup("#fx_lvAccounts");
        // After reopening, the checkbox must still be ticked, so the enabled state was stored.
        waitUntil(() -> reloaded.lookup("#fx_cbAccount") != null && ((CheckBox) reloaded.lookup("#fx_cbAccount")).isSelected());
        // The trunk's toString gives the account name typed above.
        assertEquals("Office", reloaded.getItems().get(0).toString());
        robot.clickOn(reloaded.lookup("#fx_lbAccountName"));
        settle();
        Node editor = ((Pane) again).getChildren().get(((Pane) again).getChildren().size() - 1);
        assertEquals("sip.example.org", ((TextField) editor.lookup("#fx_lbDomain")).getText());
        // Deleting must empty the connector's SIP accounts and leave the pane with a single child,
        // the editor gone.
        robot.clickOn(editor.lookup("#fx_bDelete"));
        waitUntil(() -> ClientApplication.getInstance().getClientConnector().getSIPAccounts().isEmpty());
        waitUntil(() -> ((Pane) again).getChildren().size() == 1);
        back(again);
    }

    @Test
    @Order(8)
    void inviteAFriendShowsAndCopiesTheReferralLinkOfTheUserId() throws Exception {
        Node p = open("#fx_lbInviteFriendItem");
        String id = ClientApplication.getInstance().getClientConnector().getUserId();
        // The expected link ends in the MD5 of the user id's bytes as 32 lowercase hex digits;
        // %032x restores leading zeros, which BigInteger drops, so a digest starting 0x0a still
        // gives 32 digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(id.getBytes())));
        String link = "http://bonus.referral.example/referal_link/" + md5;
        assertEquals(link, ((Label) p.lookup("#fx_cbCountry")).getText());
        // This button closes the pane and copies the link.
        robot.clickOn(p.lookup("#fx_bGetPhoto"));
        waitUntil(() -> !panes().contains(p));
        String[] copied = new String[1];
        // The system clipboard is read on the FX thread, hence interact.
        robot.interact(() -> copied[0] = Clipboard.getSystemClipboard().getString());
        assertEquals(link, copied[0]);
    }

    @Test
    @Order(9)
    void theDrawerLinksOpenTheBrowserAndLiveTvOpensItsList() throws Exception {
        // These items open the browser instead of a pane, so they are clicked directly; open would
        // wait for a new pane.
        for (String item : new String[] {"#fx_lbInformationItem", "#fx_lbSupportItem", "#fx_lbGamesItem"}) {
            robot.clickOn("#fx_ivMainMenu");
            settle();
            robot.clickOn(item);
            settle();
        }
        waitUntil(() -> opened().contains("http://portal.example/info") && opened().contains("http://portal.example/support")
                && opened().contains("http://portal.example/games"));
        robot.clickOn("#fx_ivMainMenu");
        settle();
        robot.clickOn("#fx_lbLiveTvItem");
        // Live TV shows its list inside the main screen rather than as a pushed pane.
        waitUntil(() -> stage.getScene().lookup("#fx_lvLiveTv").isVisible());
        settle();
        // Closes a dialog left open, if there is one, so it cannot block later tests.
        Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
                .ifPresent(w -> robot.interact(() -> ((Stage) w).close()));
    }

    @Test
    @Order(10)
    void aLostConnectionShowsNotConnectedOnActiveSessions() throws Exception {
        // Ends the program's connection, which is why this test runs last.
        ClientApplication.getInstance().getClientConnector().onExit();
        open("#fx_lbSettingsItem");
        closeDialog("Not Connected");
        // After the disconnect the listener's shared state must read 0.
        assertEquals(0, ClientListener.currentState);
    }
}

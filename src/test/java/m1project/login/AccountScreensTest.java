package m1project.login;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import m1project.M1Project;
import m1project.ProgramTestSupport;
import m1project.connector.ClientApplication;
import m1project.utils.FileLocation;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/** The account jobs run as a user does, from the program's start against the stand-in server. */
class AccountScreensTest {

    /**
     * Every account here shares this password. Only the reset test changes it, on its own account.
     */
    private static final String PASS = "secret123";
    private final FxRobot robot = new FxRobot();

    /** An account made straight through the SDK, signed out again. */
    private static ClientConnector account(String login) throws Exception {
        // The returned connector is signed out but can still call the server, as the reset test
        // does when it tries the old password.
        ClientConnector c = ProgramTestSupport.otherUser(login, PASS);
        c.onExit();
        return c;
    }

    private static void storeLogin(String login, String password) {
        // A connector opened on the storage directory writes the same properties that the program
        // reads at launch.
        ClientConnector c = new ClientConnector(FileLocation.getStorageDirectory(), null, null);
        c.setProperty("login", login);
        c.setProperty("password", password.toCharArray());
    }

    private static ClientConnector connector() {
        return ClientApplication.getInstance().getClientConnector();
    }

    private static String user() {
        ContactInfo user = connector().getUserInfo(false);
        // Before any sign-in there is no user info, so the result is null.
        return user == null ? null : user.getUsername();
    }

    /** Waits for an alert, answers Yes and returns its text. */
    private String yes() throws Exception {
        ProgramTestSupport.waitUntil(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        String text = robot.lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        // The click goes to any node showing "Yes", which is the alert's button while it is open.
        robot.clickOn("Yes");
        return text;
    }

    /** Clicks into a field and puts the text in it (typing each key is slow under the robot). */
    private void fill(Node field, String text) {
        robot.clickOn(field);
        // setText runs on the FX thread. The cast accepts password fields too, since they extend
        // TextField.
        robot.interact(() -> ((TextField) field).setText(text));
    }

    private void fill(String query, String text) {
        fill(robot.lookup(query).query(), text);
    }

    private void signIn(Stage stage, String login, String password) throws Exception {
        fill(ProgramTestSupport.waitForNode(stage, "#fx_etLogin"), login);
        fill("#fx_etPass", password);
        robot.clickOn("#fx_btnSingIn");
    }

    private static ListView<?> list(Stage stage, String id) throws Exception {
        // The main pane is waited for first. lookup then returns the list, or null if it is not in
        // that pane.
        return (ListView<?>) ProgramTestSupport.waitForNode(stage, "#fx_MainPane").lookup(id);
    }

    @Test
    void signUpCreatesTheAccountAndOpensMyProfile() throws Exception {
        // With no stored login the program opens on the welcome screen.
        ProgramTestSupport.forgetLogin();
        Stage stage = ProgramTestSupport.startProgram();
        robot.clickOn(ProgramTestSupport.waitForNode(stage, "#fx_btnSingUp"));
        String login = ProgramTestSupport.newLogin();
        ImageView check = (ImageView) ProgramTestSupport.waitForNode(stage, "#fx_etLogin").getScene().lookup("#fx_ivCheck");
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Each change to the check icon's visibility or image records whether it ran on the FX
        // thread. Exactly two changes are expected, and both must be on that thread.
        robot.interact(() -> {
            check.visibleProperty().addListener(o -> onFxThread.add(Platform.isFxApplicationThread()));
            check.imageProperty().addListener(o -> onFxThread.add(Platform.isFxApplicationThread()));
        });
        fill(ProgramTestSupport.waitForNode(stage, "#fx_etLogin"), login);
        fill("#fx_etPass", PASS);
        ProgramTestSupport.waitForNode(stage, "#fx_ivCheck");
        ProgramTestSupport.waitUntil(() -> onFxThread.size() == 2);
        assertEquals(List.of(true, true), onFxThread);
        fill("#fx_etConfurmPass", PASS);
        fill("#fx_etEmail", login + "@mail.example");
        robot.clickOn("#fx_btnSingIn");
        // A finished sign-up shows this bundle alert. Answering it leads to the profile screen
        // with its save button.
        assertEquals(M1Project.getResource().getString("rec_text_warning"), yes());
        ProgramTestSupport.waitForNode(stage, "#fx_lbSave");
        TextField email = robot.lookup("#fx_tfUserEmail").queryAs(TextField.class);
        ProgramTestSupport.waitUntil(() -> (login + "@mail.example").equals(email.getText()));
        assertEquals(login, user());
        assertEquals(login, connector().getProperty("login"));
    }

    @Test
    void signInStoresTheLoginAndOpensTheMainWindow() throws Exception {
        String login = ProgramTestSupport.newLogin();
        account(login);
        ProgramTestSupport.forgetLogin();
        Stage stage = ProgramTestSupport.startProgram();
        robot.clickOn(ProgramTestSupport.waitForNode(stage, "#fx_btnSingIn"));
        signIn(stage, login, PASS);
        ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
        assertEquals(login, user());
        assertEquals(login, connector().getProperty("login"));
        // The password is stored as a char array, so the arrays are compared element by element.
        assertArrayEquals(PASS.toCharArray(), (char[]) connector().getProperty("password"));
    }

    @Test
    void wrongPasswordSaysWrongLoginOrPassword() throws Exception {
        String login = ProgramTestSupport.newLogin();
        account(login);
        ProgramTestSupport.forgetLogin();
        Stage stage = ProgramTestSupport.startProgram();
        robot.clickOn(ProgramTestSupport.waitForNode(stage, "#fx_btnSingIn"));
        signIn(stage, login, "wrongpass1");
        assertEquals("Wrong login or password", yes());
        // A failed sign-in shows the forgot-password button and leaves the connector with no user
        // id.
        assertTrue(stage.getScene().lookup("#fx_btnFogotPass").isVisible());
        assertEquals(null, connector().getUserId());
    }

    @Test
    void passwordResetSetsTheNewPasswordForSignIn() throws Exception {
        String login = ProgramTestSupport.newLogin();
        ClientConnector other = account(login);
        ProgramTestSupport.forgetLogin();
        Stage stage = ProgramTestSupport.startProgram();
        robot.clickOn(ProgramTestSupport.waitForNode(stage, "#fx_btnSingIn"));
        fill(ProgramTestSupport.waitForNode(stage, "#fx_etLogin"), login);
        robot.clickOn("#fx_btnFogotPass");
        ProgramTestSupport.waitUntil(() -> robot.lookup(".dialog-pane").tryQuery().isPresent());
        // Each dialog row is a box whose second child is the field: e-mail, new password and its
        // repeat, in that order.
        VBox rows = (VBox) robot.lookup(".dialog-pane").queryAs(DialogPane.class).getContent();
        String[] values = {login + "@example.com", "newpass123", "newpass123"};
        for (int i = 0; i < 3; i++)
            fill(((HBox) rows.getChildren().get(i)).getChildren().get(1), values[i]);
        robot.clickOn("Change");
        assertEquals(M1Project.getResource().getString("reg6_warning1"), yes());
        // After the reset the sign-in screen is filled with the new password, so a single click
        // signs in.
        ProgramTestSupport.waitUntil(() -> "newpass123".equals(robot.lookup("#fx_etPass").queryAs(PasswordField.class).getText()));
        robot.clickOn("#fx_btnSingIn");
        ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
        assertEquals(login, user());
        // The old password is now refused, and the server's message says "Forbidden".
        Exception refused = assertThrows(Exception.class, () -> other.signIn(login, PASS.toCharArray()));
        assertEquals("Forbidden", refused.getMessage());
    }

    @Test
    void startWithAStoredLoginSkipsTheWelcomeScreen() throws Exception {
        String login = ProgramTestSupport.newLogin();
        account(login);
        storeLogin(login, PASS);
        // Every scene the stage is given is recorded, so the check can prove the welcome screen
        // never appeared at all.
        Stage stage = FxToolkit.registerPrimaryStage();
        List<Scene> scenes = new ArrayList<>();
        robot.interact(() -> stage.sceneProperty().addListener((o, was, now) -> scenes.add(now)));
        ProgramTestSupport.startProgram();
        ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
        assertEquals(login, user());
        assertFalse(scenes.stream().anyMatch(s -> s != null && s.lookup("#fx_btnSingUp") != null));

        // A wrong stored password makes the next start stop at the sign-in screen, with both
        // stored values already in the fields.
        storeLogin(login, "wrongpass1");
        ProgramTestSupport.startProgram();
        ProgramTestSupport.waitForNode(stage, "#fx_btnFogotPass");
        assertEquals(login, robot.lookup("#fx_etLogin").queryAs(TextField.class).getText());
        assertEquals("wrongpass1", robot.lookup("#fx_etPass").queryAs(PasswordField.class).getText());
    }

    @Test
    void switchUserShowsTheOtherUsersData() throws Exception {
        String first = ProgramTestSupport.newLogin(), second = ProgramTestSupport.newLogin();
        String firstPeer = ProgramTestSupport.newLogin(), secondPeer = ProgramTestSupport.newLogin();
        // Each invitation gives its user one contact and one session with that peer, as show()
        // checks.
        invite(first, firstPeer);
        invite(second, secondPeer);
        storeLogin(first, PASS);
        Stage stage = ProgramTestSupport.startProgram();
        ListView<?> contacts = list(stage, "#fx_lvContacts"), sessions = list(stage, "#fx_lvSessions");
        ProgramTestSupport.waitUntil(() -> show(contacts, sessions, firstPeer));

        exit(stage);
        // The sign-in screen reached by exit has these fixed window sizes.
        assertEquals(1200, stage.getWidth());
        assertEquals(694, stage.getHeight());
        // The fields still hold the first user's login and password, so one click signs that user
        // back in.
        robot.clickOn("#fx_btnSingIn");
        ProgramTestSupport.waitForNode(stage, "#fx_lvSessions");
        assertEquals(first, user());

        exit(stage);
        // The second user signs in through the same fields on the same stage. The lists are then
        // read again until they hold only that user's peer.
        signIn(stage, second, PASS);
        ProgramTestSupport.waitUntil(() -> second.equals(user()));
        ProgramTestSupport.waitUntil(() -> show(contacts, sessions, secondPeer));
    }

    /** Both lists show just the peer, read on the FX thread (a sign-out leaves them without items until refilled). */
    private static boolean show(ListView<?> contacts, ListView<?> sessions, String peer) throws Exception {
        // The check runs on the FX thread and get() waits for its answer. It is true only when the
        // contacts are exactly the peer and the single session's first party is the peer.
        return WaitForAsyncUtils.asyncFx(() -> contacts.getItems() != null && sessions.getItems() != null
                && names(contacts).equals(List.of(peer)) && sessions.getItems().size() == 1
                && ((SessionInfo) sessions.getItems().get(0)).getParties().get(0).getUsername().equals(peer)).get();
    }

    /** The drawer's exit item, which leads to the login screen. */
    private void exit(Stage stage) throws Exception {
        robot.clickOn(ProgramTestSupport.waitForNode(stage, "#fx_ivMainMenu"));
        // The pause lets the drawer open. The scroll then brings the exit item into reach below
        // the profile item.
        robot.sleep(700);
        robot.moveTo("#fx_lbProfileItem").scroll(6, VerticalDirection.DOWN);
        robot.clickOn("#fx_lbExitItem");
        // The forgot-password button marks the sign-in screen.
        ProgramTestSupport.waitForNode(stage, "#fx_btnFogotPass");
    }

    private static void invite(String login, String peer) throws Exception {
        ClientConnector user = ProgramTestSupport.otherUser(login, PASS);
        ClientConnector other = ProgramTestSupport.otherUser(peer, PASS);
        user.inviteContact(user.getContactInfo(other.getUserId()), "Hello");
        // Both accounts are signed out so that the program can sign in as either of them.
        user.onExit();
        other.onExit();
    }

    private static List<String> names(ListView<?> list) {
        List<String> names = new ArrayList<>();
        for (Object c : list.getItems())
            names.add(((ContactInfo) c).getUsername());
        return names;
    }
}

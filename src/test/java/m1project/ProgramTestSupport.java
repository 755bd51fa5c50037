package m1project;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.stage.Stage;

import m1project.connector.ClientApplication;
import m1project.utils.FileLocation;

import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;

/** Starts the program as its launcher does, against the stand-in server the connector starts itself. */
public class ProgramTestSupport {

    private static int users;

    /** A login no earlier run has used. */
    public static String newLogin() {
        return "user" + Long.toString(System.nanoTime() % 1000000000L, 36) + (users++);
    }

    /** Forgets the stored login, so the program starts at the welcome screen. */
    public static void forgetLogin() {
        new File(FileLocation.getStorageDirectory(), "client.properties.ser").delete();
    }

    /** Starts M1Project on the toolkit's primary stage and returns the stage. */
    public static Stage startProgram() throws Exception {
        if (ClientApplication.getInstance().getClientConnector() != null)
            ClientApplication.getInstance().getClientConnector().onExit();
        // The previous instance's ActionsThread would otherwise take this one's queued actions.
        M1Project old = ClientApplication.getInstance().getM1Project();
        java.lang.reflect.Field actions = M1Project.class.getDeclaredField("actionsThread");
        actions.setAccessible(true);
        if (old != null && actions.get(old) != null)
            ((ActionsThread) actions.get(old)).stop();
        Stage stage = FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(M1Project.class);
        return stage;
    }

    /** The node with the id in the stage's scene, once it shows. */
    public static Node waitForNode(Stage stage, String id) throws Exception {
        Node[] found = new Node[1];
        waitUntil(() -> stage.getScene() != null && (found[0] = stage.getScene().lookup(id)) != null && found[0].isVisible());
        return found[0];
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** A second user's connector, signed in straight through the SDK, with listeners that do nothing. */
    public static ClientConnector otherUser(String login, String password) throws Exception {
        ClientEventListener quiet = (ClientEventListener) Proxy.newProxyInstance(ProgramTestSupport.class.getClassLoader(),
                new Class<?>[] {ClientEventListener.class}, (proxy, method, args) -> null);
        File folder = new File(FileLocation.getStorageDirectory(), "other-" + login);
        ClientConnector connector = new ClientConnector(folder, quiet, null);
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("login", login);
        data.put("passw", password);
        data.put("email", login + "@example.com");
        data.put("create", true);
        connector.signUp(data);
        connector.signIn(login, password.toCharArray());
        return connector;
    }
}

/*
 * JavaFX entry point that loads the string bundle, builds the start, login, registration and main
 * chat scenes from FXML, and swaps them on one shared Stage. init picks a ResourceBundle for the
 * default locale, with an en_US fallback. start installs the close handler and the default
 * exception logger, shows the splash scene, creates the FragmentController, starts connector
 * creation on a background thread and adds the tray icon. Client broadcasts arrive through
 * actionBroadcast: scene-changing actions are handled here and the rest are queued on
 * ActionsThread for the FragmentController. The first gotoFragmentScene builds the chat scene and
 * starts ActionsThread; later calls reuse that scene.
 */
package m1project;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.ImageIcon;

import m1project.connector.ClientApplication;
import m1project.connector.listeners.GUIClientListener;
import m1project.fragments.FragmentController;
import m1project.login.FirstSceneController;
import m1project.login.LoginSceneController;
import m1project.login.RegistrationSceneController;
import m1project.utils.BroadcastContacts;

import smile.util.Utils;

public class M1Project extends Application implements GUIClientListener {

    /**
     * Static so that controllers and static helpers such as showAlert reach the window through
     * getStage; assigned in start.
     */
    public static Stage parentWindow;
    /**
     * Assigned in init, which runs before start, so every loader and alert in this class finds it
     * set.
     */
    public static ResourceBundle bundles;

    /**
     * Numbered choices for currentSetSession, which starts at SET_SESSION_M1 (0).
     */
    public static int SET_SESSION_M1 = 0;
    public static int SET_SESSION_BUSINESS = 1;
    public static int SET_SESSION_BONUSES = 2;
    public static int SET_SESSION_OTHER = 3;
    public static int currentSetSession = SET_SESSION_M1;

    private FragmentController fragmentController;
    /**
     * Assigned only by the first gotoFragmentScene. addAction is static, so calling it through
     * this field works even while the field is null. Commands sent before then wait in the shared
     * list until the thread starts.
     */
    private ActionsThread actionsThread;
    /**
     * Built once and then reused, so returning to the chat keeps its nodes and resize listeners.
     */
    private Scene fragmentScene;
    private LoginSceneController loginController;

    /**
     * The class of the running Application, assigned in start.
     */
    private static Class mainClazz;

    public static Class  getMainClazz(){
        return mainClazz;
    }

    public static Stage getStage(){
        return parentWindow;
    }

    public static ResourceBundle getResource(){
        return bundles;
    }

    /**
     * Adds a tray icon with two menu items: one restores and focuses the window, the other tells
     * the connector to exit and ends the JVM. It does nothing where the system tray is
     * unsupported. The AWT menu callbacks move to the FX thread through runLater before they touch
     * the Stage.
     */
    private void setTrayIcon(){
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            BufferedImage bImage = ClientApplication.getInstance().getImageCache().getPngImage("logo_small_color.png");

            // Two temporary TrayIcons report the size the platform uses for this image, and the
            // image is then scaled to that width and height.
            int trayIconWidth = new TrayIcon(bImage).getSize().width;
            int trayIconHeight = new TrayIcon(bImage).getSize().height;
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                }
            };

            PopupMenu popup = new PopupMenu();

            MenuItem defaultItem = new MenuItem(bundles.getString("notify"));
            defaultItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            getStage().setIconified(false);
                            getStage().show();
                            getStage().toFront();
                            getStage().requestFocus();
                        }
                    });
                }
            });
            popup.add(defaultItem);

            defaultItem = new MenuItem(bundles.getString("init_error_no"));
            defaultItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            if(ClientApplication.getInstance().getClientConnector() != null){
                                ClientApplication.getInstance().getClientConnector().onExit(true);
                            }
                            System.exit(0);
                        }
                    });
                }
            });
            popup.add(defaultItem);

            // The tooltip text comes from the "main_menu_1" bundle key.
            TrayIcon trayIcon = new TrayIcon(bImage.getScaledInstance(trayIconWidth, trayIconHeight, java.awt.Image.SCALE_DEFAULT), bundles.getString("main_menu_1"), popup);

            trayIcon.addActionListener(listener);

            try {
                // If adding the icon fails, the trace is printed and the application keeps running
                // without a tray icon.
                tray.add(trayIcon);
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the FXML and builds the scene on the calling thread, and posts only setScene and show
     * to the FX thread. Each call creates a new controller; the login and registration methods
     * follow the same pattern.
     */
    public void gotoFirstScene() throws Exception{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/login/firstscene.fxml"));
        FirstSceneController firstSceneController = new FirstSceneController(this);

        loader.setController(firstSceneController);
        loader.setResources(bundles);

        VBox root = loader.load();

        Scene newScene = new Scene(root);
        Platform.runLater(new Runnable() {
            @Override public void run() {
                try {
                    parentWindow.setScene(newScene);
                    parentWindow.show();
                } catch (Exception ex) {
                    Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Needs fragmentController, which start creates.
     */
    public void clearData(){
        fragmentController.clear();
    }

    public void gotoLoginScene() throws Exception{
        gotoLoginScene(false);
    }
    /**
     * With reLogin the window is resized to 1200 by 694 on the calling thread before loading, and
     * the flag is also passed to the controller.
     */
    public void gotoLoginScene(boolean reLogin) throws Exception{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/login/login.fxml"));

        if (reLogin){
            parentWindow.setWidth(1200);
            parentWindow.setHeight(694);
        }

        // Kept in a field and replaced on every call.
        loginController  = new LoginSceneController(this, reLogin);

        loader.setController(loginController);
        loader.setResources(bundles);

        BorderPane root = loader.load();

        Scene newScene = new Scene(root);
        Platform.runLater(new Runnable() {
            @Override public void run() {
                try {
                    parentWindow.setScene(newScene);
                    parentWindow.show();
                } catch (Exception ex) {
                    Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    public void gotoRegistrationScene() throws Exception{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/login/registration.fxml"));
        RegistrationSceneController registrationController = new RegistrationSceneController(this);

        loader.setController(registrationController);
        loader.setResources(bundles);

        BorderPane root = loader.load();

        Scene newScene = new Scene(root);
        Platform.runLater(new Runnable() {
            @Override public void run() {
                try {
                    parentWindow.setScene(newScene);
                    parentWindow.show();
                } catch (Exception ex) {
                    Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    public void setWidth(double width){
        parentWindow.setWidth(width);
    }
    /**
     * fragmentController is the same object on every call. Each call gives it a new loader, but
     * load runs only while fragmentScene is null.
     */
    public void gotoFragmentScene(boolean isNewRegistration) throws Exception{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/fragment.fxml"));

        fragmentController.setLoader(loader);
        loader.setController(fragmentController);
        loader.setResources(bundles);

        if(fragmentScene == null){
            StackPane fragment = loader.load();
            fragmentScene = new Scene(fragment);

            // Each listener passes the new value for the side that changed and reads the other
            // side from the scene, so resize always gets both dimensions. Each change is also
            // printed.
            fragmentScene.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
                    fragmentController.resize(newSceneWidth.doubleValue(), fragmentScene.getHeight());
                    System.out.println("Height: " + fragmentScene.getHeight() + " newSceneWidth: " + newSceneWidth);
                }
            });
            fragmentScene.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) {
                    System.out.println("newSceneHeight: " + newSceneHeight + " Width: " + fragmentScene.getWidth());
                    fragmentController.resize(fragmentScene.getWidth(), newSceneHeight.doubleValue());
                }
            });
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    try {
                        parentWindow.setScene(fragmentScene);
                        parentWindow.show();
                    } catch (Exception ex) {
                        Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            // Created here only once, after the scene exists; initLines gets the same controller.
            actionsThread = new ActionsThread(fragmentController);
            ClientApplication.getInstance().initLines(fragmentController);
        } else {
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    try {
                        parentWindow.setScene(fragmentScene);
                        parentWindow.show();
                    } catch (Exception ex) {
                        Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        }
        // A new registration waits 500 ms on the calling thread and then opens the profile;
        // otherwise the user data is initialised.
        if (isNewRegistration){
            Thread.sleep(500);
            fragmentController.setNewRegistration();
            fragmentController.onMyProfileCall();
        } else {
            fragmentController.initUser();
        }
    }

    /**
     * A message starting with "%" is treated as a bundle key, so "%notify" shows
     * bundles.getString("notify"). The error alert has a single YES button and blocks its FX task
     * until it is dismissed; the result is not acted on.
     */
    public static void showAlert(String message){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String mess = message;
                if(mess.startsWith("%")){
                    mess = bundles.getString(mess.substring(1));
                }
                Alert alert = new Alert(Alert.AlertType.ERROR, mess, ButtonType.YES);
                alert.setResizable(true);
                alert.showAndWait();
                if (alert.getResult() == ButtonType.YES) {
                } else if (alert.getResult() == ButtonType.CLOSE) {
                }
            }
        });
    }

    @Override
    public void init() throws Exception {
        Locale locale = Locale.getDefault();
        String lang = locale.getDisplayLanguage();
        String country = locale.getDisplayCountry();

        try {
            ClientApplication.toLog(this.getClass().getSimpleName(), "loadView lang=" + lang + " country=" + country + " country=" + locale.getCountry() + " locale=" + locale);
            bundles = ResourceBundle.getBundle("bundles.strings", locale);
            ClientApplication.toLog(this.getClass().getSimpleName(), "loadView lang=" + lang + " country=" + country + " string=" + bundles.getString("start_button_label2"));
        } catch (Exception ex) {
            bundles = ResourceBundle.getBundle("bundles.strings", new Locale("en", "US"));
            ClientApplication.toLog(this.getClass().getSimpleName(), "loadView lang=" + lang + " country=" + country + " string=" + bundles.getString("start_button_label2"));
        }
    }
    @Override
    public void start(Stage stage) throws Exception {
        this.parentWindow = stage;
        // The log file is closed and the connector exits only when a connector exists; the JVM
        // exits in either case.
        this.parentWindow.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override public void handle(WindowEvent we) {
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        if(ClientApplication.getInstance().getClientConnector() != null){
                            ClientApplication.getInstance().closeLogFile();
                            ClientApplication.getInstance().getClientConnector().onExit(true);
                        }
                        System.exit(0);
                    }
                });
            }
        });

        mainClazz = getClass();
        // Uncaught exceptions on threads without their own handler go to the client log through
        // showError instead of standard error.
        Thread.setDefaultUncaughtExceptionHandler(M1Project::showError);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/login/main_scene.fxml"));
        loader.setResources(bundles);

        BorderPane root = loader.load();

        ClientApplication.getInstance().setM1Project(this);
        ClientApplication.getInstance().setGUIListener(this);

        Map<String, Object> fxmlNamespace = loader.getNamespace();

        ImageView fx_imgLogo = (ImageView)fxmlNamespace.get("fx_imgLogo");

        // The SVG logo replaces the FXML image only when the cache returns one.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("logo_mobile_one_big.svg", false);
        if(img != null){
            fx_imgLogo.setImage(img);
        }

        Scene newScene = new Scene(root);
        Platform.runLater(new Runnable() {
            @Override public void run() {
                try {
                    parentWindow.setScene(newScene);
                    parentWindow.show();
                } catch (Exception ex) {
                    Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // Created before the connector thread starts. DATA_LOADED still checks it for null.
        fragmentController  = new FragmentController(this, bundles);

        // Connector creation runs off the FX thread, and its start and end times are logged in
        // milliseconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClientApplication.toLog(this.getClass().getSimpleName(),  (System.currentTimeMillis()) + " createClientConnector: start");
                try {
                    ClientApplication.getInstance().createClientConnector();
                } catch (Exception ex) {
                    Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                }
                ClientApplication.toLog(this.getClass().getSimpleName(), (System.currentTimeMillis()) + " createClientConnector: done");
            }
        }).start();

	    parentWindow.getIcons().add(new javafx.scene.image.Image("/resources/svg/ic_launcher.png"));
        setTrayIcon();
    }

    /**
     * Writes the full stack trace into a string and logs it under "Error:"; the thread argument is
     * not used.
     */
    private static void showError(Thread t, Throwable e) {
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        ClientApplication.toLog("Error:", stackTrace.toString());
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void actionBroadcast(String action) {
        if(BroadcastContacts.activityNewInstance.equals(action)){
            try {
                gotoFirstScene();
            } catch (Exception ex) {
                Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if(BroadcastContacts.REGISTERED_APP.equals(action)){
            try {
                gotoFragmentScene(false);
            } catch (Exception ex) {
                Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if(BroadcastContacts.NOT_REGISTERED_APP.equals(action)){
            try {
                gotoLoginScene();
            } catch (Exception ex) {
                Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            actionBroadcast(action, new HashMap());
        }
    }

    @Override
    public void actionBroadcast(String action, Map data) {
        // Every branch runs on the FX thread. DATA_LOADED needs "mode" as an Integer; a missing
        // key makes the unboxing throw before initUser. After INIT_OK, initUser runs once inside
        // gotoFragmentScene(false) and again here.
        Platform.runLater(new Runnable() {
            @Override public void run() {
                if(BroadcastContacts.DATA_LOADED.equals(action)){
                    int mode = (Integer)data.get("mode");
                    if(fragmentController != null){
                        fragmentController.initUser();
                    }
                } else if(BroadcastContacts.INIT_ERROR.equals(action)){
                    try {
                        gotoLoginScene();
                    } catch (Exception ex) {
                        Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if(BroadcastContacts.INIT_OK.equals(action)){
                    try {
                        gotoFragmentScene(false);
                        if(fragmentController != null){
                            fragmentController.initUser();
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    actionsThread.addAction(action, data);
                }
            }
        });
    }

    /**
     * Tries the PNG and then the GIF of the same name under resources/svg. For "chat",
     * "resources/svg/chat.png" is tried before "resources/svg/chat.gif". Returns null when
     * neither is found or loading throws. The log shows only the PNG path.
     */
    public static ImageIcon getImageIcon(String img){
        ImageIcon icon = null;
        try {
            // Class loader paths have no leading slash, unlike the Class.getResource paths used
            // for the FXML files above.
            ClassLoader loader = Utils.class.getClassLoader();

            String path = "resources/svg/" + img + ".png";
            URL url =  loader.getResource(path);
            if(url == null){
                url = loader.getResource("resources/svg/" + img + ".gif");
            }
            if(url != null){
                icon = new ImageIcon(url);
            }

            ClientApplication.toLog("M1Project", "getImageIcon path=" + path + " \"" + img + "\" icon=" + icon);
        } catch (Exception e){
            e.printStackTrace();
        }

        return icon;
    }
}

/*
 * Drives a slide-in JavaFX panel that lists the user's device sessions in two tables, signed in
 * and signed out, and uploads a bug report built from the local log. initialize sets up the
 * panel's sizes, back icon and report button, then builds the table columns and starts a
 * background fetch of the connector's device list. The fetched rows reach the tables only through
 * Platform.runLater. The two Transition fields animate the panel's width and horizontal shift;
 * showPane and hidePane start them only when neither is running, and the end of hiding removes the
 * last pane from the FragmentController. The report button starts sendLog on its own thread;
 * sendLog sets isSending while it runs, and the button ignores clicks while that flag is set.
 */
package m1project.mainmenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.util.Duration;

import m1project.M1Project;
import m1project.connector.ClientApplication;
import m1project.connector.listeners.ClientListener;
import m1project.fragments.FragmentController;

import smile.cti.client.ClientConnector;
import smile.util.Utils;

public class ActiveSessionsController implements Initializable {

    /**
     * Full open width of the panel in pixels, shared by both transitions. For example, at frac 0.4
     * of hiding the width is 900 × 0.6 = 540 and translateX is -900 + 540 = -360.
     */
    private int expandedWidth = 900;
    private ResourceBundle bundles;

    /**
     * Closes the panel in 250 ms: frac 0 gives full width with no shift, and frac 1 gives width 0
     * with translateX -900. The onFinished handler set in initialize acts once this ends.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        @Override
        @SuppressWarnings("override")
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * Opens the panel in 500 ms, the mirror of hideSidebar: frac 0 starts at width 0 shifted by
     * -900, and frac 1 ends at width 900 with no shift.
     */
    final Animation showSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(500));
        }

        @Override
        @SuppressWarnings("override")
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    private FragmentController fragmentController;
    /**
     * True while sendLog is building and uploading a report; the report button returns early while
     * it is set.
     */
    boolean isSending = false;

    public ActiveSessionsController(FragmentController fragmentController_) {
        fragmentController = fragmentController_;
    }

    /**
     * Plays the opening slide only when neither animation is running and the panel is hidden, so
     * calls during a slide do nothing. The panel is made visible before the slide so its growth is
     * drawn.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }
    }

    /**
     * Uses the same guard, but for a visible panel. The visible flag is never cleared here; once
     * the slide ends, hideSidebar's onFinished handler removes the pane instead.
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && fx_sbMainMenuPanel.isVisible()) {
            hideSidebar.play();
        }
    }

    @Override
    @SuppressWarnings("override")
    public void initialize(URL url, ResourceBundle rb) {

        bundles = rb;

        // These bindings make the box and both tables follow the panel's preferred width while the
        // transitions change it, and make the box follow the panel's preferred height.
        fx_vbTabls.prefWidthProperty().bind(fx_sbMainMenuPanel.prefWidthProperty());
        fx_vbTabls.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
        fx_tvOnlineTable.prefWidthProperty().bind(fx_vbTabls.prefWidthProperty());
        fx_tvOfflineTable.prefWidthProperty().bind(fx_vbTabls.prefWidthProperty());
        
        // When the cache returns no image, the back ImageView is left as loaded.
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null)
            fx_ivBack.setImage(img);

        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            @SuppressWarnings("override")
            public void handle(MouseEvent event) {
                hidePane();
            }
        });
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            @SuppressWarnings("override")
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });
        // One horizontal line at child index 1, directly after the box's first child; it spans the
        // box's width, following each width change.
        final Line line = new Line();
        line.setStartX(0);
        line.setStartY(0);
        line.setEndY(0);
        line.setStyle("-fx-stroke: black" + ";" + "-fx-background-color: #272a31;");
        // Inserting at index 1 needs the box to hold at least one child already, or the children
        // list throws IndexOutOfBoundsException.
        fx_vbTabls.getChildren().add(1, line);
        // The line's end starts at 0, so it has zero length until the first width change sets
        // endX.
        fx_vbTabls.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                line.setEndX(newValue.doubleValue());
            }
        });

        // Clicks are ignored while a report is in progress. Otherwise sendLog runs on a new
        // thread, keeping its file work and upload off the FX application thread.
        fx_bSendReport.setOnAction(event
                -> {
            if (isSending) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendLog();
                }
            }).start();
        });

        // initTable runs synchronously before setSessions starts its thread, so the columns and
        // their cell factories exist before any items arrive.
        initTable();
        setSessions();
    }

    private void initTable() {
        // Both tables get the same three columns, filled by PropertyValueFactory through the
        // Session getters getDevinfo, getTime and getIp. Only the device column has header text,
        // taken from the resource bundle. Sorting is turned off so rows keep the newest-first
        // order that setSessions gives them.
        TableColumn devinfoColumn = new TableColumn(fragmentController.getResource().getString("settings_level1_l5"));
        devinfoColumn.setCellValueFactory(new PropertyValueFactory<Session, String>("devinfo"));
        devinfoColumn.setSortable(false);

        TableColumn timeColumn = new TableColumn("");
        timeColumn.setCellValueFactory(new PropertyValueFactory<Session, String>("time"));
        timeColumn.setSortable(false);

        TableColumn ipColumn = new TableColumn("");
        ipColumn.setCellValueFactory(new PropertyValueFactory<Session, String>("ip"));
        ipColumn.setSortable(false);

        fx_tvOnlineTable.getColumns().addAll(devinfoColumn, timeColumn, ipColumn);

        TableColumn offlineDevinfoColumn = new TableColumn(fragmentController.getResource().getString("settings_level1_l5_"));
        offlineDevinfoColumn.setCellValueFactory(new PropertyValueFactory<Session, String>("devinfo"));
        offlineDevinfoColumn.setSortable(false);

        TableColumn offlineTimeColumn = new TableColumn("");
        offlineTimeColumn.setCellValueFactory(new PropertyValueFactory<Session, String>("time"));
        offlineTimeColumn.setSortable(false);

        TableColumn offlineIpColumn = new TableColumn("");
        offlineIpColumn.setCellValueFactory(new PropertyValueFactory<Session, String>("ip"));
        offlineIpColumn.setSortable(false);

        fx_tvOfflineTable.getColumns().addAll(offlineDevinfoColumn, offlineTimeColumn, offlineIpColumn);

        // Constrained resizing divides each table's width among its three columns, and that width
        // is bound to the animated panel.
        fx_tvOnlineTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        fx_tvOfflineTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        fx_tvOnlineTable.setEditable(false);
        fx_tvOfflineTable.setEditable(false);
    }

    /**
     * Runs the device query on a new thread. Each device map becomes one Session whose lTime and
     * label come from the later of its sign-in and sign-out times, with equal times counted as
     * signed out. The sessions are sorted newest first, split by isIn into the two lists, and
     * handed to the tables together on the FX thread.
     */
    private void setSessions() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map> devices = ClientApplication.getInstance().getClientConnector().getDevices();

                    final ObservableList<Session> itemsOffline = FXCollections.observableArrayList();
                    final ObservableList<Session> itemsOnline = FXCollections.observableArrayList();
                    List<Session> sessions = new ArrayList<>();
                    for (Map device : devices) {
                        // Missing times become -1. A non-numeric value throws ClassCastException,
                        // which ends the whole fetch in the outer catch.
                        Long signinTime = device.get("signin") == null ? -1 : ((Number) device.get("signin")).longValue();
                        Long signoutTime = device.get("signout") == null ? -1 : ((Number) device.get("signout")).longValue();
                        Session session = new Session();
                        session.setDevinfo((String) device.get("devinfo"));
                        session.setIp((String) device.get("address"));                        
                        // A session is online when a sign-in exists and either there is no
                        // sign-out or the sign-out is earlier. Example: signin 200 and signout 150
                        // give 150 - 200 < 0, so the session is online with lTime 200; signin 100
                        // and signout 150 go to the else branch, offline with lTime 150. A device
                        // with neither time matches no branch, so it keeps lTime -1, no time text
                        // and isIn false, and lands in the offline table.
                        if (device.get("signin") != null && (device.get("signout") == null || signoutTime - signinTime < 0)) {
                            String time = "";
                            try {
                                // lTime is set before formatting, so if getDateString throws, the
                                // session still sorts by its time and its label is just the prefix
                                // followed by ': '.
                                session.setLTime(signinTime);
                                time = ClientApplication.getInstance().getDateString(signinTime);
                            } catch (Exception ex) {
                                Logger.getLogger(ActiveSessionsController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            time = fragmentController.getResource().getString("settings_l5_l3") + ": " + time;
                            session.setTime(time);
                            session.setIn(true);
                        } else if (device.get("signout") != null) {
                            String time = "";
                            try {
                                session.setLTime(signoutTime);
                                time = ClientApplication.getInstance().getDateString(signoutTime);
                            } catch (Exception ex) {
                                Logger.getLogger(ActiveSessionsController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            time = fragmentController.getResource().getString("settings_l5_l4") + ": " + time;
                            session.setTime(time);
                            session.setIn(false);
                        }
                        sessions.add(session);
                    }

                    // Sorting before the split lets each table keep the newest-first order. A
                    // session with lTime -1 sorts after any session with a non-negative time.
                    Collections.sort(sessions);
                    for (Session session : sessions) {
                        if (session.isIn()) {
                            itemsOnline.add(session);
                        } else {
                            itemsOffline.add(session);
                        }
                    }

                    System.err.println("fx_tvOnlineTable size=" + itemsOnline.size());
                    System.err.println("fx_tvOfflineTable size=" + itemsOffline.size());
                    // Both item lists are built off the FX thread and swapped in together on it,
                    // replacing the tables' previous items.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fx_tvOnlineTable.setItems(itemsOnline);
                            fx_tvOfflineTable.setItems(itemsOffline);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // These two messages mean the connection is gone. The listener state is set
                    // to offline unless it already is, and an alert is shown; failures in that
                    // handling are swallowed. Every exception is still passed to errorToLog.
                    if ("NotConnected".equals(e.getMessage())
                            || "socket closed".equals(e.getMessage())) {
                        try {
                            if (ClientListener.currentState != ClientConnector.OFFLINE) {
                                ClientApplication.getInstance().getClientListener().stateChanged(ClientConnector.OFFLINE);
                            }
                            M1Project.showAlert("Not Connected");
                        } catch (Exception es) {
                        }
                    }
                    ClientApplication.errorToLog(e);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    @FXML
    private BorderPane fx_sbMainMenuPanel;

    @FXML
    private ImageView fx_ivBack;

    @FXML
    private TableView fx_tvOnlineTable;

    @FXML
    private TableView fx_tvOfflineTable;

    @FXML
    private VBox fx_vbTabls;

    @FXML
    private Button fx_bSendReport;

    /**
     * Row model for both tables. PropertyValueFactory reads the public getters for the devinfo,
     * time and ip columns, lTime orders the rows, and in picks the table. The constructor is
     * private, so only code in the enclosing controller creates rows.
     */
    public class Session implements Comparable {

        private final SimpleStringProperty time = new SimpleStringProperty();
        private final SimpleStringProperty ip = new SimpleStringProperty();
        private final SimpleStringProperty devinfo = new SimpleStringProperty();
        /**
         * Stays -1 unless setSessions stores a sign-in or sign-out time.
         */
        private long lTime = -1;
        private boolean in;

        private Session() {
        }

        public void setDevinfo(String value) {
            devinfo.set(value);
        }

        public void setTime(String value) {
            time.set(value);
        }

        public void setIp(String value) {
            ip.set(value);
        }

        public String getDevinfo() {
            return devinfo.get();
        }

        public String getTime() {
            return time.get();
        }

        public String getIp() {
            return ip.get();
        }

        public void setLTime(long t) {
            lTime = t;
        }

        public long getLTime() {
            return lTime;
        }

        public void setIn(boolean is) {
            in = is;
        }

        public boolean isIn() {
            return in;
        }

        /**
         * A larger lTime sorts first, giving newest-first order; equal times compare as equal.
         */
        @Override
        public int compareTo(Object o) {
            return Long.compare(((Session) o).getLTime(), this.getLTime());
        }
    }

    /**
     * Queues a resizable warning with the settings_log_l2 text and a single YES button onto the FX
     * thread, so it can be called from any thread. showAndWait blocks that queued task until the
     * alert closes.
     */
    private void onRemoveAccount() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(Alert.AlertType.WARNING, bundles.getString("settings_log_l2"), ButtonType.YES);
                alert.setResizable(true);
                alert.showAndWait();
                if (alert.getResult() == ButtonType.YES) {
                }
            }
        });
    }

    /**
     * sendLog calls this from its background thread after an upload, so the confirmation alert is
     * queued onto the FX thread with runLater.
     */
    private void onSendLog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(Alert.AlertType.WARNING, bundles.getString("sended_log"), ButtonType.YES);
                alert.setResizable(true);
                alert.showAndWait();
                if (alert.getResult() == ButtonType.YES) {
                }
            }
        });

    }

    /**
     * Returns at once, leaving isSending untouched, when there is no application instance or
     * connector. The report holds a header with the date, OS name, user id and login, followed by
     * every line of .m1/log.txt under the home folder. If that log cannot be read, the IOException
     * is printed and the report keeps only its header. isSending is cleared at the end, whatever
     * failed in between.
     */
    private void sendLog() {
        if (ClientApplication.getInstance() == null || ClientApplication.getInstance().getClientConnector() == null) {
            return;
        }
        isSending = true;
        String os = System.getProperty("os.name").toLowerCase();
        String name = "";
        // On Windows, Utils.setWindowsAllPermissions is called on the bin folder under the working
        // directory, and the log path uses backslashes; other systems use slashes.
        if (os.indexOf("windows") != -1) {
            File bindir = new File(System.getProperty("user.dir"), "bin");
            Utils.setWindowsAllPermissions(bindir);
            name = "\\"
                    + ".m1" + "\\log.txt";
        } else {
            name = "/"
                    + ".m1" + "/log.txt";
        }
        String fileName = ClientApplication.getInstance().getClientConnector().getUserId()
                + "_Client";
        try {
            // createTempFile puts a generated part between the prefix and .txt. The prefix always
            // ends in '_Client', so it meets the three-character minimum even for a short user id.
            // The file is deleted when the JVM exits.
            File file = File.createTempFile(fileName, ".txt",
                    new File(System.getProperty("user.home")));
            file.deleteOnExit();
            FileWriter writer = null;
            BufferedReader breader = null;
            try {
                writer = new FileWriter(file);

                writer.write("Date: "
                        + DateFormat.getDateTimeInstance().format(
                                Calendar.getInstance().getTime()) + "\n");
                writer.write("------------------------------------\n");
                writer.write("Os version: " + System.getProperty("os.name").toLowerCase() + "\n");
                writer.write("------------------------------------\n");
                writer.write("userid: " + ClientApplication.getInstance().getClientConnector().getUserId() + "\n");
                writer.write("login: " + ClientApplication.getInstance().getClientConnector().getUserInfo(false) + "\n");
                writer.write("Description:\n");
                writer.write("------------------------------------\n");
                
                char[] buffer = new char[10000];

                try {
                    breader = new BufferedReader(new FileReader(new File(System.getProperty("user.home") + name)));
                    String line;
                    int lines = 0;
                    while ((line = breader.readLine()) != null) {
                        writer.write(line + "\n");
                        lines++;
                    }
                    System.err.println("lines=" + lines);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Closing flushes the report to disk before the file is passed to sendFile below.
                writer.close();
            } catch (IOException e) {
                ClientApplication.errorToLog(e);
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e1) {
                        ClientApplication.errorToLog(e1);
                    }
                }
                if (breader != null) {
                    try {
                        breader.close();
                    } catch (IOException e1) {
                        ClientApplication.errorToLog(e1);
                    }
                }
            }
            try {
                if (ClientApplication.getInstance().getClientConnector() != null) {
                    String resource = "";
                    // The remote name is 'bugreport/<userId>_<stamp>_client.txt', with a leading
                    // slash only when APPLICATION_MODE is 0. The stamp is the default DateFormat
                    // output with dots, spaces, colons and both kinds of slash turned into
                    // underscores, so a '12:30' part becomes '12_30'.
                    if (ClientApplication.APPLICATION_MODE == 0) {
                        resource = "/";
                    }
                    SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                            .getInstance();
                    formatter.setTimeZone(TimeZone.getDefault());
                    String s = formatter.format(new Date(System.currentTimeMillis()));
                    s = s.replace(".", "_");
                    s = s.replace(" ", "_");
                    s = s.replace(":", "_");
                    s = s.replace("/", "_");
                    s = s.replace("\\", "_");
                    resource += "bugreport/"
                            + ClientApplication.getInstance().getClientConnector().getUserId()
                            + "_" + s
                            + "_client.txt";
                    ClientApplication.toLog("SendLog", "resource=" + resource + " file=" + file);
                    // onSendLog is reached only when sendFile returns without throwing. If it
                    // throws, the exception is printed and no alert is shown.
                    ClientApplication.getInstance().getClientConnector().sendFile(resource, file);
                    onSendLog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        isSending = false;
    }
}

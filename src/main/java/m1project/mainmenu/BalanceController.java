/*
 * Drives a slide-in JavaFX panel that shows the account balance and the last seven days of account
 * history, plus a button that opens a rates page in the system browser. initialize binds the table
 * height to the panel and sets up the back icon and button. It then starts the balance query,
 * builds the seven columns and starts the history query. Both queries run on their own threads and
 * reach the label and table only through Platform.runLater. The sliding transitions and the
 * showPane/hidePane guards work as in ActiveSessionsController: neither starts while one runs, and
 * the end of hiding removes the last pane from the FragmentController.
 */
package m1project.mainmenu;

import com.sun.javafx.application.HostServicesDelegate;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;

public class BalanceController implements Initializable {

    /**
     * Full panel width. The transitions move the width between 0 and this value and translateX
     * between -900 and 0; for example, frac 0.5 gives width 450 and shift -450.
     */
    private int expandedWidth = 900;
    private ResourceBundle bundles;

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

    public BalanceController(FragmentController fragmentController_) {
        fragmentController = fragmentController_;
    }

    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }
    }

    /**
     * The node is never hidden here; hideSidebar's onFinished handler removes the pane once the
     * 250 ms slide ends.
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
        fx_tvBalanceTable.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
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
        // Opens a fixed rates page through HostServicesDelegate, obtained for the application's
        // M1Project instance.
        fx_bCheckBalance.setOnAction(event -> {
            HostServicesDelegate hostServices = HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
            hostServices.showDocument("http://provider.example/rates");
        });

        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            @SuppressWarnings("override")
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });

        // setBalance waits on its own thread, so it does not delay the table setup. initTable
        // finishes before setData's thread starts, so the cell factories exist before any row is
        // added.
        setBalance();
        initTable();
        setData();
    }

    /**
     * Seven headers, in the same order as the seven values each row list gets in setData: ts,
     * duration, cost, code, phone number, tariff, destination. Each column shows the row list's
     * value at its own index.
     */
    private void initTable() {
        fx_tvBalanceTable.getColumns().add(new TableColumn(bundles.getString("settings_balabce_l6")));
        fx_tvBalanceTable.getColumns().add(new TableColumn(bundles.getString("settings_balabce_l7")));
        fx_tvBalanceTable.getColumns().add(new TableColumn(bundles.getString("settings_balabce_l8")));
        fx_tvBalanceTable.getColumns().add(new TableColumn(bundles.getString("settings_balabce_l9")));
        fx_tvBalanceTable.getColumns().add(new TableColumn(bundles.getString("settings_balabce_l10")));
        fx_tvBalanceTable.getColumns().add(new TableColumn(bundles.getString("settings_balabce_l11")));
        fx_tvBalanceTable.getColumns().add(new TableColumn(bundles.getString("settings_balabce_l12")));
        // index is copied into a final local so each lambda keeps its own column number. A row
        // list shorter than the column count makes get throw in the cell factory.
        for (int i = 0; i < fx_tvBalanceTable.getColumns().size(); i++) {
            final int index = i;
            ((TableColumn<List, Object>) fx_tvBalanceTable.getColumns().get(i)).setCellValueFactory(
                    cell -> new ReadOnlyObjectWrapper<>(cell.getValue().get(index)));
        }
        fx_tvBalanceTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Queries AccountHistory with the bundle's lang value for the window from seven days ago to
     * now, in milliseconds, and turns each returned map into a row list.
     */
    private void setData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss dd/MM");
                    DecimalFormat precision = new DecimalFormat("0.00");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DATE, -7);
                    Map map = new HashMap();
                    map.put("lang", bundles.getString("lang"));
                    map.put("begin", calendar.getTimeInMillis());
                    map.put("end", System.currentTimeMillis());
                    // The clear is queued before any row is added, and runLater runs tasks in
                    // submission order, so old rows are gone before new ones appear.
                    Platform.runLater(() -> fx_tvBalanceTable.getItems().clear());
                    List list = (List) ClientApplication.getInstance().getClientConnector().getBillingInfo(
                            "AccountHistory", map);
                    for (int i = 0; i < list.size(); i++) {
                        Map mapRow = (Map) list.get(i);
                        List row = new ArrayList();
                        // ts and duration are multiplied by 1000, so they are read as seconds; a
                        // duration of 90 becomes 90000 ms for getLifeTimeString.
                        row.add(dateFormat.format((((Number) mapRow.get("ts")).longValue() * 1000)));
                        row.add(ClientApplication.getInstance().getLifeTimeString(((Number) mapRow.get("duration")).longValue() * 1000));
                        // Cost gets two decimals, so 3.456 becomes 3.46, while tariff uses
                        // String.valueOf, so 2 becomes 2.0. A missing numeric field throws
                        // NullPointerException; the catch logs it, and the rows already queued
                        // stay in the table.
                        row.add(precision.format(((Number) mapRow.get("cost")).doubleValue()));
                        row.add((String) mapRow.get("code"));
                        row.add((String) mapRow.get("phonenumber"));
                        row.add(String.valueOf(((Number) mapRow.get("tariff")).doubleValue()));
                        row.add((String) mapRow.get("destination"));
                        // Each row gets its own runLater task, so rows appear one by one as the
                        // loop runs.
                        Platform.runLater(() -> fx_tvBalanceTable.getItems().add(row));
                    }
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            }
        }).start();
    }

    /**
     * Sleeps one second before the query and ignores an interrupt. A null reply or a missing
     * balance key shows 0.00, and a balance of 12.5 shows as the drawer_balance text followed by
     * ': 12.50'. A failed query only prints its message and leaves the label unchanged.
     */
    private void setBalance() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    Map balanceInfo = (Map) ClientApplication.getInstance().getClientConnector().getBillingInfo(
                            "AccountBalance", null);
                    double balance;
                    if (balanceInfo != null && balanceInfo.get("balance") != null) {
                        balance = ((Number) balanceInfo.get("balance")).doubleValue();
                    } else {
                        balance = 0.0;
                    }
                    final DecimalFormat precision = new DecimalFormat("0.00");
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fx_lbBalance.setText(bundles.getString("drawer_balance") + ": " + precision.format(balance));
                        }
                    });
                } catch (Exception e) {
                    System.err.println("Balance e.getMessage()=" + e.getMessage());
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
    private Label fx_lbBalance;

    @FXML
    private TableView fx_tvBalanceTable;

    @FXML
    private Button fx_bCheckBalance;

}

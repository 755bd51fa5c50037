/*
 * Builds the group screen, which creates a new group when constructed with a null SessionInfo and
 * edits an existing group otherwise. The FXML loader injects the fx_ fields and calls initialize,
 * which wires icons, handlers, list cells and a default avatar, then fills the form from the
 * session in edit mode. The sidebar panel slides in and out through two Transition animations that
 * drive its preferred width and horizontal translation. Admin and user lists live in observable
 * lists shown by two list views and are replaced through setContacts. The Save label runs
 * createGroup or updateGroup, each sending server requests on a background thread, and then closes
 * the screen.
 */
package m1project.groups;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;

import m1project.M1Project;
import m1project.addcontacts.AddContactsController;
import m1project.addcontacts.AddContactsListViewCell;
import m1project.connector.ClientApplication;
import m1project.fragments.FragmentController;
import m1project.mainmenu.MyProfileController;
import m1project.utils.SendRequest;
import m1project.utils.image.ImageCache;

import smile.awt.ScaledImage;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * The constructor takes arguments and there is no no-arg constructor, so a loader can only use
 * this controller if it is handed an instance through setController before load.
 */
public class GroupController implements Initializable {

    /**
     * Full panel width at the end of showSidebar; it is also the offset for translateX in both
     * animations. It is read from ImageCache.startWidth once, when the instance is built.
     */
    private int expandedWidth = ImageCache.startWidth;
    /**
     * Avatar file from the session or from the file chooser; createGroup and updateGroup upload it
     * when it is set, and in updateGroup only when it also exists on disk.
     */
    private File imageFile;
    /**
     * Size of the avatar view in parent coordinates, which is passed to ScaledImage and
     * getRoundedImage; it stays 0 until first measured in initialize.
     */
    private int boundWidth = 0;
    private int boundHeight = 0;
    /**
     * Null selects create mode: Save calls createGroup, setSessionInfo is skipped and the admin
     * section stays hidden.
     */
    private SessionInfo sessionInfo;

    /**
     * Snapshots taken in setSessionInfo that updateGroup diffs against; oldAdmins holds user ids
     * while oldUsers holds ContactInfo objects.
     */
    private String oldName;
    private List<String> oldAdmins = new ArrayList<>();
    private List<ContactInfo> oldUsers = new ArrayList<>();

    /**
     * The observable lists are created here, before FXML injection, so setContacts can fill them.
     * fragmentController must be non-null because initialize reads its resource bundle.
     */
    public GroupController(FragmentController fragmentController, SessionInfo sessionInfo) {
        this.fragmentController = fragmentController;
        this.olAdmins = FXCollections.observableArrayList();
        this.olUsers = FXCollections.observableArrayList();
        this.sessionInfo = sessionInfo;
    }

    /**
     * Starts only when neither animation is running and the panel is hidden, so repeated calls
     * cannot restart a slide midway. The panel is made visible before play so that the first frame
     * (width 0, translateX -expandedWidth) is drawn.
     */
    public void showPane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED
                && !fx_sbMainMenuPanel.isVisible()) {
            fx_sbMainMenuPanel.setVisible(true);
            showSidebar.play();
        }

    }

    /**
     * Does not hide the panel itself; when hideSidebar finishes, its onFinished handler from
     * initImages calls fragmentController.removeLastPane().
     */
    public void hidePane() {
        if (showSidebar.statusProperty().get() == Animation.Status.STOPPED
                && hideSidebar.statusProperty().get() == Animation.Status.STOPPED) {

            if (fx_sbMainMenuPanel.isVisible()) {
                hideSidebar.play();
            }
        }
    }

    /**
     * Shrinks the panel over 250 ms. With expandedWidth 300 and frac 0.5, the width is 150 and
     * translateX is -300 + 150 = -150; at frac 1 the width is 0 and translateX is -300.
     */
    final Animation hideSidebar = new Transition() {
        {
            setCycleDuration(Duration.millis(250));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * (1.0 - frac);
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }

    };

    /**
     * The reverse of hideSidebar over 500 ms: frac 0 gives width 0 at translateX -expandedWidth,
     * and frac 1 gives the full width at translateX 0.
     */
    final Animation showSidebar = new Transition() {

        {
            setCycleDuration(Duration.millis(500));
        }

        @Override
        protected void interpolate(double frac) {
            final double curWidth = expandedWidth * frac;
            fx_sbMainMenuPanel.setPrefWidth(curWidth);
            fx_sbMainMenuPanel.setTranslateX(-expandedWidth + curWidth);
        }
    };

    /**
     * initImages runs first because it binds the line panes' widths to the panel width, which the
     * listeners below react to, and it installs every handler before the session data is loaded.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initImages();

        // Each change of the pane width adds a light grey horizontal Line, 2 px from the top,
        // spanning the pane's preferred width, which is bound to the panel width.
        fx_topLine.widthProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                Line line = new Line();
                line.setStartX(0);
                line.setStartY(2);
                line.setEndX(fx_topLine.prefWidthProperty().floatValue());
                line.setEndY(2);
                line.setStyle("-fx-stroke: #e4e5e6;");
                fx_topLine.getChildren().add(line);
            }
        });

        // Same as the top line, but it ends 100 px short of the preferred width.
        fx_bottomLine.widthProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                Line line = new Line();
                line.setStartX(0);
                line.setStartY(2);
                line.setEndX(fx_bottomLine.prefWidthProperty().floatValue() - 100);
                line.setEndY(2);
                line.setStyle("-fx-stroke: #e4e5e6;");
                fx_bottomLine.getChildren().add(line);
            }
        });

        // These bounds may be read before the first layout, so the avatar loaders measure them
        // again later on the FX thread.
        boundWidth = (int) fx_ivAvatar.getBoundsInParent().getWidth();
        boundHeight = (int) fx_ivAvatar.getBoundsInParent().getHeight();
        fx_ScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // Edit mode only; in create mode the form keeps its empty defaults.
        if (sessionInfo != null) {
            setSessionInfo();
        }

    }

    /**
     * Fills the form from sessionInfo and records oldName, oldAdmins and oldUsers, which
     * updateGroup later compares against the edited values.
     */
    private void setSessionInfo() {
        this.fx_Admins.maxHeight(70);
        this.fx_Admins.prefHeight(700);
        this.fx_Admins.setManaged(true);
        this.fx_lbGroupInfo.maxHeight(34);

        // The avatar is fetched by a thread that only posts a task to the FX thread, so
        // getSessionAvatar and the new measurement run later on the FX thread. That task and the
        // default avatar task from initImages run in whatever order they are posted, and the one
        // that runs last sets the image.
        if (sessionInfo.getImageFile() != null) {
            imageFile = sessionInfo.getImageFile();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boundWidth = (int) fx_ivAvatar.getBoundsInParent().getWidth();
                                boundHeight = (int) fx_ivAvatar.getBoundsInParent().getHeight();
                                fx_ivAvatar.setImage(ClientApplication.getInstance().getImageCache().getSessionAvatar(sessionInfo));
                            } catch (Exception ex) {
                                Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();
        }

        oldName = sessionInfo.getName();
        // Only the owner may rename the group. The same status adds the group_label9 text to the
        // info line and shows the add-admin icon.
        fx_tfGroupName.setEditable(sessionInfo.getStatus() == SessionInfo.STATUS_GROUP_OWNER);
        fx_tfGroupName.setText(sessionInfo.getName());

        // For a non-owner the middle part is empty, so the text is the group_label8 text, two
        // spaces, then the date from getDateWMonthString.
        String created = fragmentController.getResource().getString("group_label8") + " "
                + ((sessionInfo.getStatus() == SessionInfo.STATUS_GROUP_OWNER) ? fragmentController.getResource().getString("group_label9") : "") + " "
                + getDateWMonthString(sessionInfo.getCreated());
        fx_lbGroupInfo.setText(created);

          // A missing nodisturb property leaves the box unchecked; a present value is cast to
          // Boolean, so any other type throws here.
          boolean on = false;
            if (sessionInfo.getProperty("nodisturb") != null) {
                on = (Boolean) sessionInfo.getProperty("nodisturb");
            }
            fx_cbDontDisturb.setSelected(on);
              on = false;
            // Autoanswer is read from the client connector, not from the session, so this box
            // shows a client-wide setting.
            if (ClientApplication.getInstance().getClientConnector().getProperty("Autoanswer") != null) {
                on = (Boolean) ClientApplication.getInstance().getClientConnector().getProperty("Autoanswer");
            }
            fx_cbEnableRadio.setSelected(on);

        oldAdmins.addAll(sessionInfo.getAdmins());

        System.err.println("sessionInfo.getAdmins()=" + sessionInfo.getAdmins());

        // Resolves each admin id to a contact; a failed lookup is printed and skipped, so the
        // admin list can be shorter than oldAdmins, whose size the admin label still shows.
        List<ContactInfo> checked = new ArrayList<>();
        for (int i = 0; i < sessionInfo.getAdmins().size(); i++) {
            String userId = sessionInfo.getAdmins().get(i);
            ContactInfo contactInfo = null;
            try {
                contactInfo = ClientApplication.getInstance().getClientConnector().getContact(userId);
                checked.add(contactInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        setContacts(checked, true);

        // setContacts with false also copies the users into parties.
        oldUsers.addAll(sessionInfo.getParties());
        setContacts(sessionInfo.getParties(), false);

        // The count is appended with no space, for example the group_label7_ text followed by
        // "(3)".
        String name = fragmentController.getResource().getString("group_label7_") + "(" + oldAdmins.size() + ")";
        this.fx_lbAdmins.setText(name);

        name = fragmentController.getResource().getString("group_label7") + "(" + oldUsers.size() + ")";
        this.fx_lbUsers.setText(name);

        // Save is offered only to the owner or an admin.
        fx_lbSave.setVisible(sessionInfo.getStatus() == SessionInfo.STATUS_GROUP_OWNER
                || sessionInfo.getStatus() == SessionInfo.STATUS_GROUP_ADMIN);

        fx_ivAdmins.setVisible(sessionInfo.getStatus() == SessionInfo.STATUS_GROUP_OWNER);
    }

    /**
     * Binds the menu pane and both line panes to the panel's preferred width so that the slide
     * animations resize them too. It then loads the icons, installs every click handler and sets
     * the label texts. A missing SVG leaves the matching image unset.
     */
    private void initImages() {

        fx_pMenu.prefWidthProperty().bind(fx_sbMainMenuPanel.prefWidthProperty());
        fx_topLine.prefWidthProperty().bind(fx_sbMainMenuPanel.prefWidthProperty());
        fx_bottomLine.prefWidthProperty().bind(fx_sbMainMenuPanel.prefWidthProperty());
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_black.svg");
        if (img != null) {
            fx_ivBack.setImage(img);
        }
        // Back removes the topmost child of the fragment content pane, which is this screen when
        // it is on top.
        fx_ivBack.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                fragmentController.getContentPane().getChildren().remove(fragmentController.getContentPane().getChildren().size() - 1);
            }
        });

        // The pane is removed right after dispatch, even when createGroup or updateGroup stopped
        // early on a validation alert; updateGroup is still running on its own thread at that
        // point.
        fx_lbSave.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (sessionInfo == null) {
                    createGroup();
                } else {
                    updateGroup();
                }
                fragmentController.getContentPane().getChildren().remove(fragmentController.getContentPane().getChildren().size() - 1);
            }
        });

        // The photo button's icon is scaled to ImageCache.iconsOnButtons in both directions.
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_photo_big.svg");
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setFitHeight(ImageCache.iconsOnButtons);
            iv.setFitWidth(ImageCache.iconsOnButtons);
            fx_bGetPhoto.setGraphic(iv);
        }

        fx_ivAdmins.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            }
        });
        fx_ivUsers.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            }
        });

        // Both add icons use the same image.
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_add_contacts_black.svg");
        if (img != null) {
            fx_ivAdmins.setImage(img);
            fx_ivUsers.setImage(img);
        }

        // Ends the hide slide by asking the fragment controller to drop its last pane.
        hideSidebar.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                fragmentController.removeLastPane();
            }
        });

        fx_lbDontDisturb.setText(fragmentController.getResource().getString("chat_menu_item13"));
        fx_lbEnableRadio.setText(fragmentController.getResource().getString("group_label5"));
        fx_lbAdmins.setText(fragmentController.getResource().getString("group_label7_"));
        fx_lbUsers.setText(fragmentController.getResource().getString("group_label7"));
        fx_lbGroupName.setText(fragmentController.getResource().getString("group_label1"));

        // Opens the file chooser through setAvatar; any failure is logged and the avatar stays
        // unchanged.
        fx_bGetPhoto.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    setAvatar();
                } catch (Exception ex) {
                    Logger.getLogger(MyProfileController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // The boolean tells getContacts which list the picker edits: true for admins, false for
        // users.
        fx_ivAdmins.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                getContacts(true);
            }
        });

        fx_ivUsers.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                getContacts(false);
            }
        });

        // Cells are sized to the fragment's session list width minus 20, not to this list's own
        // width.
        fx_lvAdmins.setCellFactory(new Callback<ListView<ContactInfo>, ListCell<ContactInfo>>() {
            public ListCell<ContactInfo> call(ListView<ContactInfo> listView) {
                AddContactsListViewCell cell = new AddContactsListViewCell(false);
                cell.prefWidthProperty().bind(getFragmentController().getSessionListView().widthProperty().subtract(20));
                return cell;
            }
        });

        fx_lvUsers.setCellFactory(new Callback<ListView<ContactInfo>, ListCell<ContactInfo>>() {
            public ListCell<ContactInfo> call(ListView<ContactInfo> listView) {
                AddContactsListViewCell cell = new AddContactsListViewCell(false);
                cell.prefWidthProperty().bind(getFragmentController().getSessionListView().widthProperty().subtract(20));
                return cell;
            }
        });

        // Sets the rounded default group image on the FX thread after measuring the avatar view.
        // In edit mode the session avatar task can run before or after this one.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boundWidth = (int) fx_ivAvatar.getBoundsInParent().getWidth();
                            boundHeight = (int) fx_ivAvatar.getBoundsInParent().getHeight();
                            fx_ivAvatar.setImage(ClientApplication.getInstance().getImageCache().getRoundedImage(ClientApplication.getInstance().getImageCache().getDefaultGroupImage(), boundWidth, boundHeight));
                        } catch (Exception ex) {
                            Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

        // The admin section is visible only in edit mode.
        fx_Admins.setVisible(sessionInfo != null);
    }

    public FragmentController getFragmentController() {
        return fragmentController;
    }

    /**
     * Loads the add-contacts screen with a controller that receives this instance and the admin
     * flag, then stacks it hidden on top of the panel's children with its height bound to the
     * panel. showPane then reveals it; removeLastPane later takes it off the top.
     */
    private void getContacts(boolean isAdmin) {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/fxml/getcontacts/addcontacts.fxml"));
        AddContactsController addContactsController = new AddContactsController(this, isAdmin);

        loader.setController(addContactsController);
        loader.setResources(fragmentController.getResource());
        try {
            StackPane root = loader.load();
            root.setVisible(false);
            root.prefHeightProperty().bind(fx_sbMainMenuPanel.prefHeightProperty());
            fx_sbMainMenuPanel.getChildren().add(root);
            addContactsController.showPane();
        } catch (IOException ex) {
            Logger.getLogger(FragmentController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Replaces a list's contents. Setting the items to null first forces the view to rebind. The
     * height is 68 px per row plus 5, so 3 contacts give 209. Only the user branch updates
     * parties, which createGroup sends.
     */
    public void setContacts(List<ContactInfo> contacts, boolean isAdmin) {

        if (isAdmin) {

            this.olAdmins.clear();
            this.olAdmins.addAll(contacts);

            fx_lvAdmins.setItems(null);
            fx_lvAdmins.setItems(olAdmins);
            fx_lvAdmins.setPrefHeight(contacts.size() * 68 + 5);
        } else {

            parties.clear();
            this.olUsers.clear();
            this.olUsers.addAll(contacts);
            parties.addAll(contacts);

            fx_lvUsers.setItems(null);
            fx_lvUsers.setItems(olUsers);
            fx_lvUsers.setPrefHeight(contacts.size() * 68 + 5);
        }
    }

    /**
     * Removes the panel's topmost child, which is the pane most recently added by getContacts; on
     * an empty panel the index is -1 and remove throws.
     */
    public void removeLastPane() {
        fx_sbMainMenuPanel.getChildren().remove(fx_sbMainMenuPanel.getChildren().size() - 1);
    }

    /**
     * Cancelling the dialog sets imageFile to null, which drops any earlier choice. A chosen file
     * is scaled to the measured avatar size before display.
     */
    public void setAvatar() throws Exception {
        FileChooser fileChooser = new FileChooser();

        configureFileChooser(fileChooser);
        imageFile = fileChooser.showOpenDialog(M1Project.getStage());
        System.err.println("imageFile=" + imageFile + " boundWidth=" + boundWidth + " boundHeight=" + boundHeight);
        if ((imageFile != null) && (imageFile.exists())) {

            ScaledImage simage = new ScaledImage(imageFile, boundWidth, boundHeight, 20, true);
            Image image = simage.getImage();
            fx_ivAvatar.setImage(image);
            fx_ivAvatar.setManaged(true);
        }

    }

    /**
     * Opens in the user's home directory; the first filter, "*.*", is the one selected by default.
     */
    private static void configureFileChooser(
            final FileChooser fileChooser) {
        fileChooser.setTitle("View Files");
        fileChooser.setInitialDirectory(
                new File(System.getProperty("user.home"))
        );
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("All Images", "*.*"),
                new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                new FileChooser.ExtensionFilter("PNG", "*.png")
        );
    }

    /**
     * Runs every step on a new thread in this order: autoanswer switch (errors ignored), name
     * check, membership diff, avatar upload, admin list, rename. An empty name shows an alert and
     * stops after autoanswer has already been switched.
     */
    private void updateGroup() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    ClientApplication.getInstance().switchAutoanswer(fx_cbEnableRadio.isSelected());

                } catch (Exception e) {

                }

                String name = fx_tfGroupName.getText();
                if (name.length() == 0) {
                    M1Project.showAlert("%group_warning1");
                    return;
                }

                boolean updated = false;
                // Membership, including the do-not-disturb setting, is sent only when the user
                // list is not empty.
                if (!olUsers.isEmpty()) {

                    SendRequest.noDisturb(sessionInfo, fx_cbDontDisturb.isSelected());
                    List<ContactInfo> add = new ArrayList<>();
                    List<ContactInfo> remove = new ArrayList<>();

                    List<ContactInfo> checked = new ArrayList<>();
                    for (int i = 0; i < olUsers.size(); i++) {
                        ContactInfo contactInfo = olUsers.get(i);
                        checked.add(contactInfo);
                    }
                    // New members are current users that are not in the snapshot, matched by
                    // ContactInfo equality.
                    for (int i = 0; i < checked.size(); i++) {
                        ContactInfo contactInfo = checked.get(i);
                        if (!oldUsers.contains(contactInfo)) {
                            add.add(contactInfo);
                        }
                    }

                    // A removal needs all three conditions: the contact is not an admin by user
                    // id, the client reports it approved, and it is no longer in the current list.
                    for (ContactInfo contactInfo : oldUsers) {
                        if (!oldAdmins.contains(contactInfo.getUserId())) {
                            if (ClientApplication.getInstance().isContactApproved(contactInfo)) {
                                if (!checked.contains(contactInfo)) {
                                    remove.add(contactInfo);
                                }
                            }
                        }
                    }
                    // The add set goes out with code 1 and the remove set below with code 2; a
                    // failure is logged and the next step still runs.
                    if (!add.isEmpty()) {
                        try {
                            SendRequest.updateSession(sessionInfo, 1, new HashSet(add), false);
                        } catch (Exception ex) {
                            Logger.getLogger(GroupController.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        updated = true;
                    }
                    if (!remove.isEmpty()) {

                        try {
                            SendRequest.updateSession(sessionInfo, 2, new HashSet(remove), false);

                        } catch (Exception ex) {
                            Logger.getLogger(GroupController.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        updated = true;
                    }
                }

                // The last argument is true here, so the session update carries the image file set
                // just above.
                if ((imageFile != null) && (imageFile.exists())) {

                    sessionInfo.setImageFile(imageFile);
                    try {
                        SendRequest.updateSession(sessionInfo, -1, new HashSet<>(), (imageFile != null));
                    } catch (Exception ex) {
                        Logger.getLogger(GroupController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    updated = true;
                }
                // Replaces the session's admins with the ids of the current admin list and pushes
                // them with code -1 and an empty set.
                if (!olAdmins.isEmpty()) {

                    List<String> admins = new ArrayList<>();

                    for (ContactInfo contactInfo : olAdmins) {
                        admins.add(contactInfo.getUserId());
                    }
                    sessionInfo.setAdmins(admins);

                    try {
                        SendRequest.updateSession(sessionInfo, -1, new HashSet<>(), false);
                    } catch (Exception ex) {
                        Logger.getLogger(GroupController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    updated = true;
                }

                // The name is sent only when it differs from the snapshot taken in setSessionInfo.
                if (!oldName.equals(name)) {
                    sessionInfo.setName(name);
                    try {
                        SendRequest.changeSessionName(sessionInfo);
                    } catch (Exception ex) {
                        Logger.getLogger(GroupController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }
        }).start();
    }

    /**
     * Checks run on the calling thread, in order: no parties, empty name, fewer than two parties,
     * each with its own alert. For example, a named group with one party gets group_warning2. The
     * server calls then run on a new thread.
     */
    private void createGroup() {

        if (parties.isEmpty()) {
            M1Project.showAlert("%group_warning");
            return;
        }

        final String name = fx_tfGroupName.getText();
        if (name.length() == 0) {
            M1Project.showAlert("%group_warning1");
            return;
        }

        if (parties.size() < 2) {
            M1Project.showAlert("%group_warning2");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The new session gets the current user as its only admin and the typed name,
                    // then the autoanswer and do-not-disturb settings, and finally one update that
                    // includes the image when a file was chosen.
                    SessionInfo sessionInfo = ClientApplication.getInstance().getClientConnector().createSession(parties, name);

                    List<String> admins = new ArrayList<>();
                    admins.add(ClientApplication.getInstance().getClientConnector().getUserId());

                    sessionInfo.setAdmins(admins);
                    sessionInfo.setName(name);
                    try {

                        ClientApplication.getInstance().switchAutoanswer(fx_cbEnableRadio.isSelected());

                    } catch (Exception e) {

                    }

                    SendRequest.noDisturb(sessionInfo, fx_cbDontDisturb.isSelected());

                    if (imageFile != null) {
                        sessionInfo.setImageFile(imageFile);

                    }
                    SendRequest.updateSession(sessionInfo, -1, new HashSet<>(), (imageFile != null));

                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                    M1Project.showAlert(e.getMessage());
                }

            }
        }).start();

    }
    /**
     * Formats used by getDateWMonthString for the time and the two-digit day.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd");

    @FXML
    private BorderPane fx_Admins;
    @FXML
    private ListView fx_lvAdmins;
    /**
     * Backs fx_lvAdmins; setContacts swaps its contents and updateGroup reads the admin ids from
     * it.
     */
    private ObservableList<ContactInfo> olAdmins;

    @FXML
    private ListView fx_lvUsers;
    /**
     * Backs fx_lvUsers; updateGroup diffs it against oldUsers.
     */
    private ObservableList<ContactInfo> olUsers;
    @FXML
    private Pane fx_pMenu;
    @FXML
    private StackPane fx_sbMainMenuPanel;

    @FXML
    private ImageView fx_ivAvatar;

    @FXML
    private ImageView fx_ivBack;

    private FragmentController fragmentController;

    @FXML
    private Label fx_lbAdmins;
    @FXML
    private Label fx_lbSave;

    @FXML
    private Label fx_lbUsers;

    @FXML
    private Label fx_lbEnableRadio;

    @FXML
    private Label fx_lbDontDisturb;

    @FXML
    private Label fx_lbGroupName;

    @FXML
    private Label fx_lbGroupInfo;

    @FXML
    private TextField fx_tfGroupName;

    @FXML
    private Button fx_bGetPhoto;

    @FXML
    private ImageView fx_ivAdmins;
    @FXML
    private ImageView fx_ivUsers;

    @FXML
    private Pane fx_topLine;

    @FXML
    private Pane fx_bottomLine;

    @FXML
    private ScrollPane fx_ScrollPane;

    @FXML
    private CheckBox fx_cbEnableRadio;

    @FXML
    private CheckBox fx_cbDontDisturb;

    /**
     * Formats as day, first three letters of the full month name in the default locale, the
     * group_label10 text, and time. For example, day 05, month March and 14:30 give "05 Mar", the
     * label text, then "14:30". A month name shorter than three characters would make substring
     * throw.
     */
    public String getDateWMonthString(long time) {
        String month = new SimpleDateFormat("MMMM").format(time);
        return dayFormat.format(time) + " " + (month.substring(0, 3)) + " " + fragmentController.getResource().getString("group_label10") + " " + timeFormat.format(time);
    }

    /**
     * Contacts passed to createSession; only the user branch of setContacts fills it.
     */
    private List<ContactInfo> parties = new ArrayList<>();

}

/*
 * Runs a sign-up form with a login, two password fields and an email field, and checks input both
 * locally and against the server before creating an account. Losing focus on the login field, and
 * both submit paths, call checkLogin. It queries the connector on a worker thread and stores a
 * free login in checkedLogin. Submission reaches onEmailRegistration only when that field is set
 * and checkEmail and checkPassword both pass. Network calls run on new threads, and UI changes go
 * back through Platform.runLater. After a successful sign-up, pressedOK passes the credentials to
 * newRegistration and showNote can move on through the M1Project given to the constructor.
 */
package m1project.login;

import com.sun.javafx.application.HostServicesDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import m1project.M1Project;
import m1project.connector.ClientApplication;

public class RegistrationSceneController {

    @FXML
    private ImageView fx_imgLogo;
    @FXML
    private ImageView fx_imgBackPressed;
    @FXML
    private Button fx_btnPrivatPolicy;
    @FXML
    private Button fx_btnSingIn;
    @FXML
    private TextField fx_etLogin;
    @FXML
    private PasswordField fx_etPass;
    @FXML
    private PasswordField fx_etConfurmPass;
    @FXML
    private TextField fx_etEmail;
    @FXML
    private ProgressIndicator fx_piProgressIndicator;
    @FXML
    private StackPane fx_spLogin;
    @FXML
    private ImageView fx_ivCheck;
    
    /**
     * Spinner built in initialize and placed at the right edge of the login stack pane; checkLogin
     * shows it while the login lookup runs.
     */
    private ProgressIndicator progressIndicator;

    /**
     * Empty until a lookup reports the typed login as free (code "0"); it then holds that trimmed
     * login, which lets the submit paths skip a new lookup.
     */
    String checkedLogin = "";
    private M1Project m1Project;

    /**
     * The M1Project is used only for scene changes: back to the first scene, or on to the fragment
     * scene after sign-up.
     */
    public RegistrationSceneController(M1Project m1Project) {
        this.m1Project = m1Project;
    }
    
    public void initialize() {
                
        // logo
        Image img = ClientApplication.getInstance().getImageCache().getSvgImage("logo_mobile_one_big.svg", false);
        if (img != null) {
            fx_imgLogo.setImage(img);
        }
        // back
        img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_imgBackPressed.setImage(img);
        }
        
        fx_imgBackPressed.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    m1Project.gotoFirstScene();
                } catch (Exception ex) {
                    Logger.getLogger(RegistrationSceneController.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Consumed after navigation so the click does not reach parent nodes.
                event.consume();
            }
        });
        
        // privacy policy
        fx_btnPrivatPolicy.setOnAction(event -> {
            // Opens the terms page in the system browser through the host services bound to the
            // application instance.
            HostServicesDelegate hostServices = HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
            hostServices.showDocument("https://www.app-vendor.example/terms");
        });
        
        // check login
        fx_etLogin.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, 
                    Boolean oldPropertyValue, Boolean newPropertyValue)
            {
                // Only the focus-lost transition (new value false) triggers a passive check;
                // isAction false marks the login without submitting.
                if (!newPropertyValue)
                {
                    checkLogin(false);
                }
        }
        });
        
        // Enter in each field moves focus forward, and the password steps require validatePassword
        // to pass first.
        fx_etLogin.setOnKeyPressed(new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
            if (event.getCode().
                    equals(KeyCode.ENTER)) {
                // переход к паролю
                fx_etPass.requestFocus();
            }

        }
    });

        fx_etPass.setOnKeyPressed(new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
            if (event.getCode().
                    equals(KeyCode.ENTER)) {
                // check password
                if (validatePassword(fx_etPass.getText())) {
                    fx_etConfurmPass.requestFocus();
                }
            }
        }
    });
    
    // Focus moves to email only if the first password field passes validatePassword; the
    // confirmation text is compared later, in checkPassword.
    fx_etConfurmPass.setOnKeyPressed(new EventHandler<KeyEvent>() {
        @Override public void handle(KeyEvent event) {
            if (event.getCode().equals(KeyCode.ENTER)) {
                // переход к e-mail                
                if (validatePassword(fx_etPass.getText())) {
                    fx_etEmail.requestFocus();
                }
            }
        }
    });

        fx_etEmail.setOnKeyPressed(new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
            if (event.getCode().
                    equals(KeyCode.ENTER)) {
                if (checkEmail()) {
                    // With a confirmed login, the form is checked and submitted here; otherwise
                    // checkLogin(true) looks the login up and submits if it is free.
                    if (!checkedLogin.isEmpty()) {
                        if (checkEmail() && checkPassword()) {
                            // регистрация через e-mail
                            onEmailRegistration();
                        }
                    } else {
                        // проверяем логин
                            checkLogin(true);
                    }
                }
            }
        }
    });
        
        // register
        fx_btnSingIn.setOnAction(event -> {
            // проверяем данные на коректность
            if (!checkedLogin.isEmpty()) {
                // Same decision as Enter in the email field, except that email is not pre-checked
                // before the lookup.
                if (checkEmail() && checkPassword()) {
                    // регистрация через e-mail
                    onEmailRegistration();
                }
            } else {
                // проверяем логин
                checkLogin(true);
            }
        });
        
        // The check mark stays hidden until the first lookup result sets its icon.
        fx_ivCheck.setVisible(false);
        
        // progress wait
        progressIndicator = new ProgressIndicator();
        progressIndicator.setMaxHeight(40.0);
        progressIndicator.setMaxWidth(40.0);
        StackPane.setAlignment(progressIndicator, Pos.CENTER_RIGHT);
        // login wait
        fx_spLogin.getChildren().add(progressIndicator);
        // Added last to fx_spLogin, then hidden until a lookup starts.
        progressIndicator.setVisible(false);
    }

    /**
     * Length is counted before trimming, so "abcdefg " (8 chars) passes here but fails the trimmed
     * 8-character rule in checkPassword.
     */
    private boolean validatePassword(String text) {
        if (text.trim().isEmpty()) {
            M1Project.showAlert("%reg5_warning3");
            return false;
        } else 
        if (text.length() < 8) {
            M1Project.showAlert("%reg5_warning3");
            return false;
        } else {
            return true;
        }
    }
    
    
    /**
     * Needs a trimmed login of at least 5 characters: "  alice " becomes "alice" and is searched,
     * while "bob" triggers reg5_warning1 with no server call.
     */
    private void checkLogin(boolean isAction) {
        final String log = fx_etLogin.getText().trim();
        if (!log.isEmpty() && log.length() >= 5) {
            // поиск логина
            Thread scaner = new Thread(new Runnable() {
                @Override
                public void run() {
                    Map finded = null;
                    try {
                        // The blocking findLogin call runs on this worker thread, and every
                        // control update is queued to the FX thread.
                        Platform.runLater(() -> progressIndicator.setVisible(true));
                        finded = ClientApplication.getInstance().getClientConnector().findLogin(log);
                        Platform.runLater(() -> {
                            progressIndicator.setVisible(false);
                            fx_ivCheck.setVisible(true);
                        });
                        ClientApplication.toLog(toString(), "Search new log =" + log + " finded=" + finded);
                        // The spinner is already hidden at this point; a missing result or missing
                        // code throws, and the catch below only logs it.
                        String code = finded.get("code").toString();
                        // Any code other than "0" counts as a taken login: close icon plus
                        // reg5_warning2, and checkedLogin keeps its previous value.
                        if (!"0".equals(code)) {
                            Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_close_white.svg", false);
                            if (img != null) {
                                Platform.runLater(() -> fx_ivCheck.setImage(img));
                            }

                            M1Project.showAlert(M1Project.getResource().getString("reg5_warning2"));
                        } else {
                            Image img = ClientApplication.getInstance().getImageCache().getSvgImage("ic_check_white.svg", false);
                            if (img != null) {
                                Platform.runLater(() -> fx_ivCheck.setImage(img));
                            }
                            // сразу идем на регистрацию
                            if (isAction) {
                                // Submission from the lookup runs on this worker thread, so
                                // checkEmail, checkPassword and onEmailRegistration are called
                                // from it too.
                                if (checkEmail() && checkPassword()) {
                                    // регистрация через e-mail
                                    onEmailRegistration();
                                }
                            }

                            // Set after any submission started above, so a failed check still
                            // leaves the login recorded as free.
                            checkedLogin = log;
                        }
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                }
            });

            scaner.start();
        } else {
            M1Project.showAlert(M1Project.getResource().getString("reg5_warning1"));
        }
    }
    
        private boolean checkEmail() {
        String str = fx_etEmail.getText();

        if ((str.length() == 0) || (str.indexOf("@") == -1)
                || ((str.indexOf("@") != -1) && (str.indexOf(".") == -1))) {
            M1Project.showAlert(M1Project.getResource().
                    getString("reg2_label1_"));
            return false;
        }

        return true;
    }
        
        /**
         * Both fields are trimmed before checking, so trailing spaces are ignored in the length
         * test and the equality test.
         */
        private boolean checkPassword() {
        String pass = fx_etPass.getText().trim();

        String cpass = fx_etConfurmPass.getText().trim();

        if (pass.length() < 8) {
            M1Project.showAlert(M1Project.getResource().
                    getString("reg5_warning3"));
            return false;
        }

        if (!pass.equals(cpass)) {
            M1Project.showAlert(M1Project.getResource().
                    getString("reg5_warning4"));
            return false;
        }
        return true;
    }
        
        /**
         * Starts the sign-up on a new thread, reading the current field values when it runs.
         */
        private void onEmailRegistration() {

        Thread registration = new Thread(new Runnable() {
            @Override
            public void run() {

                String pass = fx_etPass.getText().trim();

                String log = fx_etLogin.getText().trim();
                String em = fx_etEmail.getText().trim();                

                // Request keys expected by signUp; "create" is always true here.
                Map map = new HashMap();
                map.put("email", em);
                map.put("login", log);                
                map.put("passw", pass);
                map.put("create", true);
                
                try {
                    // A local spinner, separate from the field of the same name, added on top of
                    // the login pane during sign-up.
                    ProgressIndicator progressIndicator = new ProgressIndicator();

                    Platform.runLater(() -> {
                        fx_spLogin.getChildren().add(progressIndicator);
                    });

                    ClientApplication.toLog("EMAIL", "onSendLoginPassword send login=" + log + " email=" + em);
                    
                    // The reply map replaces the request map, so every check below reads the
                    // server reply.
                    map = ClientApplication.getInstance().getClientConnector().signUp(map);

                    ClientApplication.toLog("EMAIL", "onSendLoginPassword map=" + map);
                    // A missing code stays -1 and counts as failure, as does any nonzero code or
                    // an errcode paired with a message.
                    int rcode = -1;
                    if (map.get("code") != null) {
                        rcode = (Integer) map.get("code");
                    }
                    if (((map.get("errcode") != null) && (map.get("message") != null))
                            || (rcode != 0)) {

                        // Removes the last child of the pane. Runnables queued with runLater run
                        // in order, so the spinner added above is already there and is the node
                        // removed.
                        Platform.runLater(() -> {
                            fx_spLogin.getChildren().
                                    remove(fx_spLogin.getChildren().size() - 1);
                        });

                        String mess = (String) map.get("message");
                        // With email filled, the server text "phone number" is reworded as "email"
                        // before showing it.
                        if (fx_etEmail.getText().trim().length() != 0) {
                            mess = mess.replace("phone number", "email");
                        }

                        M1Project.showAlert(mess);

                    } else {
                        // The note dialog opens only if the local registration also succeeds; it
                        // is queued to the FX thread because it builds and shows an Alert.
                        if (pressedOK()) {
                            Platform.runLater(() -> {
                                showNote();
                            });
                        }
                    }
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            }
        });

        registration.start();
    }
        
        private void showNote() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                M1Project.getResource().
                getString("rec_text_warning"),
                ButtonType.YES);
        alert.setTitle(M1Project.getResource().
                getString("main_menu_1"));
        alert.setResizable(true);

        // Blocks until the dialog closes; its only button is YES.
        alert.showAndWait();

        // Only a YES result moves on, to the fragment scene with true; closing the dialog any
        // other way stays on this form.
        if (alert.getResult() == ButtonType.YES) {
            try {
                m1Project.gotoFragmentScene(true);
            } catch (Exception ex) {
                Logger.getLogger(RegistrationSceneController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }        
    
        private boolean pressedOK() {
        boolean registr = false;

        String pass = fx_etPass.getText().trim();
        String log = fx_etLogin.getText().trim();

        try {
            ClientApplication.toLog("EMAIL", "log= " + log);
            // The login property is set only if newRegistration returns without throwing, whatever
            // boolean it returns.
            registr = ClientApplication.getInstance().newRegistration(log, pass);
            ClientApplication.getInstance().getClientConnector().setProperty("login", log);
        } catch (Exception ex) {
            // A thrown exception shows its message, and the method returns false.
            M1Project.showAlert(ex.getMessage());
        }

        if (!registr) {
            return false;
        }

        return registr;
    }
        
}

/*
 * Controls the sign-in screen: initialize loads the icons, prefills the login and password from
 * the client connector's stored properties, and wires the controls. Enter in the login field moves
 * focus to the password. Enter in the password field, or the sign-in button, runs both length
 * checks and then login, which signs in on a worker thread. The forgot-password button opens a
 * dialog whose PasswordResultConverter checks the entries before PasswordRegistrationTask sends
 * them. In relogin mode a different user name first disconnects and clears the previous session's
 * data.
 */
package m1project.login;

import com.sun.javafx.application.HostServicesDelegate;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import m1project.M1Project;
import m1project.connector.ClientApplication;
import m1project.utils.BroadcastContacts;

public class LoginSceneController {

    @FXML
    private ImageView fx_imgLogo;
    
    @FXML
    private ImageView fx_imgBackPressed;
    
    /**
     * Package-visible, as are fx_etPass, fx_spLogin and m1Project, because
     * PasswordRegistrationTask reads and updates them directly.
     */
    @FXML
    TextField fx_etLogin;

    @FXML
    PasswordField fx_etPass;

    @FXML
    private Button fx_btnSingIn;

    @FXML 
    private Button fx_btnPrivatPolicy;
    
    @FXML 
    private Button fx_btnFogotPass;
   
    /**
     * Stack pane that a ProgressIndicator is pushed onto during requests and removed from
     * afterwards.
     */
    @FXML
    StackPane fx_spLogin;
    
    M1Project m1Project;

    /**
     * Set by the constructor; when true, login first compares the entered name with the stored
     * login.
     */
    private boolean isRelogin;
    
    /**
     * Guards against starting a second login thread while one runs; it is set in login and reset
     * when that thread ends.
     */
    boolean makeLogin = false;

    public LoginSceneController(M1Project m1, boolean relogin){
         m1Project = m1;
         isRelogin = relogin;
    }       
    
    public void initialize() {
        Image img;

        img = ClientApplication.getInstance()
                .getImageCache()
                .getSvgImage("logo_mobile_one_big.svg", false);
        if (img != null) {
            fx_imgLogo.setImage(img);
        }

        img = ClientApplication.getInstance()
                .getImageCache()
                .getSvgImage("ic_arrow_back_white.svg");
        if (img != null) {
            fx_imgBackPressed.setImage(img);
        }

        // Returns to the first scene; the click is consumed so it travels no further.
        fx_imgBackPressed.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {

            try {
                m1Project.gotoFirstScene();
            } catch (Exception ex) {
                Logger.getLogger(LoginSceneController.class.getName()).log(Level.SEVERE, null, ex);
            }
            event.consume();        

        });
        
        // Enter in a PasswordField fires onAction, so the keyboard gets the same path as the
        // sign-in button.
        fx_etPass.setOnAction(event -> {

            try {
                if (validateLogin()) {
                    if (validatePassword()) {
                        // make the login authorization
                        login();
                    }
                }

            } catch (Exception ex) {
                Logger.getLogger(LoginSceneController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        fx_btnSingIn.setOnAction(event -> {

            try {
                if (validateLogin()) {
                    if (validatePassword()) {
                        // make the login authorization
                        login();
                    }
                }

            } catch (Exception ex) {
                Logger.getLogger(LoginSceneController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
                
        // Enter here only moves focus; submission happens from the password field.
        fx_etLogin.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    fx_etPass.requestFocus();
                }
            }
        });

        // Opens a fixed web address through the host services delegate of the application object.
        fx_btnPrivatPolicy.setOnAction(event -> {
            HostServicesDelegate hostServices
                            = HostServicesDelegate.getInstance(ClientApplication.getInstance().getM1Project());
            hostServices.showDocument("https://www.company.example/terms");
        });
        
        // Only the login is checked here, since the dialog collects its own passwords; a failed
        // FXML load is logged.
        fx_btnFogotPass.setOnAction(event -> {
            if (validateLogin()) {
                try {
                    setNewPassword();
                } catch (IOException ex) {
                    Logger.getLogger(LoginSceneController.class.getName()).log(Level.SEVERE, null, ex);
                }
        }});

        // Prefills from values the connector keeps, with the password read as a char array. Any
        // failure, including a property of the wrong type, is ignored and leaves the fields as
        // loaded.
        try {
            String log = (String)ClientApplication.getInstance().getClientConnector()
                    .getProperty("login");
            char[] pass = (char[])ClientApplication.getInstance().getClientConnector()
                    .getProperty("password");
            if (log != null && ! log.isEmpty()) {
                fx_etLogin.setText(log);
            }
            if (pass != null && pass.length != 0) {
                fx_etPass.setText(new String(pass));
            }
        } catch (Exception e) {
        }
        fx_etLogin.requestFocus();
    }
    
    // make Login
    private void login(){
        if (makeLogin) {    // login already in progress
            return;
        }
        // Set before the thread starts, so a second click during startup also returns early.
        makeLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userName = fx_etLogin.getText().trim();
                String password = fx_etPass.getText().trim();
                try {
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    Platform.runLater( () -> fx_spLogin.getChildren().add(progressIndicator));

                    // If the user name equals the stored login, only REGISTERED_APP is broadcast
                    // and no sign-in is made. Otherwise the old connection is closed and the
                    // connector and application data are cleared; errors there are printed without
                    // stopping the new sign-in.
                    if (isRelogin) {
                        // relogin.
                        String oldLogin = (String) ClientApplication.getInstance().getClientConnector()
                                .getProperty("login");
                        if (oldLogin != null && oldLogin.equals(userName)) {
                            // the login already connected
                            makeLogin = false;
                            m1Project.actionBroadcast(BroadcastContacts.REGISTERED_APP);
                            return;
                        }
                        // disconnect from server and clear data
                        try {
                            ClientApplication.getInstance().getClientConnector().onExit();
                            // Wait for connector socket is really closed
                            Thread.sleep(1000);
                            ClientApplication.getInstance().getClientConnector().clear();
                            m1Project.clearData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }                        
                    }
                    ClientApplication.getInstance().signIn(userName, password);

                } catch (Exception ex) {
                    String message = ex.getMessage();
                    // A "Forbidden" message is replaced with a wrong-credentials text; other
                    // messages are shown as they are.
                    if ("Forbidden".equals(message)) {
                        message = "Wrong login or password";
                    }
                    Platform.runLater( () -> {
                        // Removes the top child of fx_spLogin, expected to be the indicator added
                        // at the start of this thread.
                        fx_spLogin.getChildren().remove(fx_spLogin.getChildren().size() - 1);
                    });
                    M1Project.showAlert(message);
                }
                // Reached after success or failure, allowing the next login attempt.
                makeLogin = false;
            }
        }).start();
    }    

    /**
     * changepassword.fxml must load as a VBox whose first three children are HBoxes, each holding
     * a Label and then a PasswordField; any other layout fails with a cast or index exception. The
     * rows take the email, the new password and its repetition.
     */
    private void setNewPassword() throws IOException {
        VBox changePasswordPane = FXMLLoader.load(getClass().getResource("/resources/fxml/login/changepassword.fxml"));
        HBox hbox;
        Label label;
        PasswordField email;
        PasswordField confpass;
        PasswordField pass;
        hbox = (HBox)changePasswordPane.getChildren().get(0);
        label = (Label) hbox.getChildren().get(0);
        label.setText(m1Project.getResource().getString("reg2_label1"));
        email = (PasswordField)hbox.getChildren().get(1);

        hbox = (HBox)changePasswordPane.getChildren().get(1);
        label = (Label) hbox.getChildren().get(0);
        label.setText(m1Project.getResource().getString("enter_new_password"));
        pass = (PasswordField)hbox.getChildren().get(1);

        hbox = (HBox)changePasswordPane.getChildren().get(2);
        label = (Label) hbox.getChildren().get(0);
        label.setText(m1Project.getResource().getString("retype_new_password"));
        confpass = (PasswordField)hbox.getChildren().get(1);
        Platform.runLater(()-> email.requestFocus());

        ButtonType buttonTypeOk = new ButtonType(m1Project.getResource().getString("reg2_button_label1"), 
                ButtonBar.ButtonData.OK_DONE);
        TextInputDialog dialog = new TextInputDialog("");
        dialog.setTitle(m1Project.getResource().getString("main_menu_1"));
        dialog.setHeaderText(m1Project.getResource().getString("profile_change_password"));
        // The default buttons are replaced with the localized OK and CANCEL, and the content with
        // the loaded pane, so the dialog's own text field is not used.
        dialog.getDialogPane().getButtonTypes().clear();
        dialog.getDialogPane().getButtonTypes().addAll(buttonTypeOk, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(changePasswordPane);
        // The converter returns null on CANCEL or invalid input, which gives an empty Optional
        // below.
        dialog.setResultConverter(new PasswordResultConverter(this, buttonTypeOk, email, pass,confpass));

        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()){
            // The fields are read directly rather than from the joined string the converter
            // returns.
            onEmailRegistration(email.getText(), pass.getText());
        }
    }
    
    private void onEmailRegistration(String enteredEmail, String enteredPassword) {
        // Runs the sign-up request off the FX thread.
        new Thread(new PasswordRegistrationTask(this, enteredEmail, enteredPassword)).start();
    }

    private boolean validateLogin(){
        // A trimmed length under 5 is rejected, so "abcd" fails and "abcde" passes; the isEmpty
        // test is covered by the length test.
        if (fx_etLogin.getText().trim().isEmpty() || fx_etLogin.getText().trim().length() < 5){
            M1Project.showAlert("%reg5_warning1");
            return false;
        }
        return true;
    }
    
    private boolean validatePassword(){
        // Same check as validateLogin, with a minimum of 8 trimmed characters.
        if (fx_etPass.getText().trim().isEmpty() || fx_etPass.getText().trim().length() < 8){
            M1Project.showAlert("%reg5_warning3");
            return false;
        }
     return true;    
    }

    /**
     * Used by PasswordResultConverter for the dialog fields. Whitespace-only text is rejected, but
     * the length counts untrimmed text, so " abcdefg" with a leading space (8 chars) passes.
     */
    final boolean validatePassword(String text) {
        if (text.trim().isEmpty() || text.length() < 8){
            M1Project.showAlert("%reg5_warning3");
            return false;
        }
     return true;    
    }

}

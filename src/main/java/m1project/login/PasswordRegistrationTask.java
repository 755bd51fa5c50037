/*
 * Sends a sign-up request with the dialog's email and password plus the current login, on a worker
 * thread started by LoginSceneController. A ProgressIndicator is shown on the controller's stack
 * pane during the call. Afterwards the task either alerts the server's message or, on success,
 * offers to put the new password into the password field.
 */
package m1project.login;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;

import m1project.M1Project;
import m1project.connector.ClientApplication;

class PasswordRegistrationTask implements Runnable {

    final String enteredEmail;
    final String enteredPassword;
    final LoginSceneController controller;

    PasswordRegistrationTask(LoginSceneController controller, String email, String password) {
        this.controller = controller;
        this.enteredEmail = email;
        this.enteredPassword = password;
    }

    @Override
    public void run() {
        // The login comes from the controller's field at run time, not from the dialog.
        String login = controller.fx_etLogin.getText();
        Map map = new HashMap<>();
        map.put("email", enteredEmail);
        map.put("login", login);       
        map.put("passw", enteredPassword);
        ProgressIndicator progressIndicator = new ProgressIndicator();
        try {
            Platform.runLater(() -> controller.fx_spLogin.getChildren().add(progressIndicator));
            // keep the password out of the log
            Map logMap = new HashMap<>(map);
            logMap.remove("passw");
            ClientApplication.toLog("EMAIL", "onSendLoginPassword send map=" + logMap);
            map = ClientApplication.getInstance().getClientConnector().signUp(map);

            ClientApplication.toLog("EMAIL", "onSendLoginPassword map=" + map);
            // Stays -1 when the response has no code, so a missing code counts as failure; a code
            // that is not an Integer throws and reaches the catch.
            int rcode = -1;
            if (map.get("code") != null) {
                rcode = (int) map.get("code");
            }
            // Fails when both errcode and message are present, or when the code is anything but 0.
            if ((map.get("errcode") != null && map.get("message") != null) || rcode != 0) {
                Platform.runLater(() -> {
                    // Removes the last child, relying on the indicator added above still being
                    // last.
                    controller.fx_spLogin.getChildren().remove(controller.fx_spLogin.getChildren().size() - 1);
                });
                String mess = (String) map.get("message");
                // When an email is given, "phone number" in the server text is replaced by
                // "email".
                if (enteredEmail != null) {
                    mess = mess.replace("phone number", "email");
                }
                M1Project.showAlert(mess);

            } else {
                // dialogs must be shown on the FX application thread
                Platform.runLater(() -> {
                    // Here the indicator is removed by identity rather than by position.
                    controller.fx_spLogin.getChildren().remove(progressIndicator);
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                            controller.m1Project.getResource().getString("reg6_warning1"), ButtonType.YES);
                    alert.setTitle(controller.m1Project.getResource().getString("main_menu_1"));
                    alert.setResizable(true);
                    alert.showAndWait();
                    // Only YES copies the new password into the login screen's password field; the
                    // login field is left as it is.
                    if (alert.getResult() == ButtonType.YES) {
                        controller.fx_etPass.setText(enteredPassword);
                    }
                });
            }

        } catch (Exception e) {
            // Any exception, including one from the connector, is logged, the indicator is removed
            // and the exception's message is shown.
            ClientApplication.errorToLog(e);
            Platform.runLater(() -> controller.fx_spLogin.getChildren().remove(progressIndicator));
            M1Project.showAlert(e.getMessage());
        }

    }
}

/*
 * Turns the change-password dialog's button press into its result. Only the OK button with a
 * plausible email and two matching, valid passwords yields a string; every other case returns
 * null, after an alert where a check failed.
 */
package m1project.login;

import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.util.Callback;

import m1project.M1Project;

class PasswordResultConverter implements Callback<ButtonType, String> {

    final ButtonType buttonTypeOk;
    final PasswordField email;
    final PasswordField pass;
    final PasswordField confpass;
    final LoginSceneController controller;

    PasswordResultConverter(LoginSceneController controller, ButtonType buttonTypeOk, PasswordField email, PasswordField pass, PasswordField confpass) {
        this.controller = controller;
        this.buttonTypeOk = buttonTypeOk;
        this.email = email;
        this.pass = pass;
        this.confpass = confpass;
    }

    @Override
    public String call(ButtonType buttonType) {
        if (buttonType == buttonTypeOk) {
            String address = email.getText();
             if (address.length() == 0 || address.indexOf("@") == -1 || address.indexOf(".") == -1){
                M1Project.showAlert("%reg2_label1_");
                return null;
            } 
            if (controller.validatePassword(pass.getText()) && controller.validatePassword(confpass.getText()) ){
                 if (! pass.getText().equals(confpass.getText())){
                     M1Project.showAlert("%reg5_warning4");
                     return null;
                 }
                 return email.getText()+"|"+pass.getText()+"|"+confpass.getText();                           
             }
              return null;
        }
        return null;
    }
}

/*
 * Controller with no state and no setup: the constructor and initialize are both empty.
 */
package m1project.login;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class ChangePasswordController implements Initializable {
    public ChangePasswordController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
}

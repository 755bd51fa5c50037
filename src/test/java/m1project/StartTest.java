/*
 * Checks that, with no stored login, the program opens on the welcome screen with both sign-in and
 * sign-up buttons and a window icon.
 */
package m1project;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startWithoutStoredLoginShowsTheWelcomeScreen() throws Exception {
        // Deleting the stored login first makes createClientConnector take the welcome-screen
        // branch.
        ProgramTestSupport.forgetLogin();
        Stage stage = ProgramTestSupport.startProgram();
        assertTrue(ProgramTestSupport.waitForNode(stage, "#fx_btnSingIn") instanceof Button);
        assertTrue(ProgramTestSupport.waitForNode(stage, "#fx_btnSingUp") instanceof Button);
        assertTrue(stage.getIcons().size() > 0);
        assertNotNull(M1Project.getImageIcon("ic_launcher"));
    }
}

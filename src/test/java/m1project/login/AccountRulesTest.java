package m1project.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import m1project.ProgramTestSupport;
import m1project.utils.FileLocation;

import org.junit.jupiter.api.Test;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;

/** The server's account rules that sign-up and the password reset rest on. */
class AccountRulesTest {

    private final ClientConnector connector = new ClientConnector(new File(FileLocation.getStorageDirectory(), "rules"),
            (ClientEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ClientEventListener.class},
                    (proxy, method, args) -> null), null);

    private Map signUp(String login, String email, String passw, boolean create) throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("login", login);
        m.put("email", email);
        m.put("passw", passw);
        if (create)
            m.put("create", true);
        return connector.signUp(m);
    }

    @Test
    void findLoginAndSignUpRefuseATakenLogin() throws Exception {
        String login = ProgramTestSupport.newLogin();
        assertEquals("0", connector.findLogin(login).get("code").toString());
        assertEquals(0, signUp(login, "a@mail.example", "secret123", true).get("code"));
        assertNotEquals("0", connector.findLogin(login).get("code").toString());
        assertNotEquals("0", connector.findLogin(login.toUpperCase()).get("code").toString());
        Map again = signUp(login, "b@mail.example", "other1234", true);
        assertNotEquals(0, again.get("code"));
        assertNotNull(again.get("message"));
        connector.signIn(login, "secret123".toCharArray());
        connector.onExit();
    }

    @Test
    void resetNeedsTheAccountsEmail() throws Exception {
        String login = ProgramTestSupport.newLogin();
        signUp(login, "a@mail.example", "secret123", true);
        Map wrong = signUp(login, "b@mail.example", "newpass123", false);
        assertNotEquals(0, wrong.get("code"));
        assertNotNull(wrong.get("message"));
        assertNotEquals(0, signUp(ProgramTestSupport.newLogin(), "a@mail.example", "newpass123", false).get("code"));
        connector.signIn(login, "secret123".toCharArray());
        connector.onExit();
        assertEquals(0, signUp(login, "A@mail.example", "newpass123", false).get("code"));
        connector.signIn(login, "newpass123".toCharArray());
        connector.onExit();
    }
}

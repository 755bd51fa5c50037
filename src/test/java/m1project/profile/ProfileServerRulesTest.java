package m1project.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import m1project.ProgramTestSupport;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** The stand-in server's rules under the profile and account menu, through the SDK's connector. */
class ProfileServerRulesTest {

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static ClientConnector again(ClientConnector c, String login) throws Exception {
        ClientConnector n = AccountMenuTest.user(login, false, null);
        c.onExit();
        return n;
    }

    @Test
    void profileValuesRoundTripAndAPrivateEmailStaysWithItsUser() throws Exception {
        String a = ProgramTestSupport.newLogin();
        ClientConnector ca = AccountMenuTest.user(a, true, null);
        ClientConnector cb = AccountMenuTest.user(ProgramTestSupport.newLogin(), true, null);
        ca.updateUserInfo(map("displayname", "Ann", "gender", 1, "country", "DE", "about", "Hi", "userpage", "ann.example"));
        ContactInfo seen = cb.getContactInfo(ca.getUserInfo(false));
        assertEquals("Ann", seen.getName());
        assertEquals(1, seen.getUserDetail("gender").getValue());
        assertEquals("DE", seen.getUserDetail("country").getValue());
        assertEquals("ann.example", seen.getUserDetail("userpage").getValue());

        ca.updateUserInfo(map("gender", -1, "about", ""));
        ca = again(ca, a);
        ContactInfo own = ca.getUserInfo(true);
        assertNull(own.getUserDetail("gender"));
        assertNull(own.getUserDetail("about"));
        assertEquals("DE", own.getUserDetail("country").getValue());
        assertEquals("Ann", own.getName());

        ca.updateUserContact(map("email", a + "@example.com", "plevel", 0, "nlevel", 1));
        assertTrue(cb.getContactInfo(own).getEmailDetails().isEmpty());
        assertEquals(a + "@example.com", ca.getUserInfo(true).getEmailDetails().get(0).toString());
        ClientConnector last = ca;
        assertEquals("Not found", assertThrows(Exception.class, () -> last.removeUserContact(map("email", "x@example.com"))).getMessage());
        assertThrows(Exception.class, () -> last.addUserContact(map("email", "no-at-sign")));
        last.onExit();
        cb.onExit();
    }

    @Test
    void sipAccountsGetTheirOidFromTheServerAndTheirStateAndDeletionPersist() throws Exception {
        String a = ProgramTestSupport.newLogin();
        ClientConnector c = AccountMenuTest.user(a, true, null);
        Map<String, Object> account = map("name", "Office", "user", "1001", "domain", "sip.example", "auth", "1001", "pass", "p");
        c.setSIPAccount(account);
        String oid = (String) account.get("oid");
        assertTrue(oid.startsWith("sip"));
        assertEquals(0, account.get("state"));
        c.setSIPAccountState(oid, 1);
        assertEquals(1, account.get("state"));

        c = again(c, a);
        List<Map> accounts = c.getSIPAccounts();
        assertEquals(1, accounts.size());
        assertEquals("sip.example", accounts.get(0).get("domain"));
        assertEquals(1, accounts.get(0).get("state"));
        assertEquals(oid, c.getSIPTrunks().get(0).get("oid"));
        c.deleteSIPAccount(oid);

        c = again(c, a);
        assertTrue(c.getSIPAccounts().isEmpty());
        ClientConnector last = c;
        assertEquals("Not found", assertThrows(Exception.class, () -> last.setSIPAccountState(oid, 1)).getMessage());
        last.onExit();
    }

    @Test
    void sipCredentialsAreTheUsersOwnAndStayTheSame() throws Exception {
        String a = ProgramTestSupport.newLogin();
        ClientConnector c = AccountMenuTest.user(a, true, null);
        ClientConnector other = AccountMenuTest.user(ProgramTestSupport.newLogin(), true, null);
        Map first = c.getSIPCredentials(false);
        assertEquals(a, first.get("userid"));
        String address = System.getProperty("m1.server");
        assertTrue(((String) first.get("server")).endsWith(address.substring(address.lastIndexOf(':'))));
        assertNotEquals(first.get("passw"), other.getSIPCredentials(false).get("passw"));
        c = again(c, a);
        assertEquals(first, c.getSIPCredentials(false));
        c.onExit();
        other.onExit();
    }

    @Test
    void devicesRecordSignInAndSignOut() throws Exception {
        String a = ProgramTestSupport.newLogin();
        ClientConnector first = AccountMenuTest.user(a, true, null);
        ClientConnector second = AccountMenuTest.user(a, false, null);
        List<Map> devices = second.getDevices();
        assertEquals(2, devices.size());
        assertTrue(devices.stream().noneMatch(d -> d.containsKey("signout")));
        first.onExit();
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> second.getDevices().stream().anyMatch(d -> d.containsKey("signout")));
        Map out = second.getDevices().stream().filter(d -> d.containsKey("signout")).findFirst().get();
        assertTrue(((Number) out.get("signout")).longValue() >= ((Number) out.get("signin")).longValue());
        assertTrue(((String) out.get("address")).startsWith("127.0.0.1:"));
        second.onExit();
    }

    @Test
    void anUploadStaysInsideTheServersUploadFolder() throws Exception {
        ClientConnector c = AccountMenuTest.user(ProgramTestSupport.newLogin(), true, null);
        File f = File.createTempFile("report", ".txt");
        Files.writeString(f.toPath(), "log");
        assertThrows(Exception.class, () -> c.sendFile("/../../outside.txt", f));
        c.sendFile("/bugreport/" + c.getUserId() + "_client.txt", f);
        File stored = new File(System.getProperty("user.home"), ".m1/server/uploads/bugreport/" + c.getUserId() + "_client.txt");
        assertEquals("log", Files.readString(stored.toPath()));
        c.onExit();
    }
}

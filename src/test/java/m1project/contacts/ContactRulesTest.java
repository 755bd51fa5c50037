package m1project.contacts;

import static m1project.ProgramTestSupport.otherUser;
import static m1project.ProgramTestSupport.newLogin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The server rules the contact and chat jobs rest on, seen through two users' connectors. */
class ContactRulesTest {

    static void until(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
    }

    static int status(ClientConnector viewer, ClientConnector other) {
        ContactInfo c = viewer.getContact(other.getUserId());
        return c == null ? ContactInfo.STATUS_NONE : c.getStatus();
    }

    static ContactInfo contact(ClientConnector viewer, ClientConnector other) throws Exception {
        return viewer.getContactInfo(other.getUserInfo(false));
    }

    static boolean has(ClientConnector c, ClientConnector peer, String text) throws Exception {
        SessionInfo s = c.getSession(contact(c, peer));
        return s != null && s.getMessages().stream().anyMatch(m -> text.equals(m.getContent()));
    }

    /** Two users whose request is accepted. */
    static ClientConnector[] approvedPair() throws Exception {
        ClientConnector a = otherUser(newLogin(), "pw"), b = otherUser(newLogin(), "pw");
        a.inviteContact(contact(a, b), "hi");
        until(() -> status(b, a) == ContactInfo.STATUS_REQUESTED);
        b.sendContactAccept(a.getUserId(), "ok");
        until(() -> status(a, b) == ContactInfo.STATUS_APPROVED);
        return new ClientConnector[] {a, b};
    }

    @Test
    void requestStatusesOnBothSides() throws Exception {
        ClientConnector a = otherUser(newLogin(), "pw"), b = otherUser(newLogin(), "pw");
        a.inviteContact(contact(a, b), "hi");
        until(() -> status(b, a) == ContactInfo.STATUS_REQUESTED && status(a, b) == ContactInfo.STATUS_WAITING);
        assertEquals(-1, b.getContact(a.getUserId()).getState());
        b.sendContactReject(a.getUserId());
        until(() -> status(a, b) == ContactInfo.STATUS_REJECTED && status(b, a) == ContactInfo.STATUS_NONE);
        until(() -> a.getSession(contact(a, b)).getStatus() == SessionInfo.STATUS_REJECTED);
        assertEquals(MessageInfo.TYPE_REMOVED, a.getSession(contact(a, b)).getLastMessage().getType());

        a.inviteContact(contact(a, b), "again");
        until(() -> status(b, a) == ContactInfo.STATUS_REQUESTED);
        a.sendContactReject(b.getUserId());
        until(() -> status(a, b) == ContactInfo.STATUS_NONE && status(b, a) == ContactInfo.STATUS_NONE);

        a.inviteContact(contact(a, b), "third");
        until(() -> status(b, a) == ContactInfo.STATUS_REQUESTED);
        b.sendContactAccept(a.getUserId(), "ok");
        until(() -> status(a, b) == ContactInfo.STATUS_APPROVED && status(b, a) == ContactInfo.STATUS_APPROVED);
        until(() -> a.getContact(b.getUserId()).getState() == ContactInfo.STATE_ONLINE);
        b.onExit();
        until(() -> a.getContact(b.getUserId()).getState() == ContactInfo.STATE_OFFLINE);
    }

    @Test
    void blockedUsersMessagesAreNotDelivered() throws Exception {
        ClientConnector[] p = approvedPair();
        ClientConnector a = p[0], b = p[1];
        a.blockContact(contact(a, b));
        until(() -> b.getSession(contact(b, a)).getStatus() == SessionInfo.STATUS_BLOCKED_BY_PEER
                && b.getContact(a.getUserId()).getState() == ContactInfo.STATE_OFFLINE);
        b.sendMessage("while blocked", b.getSession(contact(b, a)), false);
        a.unblockContact(contact(a, b));
        until(() -> b.getSession(contact(b, a)).getStatus() == SessionInfo.STATUS_ACTIVE);
        b.sendMessage("after unblock", b.getSession(contact(b, a)), false);
        until(() -> has(a, b, "after unblock"));
        assertFalse(has(a, b, "while blocked"));
        assertTrue(has(b, a, "while blocked"));
        assertEquals(ContactInfo.STATUS_APPROVED, status(a, b));
    }

    @Test
    void deletedContactAndChatStayDeleted() throws Exception {
        ClientConnector[] p = approvedPair();
        ClientConnector a = p[0], b = p[1];
        SessionInfo s = a.getSession(contact(a, b));
        a.deleteSession(s);
        until(() -> a.getSessionInfo(s.getSessionId()) == null);
        a.deleteContact(contact(a, b));
        until(() -> status(a, b) == ContactInfo.STATUS_NONE && status(b, a) == ContactInfo.STATUS_NONE);
        a.onExit();
        ClientConnector again = otherUser(a.getUserInfo(false).getUsername(), "pw");
        assertTrue(again.getContacts().isEmpty());
        assertNull(again.getSessionInfo(s.getSessionId()));
        assertTrue(again.getSession(contact(again, b)).getMessages().isEmpty());
    }

    @Test
    void findContactsMatchesLoginAndEmail() throws Exception {
        String login = newLogin();
        ClientConnector a = otherUser(login, "pw");
        String id = a.getUserId();
        assertTrue(found(a.findContacts(login.substring(2).toUpperCase(), 0, 20), id));
        assertTrue(found(a.findContacts(login + "@example", 0, 20), id));
        assertFalse(found(a.findContacts("nobody-" + login, 0, 20), id));
        assertTrue(a.findContacts("", 0, 20).isEmpty());
    }

    static boolean found(List<ContactInfo> list, String userId) {
        return list.stream().anyMatch(c -> c.getUserId().equals(userId));
    }
}

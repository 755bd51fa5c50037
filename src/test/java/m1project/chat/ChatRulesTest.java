package m1project.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import m1project.ProgramTestSupport;

import org.junit.jupiter.api.Test;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The server rules the chat jobs rest on, through the SDK as two users' programs use it. */
class ChatRulesTest {

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    static SessionInfo session(ClientConnector c, ClientConnector other) throws Exception {
        return c.getSession(c.getContactInfo(other.getUserId()));
    }

    static MessageInfo find(SessionInfo s, String content) {
        for (MessageInfo m : s.getMessages())
            if (content.equals(m.getContent()))
                return m;
        return null;
    }

    /** Two users who are each other's contacts. */
    static ClientConnector[] pair() throws Exception {
        ClientConnector a = ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), "secret1");
        ClientConnector b = ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), "secret1");
        a.inviteContact(a.getContactInfo(b.getUserId()), "hi");
        waitUntil(() -> b.getContact(a.getUserId()) != null);
        b.sendContactAccept(a.getUserId(), "ok");
        return new ClientConnector[] {a, b};
    }

    @Test
    void ownMessageGoesSentThenDeliveredWhenThePeerSignsInThenRead() throws Exception {
        ClientConnector[] p = pair();
        ClientConnector a = p[0], b = p[1];
        String login = b.getUserInfo(false).getUsername();
        b.onExit();
        SessionInfo s = session(a, b);
        a.sendMessage("while away", s, false);
        waitUntil(() -> find(s, "while away") != null && find(s, "while away").getStatus() == MessageInfo.STATUS_SENT);
        ClientConnector back = ProgramTestSupport.otherUser(login, "secret1");
        waitUntil(() -> find(s, "while away").getStatus() == MessageInfo.STATUS_DELIVERED);
        SessionInfo sb = session(back, a);
        assertEquals(MessageInfo.STATUS_NEW, find(sb, "while away").getStatus());
        assertEquals(2, sb.getNewMessagesCount());
        back.sendRead(sb);
        waitUntil(() -> find(s, "while away").getStatus() == MessageInfo.STATUS_READ && sb.getNewMessagesCount() == 0);
    }

    @Test
    void messagePastItsLifetimeIsRemovedForBoth() throws Exception {
        ClientConnector[] p = pair();
        SessionInfo s = session(p[0], p[1]), sb = session(p[1], p[0]);
        s.setMessageLifetime(1);
        p[0].sendMessage("brief", s, true);
        p[0].sendMessage("lasting", s, false);
        waitUntil(() -> find(sb, "brief") != null && find(sb, "lasting") != null);
        assertEquals(1, find(sb, "brief").getLifetime());
        waitUntil(() -> find(s, "brief") == null && find(sb, "brief") == null);
        assertEquals(2, sb.getNewMessagesCount());
        SessionInfo again = session(ProgramTestSupport.otherUser(p[1].getUserInfo(false).getUsername(), "secret1"), p[0]);
        assertNull(find(again, "brief"));
        assertTrue(find(again, "lasting") != null);
    }

    @Test
    void starClearAndPropertiesAreTheMembersOwnWhileDeleteAndRenameReachBoth() throws Exception {
        ClientConnector[] p = pair();
        ClientConnector a = p[0], b = p[1];
        SessionInfo s = session(a, b), sb = session(b, a);
        a.sendMessage("one", s, false);
        a.sendMessage("two", s, false);
        waitUntil(() -> find(sb, "two") != null && find(s, "two") != null && find(s, "two").getStatus() != MessageInfo.STATUS_PENDING);
        MessageInfo two = find(s, "two");
        two.setCode(1);
        a.updateMessage(s, two);
        a.deleteMessage(s, find(s, "one"));
        waitUntil(() -> find(sb, "one") == null && find(s, "one") == null);
        s.setName("Renamed");
        a.updateSession(s, 0, null, false);
        waitUntil(() -> "Renamed".equals(sb.getName()));
        s.setProperty("nodisturb", true);
        a.updateSession(s, -1, null, false);
        ClientConnector b2 = ProgramTestSupport.otherUser(b.getUserInfo(false).getUsername(), "secret1");
        SessionInfo sb2 = session(b2, a);
        assertEquals(0, find(sb2, "two").getCode());
        assertNull(sb2.getProperty("nodisturb"));
        b2.deleteMessages(sb2);
        waitUntil(() -> find(sb2, "two") == null);
        SessionInfo again = session(ProgramTestSupport.otherUser(a.getUserInfo(false).getUsername(), "secret1"), b);
        assertEquals(1, find(again, "two").getCode());
        assertEquals(Boolean.TRUE, again.getProperty("nodisturb"));
    }
}

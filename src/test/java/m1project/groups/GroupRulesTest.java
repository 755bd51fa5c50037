package m1project.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import m1project.ProgramTestSupport;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The server rules groups rest on, with an owner, two members and an outsider signed in through the SDK. */
class GroupRulesTest {

    ClientConnector a, b, c, d;
    SessionInfo group;

    static ClientConnector user() throws Exception {
        return ProgramTestSupport.otherUser(ProgramTestSupport.newLogin(), "secret1");
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
    }

    /** True when the user holds a message of the type and content in the session. */
    static boolean has(ClientConnector u, String sessionId, int type, String content) {
        SessionInfo s = u.getSessionInfo(sessionId);
        if (s != null)
            for (MessageInfo m : s.getMessages())
                if (m.getType() == type && m.getContent().equals(content))
                    return true;
        return false;
    }

    /** The same user signed in anew: what the server keeps for it. */
    static ClientConnector again(ClientConnector u) throws Exception {
        return ProgramTestSupport.otherUser((String) u.getProperty("login"), "secret1");
    }

    ContactInfo of(ClientConnector u) {
        return a.getContactInfo(u.getUserId());
    }

    SessionInfo seen(ClientConnector u) {
        return u.getSessionInfo(group.getSessionId());
    }

    @BeforeEach
    void group() throws Exception {
        a = user();
        b = user();
        c = user();
        d = user();
        group = a.createSession(List.of(of(b), of(c)), "rules");
        waitUntil(() -> seen(b) != null && seen(c) != null);
    }

    @Test
    void onlyMembersGetGroupMessagesAndARemovedMemberStopsGettingThem() throws Exception {
        a.sendMessage("first", group, false);
        waitUntil(() -> has(b, group.getSessionId(), MessageInfo.TYPE_TEXT, "first") && has(c, group.getSessionId(), MessageInfo.TYPE_TEXT, "first"));
        assertNull(seen(d));
        assertTrue(d.getSessions(null).isEmpty());
        a.updateSession(group, 2, Set.of(of(c)), false);
        waitUntil(() -> seen(c).getPartyState() == SessionInfo.PARTY_REMOVED && seen(b).getParties().size() == 1);
        assertEquals(SessionInfo.STATUS_NOT_AUTHORIZED, seen(c).getStatus());
        a.sendMessage("second", group, false);
        waitUntil(() -> has(b, group.getSessionId(), MessageInfo.TYPE_TEXT, "second"));
        assertFalse(has(c, group.getSessionId(), MessageInfo.TYPE_TEXT, "second"));
        assertThrows(Exception.class, () -> c.sendMessage("back", seen(c), false));
        c = again(c);
        assertTrue(has(c, group.getSessionId(), MessageInfo.TYPE_TEXT, "first"));
        assertFalse(has(c, group.getSessionId(), MessageInfo.TYPE_TEXT, "second"));
    }

    @Test
    void membersChangeNothingButTheirOwnLeavingAdminsManageMembersOnlyTheOwnerSetsAdmins() throws Exception {
        SessionInfo own = seen(b);
        own.setName("mine");
        assertThrows(Exception.class, () -> b.updateSession(own, 0, null, false));
        assertThrows(Exception.class, () -> b.updateSession(own, 1, Set.of(b.getContactInfo(d.getUserId())), false));
        assertThrows(Exception.class, () -> b.updateSession(own, 2, Set.of(b.getContactInfo(c.getUserId())), false));
        assertThrows(Exception.class, () -> a.createSession(List.of(of(b)), "too small"));
        assertThrows(Exception.class, () -> a.createSession(List.of(of(b), of(c)), " "));
        group.setAdmins(List.of(a.getUserId(), b.getUserId()));
        a.updateSession(group, -1, Set.of(), false);
        waitUntil(() -> seen(b).getStatus() == SessionInfo.STATUS_GROUP_ADMIN);
        own.setAdmins(List.of(a.getUserId(), b.getUserId(), c.getUserId()));
        b.updateSession(own, 1, Set.of(b.getContactInfo(d.getUserId())), false);
        waitUntil(() -> seen(d) != null && seen(c).getParties().size() == 3);
        assertEquals(List.of(a.getUserId(), b.getUserId()), seen(c).getAdmins());
        assertThrows(Exception.class, () -> b.updateSession(own, 2, Set.of(b.getContactInfo(a.getUserId())), false));
        a.updateSession(group, 2, Set.of(a.getUserInfo(false)), false);
        waitUntil(() -> seen(b).getStatus() == SessionInfo.STATUS_GROUP_OWNER && seen(a).getStatus() == SessionInfo.STATUS_NOT_AUTHORIZED);
    }

    @Test
    void doNotDisturbIsEachMembersOwn() throws Exception {
        SessionInfo own = seen(b);
        own.setProperty("nodisturb", true);
        b.updateSession(own, -1, Set.of(), false);
        b = again(b);
        c = again(c);
        assertEquals(Boolean.TRUE, seen(b).getProperty("nodisturb"));
        assertNull(seen(c).getProperty("nodisturb"));
    }
}

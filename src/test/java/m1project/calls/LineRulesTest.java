package m1project.calls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import smile.cti.client.CallHistory;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/** The line rules on the stand-in server, seen from both parties' connectors. */
class LineRulesTest {

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
    }

    private static void await(CallTestSupport party, Integer... states) throws Exception {
        waitUntil(() -> party.states.equals(List.of(states)));
    }

    @Test
    void answerConnectsBothSidesAndEitherHangUpEndsBoth() throws Exception {
        CallTestSupport a = new CallTestSupport(false), b = new CallTestSupport(false);
        a.connector.makeCall(b.login, false);
        await(a, 1);
        await(b, 2);
        b.connector.answerCall(b.line, false);
        await(a, 1, 3);
        await(b, 2, 3);
        b.connector.dropCall(b.line);
        await(a, 1, 3, 8);
        await(b, 2, 3, 8);
    }

    @Test
    void rejectEndsTheRingingCallOnBothSides() throws Exception {
        CallTestSupport a = new CallTestSupport(false), b = new CallTestSupport(false);
        a.connector.makeCall(b.login, false);
        await(b, 2);
        b.connector.dropCall(b.line);
        await(a, 1, 8);
        await(b, 2, 8);
    }

    @Test
    void callsToAnUnknownLoginOrAnOfflineUserFail() throws Exception {
        CallTestSupport a = new CallTestSupport(false), c = new CallTestSupport(false);
        a.connector.makeCall("no-" + c.login, false);
        await(a, 1, 8);
        c.connector.onExit();
        Thread.sleep(1000); // the server notices the closed connection
        a.connector.makeCall(c.login, false);
        await(a, 1, 8, 1, 8);
        assertTrue(c.states.isEmpty());
        List<Map> calls = history(a.connector, c.login).getCalls();
        assertEquals(1, calls.size());
        assertEquals(0L, ((Number) calls.get(0).get("duration")).longValue());
        assertEquals(1, a.connector.getCallsHistory().size());
    }

    @Test
    void historyGroupsCallsPerPartyAndMarksMissedAndTheChatGetsRecords() throws Exception {
        CallTestSupport a = new CallTestSupport(false), b = new CallTestSupport(false), c = new CallTestSupport(false);
        a.connector.makeCall(b.login, false);
        await(b, 2);
        b.connector.dropCall(b.line);
        await(b, 2, 8);
        a.connector.makeCall(b.login, false);
        await(b, 2, 8, 2);
        b.connector.answerCall(b.line, false);
        await(a, 1, 8, 1, 3);
        a.connector.dropCall(a.line);
        await(b, 2, 8, 2, 3, 8);
        a.connector.makeCall(c.login, false);
        await(c, 2);
        c.connector.dropCall(c.line);
        await(c, 2, 8);

        assertEquals(2, a.connector.getCallsHistory().size());
        assertEquals(List.of(CallHistory.CALL_OUT, CallHistory.CALL_OUT), kinds(history(a.connector, b.login)));
        assertEquals(List.of(CallHistory.CALL_MISSED, CallHistory.CALL_IN), kinds(history(b.connector, a.login)));
        assertEquals(List.of(CallHistory.CALL_MISSED), kinds(history(c.connector, a.login)));

        List<MessageInfo> records = new ArrayList<>();
        waitUntil(() -> {
            records.clear();
            for (SessionInfo s : b.connector.getSessions(""))
                for (MessageInfo m : s.getMessages())
                    if (m.getType() == MessageInfo.TYPE_CALL)
                        records.add(m);
            return records.size() == 2;
        });
        assertEquals(MessageInfo.STATUS_CALL_IN, records.get(0).getStatus());
        assertEquals("0", records.get(0).getContent());
        JSONObject answered = new JSONObject(records.get(1).getContent());
        assertTrue(Integer.parseInt(answered.getString("duration")) >= 1);
        assertEquals(a.login, answered.getString("caller"));
        assertEquals(b.login, answered.getString("called"));
    }

    private static CallHistory history(ClientConnector owner, String party) {
        for (CallHistory h : owner.getCallsHistory())
            if (party.equals(h.getPartyNumber()))
                return h;
        throw new AssertionError("no history with " + party);
    }

    private static List<Integer> kinds(CallHistory h) {
        List<Integer> kinds = new ArrayList<>();
        for (Map call : h.getCalls())
            kinds.add(((Number) call.get("kind")).intValue());
        return kinds;
    }
}

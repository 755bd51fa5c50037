// Stand-in for the client SDK's listener of connector-wide events (smile.cti.client.ClientEventListener).
package smile.cti.client;

import java.util.Map;

public interface ClientEventListener {
    void initOk();
    void initError(String message);
    void commandReceived(String command, Map data);
    void callReportReceived(CallHistory history);
    void dataLoaded(int mode);
    void contactAdded(ContactInfo contact);
    void contactRemoved(ContactInfo contact);
    void contactStatusChanged(ContactInfo contact);
    void contactImageChanged(ContactInfo contact);
    void groupAdded(ContactGroup group);
    void groupRemoved(ContactGroup group);
    void stateChanged(int state);
    void assistantStateChanged(int state);
    void sessionCreated(SessionInfo session);
    void messageReceived(MessageInfo message, SessionInfo session);
    void fileLoaded(FileInfo file);
    void sessionDeleted(SessionInfo session);
    void messageQueueUpdated(MessageInfo message);
    void sessionUpdated(SessionInfo session);
    ContactInfo findContact(String number);
}

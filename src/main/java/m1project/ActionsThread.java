/*
 * Queues named events with data maps from other threads and replays them on the JavaFX application
 * thread against one FragmentController. addAction appends a Command to a shared static list. The
 * constructor starts a background thread whose run loop removes the oldest command about every 10
 * ms and passes it to makeAction. makeAction posts a Platform.runLater task that picks the
 * controller call by comparing the action string with BroadcastContacts constants; actions that
 * match no branch are dropped. Polling continues until stop sets the volatile flag.
 */
package m1project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import m1project.connector.ClientApplication;
import m1project.connector.listeners.ClientListener;
import m1project.fragments.FragmentController;
import m1project.utils.BroadcastContacts;
import m1project.utils.NewMessagesControl;

import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

public class ActionsThread implements Runnable {

    /**
     * Static, so every instance polls the same queue and producers can enqueue through addAction
     * without a reference to a running instance. Commands are taken in arrival order from index 0.
     * Listener threads add while the polling thread removes, so the list is synchronized.
     */
    private static List<Command> actions = Collections.synchronizedList(new ArrayList<>());
    /**
     * The polling thread, created and started in the constructor, so a new instance begins
     * draining the shared queue at once.
     */
    private Thread thread;
    /**
     * Volatile so that a write by stop on another thread is seen by the loop. The loop checks the
     * flag only between passes, so a command that was already taken still gets posted.
     */
    private volatile boolean down = false;
    /**
     * The target of every UI call; it is assigned before the thread starts, so the loop never sees
     * it unset.
     */
    private FragmentController fragmentController;

    /**
     * Each instance starts its own poller over the same static queue, so with two live instances
     * each command goes to whichever thread removes it first.
     */
    public ActionsThread(FragmentController fragmentController){
        this.fragmentController = fragmentController;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called from listener threads. The map is stored by reference in the Command, so changes the
     * caller makes before the task runs are visible to the handler.
     */
    public static void addAction(String action,Map data){
        actions.add(new Command(action, data));
    }

    /**
     * Only sets the flag and neither interrupts nor joins the thread, so the loop ends after its
     * current sleep of up to 10 ms.
     */
    public void stop(){
        down = true;
    }
    @Override
    public void run() {
        while (!down) {
            if (!actions.isEmpty()){
                Command action = actions.remove(0);
                try {
                    // makeAction only posts a task, so this catch sees failures while posting, not
                    // exceptions thrown later inside the handlers on the FX thread.
                    makeAction(action);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            try {
                // The sleep follows every pass, including one that handled a command, so at most
                // about 100 commands per second are taken. An interrupt is printed and the loop
                // goes on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does no work itself: it copies action and data into effectively final locals and posts one
     * task. All branching happens when that task runs, so handlers run in the order the commands
     * were posted.
     */
    private void makeAction(Command command){
        String action = command.action;
        Map data = command.data;
        Platform.runLater(new Runnable() {
            @Override public void run() {
                // This branch and the four after it post a second runLater from the FX thread, so
                // the controller call runs only after every task that was already queued at that
                // moment, not inline.
                if(BroadcastContacts.UPDATED_MESSAGE.equals(action)) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fragmentController.updateDeliveryStatus(data);
                        }
                    });
                } else if(BroadcastContacts.MESSAGES_LOADED.equals(action)) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fragmentController.setMessagesLoaded((String)data.get("sessionId"));
                        }
                    });
                } else if(BroadcastContacts.MESSAGE_RECEIVED.equals(action)) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fragmentController.messageReceived(data);
                            } catch (Exception ex) {
                                Logger.getLogger(ActionsThread.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });
                } else if (BroadcastContacts.REMOVED_MESSAGE.equals(action) || BroadcastContacts.REMOVE_HIDEN_MESSAGE.equals(action)) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fragmentController.messageRemoved(data);
                        }
                    });
                } else if (BroadcastContacts.CONTACT_IMAGE_CHANGED.equals(action) || BroadcastContacts.IMAGE_LOAD.equals(action) || BroadcastContacts.FILE_LOADED.equals(action)){
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            fragmentController.imageLoad(data);
                        }
                    });
                } else if (BroadcastContacts.STATE_CHANGED.equals(action)){
                    // The contact lookup goes through the connector on the FX thread. Any
                    // exception in this branch ends it without logging.
                    try {
                        String userId = (String) data.get("contactId");
                        ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContactInfo(userId);
                        if (contactInfo == null) {
                            // unknown contact: reload lists only while the client is offline or online
                            if (ClientListener.currentState == ClientConnector.OFFLINE || ClientListener.currentState == ClientConnector.ONLINE) {
                                fragmentController.updateContacts();
                                fragmentController.updateSessionList("");
                            }
                        } else if (contactInfo.getState() != -1) {
                            fragmentController.updateState(contactInfo);
                            fragmentController.updateSessuonStatus(userId);
                        }
                    } catch (Exception e){}
                } else if (BroadcastContacts.CONTACT_STATUS__CHANGED.equals(action)){
                    try {
                        fragmentController.updateContacts();
                        String userId = (String) data.get("contactId");
                        fragmentController.updateSessuonStatus(userId);
                    } catch (Exception ex) {
                        Logger.getLogger(M1Project.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (BroadcastContacts.SESSION_CLEARE.equals(action)){
                    // The session id is read on the FX thread before the worker thread starts.
                    String sessionId = (String) data.get("sessionId");
                    // The connector calls run on a new thread so that the FX thread is not held.
                    // The list refresh after them also runs on this worker thread, not on the FX
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SessionInfo sessionInfo = ClientApplication.getInstance().getClientConnector().getSessionInfo(sessionId);
                            // Parties and name are taken before deleteSession so the recreated
                            // session is built from the same values.
                            List<ContactInfo> parties = sessionInfo.getParties();
                            String name = sessionInfo.getName();
                            try {
                                ClientApplication.getInstance().getClientConnector().deleteSession(sessionInfo);
                                ClientApplication.getInstance().getClientConnector().createSession(parties, name);
                                try {
                                    fragmentController.updateSessionList("");
                                } catch (Exception e) {
                                    ClientApplication.errorToLog(e);
                                }
                            } catch (Exception e) {
                                ClientApplication.errorToLog(e);
                            }
                        }
                    }).start();
                } else if (BroadcastContacts.RELOAD_CONTACTS.equals(action)){
                    // A username starting with "@" switches the view to bot mode. Otherwise, or
                    // when the contact is null, the current tab decides: the contacts tab reloads
                    // contacts and any other tab reloads the session list.
                    String contactId = (String) data.get("contactId");
                    ContactInfo contactInfo = ClientApplication.getInstance().getClientConnector().getContactInfo(contactId);
                    if (contactInfo != null && contactInfo.getUsername().startsWith("@")){
                        fragmentController.setBotMode();
                    } else if (FragmentController.currentTab == FragmentController.CONTACTS_TAB){
                        fragmentController.updateContacts();
                    } else {
                        fragmentController.updateSessionList("");
                    }
                } else if (BroadcastContacts.CONTACT_REMOVED.equals(action)){
                    fragmentController.updateContacts();
                } else if (BroadcastContacts.CONTACT_ADDED.equals(action)){
                    fragmentController.updateContacts();
                } else if (BroadcastContacts.SESSION_CREATED.equals(action)){
                    try {
                        fragmentController.updateSessionList("");
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                } else if (BroadcastContacts.SESSION_REMOVED.equals(action)){
                    try {
                        fragmentController.updateSessionList("");
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                } else if (BroadcastContacts.SESSION_UPDATED.equals(action)){
                    // A "reload" key that is present and true does a full list reload with
                    // "checkNewMessages". An absent or false key only rechecks new messages. A
                    // present value must be a Boolean, or the cast throws.
                    if (data.containsKey("reload") && (boolean)data.get("reload")){
                        try {
                            fragmentController.updateSessionList("checkNewMessages");
                        } catch (Exception e) {
                            ClientApplication.errorToLog(e);
                        }
                    } else {
                        NewMessagesControl.checkNewMessages();
                    }
                } else if (BroadcastContacts.SESSIONS_EVENT.equals(action)){
                    // A missing "event" becomes -1, so only an event value of 4 (parties) or 7
                    // (renamed) refreshes the session list. A present value must be an Integer.
                    int event = data.get("event") == null ? -1 : (int)data.get("event");
                    // The session is looked up only for renamed events; for every other event
                    // renamed stays null.
                    SessionInfo renamed = event == SessionEventListener.EVENT_RENAMED ? ClientApplication.getInstance().getClientConnector().getSessionInfo((String) data.get("sessionId")) : null;
                    // The emptiness check keeps get(0) valid; the first party's user id selects
                    // the header to refresh.
                    if (renamed != null && !renamed.getParties().isEmpty()){
                        // a renamed open chat shows its new name in the header
                        try {
                            fragmentController.updateSessuonStatus(renamed.getParties().get(0).getUserId());
                        } catch (Exception e) {
                            ClientApplication.errorToLog(e);
                        }
                    }
                    if (event == SessionEventListener.EVENT_PARTIES || event == SessionEventListener.EVENT_RENAMED){
                        try {
                            fragmentController.updateSessionList("");
                        } catch (Exception e) {
                            ClientApplication.errorToLog(e);
                        }
                    }
                } else if (BroadcastContacts.PUSH_CALL_CONNECTED.equals(action)){
                    // The value must be a LineInfo or the cast throws. Connect passes that line
                    // with 2, and disconnect passes null with 0.
                    LineInfo lineInfo = (LineInfo) data.get("lineInfo");
                    fragmentController.setWaklieTalkieBackground(lineInfo, 2);
                } else if (BroadcastContacts.PUSH_CALL_DISCONNECTED.equals(action)){
                    fragmentController.setWaklieTalkieBackground(null, 0);
                } else if (BroadcastContacts.CHECK_NEW_MESSAGES.equals(action)){
                    // The whole map is forwarded unchanged to the controller.
                    fragmentController.newMessages(data);
                } else if (BroadcastContacts.CALL_REPORT.equals(action)){
                    fragmentController.updateNumpadList();
                }
            }
        });
    }

    /**
     * One queued event. Its fields are public and are read by makeAction after the command leaves
     * the queue.
     */
    static class Command {
        public String action;
        public Map data;

        public Command(String action, Map data){
            this.action = action;
            this.data = data;
        }
    }
}

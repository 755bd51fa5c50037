/*
 * Relays connection-level events from the CTI client connector to the GUI. Each callback may log,
 * may do side work on the ClientApplication singleton (SIP credentials, session and contact
 * listeners, the image cache, notifications) and then may call actionBroadcast on the
 * GUIClientListener passed to the constructor. A broadcast carries a BroadcastContacts action and,
 * where needed, a HashMap payload with keys such as "contactId" or "sessionId". The shared contact
 * listener is attached in contactAdded and detached in contactRemoved. Session listeners are added
 * in sessionCreated and through initSessionListeners once data loads or reloads. The static
 * currentState is shared by all instances and carries the previous connector state between
 * stateChanged calls.
 */
package m1project.connector.listeners;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import m1project.M1Project;
import m1project.connector.ClientApplication;
import m1project.utils.BroadcastContacts;
import m1project.utils.NewMessagesControl;
import m1project.utils.NotificationUtils;

import smile.cti.client.CallHistory;
import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class ClientListener implements ClientEventListener
{

    /**
     * Receiver of every broadcast this listener sends; set only in the constructor.
     */
    private GUIClientListener guiClientListener;
    public static String sessionId;
    /**
     * -1 marks that no state has been seen yet; stateChanged treats it like OFFLINE when computing
     * isReload.
     */
    public static int currentState = -1;

    public ClientListener(GUIClientListener gui)
    {
        guiClientListener = gui;
    }

    @Override
    public void initOk()
    {
        ClientApplication.toLog(toString(), "initOk");
        // SIP credentials are initialized before INIT_OK goes out.
        ClientApplication.getInstance().initSipCredentials();
        guiClientListener.actionBroadcast(BroadcastContacts.INIT_OK);
    }

    @Override
    public void initError(String message)
    {
        ClientApplication.toLog(toString(), "initError : " + message);
        // The payload is a raw map whose "error" entry holds the message exactly as given,
        // including null.
        Map data = new HashMap();
        data.put("error", message);
        guiClientListener.actionBroadcast(BroadcastContacts.INIT_ERROR, data);
    }

    @Override
    public void commandReceived(String command, Map map)
    {
        // Commands are only logged; nothing reaches the GUI.
        ClientApplication.toLog("ClientListener", "commandReceived command=" + command + " map=" + map);

    }

    @Override
    public void callReportReceived(CallHistory report)
    {
        Map data = new HashMap();
        // The CallHistory object itself is passed on, not a copy of its fields.
        data.put("callHistory", report);
        guiClientListener.actionBroadcast(BroadcastContacts.CALL_REPORT, data);
    }

    @Override
    public void dataLoaded(int mode)
    {
        ClientApplication.toLog("ClientListener", "dataLoaded INITIATED_OFFLINE mode=" + mode);
        // Only these four modes get extra work, and USER_UPDATED on its own gets none. Every mode,
        // matched or not, falls through to the DATA_LOADED broadcast at the end.
        if (mode == ClientConnector.DATA_RELOADED || mode == 6 || mode == ClientConnector.USER_UPDATED || mode == ClientConnector.DATA_LOADED)
        {
            if (mode == ClientConnector.DATA_LOADED)
            {
                // For DATA_LOADED, initSessionListeners(false) runs on a new thread. This callback
                // does not wait for it, so the DATA_LOADED broadcast below can go out before those
                // listeners exist.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ClientApplication.getInstance().initSessionListeners(false);
                    }
                }).start();
            } else if (mode == ClientConnector.DATA_RELOADED)
            {
                // For DATA_RELOADED, everything runs on the caller's thread in this order: session
                // listeners (with true), SIP credentials, then SESSION_UPDATED with "reload"=true.
                // All of it comes before the DATA_LOADED broadcast.
                ClientApplication.getInstance().initSessionListeners(true);
                ClientApplication.getInstance().initSipCredentials();
                Map data = new HashMap();
                data.put("reload", true);
                guiClientListener.actionBroadcast(BroadcastContacts.SESSION_UPDATED, data);
            } else if (mode == ClientConnector.USER_UPDATED || mode == 6)
            {
                if (mode == 6)
                {
                    try
                    {
                        // Any exception is logged and swallowed, so the DATA_LOADED broadcast
                        // still happens.
                        ClientApplication.getInstance().checkClientListener();
                    } catch (Exception ex)
                    {
                        ClientApplication.errorToLog(ex);
                    }
                }
            }
        }
        ClientApplication.toLog(toString(), "dataLoaded mode=" + mode);
        // Sent for every mode, after any branch work, with the raw mode number under "mode".
        Map data = new HashMap();
        data.put("mode", mode);
        guiClientListener.actionBroadcast(BroadcastContacts.DATA_LOADED, data);
    }

    @Override
    public void contactAdded(ContactInfo contact)
    {
        ClientApplication.toLog("ClientListener", "contactAdded :" + contact.hashCode()
                + " contact=" + contact.getName()
                + " status=" + contact.getStatus() + " isCustom = " + contact.isCustom() + " id=" + contact.getUserId());
        ClientApplication.toLog("ClientListener", "contactAdded have listener :" + contact.checkListener(ClientApplication.getInstance().getContactListener()));
        // checkListener guards against registering the shared contact listener twice when the same
        // contact is added again. It is also called once more in the log line above.
        if (!contact.checkListener(ClientApplication.getInstance().getContactListener()))
        {
            contact.addListener(ClientApplication.getInstance().getContactListener());
        }
        Map data = new HashMap();
        data.put("contactId", contact.getUserId());
        guiClientListener.actionBroadcast(BroadcastContacts.CONTACT_ADDED, data);

    }

    @Override
    public void contactRemoved(ContactInfo contact)
    {
        ClientApplication.toLog("ClientListener", "contactRemoved=" + contact);
        // Removal failures are ignored so that CONTACT_REMOVED is still broadcast.
        try
        {
            contact.removeListener(ClientApplication.getInstance().getContactListener());
        } catch (Exception ex)
        {
        }
        Map data = new HashMap();
        data.put("contactId", contact.getUserId());
        guiClientListener.actionBroadcast(BroadcastContacts.CONTACT_REMOVED, data);
    }

    @Override
    public void contactStatusChanged(ContactInfo contact)
    {
        ClientApplication.toLog("ClientListener", "contactStatusChanged :" + contact.hashCode()
                + " contact=" + contact.getName()
                + " status=" + contact.getStatus() + " isCustom = " + contact.isCustom() + " id=" + contact.getUserId());
        if (contact.getStatus() == ContactInfo.STATUS_REQUESTED || contact.getStatus() == ContactInfo.STATUS_APPROVED)
        {
        }
        // Two broadcasts follow: the status change with the contact id, then MESSAGES_LOADED with
        // no payload.
        Map data = new HashMap();
        data.put("contactId", contact.getUserId());
        guiClientListener.actionBroadcast(BroadcastContacts.CONTACT_STATUS__CHANGED, data);
        guiClientListener.actionBroadcast(BroadcastContacts.MESSAGES_LOADED);
    }

    @Override
    public void contactImageChanged(ContactInfo contactInfo)
    {
        ClientApplication.toLog("ClientListener", "imageLoaded ContactListener " + contactInfo.getName() + ":" + contactInfo.hashCode() + " contact.getUserId()=" + contactInfo.getUserId() + " file=" + contactInfo.getImageFile());
        // The avatar is refreshed only when an image file is set; no broadcast is sent from here.
        if (contactInfo.getImageFile() != null)
        {
            ClientApplication.getInstance().getImageCache().getContactAvatarChanged(contactInfo);
        }
    }

    @Override
    public void groupAdded(ContactGroup group)
    {
        // Group events carry no payload, so the GUI does not learn which group changed.
        guiClientListener.actionBroadcast(BroadcastContacts.GROUP_UPDATED);
    }

    @Override
    public void groupRemoved(ContactGroup group)
    {
        guiClientListener.actionBroadcast(BroadcastContacts.GROUP_REMOVED);
    }

    @Override
    public void stateChanged(int state)
    {
        ClientApplication.toLog("ClientListener", "stateChanged owner  state=" + state);
        // && binds tighter than ||, so this reads (previous was -1 or OFFLINE, and new is ONLINE)
        // or (previous ONLINE, new OFFLINE). Examples: -1 to ONLINE gives true, ONLINE to OFFLINE
        // gives true, ONLINE to ONLINE gives false.
        boolean isReload = (currentState == -1 || currentState == ClientConnector.OFFLINE) && state == ClientConnector.ONLINE || (state == ClientConnector.OFFLINE && currentState == ClientConnector.ONLINE);
        // Stored only after isReload is computed, because that computation needs the previous
        // value.
        currentState = state;
        Map data = new HashMap();
        data.put("state", state);
        data.put("isReload", isReload);
        guiClientListener.actionBroadcast(BroadcastContacts.STATE_CHANGED, data);
    }

    @Override
    public void assistantStateChanged(int state)
    {
        // The assistant state value is not forwarded; only the action is broadcast.
        guiClientListener.actionBroadcast(BroadcastContacts.SIP_CRENENTIAL_STATE);
    }

    @Override
    public void sessionCreated(SessionInfo sessionInfo)
    {

        ClientApplication.toLog("ClientListener", "sessionCreated sessioninfo=" + sessionInfo.toString() + " sessionId=" + sessionInfo.getSessionId() + " sessionInfo.status=" + sessionInfo.getStatus() + " parties=" + sessionInfo.getParties());
        ClientApplication.toLog("ClientListener", "sessionCreated sessioninfo=" + ClientApplication.getInstance().ifContactRequested(sessionInfo));
        // The session listener is attached before the notification is considered, so later events
        // on this session reach it.
        ClientApplication.getInstance().addSessionListener(sessionInfo);
        sessionInfo.setMessageLifetime(-1);
        if (ClientApplication.getInstance().ifContactRequested(sessionInfo))
        {
            // The last message is used for the notification; sendNotify does nothing when it is
            // null.
            sendNotify(sessionInfo, sessionInfo.getLastMessage());
        }
        Map data = new HashMap();
        // The same id goes under both "id" and "sessionId", so receivers reading either key get
        // it.
        data.put("id", sessionInfo.getSessionId());
        data.put("sessionId", sessionInfo.getSessionId());
        guiClientListener.actionBroadcast(BroadcastContacts.SESSION_CREATED, data);
    }

    @Override
    public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo)
    {

        // The logged sessionId is the static field, not the id of the session passed in.
        ClientApplication.toLog(this.getClass().getSimpleName(), "messageReceived sessioninfo=" + sessionInfo.toString() + " messageInfo=" + messageInfo.getContent() + "\n"
                + "messageInfo.status=" + messageInfo.getStatus()
                + " messageInfo.getCode=" + messageInfo.getCode()
                + " sessionId=" + sessionId);
        // Code 32 triggers an extra MESSAGE_QUEUE_RECEIVED broadcast carrying the MessageInfo
        // object. This check is independent of the notification check below, so one message can
        // trigger both.
        if (messageInfo.getCode() == 32)
        {
            Map data = new HashMap();
            data.put("messageInfo", messageInfo);
            data.put("sessionId", sessionInfo.getSessionId());
            guiClientListener.actionBroadcast(BroadcastContacts.MESSAGE_QUEUE_RECEIVED, data);
        }
        // The notification and unread tracking happen only for status 1 while the main stage is
        // unfocused and the chat is not set to "do not disturb". With the window focused, neither happens.
        if (messageInfo.getStatus() == MessageInfo.STATUS_NEW && !M1Project.getStage().isFocused() && !Boolean.TRUE.equals(sessionInfo.getProperty("nodisturb")))
        {
            sendNotify(sessionInfo, messageInfo);
            NewMessagesControl.addNewMessages(sessionInfo);
        }
    }

    @Override
    public void fileLoaded(FileInfo fileInfo)
    {
        ClientApplication.toLog(toString(), "fileLoaded fileInfo=" + fileInfo.getFile() + " fileInfo=" + fileInfo.getId());
        // Only image files lead to a broadcast, and only when the cache returns an image; other
        // loaded files are just logged.
        if (fileInfo.isImage())
        {
            Image image = ClientApplication.getInstance().getImageCache().getContentImage(fileInfo);
            if (image != null)
            {
                Map data = new HashMap();
                data.put("image", image);
                data.put("messageId", fileInfo.getId());
                guiClientListener.actionBroadcast(BroadcastContacts.FILE_LOADED, data);
            }
        }
    }

    @Override
    public void sessionDeleted(SessionInfo sessionInfo)
    {
        Map data = new HashMap();
        // Only the id is sent, not the deleted SessionInfo.
        data.put("sessionId", sessionInfo.getSessionId());
        guiClientListener.actionBroadcast(BroadcastContacts.SESSION_REMOVED, data);
    }

    @Override
    public void messageQueueUpdated(MessageInfo mi)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sessionUpdated(SessionInfo si)
    {
        Map data = new HashMap();
        // Unlike the reload path in dataLoaded, this SESSION_UPDATED payload has no "reload"
        // entry.
        data.put("sessionId", si.getSessionId());
        guiClientListener.actionBroadcast(BroadcastContacts.SESSION_UPDATED, data);
    }

    /**
     * Shows a notification for one message, then calls singleTone. A null message leaves without
     * doing either.
     */
    private void sendNotify(SessionInfo sessionInfo, MessageInfo messageInfo)
    {
        if (messageInfo == null)
        {
            return;
        }
        String text = "";
        if (messageInfo instanceof EmailInfo)
        {
            EmailInfo emailInfo = (EmailInfo) messageInfo;
            if (emailInfo.getSubject() == null || emailInfo.getSubject().length() == 0)
            {
                text = emailInfo.getText();
            } else
            {
                text = emailInfo.getSubject();
            }
        } else
        {
            text = messageInfo.getContent();
        }

        try
        {
            // If addNotifyMessage throws, singleTone is skipped; the exception is logged and not
            // rethrown.
            NotificationUtils.addNotifyMessage(sessionInfo, messageInfo);
            ClientApplication.getInstance().singleTone();
        } catch (Exception ex)
        {
            ClientApplication.errorToLog(ex);
        }
    }

    @Override
    public ContactInfo findContact(String number)
    {
        return null;
    }

}

/*
 * Receives events for one chat session and turns them into GUI broadcasts, each carrying the
 * session id. It keeps unread state current through NewMessagesControl when messages load or new
 * ones arrive. For incoming files it hands the message to ClientApplication for a file transfer
 * listener, which FileListener later removes. Removed messages go out as one of two actions
 * depending on the message lifetime.
 */
package m1project.connector.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m1project.connector.ClientApplication;
import m1project.utils.BroadcastContacts;
import m1project.utils.NewMessagesControl;

import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

public class SessionListener implements SessionEventListener
{

    private GUIClientListener guiClientListener;

    public SessionListener(GUIClientListener gui)
    {
        guiClientListener = gui;
    }

    @Override
    public void sessionEvent(int event, SessionInfo sessionInfo)
    {
        // A clear event on a session that already has no messages is ignored.
        if (event == EVENT_CLEARED && sessionInfo.getMessages().isEmpty())
        {
            return;
        }
        boolean isGif = false;

        // Only image, parties, rename and update events produce SESSIONS_EVENT, with the raw event
        // number under "event".
        if (event == EVENT_IMAGE || event == EVENT_PARTIES || event == EVENT_RENAMED || event == EVENT_UPDATED)
        {
            if (event == EVENT_IMAGE)
            {
                // The session avatar is refreshed in the image cache before the GUI is told.
                ClientApplication.getInstance().getImageCache().getSessionInfoAvatarChanged(sessionInfo);
            }

            Map data = new HashMap();
            data.put("event", event);
            data.put("sessionId", sessionInfo.getSessionId());
            guiClientListener.actionBroadcast(BroadcastContacts.SESSIONS_EVENT, data);

        }

    }

    @Override
    public void messagesLoaded(List<MessageInfo> list, SessionInfo session)
    {
        Map data = new HashMap();
        data.put("sessionId", session.getSessionId());
        guiClientListener.actionBroadcast(BroadcastContacts.MESSAGES_LOADED, data);
        // The session counts as having unread messages only when its new-message count is above
        // zero; this happens after the broadcast.
        if (session.getNewMessagesCount() > 0)
        {
            NewMessagesControl.addNewMessages(session);
        }

    }

    @Override
    public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo)
    {
        ClientApplication.toLog(this.getClass().getSimpleName(), "messageReceived sessioninfo=" + sessionInfo.toString() + " messageInfo=" + messageInfo.getContent() + "\n"
                + "messageInfo.status=" + messageInfo.getStatus()
                + " messageInfo.getCode=" + messageInfo.getCode());

        // Incoming file messages are treated as files. The cast throws ClassCastException at
        // runtime if the object is not a FileInfo.
        if (messageInfo.getType() == MessageInfo.TYPE_FILE && messageInfo.getStatus() == MessageInfo.STATUS_NEW)
        {

            // The listener added here is removed by FileListener.transferEnded through
            // removeFileTransfrerListener.
            ClientApplication.getInstance().addFileTransfrerListener((FileInfo) messageInfo);
        }

        // New messages count as new unless they are typing indications. MESSAGE_RECEIVED below is
        // broadcast for every message regardless.
        if (messageInfo.getStatus() == MessageInfo.STATUS_NEW && messageInfo.getType() != MessageInfo.TYPE_TYPING)
        {
            NewMessagesControl.addNewMessages(sessionInfo);
        }
        // The payload copies the message fields (id, status, type, code) rather than passing the
        // MessageInfo object.
        Map data = new HashMap();
        data.put("id", messageInfo.getId());
        data.put("status", messageInfo.getStatus());
        data.put("type", messageInfo.getType());
        data.put("code", messageInfo.getCode());
        data.put("sessionId", sessionInfo.getSessionId());
        guiClientListener.actionBroadcast(BroadcastContacts.MESSAGE_RECEIVED, data);
    }

    private void sendFile(MessageInfo messageInfo, SessionInfo sessionInfo)
    {

    }

    @Override
    public void messageUpdated(MessageInfo message, SessionInfo sessionInfo)
    {

        if (message.getStatus() != MessageInfo.STATUS_DELIVERED && message.getStatus() != MessageInfo.STATUS_SENT || message.getType() == MessageInfo.TYPE_FILE)
        {
        }
        // UPDATED_MESSAGE goes out for every update, whatever the message status or type.
        Map data = new HashMap();
        data.put("messageId", message.getId());
        data.put("sessionId", sessionInfo.getSessionId());
        guiClientListener.actionBroadcast(BroadcastContacts.UPDATED_MESSAGE, data);

    }

    @Override
    public void messageRemoved(MessageInfo message, SessionInfo sessionInfo)
    {
        ClientApplication.toLog("SessionListener", "messageRemoved message=" + message.toString() + " sessionInfo=" + sessionInfo.toString() + " message=" + message.getLifetime());
        // A positive lifetime gives REMOVE_HIDEN_MESSAGE; zero or less gives REMOVED_MESSAGE. For
        // example, a lifetime of 30 takes the first branch and a lifetime of -1 the second.
        if (message.getLifetime() > 0)
        {
            Map data = new HashMap();
            data.put("id", message.getId());
            // The message's hashCode is sent in place of the MessageInfo object, which only the
            // REMOVED_MESSAGE payload carries.
            data.put("hashCode", message.hashCode());
            data.put("type", message.getType());
            data.put("sessionId", sessionInfo.getSessionId());
            guiClientListener.actionBroadcast(BroadcastContacts.REMOVE_HIDEN_MESSAGE, data);
        } else
        {
            Map data = new HashMap();
            data.put("id", message.getId());
            data.put("messageInfo", message);
            data.put("type", message.getType());
            data.put("sessionId", sessionInfo.getSessionId());
            guiClientListener.actionBroadcast(BroadcastContacts.REMOVED_MESSAGE, data);
        }
    }

    @Override
    public void imageUploaded(String id)
    {

    }

}

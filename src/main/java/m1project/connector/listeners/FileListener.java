/*
 * Follows single file transfers. SessionListener attaches it to new incoming file messages through
 * addFileTransfrerListener. A transfer start is broadcast with the message id. When a transfer
 * ends, the local file may be marked for deletion if ClientApplication.isNoLocalCopy is set, and
 * the listener is removed again through removeFileTransfrerListener. Progress callbacks are
 * ignored.
 */
package m1project.connector.listeners;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import m1project.connector.ClientApplication;
import m1project.utils.BroadcastContacts;

import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class FileListener implements FileTransferListener
{

    /**
     * Log tag for every message written by this class.
     */
    private String TAG = "FileListener";
    private GUIClientListener guiClientListener;

    public FileListener(GUIClientListener gui)
    {
        guiClientListener = gui;
    }

    @Override
    public void transferStarted(FileInfo fileInfo)
    {
        ClientApplication.toLog(TAG, "transferStarted fileInfo=" + fileInfo.getContent() + " fileInfo.isLoading()=" + fileInfo.isLoading() + " id=" + fileInfo.getId());
        // A transfer with no id is reported under the fixed id "outgoing". For example, a null id
        // produces the payload {"id"="outgoing"}.
        String id = fileInfo.getId() == null ? "outgoing" : fileInfo.getId();
        Map data = new HashMap();
        data.put("id", id);
        guiClientListener.actionBroadcast(BroadcastContacts.TRANSFER_STARTED, data);

    }

    @Override
    public void transferProgress(FileInfo fileInfo)
    {

    }

    @Override
    public void transferEnded(FileInfo fileInfo)
    {
        ClientApplication.toLog(TAG, "transferEnded hash:" + hashCode() + " fileInfo=" + fileInfo.getContent() + " fileInfo.isLoading()=" + fileInfo.isLoading() + " fileInfo=" + fileInfo.getId());
        ClientApplication.toLog(TAG, "transferEnded hash:" + hashCode() + " SipService.isNoLocalCopy=" + (ClientApplication.isNoLocalCopy));

        // deleteOnExit only schedules deletion for when the JVM terminates, so the file stays on
        // disk until then.
        if (ClientApplication.isNoLocalCopy)
        {
            File file = fileInfo.getFile();
            if (file != null && file.exists())
            {
                file.deleteOnExit();
            }

        }
        // Other types skip the session lookup and go straight to removing the listener below.
        if (fileInfo.getType() == MessageInfo.TYPE_FILE || fileInfo.getType() == MessageInfo.TYPE_TEXT)
        {
            // For text and file types, if no session owns the message id, the listener is removed and
            // the method returns.
            SessionInfo sessionInfo = ClientApplication.getInstance().getClientConnector().getSessionInfoByMessageId(fileInfo.getId());
            if (sessionInfo == null)
            {
                ClientApplication.getInstance().removeFileTransfrerListener(fileInfo);
                return;
            }
            if (sessionInfo.getLastMessage().getId().equals(fileInfo.getId()) && !fileInfo.getSenderId().equals(ClientApplication.getInstance().getClientConnector().getUserId()))
            {

            }
        }

        // Reached on every path that does not return early, so the listener is detached once the
        // transfer ends.
        ClientApplication.getInstance().removeFileTransfrerListener(fileInfo);
    }

}

// Stand-in for the client SDK's file transfers (part of its ClientConnector): it uploads chat files, keeps the
// sender's own copy, and downloads file messages into the client folder's sub-folders by kind (the names the
// program's FileLocation gives them), calling the file's FileTransferListener and then fileLoaded.
package smile.cti.client;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class FileTransfers {

    private final ClientConnector connector;
    private final File folder;
    private final ClientEventListener listener;
    private final Map<String, FileTransferListener> transferListeners;
    /** The bytes of files this client is sending, by session id and file name, until their message is kept. */
    private final Map<String, byte[]> sending = new ConcurrentHashMap<>();
    private final Set<String> loading = ConcurrentHashMap.newKeySet();

    FileTransfers(ClientConnector connector, File folder, ClientEventListener listener,
            Map<String, FileTransferListener> transferListeners) {
        this.connector = connector;
        this.folder = folder;
        this.listener = listener;
        this.transferListeners = transferListeners;
    }

    /** Where a file message's file is kept: <folder>/M1project <kind>/<message id>-<file name>. */
    File localFile(FileInfo f) {
        String kind = f.isImage() ? "Images" : f.isVideo() ? "Video" : f.isSound() || f.isAudio() ? "Audio" : "Documents";
        File dir = new File(folder, "M1project " + kind);
        dir.mkdirs();
        return new File(dir, f.getId() + "-" + new File(f.str("fileName")).getName());
    }

    /** Gives a file message its local file when there is one, writing the sender's own copy first. */
    synchronized MessageInfo attach(MessageInfo m) {
        if (m instanceof FileInfo) {
            FileInfo f = (FileInfo) m;
            File local = localFile(f);
            byte[] own = sending.get(f.getSessionId() + "/" + f.str("fileName"));
            try {
                if (own != null && f.getSenderId().equals(connector.getUserId()) && !local.exists())
                    Files.write(local.toPath(), own);
            } catch (Exception e) {
                System.err.println("sendFile: " + e);
            }
            if (local.exists())
                f.file = local;
        }
        return m;
    }

    void send(File file, SessionInfo session, int lifetime) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String key = session.getSessionId() + "/" + file.getName();
        sending.put(key, bytes);
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) connector.request("sendFile", session.getSessionId(),
                    file.getName(), bytes, lifetime);
            attach(new FileInfo(m));
            MessageInfo shown = session.getMessage((String) m.get("id"));
            if (shown != null)
                attach(shown);
        } finally {
            sending.remove(key);
        }
    }

    /** Downloads in the background. */
    void get(FileInfo f) {
        Thread t = new Thread(() -> download(f), "file-download");
        t.setDaemon(true);
        t.start();
    }

    /** Downloads a file message that has no local file yet (one download per message at a time). */
    void download(FileInfo f) {
        if (f.file != null || !loading.add(f.getId()))
            return;
        FileTransferListener l = transferListeners.get(f.getId());
        f.loading = true;
        try {
            if (l != null)
                l.transferStarted(f);
            File local = localFile(f);
            byte[] bytes = local.exists() ? null : (byte[]) connector.request("getFile", f.getSessionId(), f.getId());
            synchronized (this) {
                if (bytes != null)
                    Files.write(local.toPath(), bytes);
                f.file = local;
                SessionInfo s = connector.getSessionInfo(f.getSessionId());
                for (MessageInfo m : s == null ? java.util.List.<MessageInfo>of() : s.messages)
                    if (m instanceof FileInfo && f.getId().equals(m.getId()))
                        ((FileInfo) m).file = local;
            }
        } catch (Exception e) {
            System.err.println("getFile: " + e.getMessage());
        } finally {
            f.loading = false;
            loading.remove(f.getId());
        }
        if (l != null)
            l.transferEnded(f);
        if (f.file != null)
            listener.fileLoaded(f);
    }
}

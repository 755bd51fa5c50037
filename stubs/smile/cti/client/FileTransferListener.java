// Stand-in for the client SDK's listener of a file upload or download (smile.cti.client.FileTransferListener).
package smile.cti.client;

public interface FileTransferListener {
    void transferStarted(FileInfo file);
    void transferProgress(FileInfo file);
    void transferEnded(FileInfo file);
}

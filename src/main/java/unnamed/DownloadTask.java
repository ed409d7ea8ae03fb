package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One attachment download started from the message viewer: where it is saved, which attachment of
 * which message it is, and the id of the scheduler task that fetches it. It listens to that task:
 * when it ends the output is closed and the viewer is told the outcome, which then offers to open
 * the saved file.
 */
final class DownloadTask implements CallbackListener {
    String saveDirectory;
    String fileName;
    final Account account;
    final SyncAttachment attachment;
    final MailIdentifier identifier;
    FileHandle file;
    int task = -1;
    private final MessageViewer viewer;

    DownloadTask(String saveDirectory, String fileName, Account account, SyncAttachment attachment,
            int headerId, MessageViewer viewer) {
        this.saveDirectory = saveDirectory;
        this.fileName = fileName;
        this.account = account;
        this.attachment = attachment;
        this.viewer = viewer;
        this.identifier = new MailIdentifier(headerId, viewer.header.type, -1, (short) 256);
    }

    public final void onResult(Task t, Z7Result result) {
        synchronized (this) {
            OutputStream out = (OutputStream) t.getObject(6);
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.error("[DownloadTask] closing output", e);
            }
            if (file != null) {
                file.closeConnection();
            }
        }
        // The viewer compares with OK, so any success is passed on as OK.
        viewer.onResult(Z7Result.isSuccess(result) ? Z7Result.NONE : result, 27, identifier, 0, 0);
    }
}

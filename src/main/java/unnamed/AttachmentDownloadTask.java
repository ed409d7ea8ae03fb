package unnamed;

/**
 * Fetches the attachment chosen with "Open" in the viewer's attachment list, off the UI thread.
 * It is saved into the attachment directory the user chose last (setting 10); once the download
 * ends the viewer offers to open it.
 */
final class AttachmentDownloadTask implements Runnable {
    private final MessageViewer viewer;

    AttachmentDownloadTask(MessageViewer viewer) {
        this.viewer = viewer;
    }

    public final void run() {
        Object dir = ClientCore.getInstance().getSetting(10);
        String saveDirectory = "";
        if (dir instanceof String && ((String) dir).length() > 0) {
            saveDirectory = "file:///" + (String) dir;
            if (!saveDirectory.endsWith("/")) {
                saveDirectory += '/';
            }
        }
        MessageViewer.downloadCurrent(viewer, saveDirectory);
    }
}

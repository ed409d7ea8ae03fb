/*
 * Stores an attachment's file name, content type, size information and data in a Record under
 * fixed integer keys, with typed getters and setters over the generic map. isValid checks that
 * each key is absent or holds the expected type, logging and failing on the first mismatch. It
 * then defers to the size information's own check.
 */
package unnamed;

public final class SyncAttachment extends Record {
    private static final Log log = Log.getInstance();

    public SyncAttachment() {
    }

    public SyncAttachment(String fileName, int fullSize, int estSize,
            String contentType) {
        this();
        setFileName(fileName);
        SyncPartialData pd = new SyncPartialData();
        // A negative size leaves that field unset in the size information.
        if (fullSize >= 0) {
            pd.setFullSize(fullSize);
        }
        if (estSize >= 0) {
            pd.setEstSize(estSize);
        }
        setAttachmentDataInfo(pd);
        setContentType(contentType);
    }

    public SyncAttachment(Record r) {
        super(r);
    }

    public final String getFileName() {
        return getString(1051665, null);
    }

    private void setFileName(String fileName) {
        put(1051665, fileName);
    }

    public final String getContentType() {
        return getString(1051666, null);
    }

    private void setContentType(String contentType) {
        put(1051666, contentType);
    }

    public final SyncPartialData getAttachmentDataInfo() {
        // Each call wraps the stored record in a new SyncPartialData rather than returning a kept
        // object.
        return new SyncPartialData(
                (Record) get(1051669));
    }

    private void setAttachmentDataInfo(SyncPartialData val) {
        put(1051669, val);
    }

    public final void setAttachmentData(byte[] val) {
        put(1051668, val);
    }

    public final boolean isValid() {
        if (get(1051665) != null
                && !(get(1051665) instanceof String)) {
            Log
                    .fatal("get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type");
            return false;
        }

        if (get(1051666) != null
                && !(get(1051666) instanceof String)) {
            Log
                    .fatal("get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type");
            return false;
        }

        if (get(1051669) != null
                && !(get(1051669) instanceof Record)) {
            Log
                    .fatal("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type");
            return false;
        }

        if (get(1051668) != null
                && !(get(1051668) instanceof byte[])) {
            Log
                    .fatal("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type");
            return false;
        }

        // The nested size information is checked only when present; an attachment with none is
        // valid.
        if (get(1051669) != null) {
            SyncPartialData pd = new SyncPartialData(
                    (Record) get(1051669));
            return pd.isValid();
        }
        return true;
    }
}

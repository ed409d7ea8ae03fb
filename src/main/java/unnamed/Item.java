package unnamed;

/**
 * A data transfer channel for one content id: requests and posts chunks of an item's data and
 * tells the transfers registered on it how their chunks went. The transfer attributes
 * (a Record) identify the transfer in every call.
 */
public interface Item {
    /** Asks for len bytes of the item's data from offset. */
    Z7Result sendRequest(Object params, int offset, int len);

    /** Cancels (pauses) the transfer. */
    Z7Result cancelRequest(Object params);

    /** Posts len bytes of data at offset; last marks the final chunk. */
    Z7Result receiveData(Object params, int offset, byte[] data, int len, boolean last);

    /** Resumes a paused transfer. */
    Z7Result finishRequest(Object params);

    void addDownloadListener(ChunkTransfer transfer);

    void removeDownloadListener(ChunkTransfer transfer);

    void addUploadListener(ChunkTransfer transfer);

    void removeUploadListener(ChunkTransfer transfer);

    /** Handler for data transfer requests the server starts on this channel. */
    void setHandler(CachedItem handler);
}

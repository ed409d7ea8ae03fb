package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Chunked transfer of item data (mail bodies, attachments) on content id 254.
 * <p>
 * Requests go out as requests (flag 0x10) on content 254 with these command ids: 1 get a chunk,
 * 2 post a chunk, 3 cancel (pause), 4 resume. The payload is a Record: 1 content id of the
 * item's service (Short, e.g. 256), 2 the transfer attributes (Record: 0x100C01 sync id,
 * 0x100C32 full size, 0x100C38 estimated size, 0x100C11 file name), 3 offset (Integer),
 * 4 length (Integer), 5 data (byte[], posts), 6 last chunk (Boolean, posts), 7 total length
 * (Integer, posts).
 * The server answers each request with a response on the same packet id and content 254:
 * 1 content id (Short), 3 offset (Integer), 4 length (Integer), 5 data (byte[], gets),
 * 6 last chunk (Boolean), 8 full size (Integer), 9 error (a ResultCode code as Integer, or a
 * ServiceException, when failed).
 */
public abstract class BaseRequestHandler implements Callback {

    public static final short CONTENT_ID = 254;

    public static final short CMD_GET = 1;
    public static final short CMD_POST = 2;
    public static final short CMD_CANCEL = 3;
    public static final short CMD_RESUME = 4;

    public static final int KEY_CONTENT = 1;
    public static final int KEY_PARAMS = 2;
    public static final int KEY_OFFSET = 3;
    public static final int KEY_LENGTH = 4;
    public static final int KEY_DATA = 5;
    public static final int KEY_LAST = 6;
    public static final int KEY_TOTAL = 7;
    public static final int KEY_FULL_SIZE = 8;
    public static final int KEY_ERROR = 9;

    protected final short contentId;
    protected final PacketMultiplexer mux;
    protected final byte port;

    private final Vector downloads = new Vector();
    private final Vector uploads = new Vector();
    /** Outstanding requests: token -> {command, offset, length}. */
    private final Hashtable pending = new Hashtable();
    private CachedItem handler;

    public BaseRequestHandler(short contentId, PacketMultiplexer mux, byte port) {
        this.contentId = contentId;
        this.mux = mux;
        this.port = port;
    }

    public final void setHandler(CachedItem handler) {
        this.handler = handler;
    }

    public final void addDownloadListener(ChunkTransfer transfer) {
        synchronized (downloads) {
            if (!downloads.contains(transfer)) {
                downloads.addElement(transfer);
            }
        }
    }

    public final void removeDownloadListener(ChunkTransfer transfer) {
        synchronized (downloads) {
            downloads.removeElement(transfer);
        }
    }

    public final void addUploadListener(ChunkTransfer transfer) {
        synchronized (uploads) {
            if (!uploads.contains(transfer)) {
                uploads.addElement(transfer);
            }
        }
    }

    public final void removeUploadListener(ChunkTransfer transfer) {
        synchronized (uploads) {
            uploads.removeElement(transfer);
        }
    }

    public final Z7Result sendRequest(Object params, UniqueId address, int offset, int len) {
        Record request = newRequest(params, offset, len);
        return send(CMD_GET, address, params, request, offset, len);
    }

    public final Z7Result cancelRequest(Object params, UniqueId address) {
        return send(CMD_CANCEL, address, params, newRequest(params, 0, 0), 0, 0);
    }

    public final Z7Result receiveData(Object params, UniqueId address, int offset, byte[] data, int total, boolean last) {
        Record request = newRequest(params, offset, data.length);
        request.put(KEY_DATA, data);
        request.put(KEY_LAST, last ? BoolValue.TRUE : BoolValue.FALSE);
        request.put(KEY_TOTAL, new Integer(total));
        return send(CMD_POST, address, params, request, offset, data.length);
    }

    public final Z7Result finishRequest(Object params, UniqueId address) {
        return send(CMD_RESUME, address, params, newRequest(params, 0, 0), 0, 0);
    }

    private Record newRequest(Object params, int offset, int len) {
        Record request = new Record();
        request.put(KEY_CONTENT, new Short(contentId));
        request.put(KEY_PARAMS, params);
        request.put(KEY_OFFSET, new Integer(offset));
        request.put(KEY_LENGTH, new Integer(len));
        return request;
    }

    private Z7Result send(short command, UniqueId address, Object token, Record request, int offset, int len) {
        pending.put(token, new int[]{command, offset, len});
        Z7Result rc = mux.sendRequestDefault(port, address, CONTENT_ID, command, request, this, token);
        if (Z7Result.isFlagged(rc)) {
            pending.remove(token);
        }
        return rc;
    }

    /**
     * A request from the server: passed to the handler set for this content id.
     */
    public final Z7Result handle(UniqueId source, byte port, Object token, short requestId, Record params) {
        CachedItem h = handler;
        if (h == null) {
            return Z7Result.UNSUPPORTED;
        }
        return h.handle(source, port, token, requestId, params);
    }

    /**
     * The answer to one of our requests: a downloaded chunk is written to the task's stream, a
     * posted chunk moves the upload on; the task is run again for the next chunk or finished.
     */
    public final Z7Result handle(Object token, short requestId, Record params) {
        int[] request = (int[]) pending.remove(token);
        ChunkTransfer transfer = find(downloads, token);
        boolean download = transfer != null;
        if (!download) {
            transfer = find(uploads, token);
        }
        if (transfer == null) {
            Log.warn("No transfer for data transfer response " + params);
            return Z7Result.NOT_FOUND;
        }
        int offset = params.getInt(KEY_OFFSET, request == null ? 0 : request[1]);
        ServiceException error = BaseTask.errorOf(params.get(KEY_ERROR));
        if (error != null) {
            int len = request == null ? 0 : request[2];
            if (download) {
                transfer.onChunkDownloadFailed(offset, len, error);
            } else {
                transfer.onChunkUploadFailed(token, offset, len, error);
            }
            return Z7Result.NONE;
        }
        if (request != null && (request[0] == CMD_CANCEL || request[0] == CMD_RESUME)) {
            return Z7Result.NONE;
        }
        Task task = TaskScheduler.getTaskById(transfer.attempts);
        if (task == null || task.getStatus() == 3) {
            transfer.detach();
            removeUploadListener(transfer);
            return Z7Result.CANCELLED;
        }
        return download ? chunkReceived(transfer, task, offset, params) : chunkPosted(transfer, task, offset, params);
    }

    private Z7Result chunkReceived(ChunkTransfer transfer, Task task, int offset, Record params) {
        byte[] data = params.getBytes(KEY_DATA);
        int len = data == null ? 0 : data.length;
        try {
            OutputStream out = (OutputStream) task.getParam(6);
            if (out != null && len > 0) {
                out.write(data, 0, len);
                out.flush();
            }
        } catch (Exception e) {
            Log.error("Writing downloaded chunk failed", e);
            transfer.detach();
            TaskScheduler.finishTask(task, Z7Result.WRITE_FAILED);
            return Z7Result.WRITE_FAILED;
        }
        int next = offset + len;
        int total = params.getInt(KEY_FULL_SIZE, task.getIntParam(11, 0));
        boolean last = params.getBoolean(KEY_LAST, len == 0 || (total > 0 && next >= total));
        task.setParam(4, new Integer(next));
        task.setParam(7, last ? BoolValue.TRUE : BoolValue.FALSE);
        if (task.getType() == 29 || last) {
            // A body download asks for one chunk per task; the listener appends it.
            transfer.detach();
            TaskScheduler.finishTask(task, Z7Result.NONE);
        } else {
            if (task.getListener() instanceof StatusCallback) {
                ((StatusCallback) task.getListener()).onResult(Z7Result.IN_PROGRESS, contentId, transfer.listener, next, total);
            }
            TaskScheduler.getInstance().submitTask(task);
        }
        return Z7Result.NONE;
    }

    private Z7Result chunkPosted(ChunkTransfer transfer, Task task, int offset, Record params) {
        int len = params.getInt(KEY_LENGTH, 0);
        int next = offset + len;
        task.setParam(4, new Integer(next));
        if (params.getBoolean(KEY_LAST, next >= task.getIntParam(11, 0))) {
            removeUploadListener(transfer);
            TaskScheduler.finishTask(task, Z7Result.NONE);
        } else {
            TaskScheduler.getInstance().submitTask(task);
        }
        return Z7Result.NONE;
    }

    private static ChunkTransfer find(Vector listeners, Object token) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ChunkTransfer t = (ChunkTransfer) listeners.elementAt(i);
                if (t.params == token) {
                    return t;
                }
            }
        }
        return null;
    }

    public final void onResult(UniqueId id, Object token) {
        // Delivered; the answer comes as a response.
    }

    public final void onResultCode(UniqueId id, Object token, byte reason) {
        failed(token, new ServiceException(ResultCode.FAILED, Z7Result.fromByte(reason)));
    }

    public final void onError(UniqueId id, Object token) {
        failed(token, new ServiceException(ResultCode.TIMEOUT, Z7Result.FAILED));
    }

    private void failed(Object token, ServiceException err) {
        int[] request = (int[]) pending.remove(token);
        int offset = request == null ? 0 : request[1];
        int len = request == null ? 0 : request[2];
        ChunkTransfer transfer = find(downloads, token);
        if (transfer != null) {
            transfer.onChunkDownloadFailed(offset, len, err);
            return;
        }
        transfer = find(uploads, token);
        if (transfer != null) {
            transfer.onChunkUploadFailed(token, offset, len, err);
        }
    }
}

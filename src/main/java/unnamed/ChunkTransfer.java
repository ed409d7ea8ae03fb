package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tracks a partial content transfer: requests chunks of data over a
 * transfer channel and handles failed chunk downloads and uploads.
 */
public final class ChunkTransfer {

    /**
     * The attributes needed to post a data request.
     */
    Record params;
    /**
     * The transport facility to use for the transfer.
     */
    Item transport;

    /**
     * Token of the task this ChunkTransfer works for.
     */
    public int attempts = 0;

    /**
     * Identifier whose type is passed to the retry policy.
     */
    public MailIdentifier listener;

    /**
     * Instantiate a ChunkTransfer that talks on the given channel, with the
     * given attributes.
     *
     * @param transport the channel to talk on
     * @param values    the request attributes
     */
    public ChunkTransfer(final Item transport, final Record values) {
        this.transport = transport;
        this.params = values;
    }

    /**
     * Starts downloading the message of the given task, from the offset and
     * with the size the task holds.
     *
     * @param task The task the chunkTransfer is working for.
     * @return the result
     */
    public static Z7Result initiateDownload(final Task task) {
        final Z7Result result;

        Account account = (Account)task.get(1);
        MailHeader header = (MailHeader)task.get(2);
        final MailMessage mailMessage = (MailMessage)task.get(3);


        final int offset = task.getInt(4, 0);
        final int size = task.getInt(5, 0);

        final Item listener = account.getListener().getItem((short) 256, (byte)account.accountId, account.address);
        final SyncPartialData bodyInfo = mailMessage.getBodyInfo();

        final int[] size_param = new int[1];
        // The lookup writes its result into the one-element array, which serves as an output
        // parameter.
        account.getServiceEntry(256).getIndex().lookup(header.toSearchKey(), size_param);


        final Record values = new Record();
        values.put(1051649, new Integer(size_param[0]));
        values.put(1051698, new Integer(bodyInfo.getFullSize()));
        values.put(1051704, new Integer(bodyInfo.getEstSize()));

        final ChunkTransfer transfer = new ChunkTransfer(listener, values);
        // The task data id is what later callbacks use to find the task again.
        transfer.attempts = task.getDataId();
        result = transfer.requestChunk(offset, size);
        if (Z7Result.isFlagged(result)) {
            Log.error("Download request failed: " + result);
        }
        return result;
    }

    /**
     * Uploads a chunk of data read from the task's content stream.
     *
     * @param offset The offset to start uploading the chunk.
     * @param size   The size of the chunk to upload.
     * @return The result of the transaction.
     */
    public final Z7Result uploadChunk(final int offset, final int size) {
        Z7Result result = Z7Result.NONE;

        int local_size = size;
        Log.debug("Uploading chunk, Offset:" + offset + " length:" + local_size);
        try {
            final Record task = TaskScheduler.getTaskById(attempts);
            final InputStream is = (InputStream)task.get(6);
            final int data_len = task.getInt(11, 0);
            //check bounds
            final int remaining = data_len - offset;
            // Clamps the chunk to the data left; with data_len 1000, offset 900 and size 256 only
            // 100 bytes are read.
            if (remaining < local_size) {
                local_size = remaining;
            }

            byte[] data = new byte[local_size];
            // A single read may return fewer bytes than requested, so reads repeat until the
            // chunk is full or the stream ends; only the bytes read are sent.
            int numRead = 0;
            int n;
            while (numRead < local_size && (n = is.read(data, numRead, local_size - numRead)) > 0) {
                numRead += n;
            }
            if (numRead < local_size) {
                final byte[] part = new byte[numRead];
                System.arraycopy(data, 0, part, 0, numRead);
                data = part;
            }

            // Zero marks the final chunk, passed to postData as the last flag; a stream that ends
            // before the chunk is full ends the data as well.
            final int lastData = (numRead < local_size) ? 0 : remaining - numRead;

            // Removing first keeps the listener from being registered twice across repeated
            // chunks.
            transport.removeUploadListener(this);
            transport.addUploadListener(this);

            Log.info("UPLOADING: read: " + numRead + " data_len:" + data.length +
                    " offset:" + offset + " remaining:" + lastData);

            //post request to server
            result = transport.receiveData(params, offset, data, data_len, lastData == 0);
        } catch (final IOException e) {
            Log.error("Upload request failed", e);
        }
        return result;
    }


    /**
     * Requests a chunk of data for this ChunkTransfer.
     *
     * @param offset the offset of the chunk
     * @param size   the size of the chunk
     * @return the result of the request
     */
    public final Z7Result requestChunk(int offset, int size) {
        Z7Result result;
        Log.info("Requesting data chunk, offset:" + offset + " size:" + size);
        transport.addDownloadListener(this);

        result = transport.sendRequest(params, offset, size);

        return result;
    }

    /**
     * Notify the engine that this download should be paused.
     */
    public final void pause() {
        transport.cancelRequest(params);
    }

    /**
     * Notify the engine that this download should be resumed after being
     * paused.
     */
    public final void resume() {
        transport.finishRequest(params);
    }

    public final void onDownloadCancelFailed(final ServiceException err) {
        Log.info("downloadCancelFailed, error=" + err);
        detach();
    }

    public final void onInfoDownloadFailed(final ServiceException err) {
        Log.info("infoDownloadFailed, error=" + err);
        detach();
    }

    final void detach() {
        if (transport != null) {
            transport.removeDownloadListener(this);
        }
    }

    public final void onChunkDownloadFailed(final int offset, final int size,
                                             final ServiceException err) {
        detach();
        Z7Result result = err.result;
        Log.warn("Chunk download failed at offset:" + offset + " size:"
                + size + " with error " + err);
        final Task task = TaskScheduler.getTaskById(attempts);
        // A missing task, or one in status 3, only pauses the transfer and is not rescheduled.
        if ((task == null) || (task.getStatus() == 3)) {
            pause();
            return;
        }
        // Code 19 resubmits the task straight away without finishing it.
        if (Z7Result.toByte(result) == 19) {
            Log.info("Connection lost, trying to reconnect");
            task.put(10002, new Integer(5));
            TaskScheduler.getInstance().submitTask(task);
            return;
        }
        final Account account = (Account)task.get(1);
        Log.error("chunkDownloadFailed: " + err);
        // Account status 4 queues a retry and sets value 5; any other status logs the error and
        // sets 3. The task is finished in both cases.
        if (account.accountStatus == 4)
        {
            task.put(10002, new Integer(5));
            TaskScheduler.retryTask(task);
            Log.info("ChunkDownload added to retriables");
        } else {
            task.put(10002, new Integer(3));
            final String descr = MessageFormatter.describeError(err, null);
            UiController.log(4096, descr);
        }
        TaskScheduler.finishTask(task, result);
    }

    public final void onChunkUploadFailed(final Object ptoken, final int offset, final int size,
                                           final ServiceException err) {
        Log.debug("chunkUploadFailed, tasktoken:" + attempts);
        // Several transfers may share a channel; only the one whose params match handles the
        // failure.
        if (ptoken.equals(params)) {
            Log.debug(" ...matching listener!");
            Log.error("chunkUploadFailed, offset=" + offset + " size=" + size
                    + " error=" + err);
            transport.removeUploadListener(this);
            final Task task = TaskScheduler.getTaskById(attempts);
            if (task == null) {
                return;
            }
            // A task without a retry count passes -1 to the policy.
            final int retries = task.getInt(9, -1);
            final Account account = (Account)task.get(1);
            // Retries allowed by the policy resume the transfer; otherwise retriable errors are
            // rescheduled, and only the rest are reported and finished.
            if (AttachmentUploader.isUploadCanceled(account.accountId, listener.type, retries)) {
                resume();
                AttachmentUploader.processPendingUploads();
                return;
            }

            if (err.code.equals(ResultCode.RETRIABLE)) {
                TaskScheduler.retryTask(task);
                return;
            }

            final String descr = MessageFormatter.describeError(err, null);
            UiController.log(4096, descr);
            TaskScheduler.finishTask(task, err);
        } else {
            Log.debug(" ...Listener MISMATCH");
        }
    }

    public final void onInfoUploadFailed(final ServiceException err) {
        Log.fatal("infoUploadFailed, error=" + err);
        transport.removeUploadListener(this);
    }
}

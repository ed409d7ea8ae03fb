/*
 * Keeps a persistent queue of attachment uploads in record store 7 and sends them one at a time,
 * resuming each from a saved offset. enqueueUpload writes a record and starts
 * processPendingUploads. That method scans the stored records, drops canceled ones, resolves the
 * first usable record to a file, and hands its stream to the task scheduler with that instance as
 * callback. onResult then saves progress, moves on to the next attachment or deletes the record,
 * notifies the registered listeners, clears the static sending flag and scans again. cancelUpload
 * and isUploadCanceled match records on the same three fields and only read or set the cancel
 * flag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class AttachmentUploader implements CallbackListener
{
    /**
     * Guard shared by all instances. It is true from the moment a scan starts an upload until
     * onResult clears it, so a processPendingUploads call during that time returns at once instead
     * of starting a second send.
     */
    private static boolean sending = false;
    
    /**
     * This instance's copy of one stored upload record. Field 2 holds the account id, 3 the
     * attachment index, 4 the value passed to getChangeRecord, 5 the byte offset, 6 the transport
     * type and 7 the cancel flag. Changes reach the store only through Codec.writeRecord.
     */
    private Record store = new Record();
    
    /**
     * Store id of the record being sent; onResult uses it to rewrite or delete that record. It
     * stays 0 on instances that never start a send, and removeUpload ignores ids of 0 or less.
     */
    private int pendingUploadId;
    
    /**
     * File opened for the current attachment. It stays open while the task runs and is closed in
     * onResult once a final result arrives, or in processPendingUploads if starting the send
     * throws.
     */
    private FileHandle source;

    private AttachmentUploader() {}
    
    private int getMessageId() {
        // Field 2 holds the account id written by enqueueUpload, and processPendingUploads passes
        // it to getAccountById; -1 when absent.
        return store.getInt(2, -1);
    }

    private int getAttachmentIndex() {
        // Zero-based position of the attachment being sent within the resolved attachment list;
        // onResult increments it after each finished attachment.
        return store.getInt(3, -1);
    }

    private int getFolderId() {
        // Filled by enqueueUpload from the estimateSize out value and passed to getChangeRecord to
        // find the message entry.
        return store.getInt(4, -1);
    }

    private short getTransportType() {
        return store.getShort(6, (short) 0);
    }
    
    /**
     * Defaults to false, so records from enqueueUpload, which never writes field 7, start out not
     * canceled.
     */
    private boolean isCanceled() {
        return store.getBoolean(7, false);
    }

    /**
     * Returns the flag of the first stored record matching all three values; records that fail to
     * load are logged and skipped. When nothing matches, including an upload already finished and
     * deleted, the answer is true.
     */
    public static synchronized boolean isUploadCanceled(int messageId, int service, int folderId) {
        Log.info("AttachmentUploader.isCanceled("+messageId+","+service+","+folderId+")");

        int[] ids = Codec.openStore(7, 0).getIds();
        
        for(int i = 0; i < ids.length; i++){
            try {
                AttachmentUploader p = new AttachmentUploader();
                p.store = (Record) Codec.readRecord(7, 0, ids[i]);
                if (p.getFolderId() == folderId && p.getTransportType() == service && p.getMessageId() == messageId) {
                    Log.debug("AttachmentUpload pId:" + ids[i] + " is canceled? " + p.isCanceled());
                    return p.isCanceled();
                }                
            } catch (Exception ex) {
                Log.warn("While canceling upload", ex);
            }
        }
        Log.debug("Upload not in store");
        return true;
    }
    
    /**
     * Marks only the first matching record and writes it back; processPendingUploads deletes
     * marked records on its next scan instead of sending them.
     */
    public static synchronized void cancelUpload(int messageId, int service, int folderId) {
        Log.info("AttachmentUploader.cancelUpload("+messageId+","+service+","+folderId+")");

        int[] ids = Codec.openStore(7, 0).getIds();
        
        for(int i = 0; i < ids.length; i++){
            try {
                AttachmentUploader p = new AttachmentUploader();
                p.store = (Record) Codec.readRecord(7, 0, ids[i]);
                if (p.getFolderId() == folderId && p.getTransportType() == service && p.getMessageId() == messageId) {
                    // A repeated cancel is logged as an error but still rewrites the same value.
                    if(p.store.get(7)==BoolValue.CANCELED) {
                        Log.error( "Upload pId: " + ids[i] + " already marked as canceled");
                    }
                    p.store.put(7, BoolValue.CANCELED);
                    Codec.writeRecord(7, 0, ids[i], p.store);
                    Log.debug("Upload pId:" + ids[i] + " marked for cancel");
                    return;
                }                
            } catch (Exception ex) {
                Log.warn("While canceling upload", ex);
            }
        }

        Log.debug("Upload for cancel not found!");
    }

    /**
     * Ids of 0 or less are ignored, which covers an instance whose pendingUploadId was never set.
     */
    private static synchronized void removeUpload(int pId) {
        if(pId > 0) {
            Codec.deleteRecord(7, 0, pId);
        }
    }

    /**
     * Walks records in the order getIds returns and starts at most one upload. On a start it
     * returns with sending still true; only a scan that starts nothing, or onResult, clears the
     * flag. Records skipped for a missing account, block or attachment stay stored and are retried
     * on every later scan. Any exception is logged and the scan moves on to the next id.
     */
    public static synchronized void processPendingUploads() {
        if(sending)
            return;
        
        sending = true;
        int[] ids = Codec.openStore(7, 0).getIds();

        for(int i = 0; i < ids.length; i++){
            try {
                AttachmentUploader p = new AttachmentUploader();
                p.store = (Record) Codec.readRecord(7, 0, ids[i]);

                ChangeRecord record;
                BaseOperation[] resolvedOperations;
                ConfigBlock[] resolvedBlocks;
                SyncAttachment attachment;
                long fileSize;
                Vector attachments;
                InputStream inputStream;

                // A record read as null is skipped.
                if(p.store==null)
                    continue;

                // Canceled records are deleted here rather than in cancelUpload.
                if(p.isCanceled()){
                    removeUpload(ids[i]);
                    continue;
                }

                // Set before resolution so onResult, called later on this same instance, knows
                // which record to update.
                p.pendingUploadId = ids[i];

                Account a;
                if((a = ClientCore.getStore().getAccountById(p.getMessageId()))==null)
                    continue;

                record = a.getServiceEntry(p.getTransportType()).getServices().getChangeRecord(p.getFolderId());

                // resolve the change record
                resolvedOperations = new BaseOperation[1];
                // newItem and createEntry return through one-element out arrays; the operation
                // from the first feeds the second, which yields the block holding the attachment
                // list.
                a.getDataStore().getDataStore(p.getTransportType()).newItem(record.getHandle(), resolvedOperations);

                // now resolve the config block
                resolvedBlocks = new ConfigBlock[1];
                a.getDataStore().getDataStore(p.getTransportType()).createEntry(resolvedOperations[0], record.getOwner(), resolvedBlocks);

                if(resolvedBlocks[0]==null)
                    continue;

                attachments = resolvedBlocks[0].getAttachments();
                int attachmentIndex = p.getAttachmentIndex();

                // A null element at the saved index skips the record; the cast assumes the list is
                // an ArrayItemList.
                if((attachment = (SyncAttachment)((ArrayItemList)attachments).elementAt(attachmentIndex))==null)
                    continue;

                // The attachment's string field names the file to open.
                p.source = ClientCore.getInstance().openFile((String)attachment.get(1051705), 1);
                inputStream = null;
                // If opening the stream or starting the send throws, the stream and file
                // connection are closed here and the exception is rethrown, so the outer catch
                // logs it and the scan continues.
                try {
                    fileSize = p.source.getFileSize();
                    inputStream = p.source.openInputStream();

                    Log.warn("Uploading attachment: " + attachment + " filename:" + attachment.getFileName() + " size:" + fileSize);

                    // The offset saved in field 5 lets an interrupted upload resume where its last
                    // progress report left it.
                    p.sendPendingUpload(inputStream, (int)fileSize, p.store.getInt(5, 0), (MailIdentifier)record.getOwner(), attachment, a);
                } catch (Exception openEx) {
                    try {
                        if(inputStream!=null)
                            inputStream.close();
                    } catch (IOException closeEx) {
                        Log.warn("Closing input stream failed at upload", closeEx);
                    }
                    if(p.source!=null)
                        p.source.closeConnection();
                    throw openEx;
                }
                // Returns with sending still true; onResult clears it and restarts the scan.
                return;
            } catch (Exception ex) {
                Log.warn("AU.sendPU",ex);
            }
        }
        
        sending = false;
    }

    /**
     * Builds the upload request and submits it, passing the stream, file size and resume offset to
     * the scheduler with this instance as callback.
     */
    private void sendPendingUpload(InputStream in, int fileSize, int offset, MailIdentifier msg, SyncAttachment attachment, Account a) {
        Item header = a.getListener().getItem(msg.type, (byte) a.accountId, a.address);
        SyncPartialData contentType = attachment.getAttachmentDataInfo();
        String fileName = attachment.getFileName();

        int[] sizeOut = new int[1];
        // estimateSize answers through sizeOut; the value goes both into the info record and to
        // the scheduler.
        a.getServiceEntry(msg.type).getServices().estimateSize(msg, sizeOut);

        // describe the attachment: bare file name, content type and size
        Record info = new Record();
        // Strips any directory part, so "docs/a.txt" becomes "a.txt". A name without '/' stays
        // whole, because lastIndexOf gives -1 and the substring starts at 0.
        info.put(1051665, fileName.substring(fileName.lastIndexOf('/') + 1));
        info.put(1051698, new Integer(contentType.getFullSize()));
        info.put(1051704, new Integer(contentType.getEstSize()));
        info.put(1051649, new Integer(sizeOut[0]));

        ChunkTransfer request = new ChunkTransfer(header, info);
        request.listener = msg;
        request.attempts = TaskScheduler.submitAttachmentUpload(request, a, sizeOut[0], in, fileSize, offset, 32768, this);
    }
    
    /**
     * Runs with store and pendingUploadId still set from processPendingUploads. IN_PROGRESS saves
     * the offset and returns early, with no listener call and sending left true. NONE finishes the
     * current attachment, and a flagged result deletes the record. Any other result leaves the
     * record for a retry on a later scan.
     */
    public final void onResult(Task t, Z7Result r) {
        t.setStatus(4);
        Account a = (Account)t.getParam(1);
        // A final result releases the stream the task holds as parameter 6, plus the file
        // connection; progress reports keep both open.
        if (!Z7Result.IN_PROGRESS.equals(r)) {
            InputStream in = (InputStream)t.getParam(6);
            try {
                if(in!=null)
                    in.close();
            } catch (IOException ex) {
                Log.warn("Closing input stream failed at upload", ex);
            }

            if(source!=null)
                source.closeConnection();
        }
        if (r==Z7Result.NONE) {
            BaseOperation[] resolvedOperations;
            ConfigBlock[] resolvedBlocks;
            ChangeRecord record;
            Vector attachments;

            // resolve the change record
            record = a.getServiceEntry(getTransportType()).getServices().getChangeRecord(getFolderId());

            resolvedOperations = new BaseOperation[1];
            a.getDataStore().getDataStore(getTransportType()).newItem(record.getHandle(), resolvedOperations);

            // now resolve the config block
            resolvedBlocks = new ConfigBlock[1];
            a.getDataStore().getDataStore(getTransportType()).createEntry(resolvedOperations[0], record.getOwner(), resolvedBlocks);

            attachments = (resolvedBlocks[0]!=null) ? resolvedBlocks[0].getAttachments() : null;

            // more attachments left: continue with the next one
            if(attachments != null && getAttachmentIndex() + 1 < attachments.size())
            {
                Log.info("Next Attachment idx:" + (getAttachmentIndex() + 1) + " = " + ((ArrayItemList)attachments).elementAt(getAttachmentIndex() + 1));
                // modify the content and rewrite the upload record
                store.put(5, new Integer(0));
                store.put(3, new Integer(getAttachmentIndex() + 1));
                
                try {
                    Codec.writeRecord(
                        7,
                        0,
                        pendingUploadId,
                        store);
                } catch (Exception ex) {
                    Log.error("While persisting next attachment upload", ex);
                }
                
            } else {
                Log.info("All attachments uploaded");
                removeUpload(pendingUploadId);
                Log.info("Upload done");
            }
        } else {
            if(Z7Result.IN_PROGRESS.equals(r)){
                // Task parameter 4 carries the progress offset; persisting it lets a later scan
                // resume from it via field 5.
                store.put(5, t.getParam(4));
                try {
                    Codec.writeRecord(
                        7,
                        0,
                        pendingUploadId,
                        store);
                } catch (Exception ex) {
                    Log.error("While persisting offset of attachment upload", ex);
                }
                return;
            } else if (Z7Result.isFlagged(r)) {
                // For transport type 256, the message is found by parsing the change record
                // owner's native id as an int. It gets sync parent folder id 4 and is saved before
                // the record is deleted.
                if (getTransportType() == 256) { //update message status
                    MailDataStore ms = (MailDataStore) a.getDataStore().getDataStore(getTransportType());
                    MailHeader header = ms.loadHeader(
                        Integer.parseInt(
                            a.getServiceEntry(getTransportType())
                                .getServices()
                                .getChangeRecord(getFolderId())
                                .getOwner().getNativeIdString()));
                    MailMessage mm = ms.getMessage(header.index, 2);
                    mm.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(4));
                    ms.saveMail(mm, header);
                }
                removeUpload(pendingUploadId);
            }
        }

        // Each listener gets the result, the field 2 value, the message owner, and task parameters
        // 4 and 11, which default to 0.
        if (listeners!=null) {
            for (int i = 0; i < listeners.size(); i++) {
                StatusCallback cb = (StatusCallback)listeners.elementAt(i);
                cb.onResult(
                    r,
                    getMessageId(),
                    (MailIdentifier)a.getServiceEntry(getTransportType()).getServices().getChangeRecord(getFolderId()).getOwner(),
                    t.getIntParam(4,0),
                    t.getIntParam(11,0));
            }
        }
        // The flag must be cleared before rescanning, or processPendingUploads would return at
        // once and the queue would stall.
        sending = false;
        processPendingUploads();
    }

    /**
     * Created on the first addListener call and never shrinks; a callback added twice is notified
     * twice.
     */
    private static Vector listeners;

    public static void addListener(StatusCallback sc) {
        if (sc==null) return;
        if (listeners==null) listeners = new Vector();
        listeners.addElement(sc);
    }

    /**
     * Writes a new record with attachment index 0 and offset 0, then starts a scan. If an upload
     * is already in flight, the scan returns at once and the new record waits for that upload's
     * onResult to rescan. A failed write is logged and nothing is started.
     */
    public static void enqueueUpload(MailIdentifier msg, Account a) {

        int[] sizeOut = new int[1];

        a.getServiceEntry(msg.type).getServices().estimateSize(msg, sizeOut);

        Record r;

        (r = new Record()).put(2, new Integer(a.accountId));
        r.put(3, new Integer(0));
        r.put(4, new Integer(sizeOut[0]));
        r.put(5, new Integer(0));
        r.put(6, new Short(msg.type));

        try {
            // -1 is passed where the other writes pass an existing record id.
            Codec.writeRecord(7, 0, -1, r);
            processPendingUploads();
        } catch (Exception ex) {
            Log.error("Failed saving new pending upload", ex);

        }
    }

}

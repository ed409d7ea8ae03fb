package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

/**
 * Client side mail sync service.
 */
public final class ClientMailSyncServiceInfo extends Transaction implements CallbackListener {
    /**
     * Sync transaction for one account; retries after a NACK with a delay that grows with each
     * attempt until reset.
     */
    private short serviceId;
    private int retryCount;
    private TimerTask retryTask;
    
    /**
     * Tasks that are still running; each is removed in onResult when it completes.
     */
    public Hashtable requests;

    public ClientMailSyncServiceInfo(
		PacketMultiplexer mux,
		UniqueId request,
		byte correlate,
		short logonState,
		Callback observer,
		SyncDataStore invoicePump,
		SyncDataStore serviceQuery,
		short serviceId
	) {
        super(mux, request, correlate, new ShortHolder(logonState), null, invoicePump, serviceQuery);
        
        // keeps track of submitted sync tasks
        this.requests = new Hashtable(2);
        
        this.serviceId = serviceId;
    }
    
    public final SyncRequest createMessage() {
    	return new SyncRequest(this.serviceId, this, true, true);
    }

    /**
     * Schedules a send unless the account waits for relogin.
     */
    public final Z7Result handleFlag(boolean forced) {
    	Log.warn(new StringBuffer()
            .append("Z7ClientMailSyncServiceInfo.scheduleSend(), force = ")
            .append(forced)
            .toString()
    	);

        // Both handlers assume the account for this.flags exists; status 4 means a relogin is
        // pending and nothing is sent.
        final Account account = ClientCore.getStore().findAccount(this.flags);

        // if na account is waiting for relogin, don't do anything
        if (account.accountStatus == 4) {
        	Log.warn("Not sending data, relogin pending");
        	return Z7Result.NONE;
        }

        gcAndSend();
        return Z7Result.NONE;
    }
    
    /**
     * Schedules a resend; a NACK result retries after a growing delay.
     */
    public final Z7Result handleResult(final Z7Result reason) {
        Log.warn(new StringBuffer()
            .append("Z7ClientMailSyncServiceInfo.scheduleResend(), reasonCode = ")
            .append(reason.getValue())
            .toString()
        );

        final Account account = ClientCore.getStore().findAccount(this.flags);

        // if na account is waiting for relogin, don't do anything
        if (account.accountStatus == 4) {
        	Log.warn("Not sending data, relogin pending");
            return Z7Result.NONE;
        }

        // got an error => try to resend
        if ((reason.getValue() & Z7Result.NACK_FLAG.getValue()) == Z7Result.NACK_FLAG.getValue()) {
        	// delay grows with the square of the retry count
        	if (this.retryCount >= 0) {
                Log.info( new StringBuffer()
                    .append("DO RESEND!!!!!!! After NACK retry:")
                    .append(this.retryCount)
                    .toString()
                );
                // Delay in milliseconds is (1 + n*n) * 10000, so retries 0, 1 and 2 wait 10, 20
                // and 50 seconds, though the log calls the number seconds.
                long time = (1L + this.retryCount*this.retryCount) * 10000L;
                this.retryCount++;
                Log.info(new StringBuffer()
                    .append("Waiting ")
                    .append(time)
                    .append(" seconds to retry")
                    .toString()
                );

                // The task field is kept so reset can cancel the pending retry.
                this.retryTask = new ScheduledTask(5);
                ClientCore.scheduleTask(this.retryTask, time);
        	}
        } else {
            gcAndSend();
        }

        return Z7Result.NONE;
    }

    private void gcAndSend() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Below about 200000 free bytes a collection is requested before sending, and the log
        // shows the before and after values in KB.
        if (freeMemory < 200000L) {
        	System.gc();
        	Log.warn(new StringBuffer()
                .append("Attempting to free memory. From:")
                .append(freeMemory/1024L)
                .append(" to:")
                .append(Runtime.getRuntime().freeMemory()/1024L)
                .toString()
        	);
        }

        this.requestSyncFor(this.flags);
    }

    /**
     * Submits a sync task unless one with status 5 is already pending.
     *
     * @param accountID account which does an request
     */
    public final void requestSyncFor(int accountID) {
        // The check and the put run under one lock so two callers cannot both submit; a pending
        // task with status 5 suppresses a new one.
        synchronized(this.requests) {
            if (this.requests.size()>0) {
                Enumeration item = this.requests.elements();
                while(item.hasMoreElements()) {
                    Task task = (Task)item.nextElement();
                    if(task.getStatus()==5) {
                        return;
                    }
                }
            }

            Task task = new Task(6);
            task.setParam(1, ClientCore.getStore().findAccount(accountID));
            task.setParam(2, this);
            task.setProgress(100);
            task.setListener(this);
            this.requests.put(task, task);
            TaskScheduler.getInstance().submitTask(task);
        }
    }
    
    /**
     * Clears the retry count and cancels a pending retry.
     */
    public final void reset() {
    	// Call after a success so the next NACK starts again from the shortest delay.
    	this.retryCount = 0;
    	if(this.retryTask!=null) {
    		this.retryTask.cancel();
            this.retryTask = null;
    	}
    }

    public final void setServiceState(final UniqueId mapping) {
        this.request = mapping;
    }

    /**
     * Callback
     */
    public final void onResult(final Task task, final Z7Result status) {
    	this.requests.remove(task);
    }
}

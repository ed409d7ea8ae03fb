/*
 * Guards the count inherited from BaseService with a private lock, so increments, decrements and
 * the active check do not interleave. terminate flushes all debugger output before the base
 * termination runs.
 */
package unnamed;

public final class CountedService extends BaseService {
	private Object lock;
	
	public CountedService(short serviceId, Account os, SyncDataStore sdps, Transaction transactionId, TransactionLog transactions, boolean crashed) {
		super(serviceId, null, sdps, transactionId, transactions, true);
        this.lock = new Object();
	}

    /**
     * The new value is captured inside the lock, so each caller gets the count its own step
     * produced, not one changed by another thread.
     */
    protected final int incrementCount() {
        int current;
        synchronized(this.lock) {
        	current = ++this.count;
        }
        return current;
    }

    protected final int decrementCount() {
        int current;
        synchronized(this.lock) {
        	current = --this.count;
        }
        return current;
    }

    public final boolean hasActive() {
        synchronized(this.lock) {
            return this.count>0;
        }
    }

    public final Z7Result terminate(boolean notify) {
        Debugger.forceSendAll(null);
        return super.terminate(notify);
    }
}

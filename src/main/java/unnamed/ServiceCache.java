/*
 * Collects values into a pending AccountMessage as links keyed by service id, level and item.
 * flush hands that batch to the dispatcher and then starts a new one. Reads ask the dispatcher
 * first and fall back to the handlers, which are tried newest first until one returns something
 * other than NOT_HANDLED. setDispatcher must be called before flush or any read.
 */
package unnamed;

public final class ServiceCache {
    private Dispatcher dispatcher;
    private short serviceId;
    private AccountMessage pendingBatch;

    protected Bundle handlers;

    protected ServiceCache(final short serviceId) {
        this.serviceId = serviceId;
        this.handlers = new ArrayItemList();
    }

    public final void setDispatcher(final Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final Z7Result queueValue(
        final int level,
        final int item,
        final Object value,
        final boolean shouldSync
    ) {
        if (this.pendingBatch==null) {
            this.pendingBatch = new AccountMessage();
        }

        final AttributeKey key = new AttributeKey(this.serviceId, level, item);
        // shouldSync becomes flag 1, otherwise 0; queuing the same level and item twice replaces
        // the value within the batch.
        this.pendingBatch.putLink(key, value, shouldSync ? (short)1 : (short)0);

        return Z7Result.NONE;
    }

    public final Z7Result flush() {
        if (this.pendingBatch == null) {
            return Z7Result.NOT_HANDLED;
        }

        final Z7Result code = this.dispatcher.dispatch(this.pendingBatch);
        // The batch is dropped whatever code the dispatcher returned, so the next queueValue
        // starts a new message.
        this.pendingBatch = null;
        return code;
    }

    public final Object lookup(final int level, final int item) {
        final AttributeKey key = new AttributeKey(this.serviceId, level, item);

        final Object local = this.dispatcher.fetch(key);
        if (local == null) {
            return this.fetchValue(level, item);
        }

        return local;
    }

    public final Object fetchValue(final int level, final int item) {
        final AttributeKey key = new AttributeKey(this.serviceId, level, item);

        final Object[] value = new Object[1];
        final short[] flags = new short[] { 0 };

        Z7Result code = Z7Result.NOT_HANDLED;
        // Stops at the first handler that returns anything but NOT_HANDLED; if none does, value[0]
        // stays null. The flags a handler fills are not returned.
        for (int i = this.handlers.size(); i-- > 0 && code.equals(Z7Result.NOT_HANDLED); ) {
            final Base handler = (Base)this.handlers.get(i);
            code = handler.fillAttributes(key, value, flags);
        }

        return value[0];
    }

    public final Z7Result notifyHandlers(
        final int level,
        final int item,
        final Object value,
        final boolean force
    ) {
        final AttributeKey key = new AttributeKey(this.serviceId, level, item);

        Z7Result code = Z7Result.NOT_HANDLED;

        for (int i = this.handlers.size(); i-- > 0 && code.equals(Z7Result.NOT_HANDLED); ) {
            final Base handler = (Base)this.handlers.get(i);
            // force is passed to the handler as flag 64.
            code = handler.fillAttributesDefault(key, value, (short)(force ? 64 : 0));
            if (code.equals(Z7Result.NONE)) {
                // Pending settings are committed only on the handler that returned NONE.
                handler.commitPendingSettings();
            }
        }

        return code;
    }

    /** Reads a value: the one waiting to be sent first, then the handlers'. */
    public final Object getValue(final int level, final int item) {
        return lookup(level, item);
    }

    public final Object getEntry(final int level, final int item) {
        return lookup(level, item);
    }

    public final String getString(final int level, final int item) {
        // Throws ClassCastException if the stored value is not a String.
        return (String) lookup(level, item);
    }

    /** Queues a value to be sent with the next flush. */
    public final Z7Result setAttribute(final int level, final int item, final Object value, final boolean shouldSync) {
        return queueValue(level, item, value, shouldSync);
    }

    public final void addHandler(final Base dispatcher) {
        this.handlers.add(dispatcher);
    }
}

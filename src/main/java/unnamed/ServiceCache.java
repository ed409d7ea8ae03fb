package unnamed;

/**
 * Collects writes into one pending message until flush, and reads through the dispatcher first,
 * then the handlers from last added to first.
 */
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

    public final ResultCode2 queueValue(
        final int level,
        final int item,
        final Object value,
        final boolean shouldSync
    ) {
        if (this.pendingBatch==null) {
            // Created lazily; repeated writes to one key in a batch keep only the latest value.
            this.pendingBatch = new AccountMessage();
        }

        final AttributeKey key = new AttributeKey(this.serviceId, level, item);
        this.pendingBatch.putLink(key, value, shouldSync ? (short)1 : (short)0);

        return ResultCode2.NONE;
    }

    public final ResultCode2 flush() {
        if (this.pendingBatch == null) {
            // NOT_HANDLED signals that nothing was queued.
            return ResultCode2.NOT_HANDLED;
        }

        final ResultCode2 code = this.dispatcher.dispatch(this.pendingBatch);
        // The batch is dropped even when dispatch fails, so failed values are not resent.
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

        ResultCode2 code = ResultCode2.NOT_HANDLED;
        // The first handler that returns anything other than NOT_HANDLED ends the search; the
        // value is null if none answers.
        for (int i = this.handlers.size(); i-- > 0 && code.equals(ResultCode2.NOT_HANDLED); ) {
            final Base handler = (Base)this.handlers.get(i);
            code = handler.fillAttributes(key, value, flags);
        }

        return value[0];
    }

    public final ResultCode2 notifyHandlers(
        final int level,
        final int item,
        final Object value,
        final boolean force
    ) {
        final AttributeKey key = new AttributeKey(this.serviceId, level, item);

        ResultCode2 code = ResultCode2.NOT_HANDLED;

        for (int i = this.handlers.size(); i-- > 0 && code.equals(ResultCode2.NOT_HANDLED); ) {
            final Base handler = (Base)this.handlers.get(i);
            // Flag 64 marks a forced store; a handler's state is flushed only when its store
            // returns OK.
            code = handler.fillAttributesDefault(key, value, (short)(force ? 64 : 0));
            if (code.equals(ResultCode2.NONE)) {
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
        return (String) lookup(level, item);
    }

    /** Queues a value to be sent with the next flush. */
    public final ResultCode2 setAttribute(final int level, final int item, final Object value, final boolean shouldSync) {
        return queueValue(level, item, value, shouldSync);
    }

    public final void addHandler(final Base dispatcher) {
        this.handlers.add(dispatcher);
    }
}

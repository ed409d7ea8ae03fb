package unnamed;

/**
 * Takes setting changes of an account to the server: a batch of changed values, the whole
 * settings package, and the value still waiting to be sent for a key.
 */
public interface Dispatcher {
    /** Sends the settings package now. */
    Z7Result dispatch();

    /** Applies a batch of changed values and queues them for the server. */
    Z7Result dispatch(AccountMessage batch);

    /** The value queued for the key and not yet sent, or null. */
    Object fetch(AttributeKey key);
}

package unnamed;

/**
 * Receiver of data transfer messages for one content id (key 1 of the message's Record).
 */
public interface CachedItem {
    /** A data transfer request from the server (source address, destination port). */
    Z7Result handle(UniqueId source, byte port, Object token, short requestId, Record params);

    /** The answer to one of our data transfer requests; token is the request's token. */
    Z7Result handle(Object token, short requestId, Record params);
}

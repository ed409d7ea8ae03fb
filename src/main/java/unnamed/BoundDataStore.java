package unnamed;

/**
 * Passes every request on to the base handler with the login id given at construction.
 */
public final class BoundDataStore extends BaseRequestHandler implements CachedItem, Item {
    private UniqueId handler = null;

    public final ResultCode2 sendRequest(Object obj, int data, int len) {
        return super.sendRequest(obj, handler, data, len);
    }

    public final ResultCode2 cancelRequest(Object obj) {
        return super.cancelRequest(obj, handler);
    }

    public final ResultCode2 receiveData(Object obj, int data, byte buffer[], int len, boolean flag) {
        return super.receiveData(obj, handler, data, buffer, len, flag);
    }

    public final ResultCode2 finishRequest(Object obj) {
        return super.finishRequest(obj, handler);
    }

    public BoundDataStore(short clientContextId, PacketMultiplexer mux, byte contentType, UniqueId loginId) {
        super(clientContextId, mux, contentType);
        // Stored once and used by every request, cancel, receive and finish call.
        handler = loginId;
    }
}

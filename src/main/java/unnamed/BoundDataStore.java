/*
 * Forwards every send, cancel, receive and finish call to the inherited request handler, adding
 * the id given at construction as the extra argument, so all requests made through this object
 * carry that one id.
 */
package unnamed;

public final class BoundDataStore extends BaseRequestHandler implements CachedItem, Item {
    private UniqueId handler = null;

    public final Z7Result sendRequest(Object obj, int data, int len) {
        return super.sendRequest(obj, handler, data, len);
    }

    public final Z7Result cancelRequest(Object obj) {
        return super.cancelRequest(obj, handler);
    }

    public final Z7Result receiveData(Object obj, int data, byte buffer[], int len, boolean flag) {
        return super.receiveData(obj, handler, data, buffer, len, flag);
    }

    public final Z7Result finishRequest(Object obj) {
        return super.finishRequest(obj, handler);
    }

    public BoundDataStore(short clientContextId, PacketMultiplexer mux, byte contentType, UniqueId loginId) {
        super(clientContextId, mux, contentType);
        // handler starts null and is set only here, after the superclass constructor has run.
        handler = loginId;
    }
}

package unnamed;

/**
 * One sync packet, built by a transaction's createMessage and sent by the service as the
 * payload of a packet whose content id is the service id (command id 1). Keys: 1 service id
 * (Short), 2 the changes (list of SyncRecord), 4 whether item results ride along (Boolean),
 * 5 whether the server should answer with its own changes (Boolean). The server answers with a
 * packet of the same shape on the same content id (command id 2) holding its changes and the
 * item results for ours.
 */
public final class SyncRequest extends Record {

    public static final int KEY_SERVICE = 1;
    public static final int KEY_CHANGES = 2;
    public static final int KEY_RESULTS = 4;
    public static final int KEY_ANSWER = 5;

    public SyncRequest(short serviceId, Transaction transaction, boolean withResults, boolean answer) {
        put(KEY_SERVICE, new Short(serviceId));
        put(KEY_CHANGES, new ArrayItemList());
        put(KEY_RESULTS, withResults ? BoolValue.TRUE : BoolValue.FALSE);
        put(KEY_ANSWER, answer ? BoolValue.TRUE : BoolValue.FALSE);
    }

    public final void setServiceId(short serviceId) {
        put(KEY_SERVICE, new Short(serviceId));
    }

    public final Bundle getChanges() {
        return (Bundle) get(KEY_CHANGES);
    }

    public final void addChange(SyncRecord change) {
        getChanges().add(change);
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings service of an account: service states, the per-service setting caches and the
 * settings package exchanged with the server.
 * <p>
 * The package travels on content id {@link #CONTENT_ID} (255) to and from the account's service
 * address, as the raw bytes of AccountMessage.serialize (format 0, attributes, service states
 * 256/258/257/261/281, limits, values). Command ids: 1 the client's package, 2 a package from
 * the server, whose values are stored in the caches as if changed here.
 */
public abstract class ServiceBase implements Dispatcher, CommandHandler, Callback {

    public static final short CONTENT_ID = 255;
    public static final short CMD_CLIENT_PACKAGE = 1;
    public static final short CMD_SERVER_PACKAGE = 2;

    /** Retry delay after a failed send, in milliseconds. */
    static final int RETRY_DELAY = 30000;

    public Account account;
    public UniqueId address;
    protected final byte accountId;
    protected PacketMultiplexer mux;
    /** The package being built or waiting to be sent. */
    protected AccountMessage message;

    private final Record states = new Record();
    private final Hashtable contents = new Hashtable();
    private AccountMessage inFlight;
    private int activations;

    public ServiceBase(byte accountId, UniqueId address) {
        this.accountId = accountId;
        this.address = address;
    }

    protected abstract void dispatchSetting(short key, ServiceCache settings);

    public abstract Z7Result buildPackage(boolean any, boolean updateCache);

    protected abstract Z7Result scheduleResume(int delay);

    public final void setServiceManager(PacketMultiplexer mux) {
        this.mux = mux;
    }

    public final synchronized void setState(short service, byte state) {
        states.put(service, new Byte(state));
    }

    public final synchronized byte getServiceValue(short service) {
        return states.getByte(service, (byte) 0);
    }

    /** The setting cache of a service, built with its handlers on first use. */
    public final synchronized ServiceCache getContent(short service) {
        ServiceCache cache = (ServiceCache) contents.get(new Short(service));
        if (cache == null) {
            cache = new ServiceCache(service);
            cache.setDispatcher(this);
            dispatchSetting(service, cache);
            contents.put(new Short(service), cache);
        }
        return cache;
    }

    /** Sends the service states (and whatever else is queued). */
    public final Z7Result commit() {
        if (message == null) {
            message = new AccountMessage();
        }
        return send();
    }

    public final void beginActivation() {
        activations++;
    }

    public final void finishActivation() {
        if (activations > 0 && --activations == 0 && message != null) {
            send();
        }
    }

    public final void activate() {
        beginActivation();
    }

    public final void release() {
        finishActivation();
    }

    /** Builds the package (all values when all is set) and sends it. */
    public final Z7Result sendSettings(boolean all, boolean updateCache) {
        buildPackage(all, updateCache);
        return send();
    }

    /** Sends the values queued in every cache. */
    public final void flushSettings() {
        Vector caches = new Vector();
        synchronized (this) {
            for (java.util.Enumeration e = contents.elements(); e.hasMoreElements(); ) {
                caches.addElement(e.nextElement());
            }
        }
        for (int i = 0; i < caches.size(); i++) {
            ((ServiceCache) caches.elementAt(i)).flush();
        }
    }

    public final void resumeSending() {
        sendPackage();
    }

    private Z7Result send() {
        if (activations > 0) {
            return Z7Result.PENDING;
        }
        Vector v = new Vector();
        v.addElement(this);
        TaskScheduler.submitMediators(v, 100);
        return Z7Result.PENDING;
    }

    /** Sends the package now; on failure it is sent again later. */
    public final synchronized Z7Result sendPackage() {
        if (message == null) {
            return Z7Result.NONE;
        }
        if (mux == null || address == null) {
            return Z7Result.NOT_READY;
        }
        for (int i = 256; i <= 281; i++) {
            if (states.containsKey(i)) {
                message.setProperty((short) i, getServiceValue((short) i));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Z7Result rc = message.serialize(out);
        if (Z7Result.isFlagged(rc)) {
            return rc;
        }
        AccountMessage sending = message;
        rc = mux.sendData(accountId, address, CONTENT_ID, CMD_CLIENT_PACKAGE, out.toByteArray(), this, sending,
                false, false, (byte) 1, true);
        if (Z7Result.isFlagged(rc)) {
            return scheduleResume(RETRY_DELAY);
        }
        inFlight = sending;
        message = null;
        return rc;
    }

    // Dispatcher

    public final Z7Result dispatch() {
        return sendPackage();
    }

    public final synchronized Z7Result dispatch(AccountMessage batch) {
        for (int i = 0; i < batch.getLinkCount(); i++) {
            SettingValue value = batch.getLink((short) i);
            getContent(value.id).notifyHandlers(value.index, value.rank, value.value, (value.flags & 64) != 0);
        }
        if (message == null) {
            message = new AccountMessage();
        }
        message.merge(batch);
        send();
        return Z7Result.NONE;
    }

    public final synchronized Object fetch(AttributeKey key) {
        SettingValue queued = message == null ? null : message.findLink(key);
        return queued == null ? null : queued.value;
    }

    // Callback of the package send

    public final void onResult(UniqueId id, Object token) {
        if (token == inFlight) {
            inFlight = null;
        }
    }

    public final void onResultCode(UniqueId id, Object token, byte reason) {
        requeue(token);
    }

    public final void onError(UniqueId id, Object token) {
        requeue(token);
    }

    private synchronized void requeue(Object token) {
        if (token instanceof AccountMessage) {
            AccountMessage failed = (AccountMessage) token;
            if (message != null) {
                failed.merge(message);
            }
            message = failed;
            inFlight = null;
            scheduleResume(RETRY_DELAY);
        }
    }

    // CommandHandler: settings from the server

    public final Z7Result handleRequest(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
        return receive(ref, header, is);
    }

    public final Z7Result handleResponse(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
        return receive(ref, header, is);
    }

    public final Z7Result handleNotification(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
        return receive(ref, header, is);
    }

    private Z7Result receive(Object ref, PacketHeader header, InputStream is) {
        AccountMessage incoming = new AccountMessage();
        Z7Result rc;
        try {
            // raw AccountMessage bytes, as sent by sendPackage
            rc = incoming.deserialize(is);
        } catch (Exception e) {
            Log.error("Unreadable settings package", e);
            return Z7Result.READ_FAILED;
        }
        if (Z7Result.isFlagged(rc)) {
            return rc;
        }
        for (int i = 0; i < incoming.getPropertyCount(); i++) {
            Attribute state = incoming.getProperty((short) i);
            if (state.getValue() instanceof Byte) {
                setState(state.getId(), ((Byte) state.getValue()).byteValue());
                // the states the server grants are the account's service states
                if (account != null) {
                    account.setServiceState(state.getId(), ((Byte) state.getValue()).byteValue());
                }
            }
        }
        for (int i = 0; i < incoming.getLinkCount(); i++) {
            SettingValue value = incoming.getLink((short) i);
            getContent(value.id).notifyHandlers(value.index, value.rank, value.value, true);
        }
        if (ref != null && mux != null) {
            mux.acknowledge(accountId, header.getSourceAddress(), ref);
        }
        return Z7Result.NONE;
    }
}

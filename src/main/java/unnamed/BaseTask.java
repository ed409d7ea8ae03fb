package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The provisioning service: connector list, service lookup, endpoint registration, login,
 * logout, profile and the other account messages, plus the commands the server sends about an
 * account (wipe, MSISDN, data recovery, relogin).
 * <p>
 * All of it travels on content id {@link #CONTENT_ID} (2). The client sends requests (flag
 * 0x10) whose token is the task's id; the server answers each with a response (0x20) on the same
 * packet id. Payloads are Records; key 0 of an answer holds the error when the request failed: a
 * ResultCode code (Integer, e.g. 105 denied for a wrong password) or a ServiceException.
 * Command ids and payload keys:
 * <pre>
 *  1 connectors      -> {36 connector list (Records: 10 type, 11 name, 42 resources, 46 services,
 *                     49 brand, 50 kind), 27 connectors to open directly (usually empty; the
 *                     first opens its sign-in screen)}
 *  2 login           {16 high, 17 tail, 30 version of the address, 38 user agent, 10 account state,
 *                     1052676 user, 15 password, 20 domain, 34 active service, 24
 *                     description, 50 locale, 82 suspended, and any login Record keys}
 *                    -> {16, 17, 30 service address (version = account id), 66 short connection
 *                     (Boolean), 46 active services (list of Short), 47 sync settings (Record)}
 *  3 logout          {16, 17, 30} -> {}
 *  4 update profile  {16, 17, 30, 1 device address} -> {profile Record}
 *  5 register        {16, 17} -> {Record}
 *  6 lookup service  {10 account type, 22 service name} -> {10 account state, 16, 17}
 *  7 add ISP server  {the provisioning Record} -> {Record merged into it}
 * 14 marketing mail  {1 address}; not answered: its delivery completes it
 *  9 validate URL    {the URL Record} -> {24 URL}
 * 10 sync reset      {16, 17, 30} (notification, no answer)
 * </pre>
 * Server to client (request or notification on content 2):
 * <pre>
 * 20 wipe device     {}
 * 21 set MSISDN      {1 error, 26 MSISDN}
 * 22 recover data    {76 content id (0 all)}; answered with an acknowledgement
 * 23 relogin         {1 service address (UniqueId), 2 silent (Boolean), 0 error}
 * 24 relay challenge invalid {0 error}
 * 25 relay registration done {0 error}
 * </pre>
 */
public abstract class BaseTask implements CommandHandler {

    public static final short CONTENT_ID = 2;

    public static final short CMD_CONNECTORS = 1;
    public static final short CMD_LOGIN = 2;
    public static final short CMD_LOGOUT = 3;
    public static final short CMD_UPDATE_PROFILE = 4;
    public static final short CMD_REGISTER = 5;
    public static final short CMD_LOOKUP = 6;
    public static final short CMD_ADD_ISP = 7;
    public static final short CMD_MARKETING_MAIL = 14;
    public static final short CMD_VALIDATE_URL = 9;
    public static final short CMD_SYNC_RESET = 10;

    public static final short CMD_WIPE = 20;
    public static final short CMD_SET_MSISDN = 21;
    public static final short CMD_RECOVER = 22;
    public static final short CMD_RELOGIN = 23;
    public static final short CMD_CHALLENGE_INVALID = 24;
    public static final short CMD_REGISTRATION_DONE = 25;

    protected final ActivityTrackingConnection connection;
    protected final ConfigStore store;
    protected final int maxRetries;

    /** Requests waiting for their answer: token -> command id. */
    private final Hashtable pending = new Hashtable();

    public BaseTask(ActivityTrackingConnection connection, ConfigStore store, int maxRetries) {
        this.connection = connection;
        this.store = store;
        this.maxRetries = maxRetries;
        if (connection != null) {
            connection.handlerForContentId((byte) 0, CONTENT_ID, this);
        }
    }

    public abstract void reportError(ServiceException error);

    public abstract void reportFailure(ServiceException error);

    public abstract void handleSyncResult(Object taskId, ServiceException error, Record params);

    public abstract void forwardResult(Object taskId, ServiceException error, Record response);

    public abstract void completeResult(Object taskId, ServiceException error);

    public abstract void sendLoginResult(Object taskId, UniqueId serviceAddress, ServiceException error, Bundle activatedServices, Record syncSettings, boolean shortConnection);

    public abstract void onMarketingMailCallback(ServiceException error);

    public abstract void forwardSettingsResult(Object ref, ServiceException error, Record result);

    public abstract void forwardStringResult(Object ref, ServiceException error, String result);

    public abstract void relogin(UniqueId sourceAddress, UniqueId serviceAddress, boolean silent, ServiceException error);

    public abstract void relayChallengeInvalid(ServiceException error);

    protected abstract void wipeDevice(PacketHeader cmd);

    protected abstract void setMsisdn(PacketHeader cmd, Record params);

    protected abstract void recoverFullData(PacketHeader cmd, Object taskId, Record result);

    // requests

    public final Z7Result getConnectors(byte port, Object token) {
        return request(port, null, CMD_CONNECTORS, token, new Record());
    }

    public final Z7Result login(byte port, Object token, UniqueId address, String userAgent, short accountState,
            String host, String displayName, String serverName, int activeServiceId, String description,
            Record extra, Record settings, int locale, boolean suspended) {
        Record r = new Record();
        if (extra != null) {
            r.putAll(extra);
        }
        putAddress(r, address);
        put(r, 38, userAgent);
        r.put(10, new Short(accountState));
        put(r, 1052676, host);
        put(r, 15, displayName);
        put(r, 20, serverName);
        r.put(34, new Integer(activeServiceId));
        put(r, 24, description);
        if (settings != null) {
            r.put(47, settings);
        }
        r.put(50, new Integer(locale));
        r.put(82, suspended ? BoolValue.TRUE : BoolValue.FALSE);
        return request(port, address, CMD_LOGIN, token, r);
    }

    public final Z7Result login(byte port, Object token, UniqueId address, Record loginRequest) {
        Record r = new Record();
        r.putAll(loginRequest);
        putAddress(r, address);
        return request(port, address, CMD_LOGIN, token, r);
    }

    public final Z7Result logout(byte port, Object observer, Object token, UniqueId address) {
        Record r = new Record();
        putAddress(r, address);
        return request(port, address, CMD_LOGOUT, token, r);
    }

    public final Z7Result updateProfile(byte port, Callback observer, Object token, UniqueId address, UniqueId device) {
        Record r = new Record();
        putAddress(r, address);
        if (device != null) {
            r.put(1, device);
        }
        return request(port, address, CMD_UPDATE_PROFILE, token, r);
    }

    public final Z7Result registerEndpoint(byte port, Object token, UniqueId endpoint) {
        Record r = new Record();
        r.put(16, new Integer(endpoint.getHigh()));
        r.put(17, new Integer(endpoint.getTail()));
        return request(port, null, CMD_REGISTER, token, r);
    }

    public final Z7Result lookupService(byte port, Object token, short accountType, Record serviceName) {
        Record r = new Record();
        r.put(10, new Short(accountType));
        if (serviceName != null) {
            r.put(22, serviceName);
        }
        return request(port, null, CMD_LOOKUP, token, r);
    }

    public final Z7Result addIspServer(byte port, Object token, Record ispRequest) {
        return request(port, null, CMD_ADD_ISP, token, ispRequest);
    }

    public final Z7Result sendMarketingMail(byte port, Object token, String address) {
        Record r = new Record();
        put(r, 1, address);
        return request(port, null, CMD_MARKETING_MAIL, token, r);
    }

    public final Z7Result validateUrl(byte port, Object token, Record url) {
        return request(port, null, CMD_VALIDATE_URL, token, url == null ? new Record() : url);
    }

    /** Tells the server to drop the sync state of the account; nothing is answered. */
    public final Z7Result sendSyncReset(byte port, Object observer, Object token, UniqueId address) {
        Record r = new Record();
        putAddress(r, address);
        return connection.sendData(port, target(address), CONTENT_ID, CMD_SYNC_RESET, r, null, null, false, false, (byte) 1, false);
    }

    private Z7Result request(byte port, UniqueId address, short command, Object token, Record payload) {
        if (token != null) {
            pending.put(token, new Short(command));
        }
        Z7Result rc = connection.sendRequestDefault(port, target(address), CONTENT_ID, command, payload,
                new SendResultHandler(this, command), token);
        if (Z7Result.isFlagged(rc) && token != null) {
            pending.remove(token);
        }
        return rc;
    }

    /** Account messages go to the account's service address; the others to the relay (0-0-0). */
    private static UniqueId target(UniqueId address) {
        return address != null ? address : new UniqueId(0, 0, (byte) 0);
    }

    /** The error carried in a message: a ServiceException, or a ResultCode code. */
    static ServiceException errorOf(Object value) {
        if (value instanceof ServiceException) {
            return (ServiceException) value;
        }
        if (value instanceof Integer) {
            return new ServiceException(new ResultCode(((Integer) value).intValue()));
        }
        if (value instanceof Short) {
            return new ServiceException(new ResultCode(((Short) value).shortValue()));
        }
        return null;
    }

    private static void putAddress(Record r, UniqueId address) {
        if (address != null) {
            r.put(16, new Integer(address.getHigh()));
            r.put(17, new Integer(address.getTail()));
            r.put(30, new Short(address.getVersion()));
        }
    }

    private static void put(Record r, int key, Object value) {
        if (value != null) {
            r.put(key, value);
        }
    }

    /**
     * Delivery outcome of a request: a failed delivery answers the request with the error; a
     * delivered request of a command that gets no answer is complete.
     */
    public final void notifyResult(Object token, UniqueId address, ServiceException error, short command) {
        if (token == null || pending.remove(token) == null) {
            return;
        }
        Record r = new Record();
        if (error != null) {
            r.put(0, error);
        }
        answer(command, token, r);
    }

    // incoming

    public final Z7Result handleRequest(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
        return dispatch(ref, header, commandId, is);
    }

    public final Z7Result handleResponse(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
        return dispatch(ref, header, commandId, is);
    }

    public final Z7Result handleNotification(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
        return dispatch(ref, header, commandId, is);
    }

    private Z7Result dispatch(Object ref, PacketHeader header, short commandId, InputStream is) {
        Record params;
        try {
            Object o = ProtocolReader.read(is);
            params = o instanceof Record ? (Record) o : new Record();
        } catch (Exception e) {
            Log.error("Unreadable provisioning message " + commandId, e);
            return Z7Result.READ_FAILED;
        }
        Short command = ref == null ? null : (Short) pending.remove(ref);
        if (command != null) {
            answer(command.shortValue(), ref, params);
            return Z7Result.NONE;
        }
        return command(ref, header, commandId, params);
    }

    private void answer(short command, Object token, Record r) {
        ServiceException error = errorOf(r.get(0));
        switch (command) {
            case CMD_CONNECTORS:
                handleSyncResult(token, error, r);
                break;
            case CMD_LOGIN: {
                UniqueId address = new UniqueId(r.getInt(16, -1), r.getInt(17, -1), (byte) r.getShort(30, (short) 0));
                sendLoginResult(token, address, error, (Bundle) r.get(46), r.getRecord(47), r.getBoolean(66, false));
                break;
            }
            case CMD_UPDATE_PROFILE:
                forwardSettingsResult(token, error, r);
                break;
            case CMD_VALIDATE_URL:
                forwardStringResult(token, error, r.getString(24, null));
                break;
            case CMD_MARKETING_MAIL:
                if (error != null) {
                    onMarketingMailCallback(error);
                }
                completeResult(token, error);
                break;
            case CMD_LOGOUT:
                completeResult(token, error);
                break;
            default:
                forwardResult(token, error, r);
                break;
        }
    }

    private Z7Result command(Object ref, PacketHeader header, short commandId, Record r) {
        ServiceException error = errorOf(r.get(0));
        switch (commandId) {
            case CMD_WIPE:
                wipeDevice(header);
                break;
            case CMD_SET_MSISDN:
                setMsisdn(header, r);
                break;
            case CMD_RECOVER:
                // answered by the handler itself
                recoverFullData(header, ref, r);
                return Z7Result.NONE;
            case CMD_RELOGIN: {
                UniqueId service = r.get(1) instanceof UniqueId ? (UniqueId) r.get(1) : header.getDestinationAddress();
                relogin(header.getSourceAddress(), service, r.getBoolean(2, true), error);
                break;
            }
            case CMD_CHALLENGE_INVALID:
                relayChallengeInvalid(error);
                break;
            case CMD_REGISTRATION_DONE:
                if (error == null) {
                    reportError(null);
                } else {
                    reportFailure(error);
                }
                break;
            default:
                Log.warn("Unknown provisioning command " + commandId);
                return Z7Result.UNSUPPORTED;
        }
        if (ref != null) {
            connection.acknowledge(header.getDestinationAddress().getVersion(), header.getSourceAddress(), ref);
        }
        return Z7Result.NONE;
    }
}

/*
 * Part of the relay stand-in (a desktop test server, not part of the phone client). One phone's
 * TCP link: it frames the incoming stream (heartbeats and 25-byte PacketHeaders), hands each packet
 * to the client-side PacketMultiplexer of the endpoint it is addressed to, and answers what the
 * phone asks through Services. All endpoints share the socket through FrameOutput.
 */
package relay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.ActivityTrackingConnection;
import unnamed.CommandHandler;
import unnamed.ConfigStore;
import unnamed.ConnectionCodec;
import unnamed.PacketHeader;
import unnamed.Z7Result;
import unnamed.UniqueId;

final class DeviceLink {

    /** The relay itself. */
    static final UniqueId RELAY = new UniqueId(0, 0, (byte) 0);
    /** The mail connector that looks services up and signs accounts in. */
    static final UniqueId CONNECTOR = new UniqueId(0x20, 1, (byte) 0);
    /** The resource and upgrade server (ConnectorResourceLoader's address). */
    static final UniqueId RESOURCES = new UniqueId(15, 7, (byte) 0);
    /** High part of the accounts' service addresses; the tail is the account's index. */
    static final int SERVICE_HIGH = 0x21;

    /** A signed-in account on this phone. */
    static final class Session {
        final RelayData.Account account;
        /** The phone's account id: the version byte of its addresses for this account. */
        final byte accountId;
        /** The phone has acknowledged the relay's settings package with the service states. */
        volatile boolean servicesConfirmed;
        /** When that package last went out, or 0. */
        volatile long servicesSent;
        /** The provider's self-signed certificate is not accepted yet: nothing is synced. */
        volatile boolean certificatePending;
        /** The phone was asked to accept it: its next sign-in to the account accepts it. */
        volatile boolean certificatePresented;

        Session(RelayData.Account account, byte accountId) {
            this.account = account;
            this.accountId = accountId;
        }

        UniqueId serviceAddress() {
            return DeviceLink.serviceAddress(account);
        }
    }

    final RelayServer relay;
    private final Socket socket;
    private final DataOutputStream out;
    private final Map<UniqueId, Endpoint> endpoints = new HashMap<UniqueId, Endpoint>();
    final Services services;
    private volatile UniqueId device = null;

    DeviceLink(RelayServer relay, Socket socket) throws IOException {
        this.relay = relay;
        this.socket = socket;
        this.out = new DataOutputStream(new FrameOutput(socket.getOutputStream()));
        this.services = new Services(this);
    }

    static UniqueId serviceAddress(RelayData.Account account) {
        return new UniqueId(SERVICE_HIGH, account.index, (byte) 0);
    }

    void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                short first = in.readShort();
                if (first == (short) 0xDADA) {
                    // heartbeat: echoed, nothing else
                    synchronized (out) {
                        out.writeShort(first);
                        out.flush();
                    }
                    continue;
                }
                PacketHeader header = PacketHeader.readFrom(first, in);
                if (header.getErrorCode() == PacketHeader.ERROR_LENGTH) {
                    RelayServer.log("bad packet length from " + header.getSourceAddress() + ", closing");
                    break;
                }
                byte[] body = new byte[header.getLength()];
                in.readFully(body);
                Endpoint endpoint = endpoint(header.getDestinationAddress());
                try {
                    endpoint.mux.processContent(header, new DataInputStream(new ByteArrayInputStream(body)));
                } catch (RuntimeException e) {
                    // a packet the relay cannot make sense of is dropped; the link goes on
                    RelayServer.log("packet " + header + " dropped: " + e);
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            RelayServer.log("link " + device + " closed: " + e);
        } finally {
            close();
            relay.removeLink(this);
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    UniqueId getDevice() {
        return device;
    }

    void setDevice(UniqueId address) {
        device = new UniqueId(address, (byte) 0);
    }

    /** The multiplexer of one of the relay's endpoints on this link, made on first use. */
    synchronized Endpoint endpoint(UniqueId address) {
        UniqueId key = new UniqueId(address, (byte) 0);
        Endpoint e = endpoints.get(key);
        if (e == null) {
            e = new Endpoint(key);
            endpoints.put(key, e);
        }
        return e;
    }

    /**
     * What the relay keeps of a phone between its connections: the signed-in accounts by the
     * phone's account id, and every account it has signed in to (a relogin may then omit the
     * password). A phone that reconnects with its address keeps its sign-ins.
     */
    static final class Phone {
        final Map<Byte, Session> sessions = new HashMap<Byte, Session>();
        final Set<String> signedIn = new HashSet<String>();
        /** Accounts whose provider's self-signed certificate the phone has accepted. */
        final Set<String> certificateAccepted = new HashSet<String>();
    }

    /**
     * Whether the phone has accepted the account's self-signed certificate: a sign-in after the
     * session under this account id was asked to accept it counts as accepting.
     */
    boolean certificateAccepted(RelayData.Account account, byte accountId) {
        Phone p = phone();
        synchronized (p) {
            Session asked = p.sessions.get(Byte.valueOf(accountId));
            if (asked != null && asked.account == account && asked.certificatePresented) {
                p.certificateAccepted.add(account.address);
            }
            return p.certificateAccepted.contains(account.address);
        }
    }

    private Phone phone() {
        return relay.phone(device);
    }

    void putSession(Session s) {
        Phone p = phone();
        synchronized (p) {
            p.sessions.put(Byte.valueOf(s.accountId), s);
            p.signedIn.add(s.account.address);
        }
    }

    boolean hasSignedIn(RelayData.Account account) {
        Phone p = phone();
        synchronized (p) {
            return p.signedIn.contains(account.address);
        }
    }

    Session removeSession(byte accountId) {
        Phone p = phone();
        synchronized (p) {
            return p.sessions.remove(Byte.valueOf(accountId));
        }
    }

    Session session(byte accountId) {
        Phone p = phone();
        synchronized (p) {
            return p.sessions.get(Byte.valueOf(accountId));
        }
    }

    java.util.List<Session> sessions() {
        Phone p = phone();
        synchronized (p) {
            return new java.util.ArrayList<Session>(p.sessions.values());
        }
    }

    /** @return the session of this phone for the account, or null */
    Session sessionFor(RelayData.Account account) {
        for (Session s : sessions()) {
            if (s.account == account) {
                return s;
            }
        }
        return null;
    }

    /**
     * One endpoint of the relay side: a client PacketMultiplexer whose own address is the
     * endpoint's, writing to the shared link.
     */
    final class Endpoint implements CommandHandler {
        final UniqueId address;
        final ActivityTrackingConnection mux;

        Endpoint(UniqueId address) {
            this.address = address;
            ConfigStore store = new ConfigStore();
            setLocalAddress(store, address);
            mux = new ActivityTrackingConnection(null, null, store, new ConnectionCodec());
            mux.resetStreams(out, null);
            mux.setFallbackHandler(this);
        }

        /** A notification from the phone (no response expected; ref set when it wants an ack). */
        public Z7Result handleRequest(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
            return services.handle(this, Services.NOTIFICATION, ref, header, contentId, commandId, is);
        }

        /** A request from the phone: answered with a response on the same packet id. */
        public Z7Result handleResponse(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
            return services.handle(this, Services.REQUEST, ref, header, contentId, commandId, is);
        }

        /** A response from the phone to one of the relay's requests. */
        public Z7Result handleNotification(Object ref, PacketHeader header, short contentId, short commandId, InputStream is) {
            return services.handle(this, Services.RESPONSE, ref, header, contentId, commandId, is);
        }
    }

    /**
     * ConfigStore keeps the local address for the client's own ConnectionManager, which sets it
     * from inside its package; the relay's endpoints are set the same way.
     */
    private static void setLocalAddress(ConfigStore store, UniqueId address) {
        try {
            Method m = ConfigStore.class.getDeclaredMethod("setLocalAddress", UniqueId.class);
            m.setAccessible(true);
            m.invoke(store, address);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set the endpoint address: " + e);
        }
    }
}

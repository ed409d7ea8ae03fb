/*
 * The relay stand-in: a desktop test server that replaces the push relay and the mail, calendar
 * and directory connectors behind it, so that the phone client can sign in and sync on a loopback
 * link. It is not part of the phone client and is not packed into the MIDlet jar.
 *
 * It speaks the client's link with the client's own classes (package unnamed): each endpoint the
 * phone talks to (the relay itself, the mail connector, the resource server, each account's
 * service address) is a PacketMultiplexer of the client on the server side, sharing the socket.
 * It also listens as the "SMS centre" for the phone's SMS stand-in (org.microemu.cldc.sms).
 *
 * Start:
 *   java -cp <client classes> relay.RelayServer [port [data file [sms port]]]
 * or with the system properties relay.port, relay.data and sms.centre.port. The defaults are port
 * 7777, the data file stubs/relay/accounts.txt and SMS port 7778. New mail for a phone whose link
 * is closed is announced by a trigger message to the phones' trigger port on loopback: the system
 * property sms.trigger.port, by default the client's 4010.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.sms.SmsConnection;
import org.microemu.cldc.sms.SmsMessage;

import unnamed.ByteCodec;
import unnamed.ProtocolReader;
import unnamed.Record;
import unnamed.UniqueId;

public final class RelayServer {

    public static final int DEFAULT_PORT = 7777;
    public static final int DEFAULT_SMS_PORT = 7778;
    public static final String DEFAULT_DATA = "stubs/relay/accounts.txt";
    /** Time between push rounds, in milliseconds. */
    public static final long PUSH_PERIOD = 2000;

    final RelayData data;
    private final List<DeviceLink> links = new ArrayList<DeviceLink>();
    /** Text of the device-identity messages received by the SMS centre, oldest first. */
    private final List<String> identityMessages = new ArrayList<String>();
    private ServerSocket server;
    private ServerSocket smsServer;
    private volatile boolean running;
    private int nextDevice = 1;
    /** Sync state per phone, account and service (see MailSync). */
    private final java.util.Map<String, MailSync.State> syncStates = new java.util.HashMap<String, MailSync.State>();

    public RelayServer(RelayData data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(arg(args, 0, "relay.port", String.valueOf(DEFAULT_PORT)));
        String file = arg(args, 1, "relay.data", DEFAULT_DATA);
        int smsPort = Integer.parseInt(arg(args, 2, SmsConnection.CENTRE_PORT_PROPERTY, String.valueOf(DEFAULT_SMS_PORT)));
        RelayServer relay = new RelayServer(RelayData.load(file));
        relay.start(port, smsPort);
        System.out.println("Relay stand-in on 127.0.0.1:" + relay.getPort() + ", SMS centre on 127.0.0.1:"
                + relay.getSmsPort() + ", " + relay.data.accounts.size() + " accounts from " + file);
        // the server threads are daemons; the program runs until it is stopped
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    private static String arg(String[] args, int i, String property, String def) {
        return args.length > i ? args[i] : System.getProperty(property, def);
    }

    /**
     * Opens the relay port and the SMS centre port on loopback (0 picks a free port) and serves
     * them on background threads.
     */
    public void start(int port, int smsPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 20, loopback);
        smsServer = smsPort < 0 ? null : new ServerSocket(smsPort, 20, loopback);
        running = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLinks();
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
        Thread p = new Thread(new Runnable() {
            public void run() {
                pushRounds();
            }
        }, "relay-push");
        p.setDaemon(true);
        p.start();
        if (smsServer != null) {
            Thread s = new Thread(new Runnable() {
                public void run() {
                    acceptSms();
                }
            }, "relay-sms");
            s.setDaemon(true);
            s.start();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getSmsPort() {
        return smsServer == null ? -1 : smsServer.getLocalPort();
    }

    public void stop() {
        running = false;
        close(server);
        close(smsServer);
        for (DeviceLink link : links()) {
            link.close();
        }
    }

    private static void close(ServerSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void acceptLinks() {
        while (running) {
            try {
                Socket socket = server.accept();
                final DeviceLink link = new DeviceLink(this, socket);
                synchronized (links) {
                    links.add(link);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        link.run();
                    }
                }, "relay-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    /**
     * Every PUSH_PERIOD each phone is sent, per signed-in account, the mail and calendar changes
     * it has not acknowledged yet (new mail, changes made from another phone, the first fill
     * after sign-in). A phone that has everything gets nothing.
     */
    private void pushRounds() {
        while (running) {
            try {
                Thread.sleep(PUSH_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
            for (DeviceLink link : links()) {
                if (link.getDevice() != null) {
                    try {
                        link.services.sync.pushAll();
                    } catch (RuntimeException e) {
                        log("push to " + link.getDevice() + " failed: " + e);
                    }
                }
            }
        }
    }

    /** One message per connection from the phone's SMS stand-in; the device identity is kept. */
    private void acceptSms() {
        while (running) {
            try {
                Socket s = smsServer.accept();
                try {
                    Message m = SmsConnection.readMessage(new DataInputStream(s.getInputStream()));
                    String text = m instanceof TextMessage ? ((TextMessage) m).getPayloadText() : null;
                    log("SMS to " + m.getAddress() + ": " + text);
                    if (text != null) {
                        synchronized (identityMessages) {
                            identityMessages.add(text);
                        }
                    }
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                if (running) {
                    log("SMS centre: " + e);
                }
            } catch (LinkageError e) {
                // the phone's SMS classes need MicroEmulator's CLDC classes on the class path
                log("SMS centre cannot read messages: " + e);
            }
        }
    }

    /** Port of the phones' trigger connection sms://:port (loopback). */
    public int triggerPort = Integer.getInteger("sms.trigger.port", 4010);

    /**
     * New data for the account: each phone signed in to it whose link is closed is sent a trigger
     * message to the trigger port, in the form the client's Trigger reads: "//SV", the Base64 of
     * the record {0: 1} ("on"), "//VS". The record is plain, as the relay holds no security
     * context with a phone. Returns the number of messages sent.
     */
    public int wake(RelayData.Account account) {
        List<String> open = new ArrayList<String>();
        for (DeviceLink link : links()) {
            open.add(String.valueOf(link.getDevice()));
        }
        List<String> closed = new ArrayList<String>();
        synchronized (phones) {
            for (java.util.Map.Entry<String, DeviceLink.Phone> e : phones.entrySet()) {
                synchronized (e.getValue()) {
                    for (DeviceLink.Session s : e.getValue().sessions.values()) {
                        if (s.account == account && !open.contains(e.getKey()) && !closed.contains(e.getKey())) {
                            closed.add(e.getKey());
                        }
                    }
                }
            }
        }
        int sent = 0;
        for (String device : closed) {
            try (Socket s = new Socket("127.0.0.1", triggerPort)) {
                Record command = new Record();
                command.put(0, Integer.valueOf(1));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ProtocolReader.write(command, bytes);
                TextMessage m = (TextMessage) SmsMessage.create(false, null);
                m.setPayloadText("//SV" + new String(ByteCodec.encode(bytes.toByteArray()), "US-ASCII") + "//VS");
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // from the service number the phone sends its identity message to
                SmsConnection.writeMessage(out, "sms://+447700900123", m);
                out.flush();
                log("SMS trigger for " + device + " (" + account.address + ") to sms://:" + triggerPort + ": " + m.getPayloadText());
                sent++;
            } catch (IOException e) {
                log("SMS trigger for " + device + " to sms://:" + triggerPort + " failed: " + e);
            }
        }
        return sent;
    }

    public List<String> getIdentityMessages() {
        synchronized (identityMessages) {
            return new ArrayList<String>(identityMessages);
        }
    }

    /** Phones by their relay address (see DeviceLink.Phone). */
    private final java.util.Map<String, DeviceLink.Phone> phones = new java.util.HashMap<String, DeviceLink.Phone>();

    DeviceLink.Phone phone(UniqueId device) {
        synchronized (phones) {
            String key = String.valueOf(device);
            DeviceLink.Phone p = phones.get(key);
            if (p == null) {
                p = new DeviceLink.Phone();
                phones.put(key, p);
            }
            return p;
        }
    }

    MailSync.State syncState(String key) {
        synchronized (syncStates) {
            MailSync.State s = syncStates.get(key);
            if (s == null) {
                s = new MailSync.State();
                syncStates.put(key, s);
            }
            return s;
        }
    }

    synchronized int nextDeviceNumber() {
        return nextDevice++;
    }

    synchronized void noteDeviceNumber(int used) {
        if (used >= nextDevice) {
            nextDevice = used + 1;
        }
    }

    List<DeviceLink> links() {
        synchronized (links) {
            return new ArrayList<DeviceLink>(links);
        }
    }

    void removeLink(DeviceLink link) {
        synchronized (links) {
            links.remove(link);
        }
    }

    static void log(String text) {
        System.out.println("[relay] " + text);
    }
}

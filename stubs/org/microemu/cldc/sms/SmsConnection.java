/*
 * Stand-in for a phone's SMS connection (JSR-120 MessageConnection) on MicroEmulator, over
 * loopback TCP. One message per TCP connection, written with writeMessage / read with readMessage:
 *   UTF address (the destination when sent to the SMS centre, the sender when delivered),
 *   boolean binary, then the text as UTF, or an int length and the bytes.
 * The SMS centre (e.g. the relay stand-in) listens on 127.0.0.1:${sms.centre.port}; it delivers a
 * message to a phone's server connection sms://:port by connecting to 127.0.0.1:port.
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class SmsConnection implements MessageConnection {
    public static final String SCHEME = "sms://";
    /** System property holding the loopback port of the SMS centre. */
    public static final String CENTRE_PORT_PROPERTY = "sms.centre.port";

    private final String address;
    private final ServerSocket server;
    private final LinkedList<Message> inbox = new LinkedList<Message>();
    private volatile MessageListener listener;
    private volatile boolean closed;

    private SmsConnection(String address, ServerSocket server) {
        this.address = address;
        this.server = server;
    }

    static SmsConnection openClient(String address) {
        return new SmsConnection(address, null);
    }

    static SmsConnection openServer(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        final SmsConnection c = new SmsConnection(SCHEME + ":" + port, socket);
        Thread t = new Thread(new Runnable() {
            public void run() {
                c.acceptLoop();
            }
        }, "sms-server-" + port);
        t.setDaemon(true);
        t.start();
        return c;
    }

    private void acceptLoop() {
        while (!closed) {
            try (Socket s = server.accept()) {
                Message m = readMessage(new DataInputStream(s.getInputStream()));
                MessageListener l;
                synchronized (inbox) {
                    inbox.addLast(m);
                    inbox.notifyAll();
                    l = listener;
                }
                if (l != null) {
                    l.notifyIncomingMessage(this);
                }
            } catch (IOException e) {
                // closed, or a sender that broke off: keep serving until closed
            }
        }
    }

    public Message newMessage(String type) {
        boolean binary;
        if (TEXT_MESSAGE.equals(type)) {
            binary = false;
        } else if (BINARY_MESSAGE.equals(type)) {
            binary = true;
        } else {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return SmsMessage.create(binary, server == null ? address : null);
    }

    public void send(Message message) throws IOException {
        checkOpen();
        String to = message.getAddress();
        if (to == null) {
            throw new IllegalArgumentException("message has no address");
        }
        String port = System.getProperty(CENTRE_PORT_PROPERTY);
        if (port == null) {
            throw new IOException("no SMS centre (" + CENTRE_PORT_PROPERTY + " not set)");
        }
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port.trim()))) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            writeMessage(out, to, message);
            out.flush();
        }
    }

    public Message receive() throws IOException {
        checkOpen();
        if (server == null) {
            throw new IOException("receive on a client connection");
        }
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    inbox.wait(500);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return inbox.removeFirst();
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        checkOpen();
        if (server == null) {
            throw new IOException("listener on a client connection");
        }
        boolean pending;
        synchronized (inbox) {
            listener = l;
            pending = !inbox.isEmpty();
        }
        if (l != null && pending) {
            l.notifyIncomingMessage(this);
        }
    }

    public void close() throws IOException {
        closed = true;
        if (server != null) {
            server.close();
        }
        synchronized (inbox) {
            inbox.notifyAll();
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    /** Writes one message in the loopback SMS format. */
    public static void writeMessage(DataOutputStream out, String address, Message m) throws IOException {
        out.writeUTF(address == null ? "" : address);
        boolean binary = m instanceof javax.wireless.messaging.BinaryMessage;
        out.writeBoolean(binary);
        if (binary) {
            byte[] data = ((javax.wireless.messaging.BinaryMessage) m).getPayloadData();
            if (data == null) {
                data = new byte[0];
            }
            out.writeInt(data.length);
            out.write(data);
        } else {
            String text = ((javax.wireless.messaging.TextMessage) m).getPayloadText();
            out.writeUTF(text == null ? "" : text);
        }
    }

    /** Reads one message in the loopback SMS format. */
    public static SmsMessage readMessage(DataInputStream in) throws IOException {
        String address = in.readUTF();
        boolean binary = in.readBoolean();
        SmsMessage m = SmsMessage.create(binary, address);
        if (binary) {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            ((SmsMessage.Binary) m).setPayloadData(data);
        } else {
            ((SmsMessage.Text) m).setPayloadText(in.readUTF());
        }
        return m;
    }
}

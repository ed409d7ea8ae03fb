/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection.
 * Connector.open("sms://...") returns one (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    /** A new message of the given type ("text" or "binary"), addressed to this connection's peer. */
    Message newMessage(String type);

    void send(Message message) throws IOException;

    /** Blocks until a message arrives on a server connection. */
    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;
}

/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageListener.
 */
package javax.wireless.messaging;

public interface MessageListener {
    /** Called when a message arrived on a server connection; read it with receive(). */
    void notifyIncomingMessage(MessageConnection connection);
}

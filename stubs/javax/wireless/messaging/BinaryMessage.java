/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.BinaryMessage.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}

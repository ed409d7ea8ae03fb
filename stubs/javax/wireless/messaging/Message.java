/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, for building
 * and running on MicroEmulator, which has no messaging API. Only the members the client uses.
 */
package javax.wireless.messaging;

public interface Message {
    /** The address of the other side: the destination when sending, the sender when received. */
    String getAddress();

    void setAddress(String address);
}

/*
 * Stand-in message objects for the JSR-120 stand-in: a text or binary SMS held in memory.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

public abstract class SmsMessage implements Message {
    private String address;

    SmsMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public static SmsMessage create(boolean binary, String address) {
        return binary ? (SmsMessage) new Binary(address) : new Text(address);
    }

    public static final class Text extends SmsMessage implements TextMessage {
        private String text;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    public static final class Binary extends SmsMessage implements BinaryMessage {
        private byte[] data;

        Binary(String address) {
            super(address);
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}

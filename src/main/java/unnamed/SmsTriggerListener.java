package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsTriggerListener implements Runnable, MessageListener {

    private ConfigStore serviceContext;
    private Task triggerAction;
    private Trigger trigger;
    private static String lastPayload = null;
    private MessageConnection connection;

    /**
     * Listens on the trigger connection (sms://:port): a trigger message that arrives while the
     * link is down makes it submit triggerAction.
     */
    public SmsTriggerListener(MessageConnection connection, ConfigStore serviceContext, Task triggerAction) throws IOException {
        this.connection = connection;
        this.serviceContext = serviceContext;
        this.triggerAction = triggerAction;
        connection.setMessageListener(this);
    }

    private synchronized void handleMessage(Message message) {
        String triggerPayload = null;

        byte activeTransport;
        if((activeTransport = ClientCore.getConnection().getActiveTransport()) != 3 && activeTransport != 4 && activeTransport != 2) {
            if(message instanceof BinaryMessage) {
                try {
                    byte[] payloadData = ((BinaryMessage)message).getPayloadData();
                    triggerPayload = new String(payloadData);
                } catch (Throwable e) {
                    Log.error(new StringBuffer().append("Failed to get payload ").append(e.getMessage()).append(" ").append(e.toString()).toString());
                }
            } else if(message instanceof TextMessage) {
                triggerPayload = ((TextMessage)message).getPayloadText();
            }

            Log.debug(new StringBuffer().append("PayLoad : ").append(triggerPayload).toString());
            if(triggerPayload != null) {
                this.trigger = new Trigger(triggerPayload, this.serviceContext);
                Log.debug("NEW trigger created");
                if(this.trigger.isOff() || this.trigger.isOn()) {
                    ClientCore.getInstance().getScheduler().submitTask(this.triggerAction);
                }
            }
        } else {
            Display.getDisplay(Z7Socrates.activeApp).vibrate(1000);
        }

    }

    public final void run() {
        try {
            this.handleMessage(this.connection.receive());
        } catch (Exception e) {
        }

    }

    public final void closeConnection() {
        try {
            if(this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Throwable e) {
        }

    }

    public final void notifyIncomingMessage(MessageConnection messageConnection) {
        try {
            Log.info("SMS trigger arrived");
            DateUtils.startThread(this);
        } catch (Exception e) {
        }

    }
}

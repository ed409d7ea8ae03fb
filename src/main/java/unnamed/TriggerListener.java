/*
 * Receives datagrams in an endless loop, turns each payload into a Trigger using the stored
 * config, and submits the listener task when that trigger is on or off; the loop ends only when an
 * exception escapes, such as a receive failure.
 */
package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class TriggerListener implements Runnable {
  private ConfigStore config;
  private Task listener;
  private Trigger trigger;
  private static String logTag = null;
  private DatagramConnection connection;
  private Datagram datagram;
  private byte[] buffer;

	private synchronized void handleDatagram(Datagram datagram) {
    byte[] data = datagram.getData();
    // Only the received length is decoded, so trailing bytes from
    // earlier packets are not included.
    trigger = new Trigger(new String(data, datagram.getOffset(), datagram.getLength()), config);
    Log.debug("NEW trigger created");
    if(trigger.isOff() || trigger.isOn())
    	TaskScheduler.getInstance().submitTask(listener);
  }
  
  public final void run() {
    try {
      while(true) {
        // receive shrinks the length to the packet size, so it is reset to the full buffer before
        // every call.
        datagram.setLength(buffer.length);
        connection.receive(datagram);
        handleDatagram(datagram);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public final void close2() {
    try {
      if(connection != null) {
        ((Connection)connection).close();
        connection = null;
      }
    } catch(Throwable t) {}
  }
}

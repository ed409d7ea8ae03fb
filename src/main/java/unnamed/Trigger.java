package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Parses a push trigger message and extracts its command.
 */
public final class Trigger {
    private ConfigStore listener = null;
    private int command = -1;


    public Trigger(String msg, ConfigStore aListener) {
        try {
            listener = aListener;

            // strip off the header and trailer, SV or //SV
            // extract the encapsulated pushParm
            String pushParm = null;
            // Everything before the first "//SV", or failing that the first "SV", is dropped.
            int svidx = msg.indexOf("//SV");
            if (svidx != -1) {
                msg = msg.substring(svidx);
            }
            else {
                svidx = msg.indexOf("SV");
                if (svidx != -1) {
                    msg = msg.substring(svidx);
                }
            }

            // For example, "x//SVabc//VS" yields "abc", and "SVabcVS" also yields "abc".
            if (msg.startsWith("//SV") && msg.endsWith("//VS")) {
                pushParm = msg.substring(4, msg.length() - 4);
            }

            if (msg.startsWith("SV") && msg.endsWith("VS")) {
                pushParm = msg.substring(2, msg.length() - 2);
            }

            // Without both markers, command stays -1, so isOff() and isOn() are both false.
            if(pushParm == null) {
                return;
            }

            Log.info("Trigger = "+msg);
            final byte[] buf = ByteCodec.decode(pushParm.getBytes());
            ProfileRecord profile = listener.findSecurityContext((byte) 0, null);

            // Without a profile the relay talks in plain text, so the payload is read as it is.
            final InputStream in = new ByteArrayInputStream(buf);
            try {
               Object result = ProtocolReader.read(profile == null ? in : new CipherInputStream(profile.data, in));
               if (result instanceof Record) {
                  command = ((Record) result).getInt(0, 0);
                  System.out.println("TRIGGER CMD = "+ command);
               }
            } catch(Exception e) {
               e.printStackTrace();
            } 

        } catch(Throwable t) {
            Log.info("Failed to process trigger : " + msg);
            t.printStackTrace();
        }
    }


    public boolean isOff() {
        return command == 0;
    }

    public boolean isOn() {
        return command == 1;
    }

}

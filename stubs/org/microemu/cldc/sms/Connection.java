/*
 * Stand-in for a phone's SMS transport (JSR-120 "sms" scheme) on MicroEmulator. MicroEmulator's
 * Connector looks a scheme up as class org.microemu.cldc.<scheme>.Connection, so this class makes
 * Connector.open("sms://...") return a javax.wireless.messaging.MessageConnection:
 *   sms://+number[:port]  a client connection; each sent message goes to the loopback SMS centre
 *                         (127.0.0.1, port from the system property "sms.centre.port");
 *   sms://:port           a server connection listening on 127.0.0.1:port for delivered messages.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith(SmsConnection.SCHEME)) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        String rest = name.substring(SmsConnection.SCHEME.length());
        int colon = rest.indexOf(':');
        String host = colon == -1 ? rest : rest.substring(0, colon);
        int port = -1;
        if (colon != -1) {
            try {
                port = Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad sms port in " + name);
            }
        }
        if (host.length() == 0) {
            if (port < 0) {
                throw new IllegalArgumentException("server connection needs a port: " + name);
            }
            return SmsConnection.openServer(port);
        }
        return SmsConnection.openClient(name);
    }
}

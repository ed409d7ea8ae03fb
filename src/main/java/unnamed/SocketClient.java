/*
 * Opens a read-write socket connection to an address string and keeps its data streams in
 * package-visible fields. Opening sets linger and keepalive, logs the resulting socket options,
 * and reports success as a boolean instead of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketClient {

	SocketConnection socket;
	DataInputStream in;
	DataOutputStream out;


	public final boolean open(String address) {
		try {
			// The final true asks the connector for timeout exceptions. An IOException or
			// SecurityException returns false.
			socket = (SocketConnection) Connector.open("socket://" + address, Connector.READ_WRITE, true);
		} catch (java.io.IOException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}

		// A failure to set these options does not stop the open.
		try {
			socket.setSocketOption(SocketConnection.LINGER, 5);
			socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
		} catch (Exception e) {
			// Do nothing
		}

		// Kept in a local so the input stream can be closed if opening the output stream fails. In
		// that case the socket is closed too and false is returned.
		DataInputStream openedIn = null;
		try {
			in = openedIn = ((InputConnection)socket).openDataInputStream();
			out = ((OutputConnection)socket).openDataOutputStream();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			if (openedIn != null) {
				try {
					openedIn.close();
				} catch (java.io.IOException ignored) {
				}
			}
			try {
				socket.close();
			} catch (java.io.IOException ignored) {
			}
			return false;
		}

		// The diagnostics are logged at warn level. An error while reading them is printed, but
		// open still returns true.
		try {
			SocketConnection current = socket;
			if (current != null) {
				Log.warn("KEEPALIVE " + current.getSocketOption(SocketConnection.KEEPALIVE));
				Log.warn("LINGER " + current.getSocketOption(SocketConnection.LINGER));
				Log.warn("SNDBUF " + current.getSocketOption(SocketConnection.SNDBUF));
				Log.warn("RCVBUF " + current.getSocketOption(SocketConnection.RCVBUF));
				Log.warn("DELAY " + current.getSocketOption(SocketConnection.DELAY));
				Log.warn("Input stream mark supported " + in.markSupported());
				Log.warn("------------------- X ----------------\n");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return true;
	}

	public final String getLocalAddress() {
		if (socket != null) {
			try {
				return socket.getLocalAddress();
			} catch (java.io.IOException e) {
				return null;
			}
		}

		return null;
	}
}

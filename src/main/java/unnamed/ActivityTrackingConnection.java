/*
 * Wraps a packet multiplexer so that each stream reset, timer reset and incoming packet refreshes
 * a last-activity timestamp. getLastActivity reads that timestamp under the same private lock, so
 * another thread can poll it. Encoder and decoder creation is passed straight to the
 * ConnectionCodec given at construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ActivityTrackingConnection extends PacketMultiplexer
        implements BoolValue {

    private ConnectionCodec codec;
    /**
     * Starts at construction time, so a connection that has seen no traffic yet counts as active
     * from when it was built.
     */
    private long lastActivityMs = System.currentTimeMillis();
    private Object lock = new Object();

    public ActivityTrackingConnection(DataOutputStream dos, DataInputStream dis,
            ConfigStore config, ConnectionCodec codec) {
        super(dos, dis, config);
        this.codec = codec;
    }

    public final OutputStream createEncoder(short encoderType, byte[] params,
            OutputStream os) {
        return codec.createOutputStream(encoderType, params, os);
    }

    public final InputStream createDecoder(short decoderType, byte[] params,
            InputStream is) {
        return codec.createInputStream(decoderType, params, is);
    }

    public final void resetStreams(DataOutputStream dos, DataInputStream dis) {
        touchActivity();
        super.resetStreams(dos, dis);
    }

    private void touchActivity() {
        synchronized (lock) {
            lastActivityMs = System.currentTimeMillis();
        }
    }

    public final void resetTimers() {
        touchActivity();
        lastAckTime = 0;
    }

    public final void processContent(PacketHeader pkt, DataInputStream dis) {
        touchActivity();
        // One-element holder that processPacket can write a result into; it starts at NONE and is
        // not read afterwards.
        Z7Result[] result = new Z7Result[1];
        result[0] = Z7Result.NONE;
        processPacket(result, pkt, dis);
        resetInputReader();
    }

    public final long getLastActivity() {
        synchronized (lock) {
            return lastActivityMs;
        }
    }
}

/*
 * Part of the relay stand-in (a desktop test server, not part of the phone client). The output
 * side of one device link, shared by the link's endpoints: each endpoint's multiplexer writes a
 * header, a body and then flushes; the bytes a thread writes are held until its flush and then
 * go out in one piece, so packets from different endpoints and threads never interleave.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class FrameOutput extends OutputStream {

    private final OutputStream socket;
    private final ThreadLocal<ByteArrayOutputStream> pending = new ThreadLocal<ByteArrayOutputStream>() {
        protected ByteArrayOutputStream initialValue() {
            return new ByteArrayOutputStream();
        }
    };

    FrameOutput(OutputStream socket) {
        this.socket = socket;
    }

    public void write(int b) {
        pending.get().write(b);
    }

    public void write(byte[] b, int off, int len) {
        pending.get().write(b, off, len);
    }

    public void flush() throws IOException {
        ByteArrayOutputStream buf = pending.get();
        if (buf.size() == 0) {
            return;
        }
        try {
            synchronized (socket) {
                buf.writeTo(socket);
                socket.flush();
            }
        } finally {
            buf.reset();
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}

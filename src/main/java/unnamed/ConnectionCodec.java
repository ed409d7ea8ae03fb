package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class ConnectionCodec implements BoolValue {

    public final OutputStream createOutputStream(short encoding, byte[] key, OutputStream out) {
        OutputStream wrapped = null;
        switch(encoding) {
            case 32:
                // compression level scales with the free memory above a 300000 byte reserve
                int level = Math.min(9, (int) Math.max(0L, Runtime.getRuntime().freeMemory() - 300000L) / 10000);
                System.gc();
                LogBuffer.logFreeMemoryLabeled(new StringBuffer().append("before Zlib stream Level:").append(level).toString());
                wrapped = new DeflateOutputStream(out, level);
                break;
            case 64:
                if(key != null) {
                    try {
                        wrapped = new EncryptingOutputStream(key, out);
                    } catch (Exception e) {
                        Exception failure = e;
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

        return wrapped;
    }

    public final InputStream createInputStream(short encoding, byte[] key, InputStream in) {
        InputStream wrapped = null;
        switch(encoding) {
            case 32:
                wrapped = new DeflateInputStream(in);
                break;
            case 64:
                if(key != null) {
                    try {
                        wrapped = new CipherInputStream(key, in);
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }

        return wrapped;
    }
}

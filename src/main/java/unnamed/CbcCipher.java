package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES in CBC mode over 16-byte blocks, chained from a zero IV. The link streams make the first
 * block random (see EncryptingOutputStream), so a separate IV is not needed. The key must be 16,
 * 24 or 32 bytes; any other length throws IllegalArgumentException.
 */
public final class CbcCipher {

    private final BlockCipher cipher;

    public CbcCipher(boolean encrypt, byte[] key) {
        cipher = CBCBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new KeyParameter(key));
    }

    /**
     * Encrypts or decrypts the 16 bytes at inOff into out at outOff (in and out may be the same
     * array) and returns 16.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return cipher.processBlock(in, inOff, out, outOff);
    }
}

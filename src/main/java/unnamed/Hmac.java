package unnamed;

public final class Hmac {

    private BlockDigest digest;

    int blockSize;
    private byte[] ipadKey = new byte[64];
    private byte[] opadKey = new byte[64];

    public Hmac(BlockDigest digest) {
        this.digest = digest;
        this.blockSize = digest.getDigestLength();
    }

    public final void setKey(byte[] key) {
        this.digest.reset();
        if(key.length > 64) {
            this.digest.update(key, 0, key.length);
            this.digest.writeDigest(this.ipadKey, 0);

            for(int i = this.blockSize; i < this.ipadKey.length; ++i) {
                this.ipadKey[i] = 0;
            }
        } else {
            System.arraycopy(key, 0, this.ipadKey, 0, key.length);

            for(int i = key.length; i < this.ipadKey.length; ++i) {
                this.ipadKey[i] = 0;
            }
        }

        this.opadKey = new byte[this.ipadKey.length];
        System.arraycopy(this.ipadKey, 0, this.opadKey, 0, this.ipadKey.length);

        // inner and outer HMAC pads
        int i;
        for(i = 0; i < this.ipadKey.length; ++i) {
            this.ipadKey[i] ^= 54;
        }

        for(i = 0; i < this.opadKey.length; ++i) {
            this.opadKey[i] ^= 92;
        }

        this.digest.update(this.ipadKey, 0, this.ipadKey.length);
    }

    // the offset is not applied; data is always read from index 0
    public final void update(byte[] data, int offset, int length) {
        this.digest.update(data, 0, length);
    }

    // the offset is not applied; the MAC is always written at index 0
    public final int computeMac(byte[] out, int offset) {
        byte[] innerHash = new byte[this.blockSize];
        this.digest.writeDigest(innerHash, 0);
        this.digest.update(this.opadKey, 0, this.opadKey.length);
        this.digest.update(innerHash, 0, innerHash.length);
        int macLength = this.digest.writeDigest(out, 0);
        this.reset();
        return macLength;
    }

    public final void reset() {
        this.digest.reset();
        this.digest.update(this.ipadKey, 0, this.ipadKey.length);
    }
}

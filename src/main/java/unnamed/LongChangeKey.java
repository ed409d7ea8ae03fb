/*
 * Change key that carries one long, written and read as eight big-endian bytes through the Data
 * streams, and compared through a string made of the long and a fixed suffix.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LongChangeKey implements ChangeKey {
	private long key;

	public LongChangeKey(long key) {
		this.key = key;
	}

	public final Z7Result readFrom(final InputStream inputstream) {
		DataInputStream d = new DataInputStream(inputstream);
		try {
			// On an IOException key keeps its old value and READ_FAILED is returned.
			key = d.readLong();
		} catch (IOException e) {
			return Z7Result.READ_FAILED;
		}
		return Z7Result.NONE;
	}

	/**
	 * Any ChangeKey type with the same key string counts as equal; hashCode follows the key string.
	 */
	public final boolean equals(final Object obj) {
		if (obj instanceof ChangeKey) {
			return sameAs((ChangeKey) obj);
		}
		return false;
	}

	public final int hashCode() {
		return getKey().hashCode();
	}

	public final String getKey() {
		// Example: key 42 gives "42J2MEContact", and another ChangeKey whose getKey returns that
		// same string is sameAs this one.
		return key + "J2MEContact";
	}

	public final Z7Result writeTo(final OutputStream outputstream) {
		try {
			DataOutputStream d = new DataOutputStream(outputstream);
			d.writeLong(key);
		} catch (IOException e) {
			return Z7Result.WRITE_FAILED;
		}
		return Z7Result.NONE;
	}

	public final boolean sameAs(final ChangeKey cKey) {
		if (cKey == null || !(getKey().equals(cKey.getKey()))) {
			return false;
		}
		return true;
	}
}

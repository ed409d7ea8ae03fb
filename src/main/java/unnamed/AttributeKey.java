package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The key of a setting: the service it belongs to (0 general, 256 mail, 257 calendar, 258
 * contacts), a group within the service and the setting's number in that group. Settings with a
 * negative number are internal to the client and are not listed.
 */
public class AttributeKey {

	public short id;
	public int index;
	public int rank;

	public AttributeKey() {
	}

	public AttributeKey(short id, int index, int rank) {
		this.id = id;
		this.index = index;
		this.rank = rank;
	}

	/**
	 * Writes service, group and number; readFrom reads them back in the same order.
	 */
	public Z7Result writeTo(OutputStream os) {
		try {
			DataOutputStream out = new DataOutputStream(os);
			out.writeShort(id);
			out.writeInt(index);
			out.writeInt(rank);
			return Z7Result.NONE;
		} catch (IOException e) {
			return Z7Result.WRITE_FAILED;
		}
	}

	public Z7Result readFrom(InputStream is) {
		try {
			DataInputStream in = new DataInputStream(is);
			id = in.readShort();
			index = in.readInt();
			rank = in.readInt();
			return Z7Result.NONE;
		} catch (IOException e) {
			return Z7Result.READ_FAILED;
		}
	}

	/**
	 * Keys are equal when service, group and number are, whatever subclass holds them, so a plain
	 * key finds the value or limits stored under it.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AttributeKey)) {
			return false;
		}
		AttributeKey other = (AttributeKey) obj;
		return other.id == id && other.index == index && other.rank == rank;
	}

	public int hashCode() {
		return (id << 24) ^ (index << 16) ^ rank;
	}

	public String toString() {
		return id + "/" + index + "/" + rank;
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One attribute or property of an account message: a short id and a value.
 */
public final class Attribute {

	private short id;
	private Object value;

	public Attribute() {
	}

	public Attribute(short id, Object value) {
		this.id = id;
		this.value = value;
	}

	public final short getId() {
		return id;
	}

	public final Object getValue() {
		return value;
	}

	public final void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The id as a short, then the value in the protocol's value encoding.
	 */
	public final Z7Result writeTo(OutputStream os) {
		try {
			new DataOutputStream(os).writeShort(id);
			new ProtocolReader(os).writeValue(value);
			return Z7Result.NONE;
		} catch (IOException e) {
			Log.warn("error serializing attribute", e);
			return Z7Result.WRITE_FAILED;
		}
	}

	public final Z7Result readFrom(InputStream is) {
		try {
			id = new DataInputStream(is).readShort();
			value = new ProtocolReader(is).readValue();
			return Z7Result.NONE;
		} catch (IOException e) {
			Log.warn("error deserializing attribute", e);
			return Z7Result.READ_FAILED;
		}
	}

	public String toString() {
		return id + "=" + value;
	}
}

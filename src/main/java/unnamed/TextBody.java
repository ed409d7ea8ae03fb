package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link ChangeKey} holding a {@link Record}; its description lists all
 * key=value pairs of the record.
 */
public final class TextBody implements ChangeKey {

	public Record data = new Record();

	public boolean sameAs(ChangeKey other) {
		if (other == null || !(other instanceof TextBody))
			return false;
		Record a = data;
		Record b = ((TextBody) other).data;
		// Equal when no differing field is found.
		return PairTable.firstDifference(a, b) == null ? true : false;
	}

	public Z7Result writeTo(OutputStream os) {
		try {
			ProtocolReader.write(data, os);
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures are returned as a code rather than thrown.
			return Z7Result.FAILED;
		}
		return Z7Result.NONE;
	}

	public Z7Result readFrom(InputStream is) {
		try {
			// data is replaced only on success; on failure the previous record is kept.
			data = (Record) ProtocolReader.read(is);
		} catch (IOException e) {
			e.printStackTrace();
			return Z7Result.FAILED;
		}
		return Z7Result.NONE;
	}

	/**
	 * @see ChangeKey#getKey()
	 */
	public String getKey() {
		return "J2MEMail(" + describeFields() + ")";
	}

	private String describeFields() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.size(); i++) {
			sb.append(data.keyAt(i)).append('=').append(data.valueAt(i));
			if (i < data.size() - 1)
				sb.append(',');
		}
		return sb.toString();
	}

	/**
	 * Derived from getKey(), so records with the same key=value listing in the same order hash
	 * alike.
	 */
	public int hashCode() {
		return getKey().hashCode();
	}

	public void setFlag(boolean flag) {
		// Stored as the shared BoolValue constants.
		data.put(1054724, flag ? BoolValue.TRUE : BoolValue.FALSE);
	}

}

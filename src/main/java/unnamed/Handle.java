package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Copies of the values kept in records.
 */
public final class Handle {

	/**
	 * Returns a copy of a record value that the copy can change without touching the original:
	 * records, lists, byte and long arrays and dates are copied (records and lists deeply);
	 * immutable values and anything else are returned as they are.
	 */
	public static Object copyValue(Object value) {
		if (value instanceof Record) {
			return ((Record) value).copy();
		} else if (value instanceof ArrayItemList) {
			ArrayItemList source = (ArrayItemList) value;
			int size = source.size();
			ArrayItemList result = new ArrayItemList(size);
			for (int i = 0; i < size; i++) {
				result.addElement(copyValue(source.elementAt(i)));
			}
			return result;
		} else if (value instanceof Vector) {
			Vector source = (Vector) value;
			int size = source.size();
			Vector result = new Vector(size);
			for (int i = 0; i < size; i++) {
				result.addElement(copyValue(source.elementAt(i)));
			}
			return result;
		} else if (value instanceof byte[]) {
			byte[] source = (byte[]) value;
			byte[] result = new byte[source.length];
			System.arraycopy(source, 0, result, 0, source.length);
			return result;
		} else if (value instanceof long[]) {
			long[] source = (long[]) value;
			long[] result = new long[source.length];
			System.arraycopy(source, 0, result, 0, source.length);
			return result;
		} else if (value instanceof Date) {
			return new Date(((Date) value).getTime());
		}
		return value;
	}
}

package unnamed;

import java.util.Date;

/**
 * 순서를 유지하는 int to object 맵의 구현
 */
public class Record {
	/**
	 * Parallel arrays: entry i is keys[i] with values[i], for i below size, kept in insertion
	 * order.
	 */
	private int[] keys;
	private Object[] values;
	private int size;

	public Record() {
		this(10);
	}

	public Record(int capacity) {
		// Capacities under 10 are raised to 10, so capacity is never zero and doubling in put
		// always grows the arrays.
		if (capacity < 10) {
			capacity = 10;
		}
		keys = new int[capacity];
		values = new Object[capacity];
		size = 0;
	}

	/**
	 * 내용을 복사하여 새 Record를 생성한다.
	 */
	public Record(Record source) {
		// A small or empty source still gets capacity 10 because of the clamp.
		this((null == source) ? 10 : source.size);
		if (null != source) {
			putAll(source);
		}
	}

	public final void clear() {
		// Values are nulled so released objects are no longer referenced; keys are left as they
		// are.
		for (int i = size - 1; i >= 0; --i) {
			values[i] = null;
		}
		size = 0;
	}

	/**
	 * 크기를 반환한다.
	 */
	public final int size() {
		return size;
	}

	/**
	 * 내용이 없으면 true 아니면 false
	 */
	public final boolean isEmpty() {
		return 0 == size;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("{");

		for (int i = 0; i < size; ++i) {
			if (0 != i) {
				buffer.append(", ");
			}
			// Entries come out in array order, for example {1="a", 2=null}: String values are
			// quoted and null prints as null.
			buffer.append(Integer.toString(keys[i]));
			buffer.append('=');
			Object value = values[i];
			if (value instanceof String) {
				buffer.append('\"');
				buffer.append((String) value);
				buffer.append('\"');
			} else {
				buffer.append(String.valueOf(value));
			}
		}

		buffer.append('}');

		return buffer.toString();
	}

	/**
	 * 자기 자신을 복제한다. 복제는 얕은 복사만 지원하며 키와 값 컬렉션은 새로 생성되지만 값 오브젝트는 참조만 한다.
	 */
	public final Object duplicate() {
		// The clamp makes the capacity at least size, so both copies fit.
		Record result = new Record(size);

		System.arraycopy(keys, 0, result.keys, 0, size);
		System.arraycopy(values, 0, result.values, 0, size);

		result.size = size;

		return result;
	}

	/**
	 * 주어진 위치에 해당하는 키를 반환한다.
	 */
	public final int keyAt(int index) {
		return keys[index];
	}

	/**
	 * 주어진 위치에 해당하는 키를 replaceKey로 변경한다. 기존의 키를 반환한다.
	 */
	public final int setKeyAt(int index, int replaceKey) {
		int key = keys[index];
		// Key uniqueness is not checked here; if a key is duplicated, lookups find the entry with
		// the highest index.
		keys[index] = replaceKey;
		return key;
	}

	/**
	 * 주어진 위치의 값을 반환한다.
	 */
	public final Object valueAt(int index) {
		return values[index];
	}

	/**
	 * 주어진 위치에 replaceValue를 할당한다. 기존에 할당된 값을 반환한다.
	 */
	public final Object setValueAt(int index, Object replaceValue) {
		Object value = values[index];
		values[index] = replaceValue;
		return value;
	}

	/**
	 * 주어진 위치의 key/value 쌍을 제거한다. 해당 위치에 할당된 값을 반환한다.
	 */
	public final Object removeAt(int index) {
		Object value = values[index];
		// For size 5 and index 1, entries 2 to 4 shift left by one.
		int moveSize = size - index - 1;

		if (moveSize > 0) {
			System.arraycopy(keys, index + 1, keys, index, moveSize);
			System.arraycopy(values, index + 1, values, index, moveSize);
		}

		--size;

		// Clears the freed tail slot so the removed value is not kept alive.
		keys[size] = 0;
		values[size] = null;

		return value;
	}

	/**
	 * 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @return key에 해당하는 값이 없을 경우 null
	 */
	public final Object get(int key) {
		int index = indexOf(key);
		if (-1 == index) {
			return null;
		}
		return values[index];
	}

	/**
	 * 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @param key
	 *            대상 필드
	 * @param defaultValue
	 *            해당하는 값이 없을 경우 기본값
	 * @return boolean 타입의 값
	 */
	public final boolean getBoolean(int key, boolean defaultValue) {
		Object value = get(key);
		if (!(value instanceof Boolean)) {
			return defaultValue;
		}

		return ((Boolean) value).booleanValue();
	}

	/**
	 * 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @param key
	 *            대상 필드
	 * @param defaultValue
	 *            해당하는 값이 없을 경우 기본값
	 * @return int 타입의 값
	 */
	public final int getInt(int key, int defaultValue) {
		Object value = get(key);
		// Short and Byte widen to int; Long is not accepted and yields defaultValue.
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Short) {
			return ((Short) value).shortValue();
		} else if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}

		return defaultValue;
	}

	/**
	 * 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @param key
	 *            대상 필드
	 * @param defaultValue
	 *            해당하는 값이 없을 경우 기본값
	 * @return short 타입의 값
	 */
	public final short getShort(int key, short defaultValue) {
		Object value = get(key);
		// Integer is not narrowed, even when small; it yields defaultValue.
		if (value instanceof Short) {
			return ((Short) value).shortValue();
		} else if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}

		return defaultValue;
	}

	/**
	 * 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @param key
	 *            대상 필드
	 * @param defaultValue
	 *            해당하는 값이 없을 경우 기본값
	 * @return long 타입의 값
	 */
	public final long getLong(int key, long defaultValue) {
		Object value = get(key);
		if (value instanceof Long) {
			return ((Long) value).longValue();
		} else if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Short) {
			return ((Short) value).shortValue();
		} else if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}

		return defaultValue;
	}

	/**
	 * 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @param key
	 *            대상 필드
	 * @param defaultValue
	 *            해당하는 값이 없을 경우 기본값
	 * @return byte 타입의 값
	 */
	public final byte getByte(int key, byte defaultValue) {
		Object value = get(key);
		if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		}

		return defaultValue;
	}

	/**
	 * 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @param key
	 *            대상 필드
	 * @param defaultValue
	 *            해당하는 값이 없을 경우 기본값
	 * @return 값
	 */
	public final String getString(int key, String defaultValue) {
		Object value = get(key);
		if (!(value instanceof String)) {
			return defaultValue;
		}

		return (String) value;
	}

	/**
	 * getString(key, null)의 호출을 간편화한 함수. 주어진 key값과 일치하는 key에 해당하는 값을 반환한다.
	 * 
	 * @param key
	 *            대상 필드
	 * @return 값 또는 문자열이 아니거나 불일치할 경우 null
	 */
	public final String getStringOrNull(int key) {
		Object value = get(key);
		if (!(value instanceof String)) {
			return null;
		}

		return (String) value;
	}

	/**
	 * 주어진 키에 해당하는 값을 Date형으로 가져온다.
	 * 
	 * @param key
	 *            조회할 필드 특성 값
	 * @return Date 값 또는 Date형식의 값이 없는 경우 null
	 */
	public final Date getDate(int key) {
		Object value = get(key);
		if (!(value instanceof Date)) {
			return null;
		}

		return (Date) value;
	}

	/**
	 * 주어진 키에 해당하는 값을 byte 배열로 가져온다.
	 * 
	 * @param key
	 *            조회할 필드 특성 값
	 * @return byte 배열의 값 또는 byte 배열이 아니거나 불일치할 경우 null
	 */
	public final byte[] getBytes(int key) {
		Object value = get(key);
		if (!(value instanceof byte[])) {
			return null;
		}

		return (byte[]) value;
	}

	/**
	 * 주어진 필드 키에 해당하는 값을 조회하여 Record 형으로 반환한다.
	 * 
	 * @param key
	 *            조회할 필드 특성 값
	 * @return Record 값 또는 Record 형식의 값이 없는 경우 null
	 */
	public final Record getRecord(int key) {
		Object value = get(key);
		if (!(value instanceof Record)) {
			return null;
		}

		return (Record) value;
	}

	/**
	 * 핸들 필드(키 5)에 해당하는 값을 조회하여 Handle 형으로 반환한다. key 인자는 사용되지 않는다.
	 * 
	 * @return Handle 값 또는 Handle 형식의 값이 없는 경우 null
	 */
	public final Handle getHandle(int key) {
		Object value = get(5);
		if (!(value instanceof Handle)) {
			return null;
		}

		return (Handle) value;
	}

	/**
	 * 주어진 필드 키에 해당하는 값을 조회하여 Record형으로 반환한다.
	 * 
	 * @return Record 값 또는 Record형식의 값이 없는 경우 null
	 */
	public final Record getMap(int key) {
		Object value = get(key);
		if (!(value instanceof Record)) {
			return null;
		}

		return (Record) value;
	}

	/**
	 * 주어진 필드 키에 해당하는 값을 조회하여 Sequence 형으로 반환
	 * 
	 * @param key
	 *            조회할 필드 키
	 * @return Sequence 값 또는 Sequence 형식의 값이 없는 경우 null
	 */
	public final ServiceException getSequence(int key) {
		Object value = get(key);
		if (!(value instanceof ServiceException)) {
			return null;
		}

		return (ServiceException) value;
	}

	/**
	 * 주어진 key와 일치하는 key가 존재하면 해당 위치의 값을 대체하고 일치하는 key가 없으면 key/value를 추가한다.
	 * 
	 * @param key
	 *            설정할 필드
	 * @param value
	 *            필드 설정 값
	 * @return 기존에 설정된 값이 있는 경우 기존 값 또는 추가된 경우 null.
	 */
	public final Object put(int key, Object value) {
		int index = indexOf(key);
		Object oldValue = null;

		if (-1 != index) {
			oldValue = values[index];
			values[index] = value;
			return oldValue;
		} else {
			if (size == keys.length) {
				// For example, when the 11th distinct key is added at capacity 10, both arrays
				// grow to 20.
				int newSize = size << 1;

				int[] old = keys;
				keys = new int[newSize];
				System.arraycopy(old, 0, keys, 0, size);

				Object[] oldValues = values;
				values = new Object[newSize];
				System.arraycopy(oldValues, 0, values, 0, size);
			}

			keys[size] = key;
			values[size] = value;
			++size;

			return null;
		}
	}

	/**
	 * 다른 Record의 내용을 이 Record에 복사한다.
	 * 
	 * @param source
	 *            복사할 소스
	 */
	public final void putAll(Record source) {
		// Iterates from the last entry, so keys new to this record are appended in reverse of the
		// source order; existing keys keep their position and take the source value.
		for (int i = source.size - 1; i >= 0; --i) {
			put(source.keys[i], source.values[i]);
		}
	}

	/**
	 * 주어진 key에 해당하는 필드를 삭제하고 삭제된 필드 데이터를 반환한다.
	 * 
	 * @param key
	 *            삭제할 필드
	 * @return key에 해당하는 필드 데이터, key에 해당하는 필드가 없을 경우 null
	 */
	public final Object remove(int key) {
		int index = indexOf(key);
		if (-1 == index) {
			return null;
		}
		return removeAt(index);
	}

	/**
	 * 주어진 key가 Record에 속하는지 검사한다.
	 * 
	 * @param key
	 *            확인할 키
	 * @return 포함되어 있으면 true 아니면 false
	 */
	public final boolean containsKey(int key) {
		int index = indexOf(key);
		return -1 != index;
	}

	/**
	 * 모든 키 값들을 반환한다.
	 * 
	 * @return Record의 키 값들. 크기가 0인 경우 null
	 */
	public final int[] getKeys() {
		// An empty record gives null, not an empty array.
		if (size == 0) {
			return null;
		}

		int[] result = new int[size];
		System.arraycopy(keys, 0, result, 0, size);

		return result;
	}

	/**
	 * 자기 자신을 복제한다. 복제시 자기 자신에 포함된 값을 복제한다.
	 * 
	 * @return 원본 데이터를 복제하여 반환한 Record
	 */
	public final Record copy() {
		Record result = new Record(size);
		// Runs from the last entry, so the result holds the keys in reverse order.
		for (int i = size - 1; i >= 0; --i) {
			Object value = values[i];

			// String, Integer, Boolean이 아닌 값은 복제하여 할당한다.
			if ((null != value) && !(value instanceof String) && !(value instanceof Integer) && !(value instanceof Boolean)) {
				value = Handle.copyValue(value);
			}

			result.put(keys[i], value);
		}

		return result;
	}

	/**
	 * 주어진 key값과 일치하는 key를 검색하여 index를 반환한다.
	 * 
	 * @param key
	 *            대상 키
	 * @return 일치하는 key가 있으면 해당 index 아니면 -1
	 */
	private int indexOf(int key) {
		// Keys are unique unless setKeyAt made duplicates, so the first match from the end is the
		// only match.
		for (int i = size - 1; i >= 0; --i) {
			if (key == keys[i]) {
				return i;
			}
		}

		return -1;
	}
}

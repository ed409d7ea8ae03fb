package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordTest {

	@Test
	public void keyedStorageKeepsOrderAndReplacesInPlace() {
		Record r = new Record();
		for (int k = 1; k <= 12; k++) {
			r.put(k * 10, new Integer(k));
		}
		assertEquals(12, r.size());
		assertEquals(new Integer(1), r.put(10, "ten"));
		assertEquals(10, r.keyAt(0));
		assertEquals("ten", r.get(10));
		assertEquals(new Integer(3), r.remove(30));
		assertFalse(r.containsKey(30));
		assertEquals(40, r.keyAt(2));
		assertNull(r.get(30));
		r.put(7, new Short((short) 5));
		assertEquals(5, r.getInt(7, -1));
		assertEquals(-1, r.getInt(10, -1));
	}

	@Test
	public void copyDuplicatesNestedRecordsListsAndArrays() {
		Record inner = new Record();
		inner.put(1, "a");
		ArrayItemList list = new ArrayItemList();
		list.add(inner);
		Record r = new Record();
		r.put(1, list);
		r.put(2, new byte[] { 1, 2 });

		Record copy = r.copy();
		ArrayItemList copiedList = (ArrayItemList) copy.get(1);
		assertNotSame(list, copiedList);
		assertNotSame(inner, copiedList.get(0));
		((Record) copiedList.get(0)).put(1, "b");
		assertEquals("a", inner.get(1));
		assertArrayEquals(new byte[] { 1, 2 }, copy.getBytes(2));
		assertNotSame(r.get(2), copy.get(2));
	}

	@Test
	public void serialisedFormRoundTripsThroughObjectSerializer() throws Exception {
		Record r = new Record();
		r.put(1, "text");
		r.put(2, new Integer(42));
		r.put(3, BoolValue.TRUE);
		Record nested = new Record();
		nested.put(9, new Long(7L));
		r.put(4, nested);

		Record back = (Record) ObjectSerializer.deserialize(ObjectSerializer.serialize(r));
		assertEquals(4, back.size());
		assertEquals("text", back.getString(1, null));
		assertEquals(42, back.getInt(2, 0));
		assertTrue(back.getBoolean(3, false));
		assertEquals(7L, back.getRecord(4).getLong(9, 0));
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayItemListTest {

	@Test
	public void listOperationsAndCursor() {
		Bundle list = new ArrayItemList();
		assertTrue(list.enumerate().isEmpty());
		list.add("a");
		list.add("c");
		list.insert(1, "b");
		assertFalse(list.addUnique("d"));
		assertTrue(list.addUnique("a"));
		assertEquals("c", list.set(2, "C"));
		assertEquals("a", list.removeAt(4));
		assertEquals("[\"a\",\"b\",\"C\",\"d\",]", list.toString());

		StringBuffer seen = new StringBuffer();
		for (Enumerator e = list.enumerate(); e.hasNext();) {
			seen.append(e.next());
		}
		assertEquals("abCd", seen.toString());
		assertEquals(3, list.head(0, 2).size());
		list.clear();
		assertTrue(list.isEmpty());
	}

	@Test
	public void pairTableKeepsInsertionOrderAndFindsFirstDifference() {
		PairTable t = new PairTable();
		t.put("x", new Integer(1));
		t.put("y", new Integer(2));
		t.put("x", new Integer(3));
		assertEquals("x", t.keyAt(0));
		assertEquals(new Integer(3), t.valueAt(0));
		assertEquals(new Integer(2), t.remove("y"));
		assertEquals(1, t.size());

		Record a = new Record();
		a.put(1, "s");
		a.put(2, new Integer(5));
		Record b = new Record();
		b.put(2, new Integer(5));
		b.put(1, "s");
		assertEquals(null, PairTable.firstDifference(a, b));
		b.put(3, "extra");
		assertEquals(new Integer(3), PairTable.firstDifference(a, b));
		b.put(2, new Integer(6));
		assertEquals(new Integer(2), PairTable.firstDifference(a, b));
	}
}

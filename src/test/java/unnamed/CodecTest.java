package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Records saved through the store facade, in MicroEmulator's in-memory record stores.
 */
public class CodecTest
{
	@Test
	public void savedRecordComesBackAfterTheStoreIsClosedAndReopened() throws Exception
	{
		HeadlessDevice.start();
		Record saved = new Record();
		saved.put(1, "Inbox");
		saved.put(2, new Integer(7));
		int row = Codec.save(30, 1, -1, saved);
		int other = Codec.save(30, 1, -1, "second");

		Codec.open(30, 1).flush();
		Record loaded = (Record) Codec.load(30, 1, row);
		assertEquals("Inbox", loaded.getString(1, null));
		assertEquals(7, loaded.getInt(2, 0));

		// A store object of its own reads the same records and the free-id index from RMS.
		Codec.delete(30, 1, other);
		Codec.open(30, 1).flush();
		StoreBase reopened = new StoreBase(30, 1);
		reopened.open();
		assertEquals(1, reopened.getRecords().length);
		assertEquals(row, reopened.getRecords()[0]);
		assertEquals(saved.toString(), ObjectSerializer.deserialize(reopened.getRecord2(row)).toString());
		reopened.close();

		Codec.clear(30, 1);
		assertNull(Codec.load(30, 1, row));
	}

	@Test
	public void aStoreEmptiedInPlaceTakesNewRecords() throws Exception
	{
		HeadlessDevice.start();
		Codec store = Codec.open(31, 1);
		store.save(-1, "first");
		store.removeRecord(store.save(-1, "second"));
		store.deleteAll();

		int row = store.save(-1, "third");
		assertEquals("third", ObjectSerializer.deserialize(store.getRecord2(row)));
		Codec.clear(31, 1);
	}
}

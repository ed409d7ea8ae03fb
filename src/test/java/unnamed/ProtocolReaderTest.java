package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Date;

import org.junit.Test;

/**
 * The object encoding on the wire.
 */
public class ProtocolReaderTest
{
	@Test
	public void recordOfMixedValuesSurvivesWriteThenRead() throws Exception
	{
		Record inner = new Record();
		inner.put(102, "icon.png");
		ArrayItemList list = new ArrayItemList();
		list.add(inner);
		list.add(new Byte((byte) 9));
		Record sent = new Record();
		sent.put(1, new Short((short) 11));
		sent.put(2, new Integer(-5));
		sent.put(3, new Long(1L << 40));
		sent.put(4, "Grüße");
		sent.put(5, BoolValue.TRUE);
		sent.put(6, new Date(1234567890L));
		sent.put(7, new byte[] { 1, 2, 3 });
		sent.put(8, list);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProtocolReader.write(sent, out);
		out.write(0x7E);
		// A socket or codec stream does not tell how much is left to read.
		InputStream wire = new FilterInputStream(new ByteArrayInputStream(out.toByteArray()))
		{
			public int available()
			{
				return 0;
			}
		};

		Record received = (Record) ProtocolReader.read(wire);
		assertEquals(11, received.getShort(1, (short) 0));
		assertEquals(-5, received.getInt(2, 0));
		assertEquals(1L << 40, received.getLong(3, 0));
		assertEquals("Grüße", received.getString(4, null));
		assertEquals(Boolean.TRUE, received.get(5));
		assertEquals(new Date(1234567890L), received.getDate(6));
		assertArrayEquals(new byte[] { 1, 2, 3 }, received.getBytes(7));
		Bundle items = (Bundle) received.get(8);
		assertEquals("icon.png", ((Record) items.get(0)).getString(102, null));
		assertEquals(new Byte((byte) 9), items.get(1));
		// The value ends where the writer stopped.
		assertEquals(0x7E, wire.read());
	}
}

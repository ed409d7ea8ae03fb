package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class AttributeKeyTest {

	@Test
	public void keyRoundTripsAndFindsValuesStoredUnderIt() {
		AttributeKey key = new AttributeKey((short) 257, 0, -10001);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(Z7Result.isSuccess(key.writeTo(out)));
		AttributeKey back = new AttributeKey();
		assertTrue(Z7Result.isSuccess(back.readFrom(new ByteArrayInputStream(out.toByteArray()))));
		assertEquals(key, back);

		Hashtable settings = new Hashtable();
		SettingValue value = new SettingValue((short) 257, 0, -10001, BoolValue.TRUE, (short) 64);
		settings.put(value, value);
		assertEquals(value, settings.get(back));
		assertTrue(Z7Result.isFlagged(back.readFrom(new ByteArrayInputStream(new byte[3]))));
	}
}

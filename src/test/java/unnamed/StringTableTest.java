package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringTableTest {

	@Test
	public void iconIdTakesEveryFormOfTheNameAndFallsBackToTheGenericIcon() {
		int generic = StringTable.getIconId("generic_isp.png");
		int aol = StringTable.getIconId("aol");
		assertEquals(4, aol);
		assertEquals(25, generic);
		assertEquals(aol, StringTable.getIconId("icon_aol"));
		assertEquals(aol, StringTable.getIconId("icon_aol.png"));
		assertEquals(generic, StringTable.getIconId("no_such_provider"));
		assertEquals(-1, StringTable.getIconId(null));
	}
}

package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeZoneRuleTest {

	// ClientCore.startup pushes the device zone unless it matches the stored setting 0/0/17.
	@Test
	public void zoneIsPushedUnlessTheStoredOneMatches() {
		TimeZoneRule device = new TimeZoneRule((short) 120);
		assertTrue(device.matches(new TimeZoneRule((short) 120)));
		assertFalse(device.matches(new TimeZoneRule((short) 60)));
		assertFalse(device.matches(null));
		TimeZoneRule withDst = new TimeZoneRule((short) 120, (short) 60, (short) 10, (short) 5, (short) 0,
				(short) 3, (short) 0, (short) 3, (short) 5, (short) 0, (short) 2, (short) 0);
		assertFalse(device.matches(withDst));
	}

	@Test
	public void storedZoneStillMatchesAfterSerialisation() throws Exception {
		TimeZoneRule zone = new TimeZoneRule((short) -300, (short) 60, (short) 11, (short) 1, (short) 0,
				(short) 2, (short) 0, (short) 3, (short) 2, (short) 0, (short) 2, (short) 0);
		Object back = ObjectSerializer.deserialize(ObjectSerializer.serialize(zone));
		assertTrue(zone.matches((TimeZoneRule) back));
	}
}

package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartShowsTheLicenceAndAcceptGoesOn() throws Exception {
		Phone.start(7777);
		Displayable licence = Phone.waitFor(TextViewer.class, 20000);
		Phone.press("Accept");
		long end = System.currentTimeMillis() + 5000;
		while (Phone.current() == licence && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The emulator grants no permission of its own, so the permission notice comes next.
		assertNotSame(licence, Phone.current());
		assertTrue(Phone.current() instanceof TextViewer);
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WizardNoRelayTest {

	@Test
	public void withoutTheRelayInTheDescriptorTheWizardAsksForHostAndPort() throws Exception {
		Phone.start(-1);
		Phone.waitFor(TextViewer.class, 20000);
		Phone.press("Accept");
		assertEquals(2, Phone.nextStage(0));
		Phone.press("Ok");
		assertEquals(3, Phone.nextStage(2));
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class WizardTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(7777);
		Phone.waitFor(TextViewer.class, 20000);
	}

	@Test
	public void phoneNumbersKeepFourToFourteenDigits() {
		assertEquals("15550100", ProvisioningWizard.normalizePhone("+1 (555) 0100"));
		assertEquals("5551", ProvisioningWizard.normalizePhone("555-1"));
		assertEquals("", ProvisioningWizard.normalizePhone("555"));
		assertEquals("", ProvisioningWizard.normalizePhone("123456789012345"));
		assertEquals("", ProvisioningWizard.normalizePhone("0123456789"));
	}

	@Test
	public void withTheRelayInTheDescriptorTheWizardGoesToThePhoneNumberAndTheSecretNumberBackToTheHostForm()
			throws Exception {
		assertEquals(0, Phone.wizardStage());
		Phone.press("Accept");
		assertEquals(2, Phone.nextStage(0));
		Phone.press("Ok");
		assertEquals(5, Phone.nextStage(2));
		LoginForm form = (LoginForm) Phone.current();
		((InputField) form.getItemById(2)).setValue("12");
		Phone.press("Next");
		assertEquals("Please enter a valid phone number.", CommandScreen.getTopDialog().title);
		Phone.press("Ok");
		((InputField) form.getItemById(2)).setValue("73836");
		Phone.press("Next");
		assertEquals(3, Phone.nextStage(5));
	}
}

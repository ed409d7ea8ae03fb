package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

public class AccountSetupTest {

	@Test
	public void theMailSignInFormRefusesAnEmptyAddressOrUserName() throws Exception {
		Phone.start(7777);
		Phone.waitFor(TextViewer.class, 20000);
		Record pop = new Record();
		pop.put(10, new Short((short) 2));
		pop.put(11, "Mail");
		pop.put(49, "pop");
		pop.put(50, new Integer(2));
		AccountSetupScreen form = new AccountSetupScreen(pop, false);
		Z7Socrates.setCurrent(form);
		Phone.waitFor(AccountSetupScreen.class, 5000);

		((InputField) form.getItemById(1052685)).setValue("me");
		Phone.press("Sign In");
		assertEquals("Check Email Address", CommandScreen.getTopDialog().title);
		Phone.press("Ok");

		((InputField) form.getItemById(1052676)).setValue("me@example.org");
		((InputField) form.getItemById(1052685)).setValue("");
		Phone.press("Sign In");
		assertEquals("Please, fill in all values.", CommandScreen.getTopDialog().title);
	}

	@Test
	public void backFromTheOutgoingServerKeepsTheEditedIncomingServer() throws Exception {
		Phone.start(7777);
		Phone.waitFor(TextViewer.class, 20000);
		Record pop = new Record();
		pop.put(10, new Short((short) 2));
		pop.put(11, "Mail");
		pop.put(49, "pop");
		pop.put(50, new Integer(2));
		pop.put(1052676, "me@example.org");
		AccountSetupScreen form = new AccountSetupScreen(pop, false);
		Z7Socrates.setCurrent(form);
		Phone.waitFor(AccountSetupScreen.class, 5000);
		form.onFlagChanged(4, true); // the mail credentials were accepted

		((InputField) form.getItemById(1052677)).setValue("mail.example.org");
		Phone.press("Next");
		Phone.press("Back");
		assertEquals("mail.example.org", form.getItemById(1052677).text);
	}
}

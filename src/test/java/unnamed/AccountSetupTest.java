package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

public class AccountSetupTest {

	@Test
	public void theMailSignInFormRefusesAnEmptyAddressOrUserName() throws Exception {
		AccountSetupScreen form = showForm(popConnector());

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
		Record pop = popConnector();
		pop.put(1052676, "me@example.org");
		AccountSetupScreen form = showForm(pop);
		form.onFlagChanged(4, true); // the mail credentials were accepted

		((InputField) form.getItemById(1052677)).setValue("mail.example.org");
		Phone.press("Next");
		Phone.press("Back");
		assertEquals("mail.example.org", form.getItemById(1052677).text);
	}

	/** A POP connector as the provider list hands it to the sign-in form. */
	private static Record popConnector() {
		Record pop = new Record();
		pop.put(10, new Short((short) 2));
		pop.put(11, "Mail");
		pop.put(49, "pop");
		pop.put(50, new Integer(2));
		return pop;
	}

	/** Starts the phone and shows the sign-in form for the connector. */
	private static AccountSetupScreen showForm(Record connector) throws Exception {
		Phone.start(7777);
		Phone.waitFor(TextViewer.class, 20000);
		AccountSetupScreen form = new AccountSetupScreen(connector, false);
		Z7Socrates.setCurrent(form);
		Phone.waitFor(AccountSetupScreen.class, 5000);
		return form;
	}
}

package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.pelvitec.client.Z7Socrates;

/**
 * Starts the MIDlet the way the phone does (MicroEmulator creates Z7Socrates and calls startApp),
 * without a window, with the descriptor's properties, and lets a test press its commands.
 */
final class Phone {

	/**
	 * Starts the client with the JAD properties of src/main/jad, the relay port replaced by the
	 * given one (a negative port leaves out relay_host and relay_port), and an empty record store.
	 */
	static void start(int relayPort) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/MANIFEST.MF")), StandardCharsets.UTF_8)
				.replaceAll("relay_port: \\d+", "relay_port: " + relayPort);
		if (relayPort < 0) {
			jad = jad.replaceAll("relay_(host|port): .*\\n", "");
		}
		File f = File.createTempFile("phone", ".jad");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(jad.getBytes(StandardCharsets.UTF_8));
		out.close();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				f.getAbsolutePath(), "com.pelvitec.client.Z7Socrates" });
	}

	/**
	 * Starts the client against the relay stand-in and signs in with the address and password
	 * through the first-run wizard (provider 1 of the list), answering Yes to the calendar
	 * question; returns the account once the relay's mail has reached its Inbox.
	 */
	static Account signIn(relay.RelayServer relay, String address, String password) throws Exception {
		System.setProperty("sms.centre.port", String.valueOf(relay.getSmsPort()));
		start(relay.getPort());
		waitFor(TextViewer.class, 20000);
		return signInFromLicence(address, password);
	}

	/** The same sign-in, from the licence shown at a first start on. */
	static Account signInFromLicence(String address, String password) throws Exception {
		Displayable licence = current();
		pressSoon("Accept");
		while (current() == licence) {
			Thread.sleep(50);
		}
		if (current() instanceof TextViewer) {
			pressSoon("Ok"); // the permissions notice
		}
		LoginForm phone = (LoginForm) waitFor(LoginForm.class, 10000);
		phone.getItemById(2).text = "447700900555";
		pressSoon("Next");
		while (!(current() instanceof TextViewer)) {
			Thread.sleep(50);
		}
		pressSoon("Ok");
		((MainSettingsScreen) waitFor(MainSettingsScreen.class, 20000)).selectById(1);
		pressSoon("Next");
		AccountSetupScreen form = (AccountSetupScreen) waitFor(AccountSetupScreen.class, 10000);
		form.getItemById(20).text = address;
		form.getItemById(15).text = password;
		pressSoon("Sign In");
		pressSoon("Yes"); // "Sync calendar?"
		long end = System.currentTimeMillis() + 30000;
		while (ClientCore.getStore().getAccounts().size() == 0
				|| ((Folder) ((Account) ClientCore.getStore().getAccounts().get(0)).getDataStore().getMailDataStore()
						.getFolders(false).get(1)).ids.size() == 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no mail came after signing in");
			}
			Thread.sleep(100);
		}
		return (Account) ClientCore.getStore().getAccounts().get(0);
	}

	/** Closes the notices of the mail that came in meanwhile ("You have 2 unread messages ..."). */
	static void closeNotices() {
		while (CommandScreen.hasDialogs()) {
			InfoDialog notice = CommandScreen.getTopDialog();
			notice.dispatchCommand(notice.primaryCommand);
		}
	}

	/** Presses a command, waiting up to 20 seconds for the screen or a dialog to offer it. */
	static void pressSoon(String label) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				press(label);
				return;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/** Waits up to 10 seconds for another screen than the one shown now; returns it. */
	static Displayable waitForOther(Displayable shownNow) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (current() == shownNow) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still showing " + shownNow);
			}
			Thread.sleep(50);
		}
		return current();
	}

	/**
	 * Waits until the account's mail store holds a mail of the given subject in the folder (with a
	 * null subject: a mail with attachments).
	 */
	static MailHeader waitForMail(Account account, int folder, String subject) throws Exception {
		MailDataStore store = account.getDataStore().getMailDataStore();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Folder f = (Folder) store.getFolders(true).get(folder);
			MailHeader[] rows = store.fillHeaderWindow(new MailHeader[f.ids.size()], 0, folder, true);
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] != null && (subject == null ? rows[i].hasAttachments : subject.equals(rows[i].address))) {
					return rows[i];
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no mail '" + subject + "' in folder " + folder);
	}

	static Displayable current() {
		return Z7Socrates.activeApp == null ? null : Display.getDisplay(Z7Socrates.activeApp).getCurrent();
	}

	/**
	 * Waits until the screen shown is of the given class, or fails after the timeout.
	 */
	static Displayable waitFor(Class type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown; current is " + current());
	}

	/**
	 * Presses the command with the given label on the screen shown, as its soft key or menu does:
	 * a dialog's command goes to the dialog, a screen's own command to the screen's listener, a
	 * platform screen's command through the display.
	 */
	static void press(String label) throws Exception {
		Displayable d = current();
		if (d instanceof CommandScreen && CommandScreen.hasDialogs()) {
			InfoDialog dialog = CommandScreen.getTopDialog();
			Command[] cs = { dialog.primaryCommand, dialog.secondaryCommand };
			for (int i = 0; i < cs.length; i++) {
				if (cs[i] != null && label.equals(cs[i].getLabel())) {
					dialog.dispatchCommand(cs[i]);
					return;
				}
			}
		} else if (d instanceof CommandScreen) {
			Vector commands = new Vector((Vector) field(CommandScreen.class, "commandMenu").get(d));
			commands.addElement(field(CommandScreen.class, "primaryCommand").get(d));
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c != null && label.equals(c.getLabel())) {
					((CommandScreen) d).commandListener.commandAction(c, d);
					return;
				}
			}
		} else {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			Vector commands = (Vector) m.invoke(d);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (label.equals(c.getLabel())) {
					MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
					return;
				}
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/**
	 * The stage of the first-run wizard whose screen is shown.
	 */
	static int wizardStage() {
		return ((ProvisioningWizard) ((CommandScreen) current()).commandListener).stage;
	}

	/**
	 * Waits until the wizard shows a screen of another stage than the given one.
	 */
	static int nextStage(int stage) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d instanceof CommandScreen && ((CommandScreen) d).commandListener instanceof ProvisioningWizard
					&& wizardStage() != stage) {
				// The stage changes before its screen has all its commands.
				Thread.sleep(300);
				return wizardStage();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the wizard stayed at stage " + stage);
	}

	private static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import relay.RelayData;
import relay.RelayServer;

public class MailAttachmentTest {

	@Test
	public void aFileAttachedOnThePhoneComesBackDownloadableWithTheSameBytes() throws Exception {
		// MicroEmulator's file system: the phone's root "card" is this folder
		File root = Files.createTempDirectory("phone").toFile();
		File card = new File(root, "card");
		new File(card, "saved").mkdirs();
		byte[] bytes = new byte[40000]; // more than one 32 KB chunk each way
		new Random(7).nextBytes(bytes);
		Files.write(new File(card, "notes.txt").toPath(), bytes);
		Map config = new HashMap();
		config.put("fsRoot", root.getAbsolutePath() + File.separator);
		config.put("fsSingle", "card");
		new org.microemu.cldc.file.FileSystem().registerImplementation(config);
		System.setProperty("microedition.io.file.FileConnection.version", "1.0");
		RelayServer relay = new RelayServer(RelayData.load("stubs/relay/accounts.txt"));
		relay.start(0, 0);
		Account account = Phone.signIn(relay, "ann@mail.example", "ann-pass");

		// what the composer's file browser and Send do
		MessageComposer composer = new MessageComposer(null, account.getDataStore().getMailDataStore());
		ArrayItemList files = new ArrayItemList();
		SyncAttachment file = new SyncAttachment("notes.txt", bytes.length, bytes.length, "");
		file.put(1051705, "file:///card/notes.txt");
		file.setAttachmentData(new byte[1]);
		files.add(file);
		composer.setAttachments(files);
		((InputField) composer.getItemById(1)).setValue("ann@mail.example");
		((InputField) composer.getItemById(5)).setValue("Notes");
		new SendReplyTask(composer).run();

		MailHeader header = Phone.waitForMail(account, 1, null);
		MessageViewer viewer = new MessageViewer();
		viewer.account = account;
		viewer.header = header;
		viewer.message = account.getDataStore().getMailDataStore().getMessage(header.index, header.type);
		Field chosen = MessageViewer.class.getDeclaredField("currentAttachment");
		chosen.setAccessible(true);
		chosen.set(viewer, new SyncAttachment((Record) viewer.message.getAttachments().get(0)));
		MessageViewer.downloadCurrent(viewer, "file:///card/saved/");

		File saved = new File(card, "saved/notes.txt");
		long end = System.currentTimeMillis() + 20000;
		while (saved.length() < bytes.length || CommandScreen.getTopDialog() == null) {
			assertTrue("the attachment was not downloaded", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
	}
}

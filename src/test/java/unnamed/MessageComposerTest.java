package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Replies and forwards built by the compose screen from a stored mail.
 */
public class MessageComposerTest
{
	@Test
	public void replyCarriesThePrefixedSubjectAndTheQuotedText()
	{
		MailDataStore store = MailDataStoreTest.openStore(new Account("me"));
		int id = store.saveMail(MailDataStoreTest.mail(1, "Lunch", true), null);

		// what the viewer does for "Reply"
		MailHeader reply = new MailHeader(store.loadHeader(id));
		reply.flags = 2;
		MessageComposer composer = new MessageComposer(reply, store);

		assertEquals("RE: Lunch", composer.getItemById(5).text);
		assertEquals("bob@example.com;", composer.getItemById(1).text);
		assertEquals("Body of Lunch", composer.getItemById(7).text);
	}

	@Test
	public void forwardKeepsTheAttachmentsChosen()
	{
		MailDataStore store = MailDataStoreTest.openStore(new Account("me"));
		MailMessage original = MailDataStoreTest.mail(1, "Photos", false);
		ArrayItemList files = new ArrayItemList();
		files.add(new SyncAttachment("a.jpg", 1000, 1000, "image/jpeg"));
		files.add(new SyncAttachment("b.jpg", 2000, 2000, "image/jpeg"));
		original.setAttachments(files);
		MailHeader forward = new MailHeader(MailDataStoreTest.receive(store, original));
		forward.flags = 3;
		MessageComposer composer = new MessageComposer(forward, store);
		assertEquals("FW: Photos", composer.getItemById(5).text);
		CheckableList chosen = (CheckableList) composer.getItemById(9);
		chosen.handleKey(6); // onto a.jpg
		chosen.handleKey(6); // down to b.jpg
		chosen.handleKey(8); // untick it
		((InputField) composer.getItemById(1)).setValue("carol@example.com");
		new SendReplyTask(composer).run();

		Folder outbox = (Folder) store.getFolders(true).get(2);
		assertEquals(1, outbox.ids.size());
		MailHeader sent = store.loadHeader(outbox.getIdAt(0));
		assertTrue(sent.hasAttachments);
		ArrayItemList kept = store.getMessage(sent.index, sent.type).getAttachments();
		assertEquals(1, kept.size());
		assertEquals("a.jpg", new SyncAttachment((Record) kept.get(0)).getFileName());
	}

	@Test
	public void replyToADeletedMailOpensAndSends()
	{
		MailDataStore store = MailDataStoreTest.openStore(new Account("me"));
		MailHeader original = MailDataStoreTest.receive(store, MailDataStoreTest.mail(1, "Lunch", true));
		MailHeader reply = new MailHeader(original);
		reply.flags = 2;
		store.deleteMail(original);

		MessageComposer composer = new MessageComposer(reply, store);
		assertEquals("", composer.getItemById(1).text);
		((InputField) composer.getItemById(1)).setValue("bob@example.com");
		new SendReplyTask(composer).run();

		Folder outbox = (Folder) store.getFolders(true).get(2);
		assertEquals(1, outbox.ids.size());
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The change log keeps each local change until the server has answered it.
 */
public class TransactionLogTest
{
	private static SyncRecord change(int type, short localCount)
	{
		SyncRecord change = new SyncRecord(1, 42, localCount, (short) 0, (short) 256);
		change.setUpdateType(type);
		return change;
	}

	@Test
	public void pendingChangeIsSentOnceAndDroppedWhenCommitted()
	{
		TransactionLog log = new TransactionLog(null, new ChangeStrategy());
		log.logChange((short) 0, change(BaseService.UPDATE_ADD, (short) 1));
		log.logChange((short) 0, change(BaseService.UPDATE_CHANGE, (short) 2));

		// Both local changes of the item go out as one add.
		assertEquals(1, log.getChangeCount2((short) 0, 1));
		int[] index = new int[1];
		SyncRecord pending = log.getNextPending((short) 0, 1, index);
		assertEquals(BaseService.UPDATE_ADD, pending.getUpdateType());
		assertEquals(42, pending.getSyncId());

		log.updateChangeState((short) 0, pending, 2, 0);
		index[0] = 0;
		assertNull(log.getNextPending((short) 0, 1, index));

		assertEquals(Z7Result.NONE, log.removeChange((short) 0, pending, 0));
		assertFalse(log.hasChangeState((short) 0, 2));
		assertEquals(Z7Result.NOT_FOUND, log.removeChange((short) 0, pending, 0));
	}

	@Test
	public void completingTheOldestChangeKeepsAllNewerOnes()
	{
		ChangeRecord item = new ChangeRecord(1, 0, null, null, (short) 0);
		ChangeRecord[] changes = new ChangeRecord[3];
		for (int i = 0; i < changes.length; i++) {
			changes[i] = new ChangeRecord(1, 0, null, null, (short) 0);
			changes[i].setSequence((short) (i + 1));
			item.attachPending(changes[i]);
		}

		assertEquals(Z7Result.NONE, item.complete((short) 1, (short) 0));
		assertSame(changes[2], item.getRoot());
	}
}

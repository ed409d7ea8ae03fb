package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Z7ResultTest {

	@Test
	public void onlyNoneIsSuccessAndPlainCodesAreNoErrors() {
		assertTrue(Z7Result.isSuccess(Z7Result.NONE));
		assertTrue(Z7Result.isSuccess(new Z7Result(0)));
		assertFalse(Z7Result.isSuccess(Z7Result.NOT_HANDLED));
		assertFalse(Z7Result.isFlagged(Z7Result.NOT_HANDLED));
		assertFalse(Z7Result.isSuccess(Z7Result.FAILED));
		assertTrue(Z7Result.isFlagged(Z7Result.FAILED));
		assertTrue(Z7Result.isFlagged(Z7Result.READ_FAILED));
	}

	@Test
	public void nacksCarryTheirReasonAndAreNotPermanent() {
		Z7Result nack = Z7Result.fromByte(19);
		assertTrue(Z7Result.isGroup5Flagged(nack));
		assertEquals(19, Z7Result.toByte(nack));
		assertEquals(5, Z7Result.groupOf(nack));
		assertFalse(Z7Result.isPermanent(nack));
		assertFalse(Z7Result.isPermanent(Z7Result.NETWORK_ERROR));
		assertFalse(Z7Result.isPermanent(Z7Result.UNAVAILABLE));
		assertTrue(Z7Result.isPermanent(Z7Result.FAILED));
		assertFalse(Z7Result.isPermanent(Z7Result.NONE));
	}

	@Test
	public void workStillGoingOnIsNotCompleted() {
		assertFalse(Z7Result.isCompleted(Z7Result.IN_PROGRESS));
		assertFalse(Z7Result.isCompleted(Z7Result.PENDING));
		assertTrue(Z7Result.isCompleted(Z7Result.NONE));
		assertTrue(Z7Result.isCompleted(Z7Result.FAILED));
	}
}

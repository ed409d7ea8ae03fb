package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultCode2Test {

	@Test
	public void onlyNoneIsSuccessAndPlainCodesAreNoErrors() {
		assertTrue(ResultCode2.isSuccess(ResultCode2.NONE));
		assertTrue(ResultCode2.isSuccess(new ResultCode2(0)));
		assertFalse(ResultCode2.isSuccess(ResultCode2.NOT_HANDLED));
		assertFalse(ResultCode2.isFlagged(ResultCode2.NOT_HANDLED));
		assertFalse(ResultCode2.isSuccess(ResultCode2.FAILED));
		assertTrue(ResultCode2.isFlagged(ResultCode2.FAILED));
		assertTrue(ResultCode2.isFlagged(ResultCode2.READ_FAILED));
	}

	@Test
	public void nacksCarryTheirReasonAndAreNotPermanent() {
		ResultCode2 nack = ResultCode2.fromByte(19);
		assertTrue(ResultCode2.isGroup5Flagged(nack));
		assertEquals(19, ResultCode2.toByte(nack));
		assertEquals(5, ResultCode2.groupOf(nack));
		assertFalse(ResultCode2.isPermanent(nack));
		assertFalse(ResultCode2.isPermanent(ResultCode2.NETWORK_ERROR));
		assertFalse(ResultCode2.isPermanent(ResultCode2.UNAVAILABLE));
		assertTrue(ResultCode2.isPermanent(ResultCode2.FAILED));
		assertFalse(ResultCode2.isPermanent(ResultCode2.NONE));
	}

	@Test
	public void workStillGoingOnIsNotCompleted() {
		assertFalse(ResultCode2.isCompleted(ResultCode2.IN_PROGRESS));
		assertFalse(ResultCode2.isCompleted(ResultCode2.PENDING));
		assertTrue(ResultCode2.isCompleted(ResultCode2.NONE));
		assertTrue(ResultCode2.isCompleted(ResultCode2.FAILED));
	}
}

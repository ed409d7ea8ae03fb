package unnamed;

public final class ZeroPadder {

	private long limit = 1L;

	public final void setDigits(int digits) {
		limit = 1L;
		// The loop runs digits - 1 times, so limit becomes 10 to the power digits - 1.
		for (int i = 1; i < digits; ++i) {
			limit *= 10L;
		}
	}

	public final String padNumber(long number) {
		StringBuffer stringBuffer = new StringBuffer();

		// Adds a zero for each power of ten above the number, e.g. with limit 10, 7 gives "07".
		for (long threshold = limit; threshold > 1L; threshold /= 10L) {
			if (number < threshold) {
				stringBuffer.append(0);
			} else {
				break;
			}
		}

		stringBuffer.append(number);

		return stringBuffer.toString();
	}
}

package unnamed;

/**
 * Data transfer handler for item type 11 on content 254. Transfers on this channel are always
 * started here (downloads of bodies and attachments, attachment uploads), so a transfer the relay
 * tries to start is refused: the flagged result makes the item factory nack the request.
 */
public final class TypeHandler implements CachedItem
{
	public final Z7Result handle(UniqueId source, byte port, Object token, short requestId, Record params)
	{
		Log.warn("Refusing data transfer request " + requestId + " from " + source + ": " + params);
		return Z7Result.UNSUPPORTED;
	}

	public final Z7Result handle(Object token, short requestId, Record params)
	{
		Log.warn("No transfer waits for data transfer answer " + requestId + ", token " + token);
		return Z7Result.NOT_FOUND;
	}
}

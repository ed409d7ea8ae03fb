package unnamed;

import java.io.InputStream;

/**
 * Takes the packets no registered handler wants. Requests and notifications that asked for an ack
 * are nacked with reason 24 (no handler), so the sender does not wait for them; the data is
 * dropped.
 */
public final class FallbackHandler implements CommandHandler
{
	public final Z7Result handleRequest(Object ref, PacketHeader header, short contentId, short commandId,
	                                       InputStream is)
	{
		return reject("notification", ref, header, contentId, commandId);
	}

	public final Z7Result handleResponse(Object ref, PacketHeader header, short contentId, short commandId,
	                                        InputStream is)
	{
		return reject("request", ref, header, contentId, commandId);
	}

	public final Z7Result handleNotification(Object ref, PacketHeader header, short contentId, short commandId,
	                                            InputStream is)
	{
		// a response: its sender waits for nothing
		Log.warn("Unhandled response " + PacketMultiplexer.contentIdString(contentId) + ", commandId: " + commandId
		         + " from " + header.getSourceAddress());
		return Z7Result.NONE;
	}

	private static Z7Result reject(String kind, Object ref, PacketHeader header, short contentId, short commandId)
	{
		Log.warn("Unhandled " + kind + " " + PacketMultiplexer.contentIdString(contentId) + ", commandId: " + commandId
		         + " from " + header.getSourceAddress());

		if(ref != null)
		{
			TaskScheduler.getConnector().sendNack(header.getDestinationAddress().getVersion(), ref, false, (byte) 24);
		}

		return Z7Result.NONE;
	}
}

package unnamed;

/**
 * An outgoing packet that waits for its ack, nack, status or response. The multiplexer keeps it
 * in its pending table under the packet id until one of those arrives or the link fails.
 */
final class PendingPacket
{
	/** Told of the outcome; cleared once onResult has been called. */
	Callback observer;
	Object token;
	/** Destination the packet went to; replies must come from this address. */
	UniqueId address;
	/** The content id the packet carried; a response must carry the same one. */
	private short packetId;
	/** Requests stay pending after their ack, until the response arrives. */
	boolean needsAck;
	boolean ackReceived;
	/** Version (account) byte the packet was sent from. */
	byte version;
	/** True for a status packet waiting for the peer's status reply. */
	boolean statusPending;
	long lastSentTime;

	PendingPacket(Callback observer, Object token, UniqueId address, short packetId, boolean needsAck,
	              byte version, boolean statusPending)
	{
		this.observer = observer;
		this.token = token;
		this.address = address;
		this.packetId = packetId;
		this.needsAck = needsAck;
		this.version = version;
		this.statusPending = statusPending;
		this.ackReceived = false;
		this.lastSentTime = System.currentTimeMillis();
	}

	final UniqueId getAddress()
	{
		return address;
	}

	final Callback getObserver()
	{
		return observer;
	}

	final short getPacketId()
	{
		return packetId;
	}

	final Object getToken()
	{
		return token;
	}
}

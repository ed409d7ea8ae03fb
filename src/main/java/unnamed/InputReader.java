package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Frames the multiplexer's input stream. Each call to read takes one unit off the stream:
 * <ul>
 * <li>the bare short 0xDADA is a heartbeat from the peer; it restarts the owner's ack timers and
 * nothing else is read;</li>
 * <li>anything else is the first short of a 25-byte {@link PacketHeader}. The rest of the header
 * and then its whole body (total length - 25 bytes) are read, the sender's relay hint is noted,
 * and the packet is handed to the owner's processContent with the body in a buffered stream,
 * which supports mark and reset.</li>
 * </ul>
 * A header whose length cannot be trusted is still handed over, so the owner nacks it, with an
 * empty body; the stream position after it is unknown, so read then fails with an IOException.
 */
final class InputReader
{
	static final short HEARTBEAT = (short) 0xDADA;

	private PacketMultiplexer owner;
	/** The packet being read or processed; cleared by reset. */
	private PacketHeader header;
	private byte[] body;

	final void setOwner(PacketMultiplexer owner)
	{
		this.owner = owner;
	}

	final void read(DataInputStream in) throws IOException
	{
		if(in == null)
		{
			throw new IOException("no input stream");
		}

		short first = in.readShort();

		if(first == HEARTBEAT)
		{
			owner.resetTimers();
			return;
		}

		header = PacketHeader.readFrom(first, in);

		if(header.getErrorCode() == PacketHeader.ERROR_LENGTH)
		{
			owner.processContent(header, new DataInputStream(new ByteArrayInputStream(new byte[0])));
			reset();
			throw new IOException("bad packet length");
		}

		body = new byte[header.getLength()];
		in.readFully(body);

		if(header.isValid())
		{
			owner.updateRelayHint(header);
		}

		owner.processContent(header, new DataInputStream(new ByteArrayInputStream(body)));
	}

	final void reset()
	{
		header = null;
		body = null;
	}
}

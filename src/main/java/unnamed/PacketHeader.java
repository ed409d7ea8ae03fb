package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The fixed 25-byte header in front of every packet on the relay link.
 *
 * <pre>
 * offset size field
 *      0    1 version       always 1
 *      1    1 opcode        0 data, 1 ack, 2 nack, 3 ping, 4 partial ack, 5 status
 *      2    4 total length  header and body together, big-endian (25 + body)
 *      6    8 source        UniqueId: int high, int tail
 *     14    8 destination   UniqueId: int high, int tail
 *     22    1 relay hint
 *     23    2 reserved      written as 0, ignored when read
 * </pre>
 *
 * The body that follows, as PacketMultiplexer writes it (all big-endian):
 * <pre>
 * 0 data        u16 packet id, u16 flags &lt;&lt; 2 | priority, [u16 sequence if flag 0x08],
 *               u8 codec descriptor length, descriptors, then through the codecs: u16 content id,
 *               u16 command id, payload (raw bytes, or an object written by ProtocolReader).
 *               Flags: 0x01 ack wanted, 0x08 sequenced, 0x10 request, 0x20 response, 0x40
 *               persistent. A response reuses the request's packet id.
 * 1 ack         u16 packet id, one per acked packet
 * 2 nack        per packet: u16 packet id, 8 bytes address of the nacking end, u8 reason
 * 3 ping        u16 packet id, u16 flags (0x01 reply, 0x02 address list), 8 bytes per address
 * 4 partial ack u16 packet id, one per packet still being worked on
 * 5 status      u16 packet id, u16 flags (0x01 ack wanted, 0x02 id list, 0x04 reply wanted,
 *               0x08 reply), u16 per received packet id
 * </pre>
 * The first byte of a header is the version (1), so the first short of a header can never be the
 * bare 0xDADA heartbeat marker that either end may send between packets; the reader tells the two
 * apart by that short.
 * <p/>
 * A received header is not valid when its version is not 1 (error code 2) or its total length is
 * below 25 or above {@link #MAX_LENGTH} (error code 3). The multiplexer answers an invalid header
 * with a nack for packet id 0 carrying that error code.
 */
public final class PacketHeader
{
	public static final int HEADER_LENGTH = 25;
	/** Largest total length accepted from the peer. */
	public static final int MAX_LENGTH = 0x100000;

	public static final byte ERROR_VERSION = 2;
	public static final byte ERROR_LENGTH = 3;

	private byte version;
	private byte opCode;
	private int length;
	private UniqueId source;
	private UniqueId destination;
	private byte relayHint;
	private boolean compressed;

	public PacketHeader(byte version, byte opCode, int length, UniqueId source, UniqueId destination,
	                    byte relayHint)
	{
		this.version = version;
		this.opCode = opCode;
		this.length = length;
		this.source = source;
		this.destination = destination;
		this.relayHint = relayHint;
	}

	/**
	 * Reads the 23 header bytes that follow the first short, which the caller has already read to
	 * tell a header from a heartbeat.
	 */
	public static PacketHeader readFrom(short first, DataInputStream in) throws IOException
	{
		int length = in.readInt();
		byte[] buf = new byte[16];
		in.readFully(buf);
		UniqueId src = new UniqueId(buf, 0);
		UniqueId dst = new UniqueId(buf, 8);
		byte hint = in.readByte();
		in.readShort();

		return new PacketHeader((byte) (first >> 8), (byte) first, length, src, dst, hint);
	}

	public final void writeTo(DataOutputStream out) throws IOException
	{
		out.writeByte(version);
		out.writeByte(opCode);
		out.writeInt(length);
		source.writeTo(out);
		destination.writeTo(out);
		out.writeByte(relayHint);
		out.writeShort(0);
	}

	public final boolean isValid()
	{
		return getErrorCode() == 0;
	}

	/** @return 0 for a good header, else the nack reason for it */
	public final byte getErrorCode()
	{
		if(version != 1)
		{
			return ERROR_VERSION;
		}

		if(length < HEADER_LENGTH || length > MAX_LENGTH)
		{
			return ERROR_LENGTH;
		}

		return 0;
	}

	public final byte getOpCode()
	{
		return opCode;
	}

	/** @return the body length, that is the total length less the 25 header bytes */
	public final int getLength()
	{
		return length - HEADER_LENGTH;
	}

	/** Sets the total length, header included. */
	public final void setLength(int length)
	{
		this.length = length;
	}

	/** @return the total length, header included */
	public final int getHeaderLength()
	{
		return length;
	}

	public final UniqueId getSourceAddress()
	{
		return source;
	}

	public final UniqueId getDestinationAddress()
	{
		return destination;
	}

	public final byte getRelayHint()
	{
		return relayHint;
	}

	/** Marks a received data packet whose body came through the decryption codec. */
	public final void setCompressed(boolean compressed)
	{
		this.compressed = compressed;
	}

	public final String toString()
	{
		return "[ver=" + version + " op=" + opCode + " len=" + length + " src=" + source + " dst=" + destination
		       + " hint=" + relayHint + "]";
	}
}

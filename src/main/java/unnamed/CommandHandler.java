package unnamed;

import java.io.InputStream;

/**
 * Handles incoming commands by kind; each reads its payload from the given stream.
 */
public interface CommandHandler
{
  ResultCode2 handleRequest(
      Object ref, PacketHeader unadaptedHeader, short version,
      short flags, InputStream is);

  ResultCode2 handleResponse(Object ref, PacketHeader unadaptedHeader, short version, short flags, InputStream is);

  ResultCode2 handleNotification(
      Object ref, PacketHeader unadaptedHeader, short version, short flags, InputStream is);
}

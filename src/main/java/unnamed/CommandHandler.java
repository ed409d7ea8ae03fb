/*
 * Callbacks for incoming request, response and notification packets, each given a context object,
 * the header, version, flags and the body stream, and each returning a Z7Result.
 */
package unnamed;

import java.io.InputStream;

public interface CommandHandler
{
  Z7Result handleRequest(
      Object ref, PacketHeader unadaptedHeader, short version,
      short flags, InputStream is);

  Z7Result handleResponse(Object ref, PacketHeader unadaptedHeader, short version, short flags, InputStream is);

  Z7Result handleNotification(
      Object ref, PacketHeader unadaptedHeader, short version, short flags, InputStream is);
}

/*
 * An AttributeKey that also carries a low limit and a high limit of any type, serialized after the
 * key itself. write and read both let the base class handle its part of the stream first and touch
 * the limits only on success. The wire order is therefore base key, low limit, high limit. An
 * IOException in either direction is logged and reported as WRITE_FAILED or READ_FAILED; a failing
 * base result is returned unchanged.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SettingLimits extends AttributeKey
{
  public Object lowLimit = null;
  public Object highLimit = null;

  public SettingLimits()
  {
  }

  public SettingLimits(
      final short type,
      final int id,
      final int flags,
      final Object minLimit,
      final Object maxLimit)
  {
    super(type, id, flags);
    this.lowLimit = minLimit;
    this.highLimit = maxLimit;
  }

  public final Object getLowLimit()
  {
    return this.lowLimit;
  }

  public final Object getHighLimit()
  {
    return this.highLimit;
  }

  public final Z7Result write(final OutputStream os)
  {
    // Wraps the same stream the base class writes to, so the limit values follow its output
    // directly.
    final ProtocolReader pw = new ProtocolReader(os);
    Z7Result ret = null;
    try
    {
      ret = super.writeTo(os);
      if (Z7Result.isSuccess(ret))
      {
        pw.writeValue(this.lowLimit);
        pw.writeValue(this.highLimit);
      }
    }
    catch (IOException ex)
    {
      Log.warn("error serializing Z7SettingLimits", ex);
      ret = Z7Result.WRITE_FAILED;
    }
    return ret;
  }

  public final Z7Result read(final InputStream is)
  {
    final ProtocolReader pr = new ProtocolReader(is);
    Z7Result ret = null;
    try
    {
      ret = super.readFrom(is);
      if (Z7Result.isSuccess(ret))
      {
        // Must read in the order write wrote them: low, then high.
        this.lowLimit = pr.readValue();
        this.highLimit = pr.readValue();
      }
    }
    catch (final IOException ex)
    {
      Log.warn("error serializing Z7SettingLimits", ex);
      ret = Z7Result.READ_FAILED;
    }
    return ret;
  }
}

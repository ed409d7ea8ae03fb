package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serializable setting value: a value object together with attribute flags.
 */
public final  class SettingValue extends AttributeKey
{
    /**
     * An uninitialized setting value.
     */
    public SettingValue()
    {
        super();
    }

    /**
     * Creates a new, empty setting value. The arguments are not used; the base
     * attribute is always created with terminal type 0, index 0 and value type 12.
     * @param typeTerminal Not used.
     * @param index Not used.
     * @param valueType Not used.
     */
    public SettingValue(short typeTerminal, int index, int valueType)
    {
        super((short) 0, 0, 12);
    }

    /**
     * Creates a new setting value of a specific type.
     * @param typeTerminal The type code for the terminal that this setting was created on.
     * @param index The setting key.
     * @param valueType The value type.
     * @param value The value to represent.
     * @param flags The attribute flags of this setting value.
     */
    public SettingValue(short typeTerminal, int index, int valueType, Object value,short flags)
    {
        super(typeTerminal, index, valueType);
        this.value = value;
        this.flags = flags;
    }

    /**
     * Obtains the value that this <code>SettingValue</code> represents.
     * @return The value represented by this setting.
     */
    public final  Object getValue()
    {
        return value;
    }

    /**
     * Gets the flags associated with this setting.
     * @return The flags associated with this setting, a bitmask.
     */
    public final  short getFlags()
    {
        return flags;
    }

    /**
     * Writes this setting value to a stream.
     * @param target The stream to write to.
     * @return A result code indicating serialization success or failure. 
     */
    public final  Z7Result writeTo(OutputStream target)
    {
        Z7Result result;
        DataOutputStream dos = new DataOutputStream(target);

        // The base fields, the value, then the flags share one stream; readFrom must read them in
        // the same order.
        ProtocolReader writer = new ProtocolReader(target);

        try
        {
            result = super.writeTo(target);
            writer.writeValue(value);
            dos.writeShort(flags);
        }
        catch (IOException e)
        {
            Log.warn("error serializing Z7SettingValue", e);
            result = Z7Result.WRITE_FAILED;
        }

        return result;
    }

    /**
     * Reads this setting from a stream.
     * @param source The input stream to read the setting from.
     * @return A result code indicating deserialization success or failure.
     */
    public final  Z7Result readFrom(InputStream source)
    {
        Z7Result result;
        DataInputStream dis = new DataInputStream(source);
        ProtocolReader propReader = new ProtocolReader(source);
        try
        {
            // A base read failure that throws no exception still returns its result code, but the
            // value and flags are read anyway.
            result = super.readFrom(source);
            value = propReader.readValue();
            // Flags are 16 bits, matching writeShort in writeTo.
            flags = dis.readShort();
        }
        catch (IOException e)
        {
            Log.warn("error deserializing Z7SettingValue", e);
            result = Z7Result.READ_FAILED;
        }

        return result;
    }

    /**
     * Gets a suitable string representation of this setting; the value is
     * hidden if the confidential flag (0x80) is set.
     * @return A readable string representation of this setting.
     */
    public final  String toDisplayString()
    {
        String string = null;
        // The confidential bit wins over the value, so a flagged value is never printed even when
        // it is null.
        if ((flags & 0x80) != 0)
        {
            string = "<confidential>";
        }
        else if (value != null)
        {
            string = value.toString();
        }
        else
        {
            string = "<null>";
        }

        return string;
    }

    public short flags = 0;
    public Object value = null;

}

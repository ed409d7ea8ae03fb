package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a single byte value so that it can be passed where an operation
 * object is expected.
 */
public final class ByteValue extends BaseOperation
{

	/**
	 * The wrapped value.
	 */
	public int value;


	/**
	 * Constructor. default ByteValue value to 0.
	 *
	 */
	public ByteValue()
	{
		this.value = 0;
	}
	

	/**
	 * Constructor, using an int value.
	 */
	public ByteValue(int p_value)
	{
		this.value = p_value;
	}
	
	
	/*
	 * Overrides BaseOperation method.
	 *
	 * @return true, if the wrapped value is valid.
	 */
	public final boolean isReady()
	{
		// Validity is decided entirely by GroupWrapper.isValid on the stored int.
		return GroupWrapper.isValid(value);
	}


	/*--------------------------------------------------------------------------------------
		Methods required by our class implementation
	---------------------------------------------------------------------------------------*/

	public final Z7Result readFrom(InputStream p_in)
	{
	    try
	    {
	        // read returns -1 at end of stream. That -1 is stored as the value and the result is
	        // still OK.
	        this.value = p_in.read();
	    }
	    catch(IOException e)
	    {
	        return Z7Result.READ_FAILED;
	    }
	
	    return Z7Result.NONE;
	}
	
	
	public final Z7Result writeTo(OutputStream p_out)
	{
	    try
	    {
	        // write emits only the low 8 bits of value, so 256 is written as 0.
	        p_out.write(this.value);
	    }
	    catch(IOException e)
	    {
	        return Z7Result.WRITE_FAILED;
	    }
	
	    return Z7Result.NONE;
	}


    public final String getNativeIdString()
    {
        return Integer.toString(this.value);
    }


	/**
	 * Determine if 2 ByteValue objects are the same.
	 * @return true if both hold the same value, false if not.
	 */
	public final boolean sameAs(BaseCommand p_other)
	{
		// The cast throws ClassCastException if the other object is not a ByteValue.
		if( ((ByteValue)p_other).value == this.value)
			return true;
		else
			return false;
	}


	/**
	 * Return a hash code for this ByteValue object, for use in
	 * hash map operations.
	 *
	 * @return hashCode for this ByteValue value.
	 */
	public final int hashCode()
	{
		// Equal values give equal hash codes, which is consistent with sameAs.
		return value;
	}
}

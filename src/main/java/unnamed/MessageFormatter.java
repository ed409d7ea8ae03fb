/*
 * Builds user-facing error text and provides small string helpers. describeError chooses a
 * parameter from the error code and looks up the title and text in StringTable using the code's
 * decimal string. It then fills the {n} placeholders through formatTemplate and fillPlaceholders
 * and appends the code as a suffix. readAllText reads a whole stream into one string.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class MessageFormatter {

	public static String describeError(ServiceException ex, String accountName)
	{
		String[] args = new String[1];
		// ResultCode.hashCode returns its number, so this switch runs on the numeric code. Codes
		// not listed leave args[0] null, and fillPlaceholders writes that as an empty string.
		switch (ex.code.hashCode())
		{
		case 300:
		case 301:
		case 302:
		case 303:
		case 311:
			args[0] = StringTable.getStringOrDefault("credentials_page.lb.user_name", accountName, "User Name");
			break;
		case 4002:
			String d = ex.description;
			if (d!=null)
			{
				// For example, the description "bad {host}" gives host as {0}.
				int paramStart = d.indexOf('{');
				int paramEnd = d.indexOf('}');
				// When there are no braces, indexOf returns -1 for both and the key
				// is left null, so {0} is filled with an empty string.
				String key = (paramStart >= 0 && paramEnd > paramStart) ? d.substring(paramStart+1, paramEnd) : null;
				args[0] = key;
			}
			break;
		}
		StringBuffer sb = new StringBuffer();
		
		String error = ex.code.toString();
		sb.append(StringTable.getErrorTitle(error)).append("\n");
		String text = StringTable.getErrorText(error);
		sb.append(formatTemplate(text, args)).append("\n");
		// For example, code 4002 ends the text with " (AM4002)".
		sb.append(" (").append("AM").append(error).append(")");
		return sb.toString();
	}

	/**
	 * Appends the template to sb with its {n} placeholders filled from the
	 * dictionary and returns sb
	 */

	private static StringBuffer fillPlaceholders(String template, String[] dictionary, StringBuffer sb) {
		if (dictionary != null)
		{
			int endIndex=0;
			int paramStart=0;
			// paramStart is the read cursor. Each pass copies the text before the next '{', parses
			// the digits up to the following '}' and moves past it; for example, "Hi {0}!" with
			// {"Bo"} gives "Hi Bo!". Non-numeric text between the braces throws
			// NumberFormatException.
			while((endIndex = template.indexOf('{', paramStart)) != -1)
			{
				sb.append(template.substring(paramStart, endIndex));
				paramStart = template.indexOf('}', endIndex);
				int paramNumber = Integer.parseInt(template.substring(endIndex+1, paramStart));
				paramStart++;
				// An index past the end of the dictionary is logged, and its placeholder is left
				// out of the output.
				if (dictionary.length > paramNumber)
				{
					sb.append(dictionary[paramNumber] != null ? dictionary[paramNumber] : "");
				}else{
					Log.error("Cannot find key " +
							paramNumber + " for " + template);
				}
			}
			sb.append(template.substring(paramStart));
		}
		return sb;
	}
	public static int parseIntOrDefault(String number)
	{
		// Unparsable input returns -1, so a real -1 cannot be told apart from a failure.
		int result = -1;
		try
		{
			result = Integer.parseInt(number);
		}catch(Exception ex)
		{			
		}
		return result;
	}
	public static String formatTemplate(String template, String[] args)
	{
		String result = template;
		// Null or empty args return the template unchanged, braces included.
		if (args != null && args.length != 0)
		{
			result = fillPlaceholders(template, args, new StringBuffer()).toString();
		}
		return result;
	}

	public static String readAllText(InputStream stream, String charSet) throws IOException
	{
		byte[] line = new byte[0];
		byte[] text = new byte[0];
		int byteRead = 0;

		byte[] tmp = new byte[1024];
		// Each chunk of up to 1024 bytes grows text by copying the old bytes and the new chunk
		// into a fresh array.
		while( (byteRead = stream.read(tmp)) != -1 ){
			
			line = new byte[text.length + byteRead];
			System.arraycopy(text, 0, line, 0, line.length - byteRead);

			System.arraycopy(tmp, 0, line, line.length - byteRead, byteRead);
			text = line;
		}
		try{
			// A null or empty charset, or one the platform does not support, is decoded with the
			// platform default.
			if (charSet!= null && charSet.length()>0)
				return new String(text,charSet);
		}catch (UnsupportedEncodingException e) {
			return new String(text);
		}
		return new String(text);

	}
}

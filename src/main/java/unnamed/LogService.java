/*
 * Answers requests for a log text that is built on demand from the account list and the logger
 * prefix. handleLogRequest returns a listing or a summary with the log's size, and readLogChunk
 * returns byte slices of the same text. Both first check the log-enabled preference. The size
 * comes from getLogSize, which must build the text exactly as readLogChunk does, or the reported
 * size and chunk bounds disagree.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;

public final class LogService
{
    /**
     * @param baseObject base object to return data from.
     * @param sizeOut    out arg for the file size
     * @param rspRecord  the out arg from the data response
     * @return Z7Result the outcome of the file option.
     */
    public final Z7Result handleLogRequest (Object baseObject, int[] sizeOut, Object[] rspRecord)
    {
        // Every case that completes returns NONE; only the network check or an unknown request
        // type changes the result.
        Z7Result result = Z7Result.NONE;

        // When this returns true, the request is refused before anything is read; the warning ties
        // true to roaming.
        if (PlatformInfo.updateNetworkStatus())
        {
            Log.warn("Log downloading is not allowed from this device because the device is roaming.");
            return Z7Result.UNSUPPORTED;
        }

        Record recdIn  = (Record)baseObject;
        Record recdOut = new Record();

        Object val[] = new Object[1];
        short valType[] = new short[1];

        // Preference key whose value, filled into val[0], is cast to Boolean to decide whether the
        // log may be read.
        AttributeKey logKey = new AttributeKey((short) 0, 0, 8);

        Preferences.getInstance().fillAttributes(logKey, val, valType);
        boolean isLogEnabled = ((Boolean)val[0]).booleanValue();

        // A disabled log is reported as an empty list with result NONE, not as a failure.
        if (!isLogEnabled)
        {
            recdOut.put(0, new ArrayItemList());
            Log.warn("Log downloading is disabled");
        }
        else
        {

            // Request type from field 0. An absent field gives -1 and falls to default, which
            // returns NOT_IMPLEMENTED without setting rspRecord.
            switch (recdIn.getInt(0, -1))
            {
                // list of available log files
                case 0:

                    ArrayItemList list;

                    list = new ArrayItemList();

                    // Type 0 lists a single entry, the Integer 1, and reports size 0.
                    list.add(new Integer(1));
                    recdOut.put(0, list);

                    sizeOut[0] = 0;
                    
                    break;
                
                // Here we are getting the list of available log file with extra logfile details.
                case 1:

                    Log.warn("Get log list");

                    list = new ArrayItemList();

                    Record recdLog = new Record();

                    // Type 1 describes the one log in a record: its name, current size in
                    // characters, the current time and a plain-text content type.
                    recdLog.put(0, "J2ME_CLIENT_LOG");
                    recdLog.put(1, new Integer(getLogSize()));
                    recdLog.put(2, new Date());
                    recdLog.put(3, "text/plain");

                    list.add(recdLog);

                    if (result == Z7Result.NONE)
                        recdOut.put(0, list);
                    else
                        Log.error("Failed to get the list of log files with error:" + result);

                    sizeOut[0] = 0;

                    break;

                case 2:

                    // Type 2 returns the same name, size and time directly, and also reports the
                    // size through sizeOut.
                    recdOut.put(0, "J2ME_CLIENT_LOG");
                    recdOut.put(1, new Integer(getLogSize()));
                    recdOut.put(2, new Date());

                    result = Z7Result.NONE;

                    Log.warn("Get log summary");

                    if (result == Z7Result.NONE)
                    {
                        sizeOut[0] = ((Integer)recdOut.get(1)).intValue();

                        Log.warn("Relay requested object info for object " + (String)recdOut.get(0) + " with size" + sizeOut[0]);
                    }
                    else
                    {
                        Log.error("Failed to get the file info with error:" + result);
                    }
                    break;

                default:
                    return Z7Result.NOT_IMPLEMENTED;
            }
        }

        rspRecord[0] = recdOut;

        return result;
    }

    /**
     * Returns a slice of the log text for request types 2 to 6. Types 0 and 1 give
     * NOT_IMPLEMENTED, and any other type returns NONE with the out arrays untouched.
     */
    public final Z7Result readLogChunk (
      Object baseObject,
      int startOffset,
      int readLength,
      byte[][] data,
      int[] read,
      boolean[] endOfFile
      )
    {
        Object val[] = new Object[1];
        short valType[] = new short[1];

        AttributeKey logKey = new AttributeKey((short) 0, 0, 8);

        Preferences.getInstance().fillAttributes(logKey, val, valType);
        boolean isLogEnabled = ((Boolean)val[0]).booleanValue();

        if (!isLogEnabled)
            return Z7Result.FAILED;

        Record recdIn = (Record)baseObject;

        Z7Result result = Z7Result.NONE;

        switch (recdIn.getInt(0, -1))
        {
		    case 0:
            case 1:

                result = Z7Result.NOT_IMPLEMENTED;
                break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:

            Log.warn("Get log data");

            // One line per account, followed by the logger prefix; getLogSize sums the same
            // pieces, so the two must change together.
            StringBuffer buf = new StringBuffer();

            AccountHolder store = ClientCore.getDataStore();

            for (Enumeration enumeration = store.accounts.getAll().elements(); enumeration.hasMoreElements();)
            {
                Account currentAccount = (Account)enumeration.nextElement();

                buf.append("7TP:" + currentAccount.address + " email:" + currentAccount.serverName + "\n");
            }

            buf.append(Log.getInstance().getPrefix());

            String log = buf.toString();

            // return the requested chunk of the log text
            endOfFile[0] = true;

            // Offsets and lengths count characters. Example: with 100 characters, start 80 and
            // length 32, 20 characters remain, at most 32, so characters 80 to 99 come back with
            // end of file true. Start 0 gives characters 0 to 31 and false. A start at or past the
            // end, or a negative value, yields no data and FAILED.
            if (log != null && log.length() > startOffset && startOffset >= 0 && readLength >= 0)
            {
                if (log.length() - startOffset <= readLength)
                {
                    endOfFile[0] = true;
                    data[0] = log.substring(startOffset, log.length()).getBytes();
                }
                else
                {
                    endOfFile[0] = false;
                    data[0] = log.substring(startOffset, startOffset + readLength).getBytes();
                }
                // read[0] counts bytes after encoding with the platform default charset, which can
                // exceed the character count for non-ASCII text.
                read[0] = data[0].length;
                result = Z7Result.NONE;
            }
            else
            {
                read[0] = 0;
                data[0] = new byte[0];
                result = Z7Result.FAILED;
            }

            break;

            default:
        }

        return result;
    }

    public final Z7Result getStatus ()
    {
        return Z7Result.NONE;
    }

    /**
     * Character length of the text readLogChunk builds, recomputed on each call from the current
     * accounts.
     */
    private static int getLogSize ()
    {
        int size = 0;

        for (Enumeration enumeration = ClientCore.getDataStore().accounts.getAll().elements(); enumeration.hasMoreElements();)
        {
            Account currentAccount = (Account)enumeration.nextElement();

            size += ("7TP:" + currentAccount.address + " email:" + currentAccount.serverName + "\n").length();
        }

        return size + Log.getInstance().getPrefix().length();
    }

}

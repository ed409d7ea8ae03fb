/*
 * Opens a JSR-75 FileConnection in the constructor for a path and access mode and exposes a few of
 * its operations. Stream, size, exists and delete calls pass straight through to the connection
 * along with its exceptions, while directory creation reports failure as false and closing
 * swallows errors.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileHandle
{
    public FileConnection connection;

    public FileHandle(String path, int mode)
    {
        openConnection(path, mode);
    }

    private int openConnection(String path, int mode)
    {
        if(!path.startsWith("file://"))
            path = (new StringBuffer()).append("file://").append(path).toString();
        Log.info((new StringBuffer()).append("Opening url: ").append(path).append(" with access ").append(mode).toString());
        // Result codes: 1 opened, 3 SecurityException, 4 IOException, 2 any other exception; the
        // specific catches must stay before the general one.
        int ret = 1;
        try
        {
            connection = (FileConnection)Connector.open(path, mode);
        }
        catch(SecurityException se)
        {
            Log.error("FCA.open", se);
            ret = 3;
        }
        catch(IOException ioe)
        {
            Log.error("FCA.open", ioe);
            ret = 4;
        }
        catch(Exception e)
        {
            Log.error("FCA.open", e);
            ret = 2;
        }
        Log.info((new StringBuffer()).append("FileConnection open result: ").append(ret).toString());
        return ret;
    }

    public final InputStream openInputStream()
        throws IOException
    {
        return connection.openInputStream();
    }

    public final long getFileSize()
        throws IOException
    {
        return connection.fileSize();
    }

    public final boolean createDirectory()
    {
        // Any failure, including a directory that already exists, gives false.
        try
        {
            connection.mkdir();
        }
        catch(Exception ex)
        {
            return false;
        }
        return true;
    }

    public final boolean exists()
    {
        return connection.exists();
    }

    public final void deleteFile()
        throws IOException
    {
        connection.delete();
    }

    public final void closeConnection()
    {
        try
        {
            ((Connection)connection).close();
        }
        catch(Exception ex) { }
    }
}

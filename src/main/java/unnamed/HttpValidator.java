package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Validates through an HTTP GET or an SMS.
 */
public final  class HttpValidator extends MsisdnValidator
{
    /**
     * Requests the URL with GET, passing the MSISDN as a request header if one is given.
     * @return the response text, or null if the response code is not 200 or the request fails.
     */
    public final  String fetchUrl(String url, String tplusToken)
    {
        HttpConnection http = null;
        InputStream inp = null;
        try
        {
            http = (HttpConnection)Connector.open(url);

            http.setRequestMethod(HttpConnection.GET);
            // put the MSISDN as a request header
            if (tplusToken != null && tplusToken.trim().length() > 0)
            {
                Log.warn("Adding MSISDN to request property: '" + tplusToken + "'");

                http.setRequestProperty("msisdn", tplusToken);
            }

            int response;

            // Any code other than 200 yields null without reading the body.
            if ((response = http.getResponseCode()) != HttpConnection.HTTP_OK)
            {
                Log.warn("Http validation failed, response code: " + response);
                return null;
            }

            String ret = null;
            inp = ((InputConnection) http).openInputStream();
            String code = ((ContentConnection) http).getEncoding();
            ret = MessageFormatter.readAllText(inp, code);
            Log.info("Response received: " + ret);


            return ret;

        }
        catch (Exception e)
        {
            Log.error("Exception while sending HTTP Validation",e);
        }
        finally
        {
            // The stream and the connection are closed on every path.
            if (inp != null)
            {
                DateUtils.closeQuietly(inp);
            }
            if (http != null)
            {
                try
                {
                    ((Connection) http).close();
                }
                catch (Exception e)
                {
                    Log.error("Exception while closing HTTP connection", e);
                }
            }
        }

        return null;
    }

    public final  boolean sendValidationSms(String phoneNum, String message)
    {
        return ClientCore2.sendSms(phoneNum, message);
    }
}

/*
 * Serves display strings, error messages, per-namespace settings and icon ids from one static
 * Hashtable of fixed entries. Every read goes through lookup, which calls populate first, so the
 * table is filled on demand and filled again after clear empties it. A missing key does not come
 * back as null but as its name wrapped in "???". isMissing recognises that marker, and getString,
 * getStringOrDefault, getErrorText, getErrorTitle and getIconId each build a key and then act on
 * whether the marker came back. getString layers three keys (namespaced, plain, and namespaced
 * with "isp.") and getIconId parses the string it returns into an int.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A String table with some common functions for getting
 * platform-specific strings.
 */
public final class StringTable {
    /** Hashtable containing all the strings */
    private static Hashtable strings = new Hashtable();
    /** Have the strings been loaded. */
    private static boolean loaded = false;

    /**
     * Get the corresponding image ID for the given image filename
     * 
     * @param filename
     *            The image filename
     * @return ID used to load the image
     */
    public static int getIconId(String filename) {
        // Starts at -1, which is both the value returned for a null filename and the signal, after
        // parsing, that the generic fallback is needed.
        int id = -1;

        // A null name returns -1 at once and skips the generic fallback below, so callers must be
        // ready for -1 in this case only.
        if (filename == null) {
            return id;
        }

        // Add the prefix and suffix if they are missing
        if (!filename.startsWith("icon_")) {
            // Normalises the name to the key form used by the icon entries; the check is
            // case-sensitive, so a name starting with "Icon_" still gets the lowercase prefix
            // added.
            filename = "icon_" + filename;
        }
        if (!filename.endsWith(".png")) {
            // The suffix is checked after the prefix, so a bare "settings" becomes
            // "icon_settings.png", which populate stores as "49". A name already in full key form
            // passes both checks unchanged.
            filename = filename + ".png";
        }

        try {
            // The identifier passed here is not null, so getString takes its namespace branch. For
            // an icon key the namespaced tries miss, and the plain "icon_….png" entry is what
            // comes back.
            String idString = getString(filename, "");
            // A missing key comes back as the "???…???" marker, which parseInt rejects with
            // NumberFormatException. That exception, not isMissing, is how an unknown icon is
            // detected here.
            id = Integer.parseInt(idString);
        } catch (NumberFormatException nfe) {
            // Only the parse failure is caught, and id keeps -1 so the fallback below runs.
            // getString has already logged its own not-found line for the same key, so an unknown
            // icon produces two log lines.
            Log.error("Couldn't find image id for " + filename);
        }

        // If nothing found, use generic icon
        if (id == -1) {
            // "generic_isp.png" is normalised to "icon_generic_isp.png", which populate stores as
            // a parseable id, so this call returns that id without reaching this branch again.
            // That depends on the entry staying present and numeric; otherwise every call would
            // land here once more.
            id = getIconId("generic_isp.png");
        }

        // With the generic entry in place, the result is either a parsed id or the generic id. -1
        // is returned only for a null filename.
        return id;
    }

    /**
     * Look up a string or return "???foo???" if it doesn't exist.
     * 
     * @param name
     *            the name of the string
     * @return the string
     */
    private static String lookup(String name) {
        // Runs before every read, so a lookup made after clear still sees the full set. populate
        // only re-puts its fixed keys, so repeated calls leave the contents the same.
        populate();
        // The cast holds because the shown code stores only String values. Hashtable.get throws
        // NullPointerException for a null name, so name must not be null.
        String result = (String) strings.get(name);
        if (result == null) {
            // Builds the marker, for example "foo" gives "???foo???". Callers test for it with
            // isMissing instead of checking for null, and may show it as-is.
            result = "???" + name + "???";
        }
        return result;
    }

    /**
     * Recognises the marker built by lookup. Any string that both starts and ends with "???"
     * counts as missing, including a stored value that happens to be shaped that way. A null
     * argument would throw, but every shown caller passes a lookup result, which is never null.
     */
    private static boolean isMissing(String string) {
        // The prefix and suffix checks may overlap, so the three-character string "???" on its own
        // also counts as missing.
        if (string.startsWith("???") && string.endsWith("???")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Look up a string or return "???foo???" if it doesn't exist.
     * 
     * @param name
     *            the name of the string
     * @return the string
     */
    private static String lookupChecked(String name) {
        // lookup calls populate again itself, so this call only repeats the fill before the read.
        populate();
        String result = lookup(name);
        // Logs the key but still returns the marker, so a caller asking for an unknown code
        // receives a string such as "???9999_text???" rather than null.
        if (isMissing(result)) {
            Log.info("[Strings] Not found:" + name);
        }
        return result;
    }

    /**
     * Resolves name in up to three layers. With a non-null identifier it reads "identifier.name",
     * then the plain "name" if that missed, then "identifier.isp.name", which overrides both when
     * present. With identifier null only the plain key is read. For example, identifier "x" and
     * name "folder.inbox" try "x.folder.inbox", then "folder.inbox", then "x.isp.folder.inbox",
     * and the last one found wins. When every layer misses, the marker is returned and one line is
     * logged.
     */
    public static String getString(String name, String identifier) {
        String result;
        if (identifier == null) {
            // With no namespace nothing else is tried. A miss is logged with "(null.)" in front of
            // the name.
            result = lookup(name);
        } else {
            // One buffer builds both namespaced keys and is changed in place, so the steps below
            // must run in this order.
            StringBuffer namespace = new StringBuffer(identifier).append('.');
            // Records where name will start, just after the dot, so the "isp." segment can later
            // be inserted at exactly that point.
            int len = namespace.length();
            // append changes the buffer in place, so it now holds the full "identifier.name" key
            // that the insert below works on.
            result = lookup(namespace.append(name).toString());
            if (isMissing(result)) {
                // The plain value replaces the namespaced marker only when it was found. Otherwise
                // result keeps the marker for the namespaced key, which is the name that shows up
                // if it is returned.
                String plain = lookup(name);
                if (!isMissing(plain)) {
                    result = plain;
                }
            }
            // An "isp." entry overrides the others when present
            String ispResult = lookup(namespace.insert(len, "isp.").toString());
            // This runs even when an earlier layer already succeeded, which is what gives an
            // "isp." entry priority over both the namespaced and the plain value.
            if (!isMissing(ispResult)) {
                result = ispResult;
            }
        }
        // Logged once per call, after all layers, with the identifier in parentheses, for example
        // "(x.)folder.inbox". The marker itself is still returned.
        if (isMissing(result)) {
            Log.info("[Strings] Not found: (" + identifier + ".)" + name);
        }
        return result;
    }

    /**
     * Get a string from the table checking first if it is really here or
     * returning default value.
     * 
     * @param name
     *            the name of the string
     * @param identifier
     *            the namespace to look in first, or null
     * @param defaultValue
     *            value returned when the string is missing
     * @return the string or the default value
     */
    public static String getStringOrDefault(String name, String identifier, String defaultValue) {
        String result;
        // getString has already logged a miss by the time the default is substituted, so using a
        // default still produces a log line.
        result = getString(name, identifier);
        // Only the marker is replaced; a found string is never replaced. The default can be any
        // value, including null, and is returned unchanged.
        if (isMissing(result)) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Get the corresponding text of the given error code
     * 
     * @param errorCode
     *            The error code returned by the server
     * @return the error text
     */
    public static String getErrorText(String errorCode) {
        // Error strings are stored as "<code>_text", so "1003" becomes "1003_text", which gives
        // "User not found: {0}". A null code becomes the key "null_text", which is not stored, so
        // the marker comes back.
        String key = errorCode + "_text";
        // Placeholders such as {0} and {1} come back unfilled; substituting them is left to the
        // caller.
        String str = lookupChecked(key);
        return str;
    }

    /**
     * Get the corresponding title of the given error code
     * 
     * @param errorCode
     *            The error code returned by the server
     * @return the error title
     */
    public static String getErrorTitle(String errorCode) {
        // Same scheme as getErrorText with a "_title" suffix, for example "1036" gives
        // "1036_title", which maps to "Query not found". An unknown code is logged and returns the
        // marker.
        String key = errorCode + "_title";
        return lookupChecked(key);
    }

    /**
     * Clear the saved strings.
     * 
     */
    public static synchronized void clear() {
        // Empties the table. Because lookup calls populate before each read, the fixed entries
        // reappear on the next lookup. clear and populate both lock the class, so a clear cannot
        // run midway through a fill.
        strings.clear();
        loaded = false;
    }

    /**
     * Initialize the strings hashtable with some initial values.
     * 
     */
    private static synchronized void populate() {
        // CHECKSTYLE:OFF
        strings.put("0_text", "Success.");
        // Error codes are stored as pairs keyed "<code>_text" and "<code>_title" and are read
        // through getErrorText and getErrorTitle. The keys are strings, so "100" and "1000" are
        // unrelated entries.
        strings.put("0_title", "No error");
        // {0} and {1} are positional placeholders kept in the stored text. Nothing in this class
        // fills them, so callers must supply the values.
        strings.put("1000_text", "User limit of {0} user exceeded");
        strings.put("1000_title", "User limit exceeded");
        strings.put("1001_text", "Duplicate user: {0}");
        strings.put("1001_title", "Duplicate user");
        strings.put("1002_text", "Duplicate device: {0}");
        strings.put("1002_title", "Duplicate device");
        strings.put("1003_text", "User not found: {0}");
        strings.put("1003_title", "User not found");
        strings.put("1004_text", "Invalid date format: {0}. Expected {1}.");
        strings.put("1004_title", "Invalid date format");
        strings.put("1005_text", "Invalid Date Format: {0}. Expected {1}");
        strings.put("1005_title", "Invalid Date Format");
        strings.put("1008_text", "Missing Mandatory Parameter: {0}");
        strings.put("1008_title", "Missing Mandatory Parameter");
        strings.put("100_text", "An error occurred. Please try again.");
        strings.put("100_title", "Internal error");
        // A long value is wrapped over two source lines only for layout; it is still one put of
        // one key.
        strings.put("1011_text",
                "The supplied provisioning Id ({0}) was not found on any Reseller that the user has access to.");
        strings.put("1011_title", "Brand Not Found");
        strings.put("1014_text", "No expiration date set");
        strings.put("1014_title", "No expiration date set");
        strings.put("1015_text", "Access denied");
        strings.put("1015_title", "Access denied");
        strings.put("1016_text", "API access not enabled for: {0}");
        strings.put("1016_title", "API access not enabled");
        strings.put("101_text", "An error occurred. Please try again.");
        strings.put("101_title", "Bad request error");
        strings.put("1020_text", "Internal Error: {0}");
        strings.put("1020_title", "Internal Error");
        strings.put("1023_text", "Subscription with the provided details already exists");
        strings.put("1023_title", "Duplicate Subscription");
        strings.put("1024_text", "Multiple matching subscriptions found");
        strings.put("1024_title", "Multiple matching subscriptions found");
        strings.put("102_text", "An error occurred while trying to start a session. Please try again.");
        strings.put("102_title", "Connection error");
        strings.put("1036_text", "Query {0} was not found");
        strings.put("1036_title", "Query not found");
        strings.put("1037_text", "Inconsistent parameters: {0} and {1}");
        strings.put("1037_title", "Inconsistent parameters");
        strings.put("1038_text", "Invalid msisdn format: {0}");
        strings.put("1038_title", "Invalid msisdn format");
        strings.put("1039_text", "Invalid product parameter: {0}");
        strings.put("1039_title", "Invalid product parameter");
        strings.put("103_text", "Your Connector could not be found.  Please confirm the Connector ID you entered.");
        strings.put("103_title", "Connector not found");
        strings.put("1040_text", "Subscription not found");
        strings.put("1040_title", "Subscription not found");
        strings.put("104_text", "An error occurred while sending data. Please try again.");
        strings.put("104_title", "Data error");
        strings.put("1050_text", "Replication call to AOM platform failed");
        strings.put("1050_title", "Replication call to AOM platform failed");
        strings.put("105_text", "Your action took too long to complete and timed out. Please try again.");
        strings.put("105_title", "Time out");
        strings.put("106_text",
                "Cannot connect to your email account. The connection should be restored automatically; if the problem persists, contact your connector administrator to check connector status or service provider for assistance.");
        strings.put("106_title", "Connection Problem");
        strings.put("107_text",
                "Connection is temporarily unavailable. If data transfer is allowed, the connection will be restored automatically.");
        strings.put("107_title", "Connect Failed");
        strings.put("108_text", "The server is busy now. Please try again.");
        strings.put("108_title", "Server Busy");
        strings.put("2000_text", "Authentication failed for: {0}");
        strings.put("2000_title", "Authentication failed");
        strings.put("200_text", "Please contact your service provider for a valid license.");
        strings.put("200_title", "License not accepted");
        strings.put("2010_text", "Client ID was not found from SMS content");
        strings.put("2010_title", "Client ID not found from SMS content");
        strings.put("2011_text", "No Client was found with client ID ({0}).");
        strings.put("2011_title", "No Client was found with the specified client ID");
        strings.put("2012_text", "Given MSISDN information is invalid or missing: {0}");
        strings.put("2012_title", "MSISDN information not given or invalid.");
        strings.put("2013_text", "Invalid MSISDN format: {0}. Expected a numeric value.");
        strings.put("2013_title", "Invalid MSISDN format");
        strings.put("2014_text", "Invalid Client id format: {0}. Expected a numeric value.");
        strings.put("2014_title", "Invalid Client id format");
        strings.put("2015_text", "Expected charging header was not found from the validation request");
        strings.put("2015_title", "Charging header validation failed");
        strings.put("201_text", "Please provide your temporary password to re-install this [connector].");
        strings.put("201_title", "Password required");
        strings.put("202_text", "The ID you picked is already in use. Please select a different one.");
        strings.put("202_title", "ID already in use");
        strings.put("203_text", "Temporary password provided is incorrect.");
        strings.put("203_title", "Connection error");
        strings.put("204_text", "Connector has been disabled.");
        strings.put("204_title", "Connector disabled");
        strings.put("205_text", "The service is not enabled");
        strings.put("205_title", "Service not enabled");
        strings.put("206_text", "Product edition provided does not match the edition installed on the relay");
        strings.put("206_title", "Product edition mismatch");
        strings.put("2099_text", "Transaction failed for unspecified reason: {0}");
        strings.put("2099_title", "Transaction failed for unspecified reason");
        strings.put("2100_text", "Authentication failed for: {0}");
        strings.put("2100_title", "Authentication failed");
        strings.put("2101_text", "Access not permitted for: {0}");
        strings.put("2101_title", "Access not permitted");
        strings.put("2102_text", "User account {0} is blocked");
        strings.put("2102_title", "Account blocked");
        strings.put("2103_text", "Some of a batch of transactions failed.");
        strings.put("2103_title", "Part of a batch of transactions failed.");
        strings.put("2105_text", "List call returned {0} records, the limit is {1}.");
        strings.put("2105_title", "Return list over its size limit");
        strings.put("2106_text", "Batch call requested {0} transactions, the limit is {1}.");
        strings.put("2106_title", "Batch transaction request over its size limit");
        strings.put("2107_text", "The API call was made missing a mandatory parameter: {0}");
        strings.put("2107_title", "API call missing required parameter.");
        strings.put("2108_text", "Parameter {0} was invalid for this API call.");
        strings.put("2108_title", "API call contained an invalid parameter.");
        strings.put("2109_text", "A database error occurred when processing this request: {0}");
        strings.put("2109_title", "Database error thrown by API call.");
        strings.put("2110_text", "Wildcard characters cannot be used with these access credentials.");
        strings.put("2110_title", "Illegal use of wildcard characters.");
        strings.put("2111_text", "Invalid wildcard character in request parameter: {0}");
        strings.put("2111_title", "Invalid wildcard characters in request.");
        strings.put("2112_text", "SOAP request received with missing or invalid header.");
        strings.put("2112_title", "SOAP request received with missing or invalid header.");
        strings.put("2113_text", "The SOAP request was received missing a mandatory header parameter: {0}");
        strings.put("2113_title", "SOAP request received with a missing header parameter.");
        strings.put("2114_text",
                "The SOAP request was received from IP address: {0}.  This address is not allowed to use the API.");
        strings.put("2114_title", "SOAP request received from a blocked IP address.");
        strings.put("2115_text", "API access not enabled for: {0}");
        strings.put("2115_title", "API access not enabled");
        strings.put("2199_text", "SOAP request failed for unspecified reason: {0}");
        strings.put("2199_title", "SOAP request failed for unspecified reason");

        // Blank lines only separate runs of codes and have no effect on lookup.
        strings.put("2200_text", "The createAccountSubscription API call requires an AccountID or an MSISDN parameter.");
        strings.put("2200_title", "createAccountSubscription called with no AccountID or MSISDN.");
        strings.put("2221_text",
                "To use a Product parameter in the listAccountSubscription API call requires at least one of MSISDN, AccountID, and GroupID to be given.");
        strings.put("2221_title", "listAccountSubscriptions called with Product parameter but no ID parameter.");
        strings.put("2240_text",
                "Provided subscription identification criteria match with multiple records. Update not processed.");
        strings.put("2240_title", "Subscription identification criteria match multiple records.");
        strings.put("2241_text", "An invalid set of identification parameters was provided.");
        strings.put("2241_title", "Invalid set of ID parameters provided.");
        strings.put("2242_text", "An updateAccountSubscription API call was made, with no fields to be updated.");
        strings.put("2242_title", "No fields given for update.");
        strings.put("2243_text",
                "Provided subscription identification criteria match with no records. No update was processed.");
        strings.put("2243_title", "Subscription identification criteria match no records.");
        strings.put("2261_text",
                "To use a Product parameter in the deleteAccountSubscription API call requires at least one of MSISDN, AccountID, and GroupID to be given.");
        strings.put("2261_title", "deleteAccountSubscriptions called with Product parameter but no ID parameter.");

        // Codes that share the same wording still have their own keys, so each resolves by its own
        // code.
        strings.put("2320_text",
                "Provided subscription identification criteria match with multiple records. Update not processed.");
        strings.put("2320_title", "Subscription identification criteria match multiple records.");
        strings.put("2321_text",
                "The updateConnectorSubscription API call requires a SubscriptionId or a ConnectorId parameter.");
        strings.put("2321_title", "Invalid set of ID parameters provided.");
        strings.put("2322_text", "An updateConnectorSubscription API call was made, with no fields to be updated.");
        strings.put("2322_title", "No fields given for update.");
        strings.put("2323_text",
                "Provided subscription identification criteria match with no records. No update was processed.");
        strings.put("2323_title", "Subscription identification criteria match no records.");

        strings.put("2361_text",
                "If the createPreProvisionedAccount API call is made with CE as product, a provisioning ID and ISP server brand ID must be provided.  If the product is anything else, a connector ID must be provided.");
        strings.put("2361_title", "createPreProvisionedAccount called with invalid parameters.");
        strings.put("2362_text",
                "Either the entered company name was not found in database, or the entered provisioning ID did not match an ISP company.");
        strings.put("2362_title", "Could not find a company using the parameters.");
        strings.put("2363_text", "ISP server brand ID not found in database.");
        strings.put("2363_title", "ISP server brand ID not found in database.");
        strings.put("2364_text", "The ISP server found for the input brand ID does not support the given product type.");
        // Split over two lines by formatting only; this is the single put for this title key.
        strings
                .put("2364_title", "The ISP server found for the input brand ID does not support the given product type.");

        strings.put("2431_text", "More than one account matching for update. Password can not be updated.");
        strings.put("2431_title", "changeAccountPassword matched more than one account.");
        strings.put("2432_text", "No accounts found matching for update. No password will be updated.");
        strings.put("2432_title", "changeAccountPassword matched no accounts.");
        strings.put("2433_text",
                "An error occurred when attempting to update the password, possibly caused by an invalid password.");
        strings.put("2433_title", "changeAccountPassword failed to update password.");

        strings.put("2601_text", "isValidConnectorId called with an ID that is already used.");
        strings.put("2601_title", "Connector ID already in use.");

        strings.put("2781_text", "runScript called with invalid parameters for specified SQL script.");
        strings.put("2781_title", "Invalid parameters for SQL script.");
        strings.put("2782_text", "runScript called for unknown SQL script.");
        strings.put("2782_title", "SQL script not found.");

        strings.put("2801_text", "Sending download link feature is not enabled in API.");
        strings.put("2801_title", "sendDownloadLink called when feature not enabled.");
        strings.put("2802_text", "Message request to SMS gateway failed.");
        strings.put("2802_title", "Message request to SMS gateway failed.");
        strings.put("2803_text", "A client could not be found for the given parameters.");
        strings.put("2803_title", "A client could not be found for the given parameters.");

        // Entries follow the string order of their keys. That is why "3000_text" to "3006_title"
        // come before "300_text": the character '6' sorts before '_'. Hashtable ignores this
        // order, but keeping it makes an existing key easy to find.
        strings.put("3000_text",
                "Mail test failed because the specified mail provider was not found.  You need to use POP3, IMAP, POP3S, IMAPS, SMTP or SMTPS as the provider");
        strings.put("3000_title", "Mail provider not found");
        strings.put("3001_text",
                "Mail test failed because the connection to the specified mail server failed.  Check your mailbox settings");
        strings.put("3001_title", "Connection failed");
        strings.put("3002_text",
                "Mail test failed because the connection to the specified mail server failed.  Check your mailbox settings");
        strings.put("3002_title", "Inbox not found");
        strings.put("3003_text",
                "Mail test failed because message search from the inbox failed.  Check your mailbox settings");
        strings.put("3003_title", "Inbox search failed");
        strings.put("3004_text", "Mail test failed of an invalid email address.  Check the email address given");
        strings.put("3004_title", "Invalid email address");
        strings.put("3005_text", "Attachment is over the maximum size.");
        strings.put("3005_title", "Attachment size is too big.");
        strings.put("3006_text", "The message body size is too big.");
        strings.put("3006_title", "Body size is too big.");
        // A value may use the same placeholder twice, as here with {0}; both occurrences refer to
        // the same argument index.
        strings
                .put("300_text",
                        "The attempt to sign in failed due to an invalid {0} and/or Password. Please check your {0} and Password and try again.");
        strings.put("300_title", "Sign in incorrect");
        strings
                .put("301_text",
                        "The attempt to sign in failed due to an invalid {0} and/or Password. Please check your {0} and Password and try again.");
        strings.put("301_title", "Sign in incorrect");
        strings
                .put("302_text", "The attempt to sign in failed due to an invalid {0}. Please check your {0} and try again.");
        strings.put("302_title", "User not found");
        strings
                .put(
                        "303_text",
                        "There are multiple registrations for the username you provided. Please check your {0} and Password and try again.");
        strings.put("303_title", "User not found");
        strings.put("304_text",
                "Settings for your mail server were not found. Please define your account details on the following screen.");
        strings.put("304_title", "Server not found");
        strings.put("305_text",
                "Login failed. Please provide your username to your email account if it is not the same as your email address.");
        strings.put("305_title", "Login failed");
        strings.put("306_text",
                "Authentication with this account has failed too many times. Please wait for unlocking or contact the administrator.");
        strings.put("306_title", "Account locked");
        strings.put("307_text",
                "This phone number has already been registered. Please confirm you have entered the correct phone number or contact your service provider for assistance.");
        strings.put("307_title", "Pre-provisioned account already exists");
        strings.put("308_text", "The connection has been redirected to a different server to provide better performance. Please retry the last action.");
        strings.put("308_title", "Redirected");
        strings.put("309_text", "The e-mail server is currently unavailable. Please try again later.");
        strings.put("309_title", "Login failed");
        // "3100_text" sorts between "309_title" and "310_text" by string order, which explains its
        // place here.
        strings.put("3100_text", "Mail test failed because an unknown error.  Check your mailbox settings");
        strings.put("3100_title", "Unknown error");
        strings.put("310_text", "Authentication with this account has failed too many times. Further logins have been prevented from the connector. Please wait for unlocking or contact the connector administrator to allow further login attempts.");
        strings.put("310_title", "Logins disabled");
        strings.put("311_text", "Click OK to check your {0} and Password/check your RSA token before trying again.");
        strings.put("311_title", "RSA Sign in incorrect");
        strings.put("312_text", "The client version you are using is not certified by this mail provider. Please contact your provider to obtain a certified client version.");
        strings.put("312_title", "Client is not certified for this ISP.");
        strings.put("313_text", "The OWA server address provided is not a valid web address. Please confirm the address and try again.");
        strings.put("313_title", "OWA Address - invalid");
        strings.put("314_text", "Your provider is available as a premium service. Please return to the list of providers and select again.");
        strings.put("314_title", "The given URL is not allowed.");
        strings.put("315_text", "The public key of the remote endpoint has changed. This may indicate an intrusion attempt. Data from remote endpoint was discarded.");
        strings.put("315_title", "Public key mismatch.");
        strings.put("316_text",
                "Relogin not possible. This indicates that the user cannot type in the new credentials to relogin to the service, but some other action is needed from the user");
        strings.put("316_title", "Relogin not possible");
        strings.put("317_text", "The server at the address you provided is not responding. OWA can't be used to access workplace emails if a VPN/SSL portal is used. Please choose OK to access your workplace email with the next connection option.");
        strings.put("317_title", "OWA Address - not responding");
        strings.put("318_text", "The server at the address you provided is not an OWA server. Please confirm your OWA server address and try again.");
        strings.put("318_title", "OWA Address - incorrect type");
        strings.put("319_text", "Your password has expired. Please change your password using your PC and try again using your new password.");
        strings.put("319_title", "Password expired");
        strings.put("320_text", "You have reached the limit of phones you can provision. Please contact your administrator.");
        strings.put("320_title", "Too many phones");
        strings
                .put("4001_text",
                        "Cannot connect to your Relaymail Out of Office(TM) email. The connection should be restored automatically; if the problem persists, contact your IT administrator for assistance.");
        strings.put("4001_title", "Connection problem");

        strings
                .put("4002_text",
                        "Cannot connect to your {0} email. The connection should be restored automatically; if the problem persists, contact {0} for assistance.");
        strings.put("4002_title", "Connection problem");
        strings.put("400_text", "The account update action you attempted failed. Please try again.");
        strings.put("400_title", "Updating failed");
        strings.put("5001_text", "The XML in RPC request was invalid.");
        strings.put("5001_title", "Malformed XML in RPC");
        strings.put("5002_text", "Internal error in XML RPC API has occurred. Please try again.");
        strings.put("5002_title", "Internal error in XML RPC API");
        strings.put("5003_text", "Invalid or missing parameters in the XML RPC request. Check parameters and their values.");
        strings.put("5003_title", "Invalid or missing parameters");
        strings.put("500_text", "Service could not save your data. please try again.");
        strings.put("500_title", "Database Error");
        strings.put("501_text", "Organization with this name already exists. Please select a different name.");
        strings.put("501_title", "Organization alrady exists");
        strings.put("502_text", "The connector ID you specified is already in use. Please select a different one.");
        strings.put("502_title", "Name already in use");
        strings.put("503_text", "The user name you specified is already in use. Please select a different user name.");
        strings.put("503_title", "Username already in use");
        strings.put("504_text", "This user already exists.");
        strings.put("504_title", "User already exists");
        strings
                .put("505_text",
                        "The pre-provisioned account you tried to create already exists. This existing account has to be removed by the Connector administrator before adding a new one.");
        strings.put("505_title", "Pre-provisioned account already exists");
        strings.put("506_text", "You do not have sufficient access rights to perform this operation.");
        strings.put("506_title", "Access denied");
        strings.put("507_text",
                "Subscription for Relaymail (beta) has been expired. Please visit http://community.example to renew your subscription.");
        strings.put("507_title", "Unable to sign in");
        strings.put("508_text", "Your subscription for Relaymail (beta) does not allow adding more accounts. Please visit http://community.example to upgrade your subscription.");
        strings.put("508_title", "Unable to sign in");
        strings.put("509_text", "Please visit http://community.example to subscribe to Relaymail (beta).");
        strings.put("509_title", "Unable to sign in");
        strings.put("510_text", "We encountered a problem with the SSL certificate on this site.");
        strings.put("510_title", "Certificate Issue");
        strings.put("511_text", "Given URL does not belong to a valid Outlook Web Access service. Please check the URL and try again.");
        strings.put("511_title", "Invalid service address");
        strings
                .put("512_text",
                        "This URL is preconfigured. Please return to the list of preconfigured providers and select your provider from the list.");
        strings.put("512_title", "Access denied");

        // Namespace entries start here, keyed "<identifier>.isp.<name>" or
        // "<identifier>.mail.<name>". getString with an identifier and a name such as
        // "folder.inbox" inserts "isp." itself, so it reaches these ".isp." keys even though the
        // caller never writes "isp.".
        strings.put("aim.isp.disclaimer.defaultbutton", "OK");
        strings
            .put(
                "aim.isp.disclaimer.text",
                "AOL Mobile Terms: \nBy using AOL Mobile, you electronically are agreeing to the terms of the AOL Mobile Terms of Use at \nhttp://wap.aol.com/portal/jsp/term.jsp \nand our Privacy Policy at \nhttp://wap.aol.com/portal/jsp/privacypolicy.jsp \nWe provide AOL Mobile AS IS. We do not charge you to use AOL Mobile; however, standard carrier text messaging and data rates may apply. Please check your wireless plan. The AOL Mobile Terms of Use and Privacy Policy can be reviewed on the web at \nhttp://mobile.aol.com/tos.");
        strings.put("aim.isp.disclaimer.textcancel", "Cancel");
        strings.put("aim.isp.disclaimer.textok", "OK");
        strings.put("aim.isp.folder.drafts", "Drafts");
        strings.put("aim.isp.folder.inbox", "Inbox");
        strings.put("aim.isp.folder.outbox", "Outbox");
        strings.put("aim.isp.folder.saved", "Saved Mail");
        strings.put("aim.isp.folder.sent", "Sent");
        strings.put("aim.isp.folder.spam", "Spam");
        strings.put("aim.isp.folder.trash", "Trash");
        strings.put("aim.isp.menu.compose", "Compose");
        strings.put("aim.isp.menu.receive", "Receive Email");
        strings.put("aim.isp.menu.send", "Send Email");
        // Flags of this kind are stored as the strings "0" or "1", which the trailing comments
        // read as false and true. Turning them into booleans is left to the reader.
        strings.put("aim.isp.save.password.on.device", "0");  //false
        // The ".mail." keys are reached by asking getString for names that begin with "mail.",
        // such as "mail.folder.inbox". The inserted "isp." then looks for
        // "<identifier>.isp.mail.folder.inbox", which is not stored, so the ".mail." value stands.
        strings.put("aim.mail.folder.drafts", "Drafts");
        strings.put("aim.mail.folder.inbox", "Inbox");
        strings.put("aim.mail.folder.outbox", "Outbox");
        strings.put("aim.mail.folder.saved", "Saved Mail");
        strings.put("aim.mail.folder.sent", "Sent");
        strings.put("aim.mail.folder.spam", "Spam");
        strings.put("aim.mail.folder.trash", "Trash");
        // Values like this one use the words "true" or "false", unlike the "0"/"1" flags above, so
        // each key's reader must expect the form stored for it.
        strings.put("aim.mail.inbox.background.white", "true");
        strings.put("aim.mail.save.prompt", "A copy of your email has been saved on this device only.");
        // Numeric settings are stored as decimal strings; this table does not fix their unit.
        strings.put("aim.sync.idle.timeout.value", "240");

        // A credentials_page key is reached only through the namespaced layer. No plain
        // "credentials_page.…" key is stored, so a namespace without one gets its own namespaced
        // marker back.
        strings.put("aol.credentials_page.lb.user_name", "Screen Name");
        strings.put("aol.isp.disclaimer.defaultbutton", "OK");
        strings
            .put(
                "aol.isp.disclaimer.text",
                "AOL Mobile Terms: \nBy using AOL Mobile, you electronically are agreeing to the terms of the AOL Mobile Terms of Use at \nhttp://wap.aol.com/portal/jsp/term.jsp \nand our Privacy Policy at \nhttp://wap.aol.com/portal/jsp/privacypolicy.jsp \nWe provide AOL Mobile AS IS. We do not charge you to use AOL Mobile; however, standard carrier text messaging and data rates may apply. Please check your wireless plan. The AOL Mobile Terms of Use and Privacy Policy can be reviewed on the web at \nhttp://mobile.aol.com/tos.");
        strings.put("aol.isp.disclaimer.textcancel", "Cancel");
        strings.put("aol.isp.disclaimer.textok", "OK");
        strings.put("aol.isp.folder.deleted", "Deleted");
        strings.put("aol.isp.folder.drafts", "Drafts");
        strings.put("aol.isp.folder.inbox", "Inbox");
        strings.put("aol.isp.folder.outbox", "Outbox");
        strings.put("aol.isp.folder.saved", "Saved Mail");
        strings.put("aol.isp.folder.sent", "Sent Mail");
        strings.put("aol.isp.folder.spam", "Spam");
        strings.put("aol.isp.menu.compose", "Write");
        strings.put("aol.isp.menu.mark_unread", "Keep as New");
        strings.put("aol.isp.menu.receive", "Receive Email");
        strings.put("aol.isp.menu.send", "Send Email");
        strings.put("aol.isp.save.password.on.device", "0"); //false
        strings.put("aol.mail.folder.deleted", "Deleted");
        strings.put("aol.mail.folder.drafts", "Drafts");
        strings.put("aol.mail.folder.inbox", "Inbox");
        strings.put("aol.mail.folder.outbox", "Outbox");
        strings.put("aol.mail.folder.saved", "Saved Mail");
        strings.put("aol.mail.folder.sent", "Sent Mail");
        strings.put("aol.mail.folder.spam", "Spam");
        strings.put("aol.mail.inbox.background.white", "true");
        strings.put("aol.mail.save.prompt", "A copy of your email has been saved on this device only.");
        // Only some namespaces have a signature key. For the others getString returns the marker,
        // which getStringOrDefault can replace with a default.
        strings.put("aol.settings.mail.signature", "--- Sent with Relaymail - the new generation of mobile messaging");
        strings.put("aol.sync.idle.timeout.value", "240");

        strings.put("cox.credentials_page.empty_multiserver_service", "Please select state.");
        strings.put("cox.credentials_page.lb.user_name", "User Name");
        strings.put("cox.credentials_page.server_selection_text", "Select state");
        // credentials_page.type holds a number as text: "2" here, and "0" and "1" in later
        // namespaces. How it is interpreted is up to whoever reads it.
        strings.put("cox.credentials_page.type", "2");
        strings.put("cox.isp.folder.drafts", "Drafts");
        strings.put("cox.isp.folder.inbox", "Inbox");
        strings.put("cox.isp.folder.outbox", "Outbox");
        strings.put("cox.isp.folder.sent", "Sent");
        strings.put("cox.isp.save.password.on.device", "0"); //false

        strings.put("gmail.credentials_page.lb.user_name", "User name");
        strings.put("gmail.isp.disclaimer.defaultbutton", "Accept");
        strings.put("gmail.isp.disclaimer.textcancel", "Decline");
        strings.put("gmail.isp.disclaimer.textok", "Accept");
        strings.put("gmail.isp.folder.drafts", "Drafts");
        strings.put("gmail.isp.folder.inbox", "Inbox");
        strings.put("gmail.isp.folder.outbox", "Outbox");
        strings.put("gmail.isp.folder.sent", "Sent");
        // Limits like this one sit under ".isp.mail.", so asking getString for
        // "mail.sync_maxdays_limit" with this namespace finds them through the inserted "isp."
        // segment.
        strings.put("gmail.isp.mail.sync_maxdays_limit", "30");
        strings.put("gmail.isp.save.password.on.device", "0"); //false
        strings.put("gmail.settings.mail.signature", "--- Sent with Relaymail - the new generation of mobile messaging");

        // Icons

        strings.put("icon_aInfo.png", "3");
        // Icon ids are decimal strings that getIconId parses with Integer.parseInt. Every key
        // already has the "icon_" prefix and ".png" suffix that getIconId adds, and must keep that
        // form to be found.
        strings.put("icon_access_control.png", "0");
        strings.put("icon_addAcct.png", "1");
        strings.put("icon_aim.png", "2");
        strings.put("icon_aol.png", "4");
        strings.put("icon_attachment-col.png", "5");
        strings.put("icon_brand.png", "6");
        strings.put("icon_calendar.png", "7");
        strings.put("icon_contact.png", "8");
        strings.put("icon_contacts.png", "9");
        strings.put("icon_days.png", "10");
        strings.put("icon_email.png", "11");
        strings.put("icon_email_read.png", "12");
        strings.put("icon_email_unread.png", "13");
        strings.put("icon_emmediesse.png", "14");
        strings.put("icon_epost.png", "15");
        strings.put("icon_error.png", "16");
        strings.put("icon_fastweb.png", "17");
        strings.put("icon_folder-draft.png", "18");
        strings.put("icon_folder-inbox.png", "19");
        strings.put("icon_folder-outbox.png", "20");
        strings.put("icon_folder-sent.png", "21");
        strings.put("icon_folder.png", "22");
        strings.put("icon_forwarded.png", "23");
        strings.put("icon_general_kansas.png", "24");
        // getIconId falls back to this entry for any unknown icon, so it must stay present and
        // parseable.
        strings.put("icon_generic_isp.png", "25");
        strings.put("icon_gmail.png", "26");
        strings.put("icon_imapisp1.png", "27");
        strings.put("icon_imapisp2.png", "28");
        strings.put("icon_importance_high.png", "29");
        strings.put("icon_importance_low.png", "30");
        // Keys are in string order, which puts "icon_inSync.png" before "icon_inet.png" because
        // 'S' sorts before 'e'. The values do not follow key order.
        strings.put("icon_inSync.png", "32");
        strings.put("icon_inet.png", "31");
        strings.put("icon_meeting_accepted.png", "33");
        strings.put("icon_meeting_canceled.png", "34");
        strings.put("icon_meeting_request.png", "35");
        strings.put("icon_meeting_tentative.png", "36");
        strings.put("icon_mobilemail.png", "37");
        strings.put("icon_msn.png", "38");
        strings.put("icon_newmail.png", "39");
        strings.put("icon_next.png", "40");
        strings.put("icon_notPushing.png", "41");
        strings.put("icon_paused.png", "42");
        strings.put("icon_phone.png", "43");
        strings.put("icon_push.png", "44");
        strings.put("icon_receiving.png", "45");
        strings.put("icon_reply.png", "46");
        strings.put("icon_reply_and_forward.png", "47");
        strings.put("icon_search.png", "48");
        strings.put("icon_settings.png", "49");
        strings.put("icon_terra.png", "50");
        strings.put("icon_tiscali.png", "51");
        strings.put("icon_work.png", "52");
        strings.put("icon_yahoo.png", "53");

        strings.put("msn.credentials_page.lb.user_name", "Email Address");
        strings.put("msn.credentials_page.server_selection_text", "Select service");
        strings.put("msn.credentials_page.type", "0");
        strings.put("msn.isp.disclaimer.default.privacy_url", "http://privacy.microsoft.com/en-us/fullnotice.aspx");
        strings.put("msn.isp.disclaimer.default.tou_url", "http://tou.live.com/en-us/default.aspx");
        strings.put("msn.isp.disclaimer.defaultbutton", "Accept");
        // This disclaimer text has {0} and {1} slots and is stored unformatted, like the error
        // texts.
        strings
            .put(
                "msn.isp.disclaimer.text",
                "In addition to the agreement you have with network operator and the provisions contained in network operator's privacy policy, your use of Windows Live is subject to the Windows Live Terms of Use located at {0} and the Windows Live Privacy Statement located at {1}. By pressing the 'Accept' key below, you hereby accept such Windows Live Terms of Use and Privacy Statement and acknowledge that you are aware of and have had an opportunity to fully review them at the URLs referenced above.");
        strings.put("msn.isp.disclaimer.textcancel", "Decline");
        strings.put("msn.isp.disclaimer.textok", "Accept");
        strings.put("msn.isp.folder.deleted", "Deleted");
        strings.put("msn.isp.folder.drafts", "Drafts");
        strings.put("msn.isp.folder.inbox", "Inbox");
        strings.put("msn.isp.folder.outbox", "Outbox");
        strings.put("msn.isp.folder.saved", "Saved Mail");
        strings.put("msn.isp.folder.sent", "Sent");
        strings.put("msn.isp.mail.sync_max_messages", "50");
        // This is the only "save.password.on.device" entry in the table stored as "1"; every other
        // namespace stores "0".
        strings.put("msn.isp.save.password.on.device", "1"); //true
        strings.put("msn.settings.mail.signature", "--- Sent with Relaymail - the new generation of mobile messaging");

        // A namespace can be as small as two keys. Any other name asked for under it falls through
        // to the plain key and, if that is also missing, to the marker.
        strings.put("owa.isp.mail.sync_max_messages", "100");
        strings.put("owa.isp.save.password.on.device", "0"); //false

        strings.put("rr.credentials_page.lb.user_name", "User Name");
        strings.put("rr.credentials_page.server_selection_text", "Complete your email address");
        // Another credentials_page.type value, here "1"; like the others it is returned as text,
        // not as a number.
        strings.put("rr.credentials_page.type", "1");
        strings.put("rr.isp.folder.drafts", "Drafts");
        strings.put("rr.isp.folder.inbox", "Inbox");
        strings.put("rr.isp.folder.outbox", "Outbox");
        strings.put("rr.isp.folder.sent", "Sent");
        strings.put("rr.isp.save.password.on.device", "0"); //false

        strings.put("terra.credentials_page.lb.user_name", "Email");
        strings.put("terra.isp.disclaimer.defaultbutton", "Ok");
        strings
            .put(
                "terra.isp.disclaimer.text",
                "You can access your Terra service if the Terra administrator has enabled the access for you. Next, you need to tell the email address associated with the service as well as the service password.");
        strings.put("terra.isp.disclaimer.textcancel", "Cancel");
        strings.put("terra.isp.disclaimer.textok", "Ok");
        strings.put("terra.isp.folder.drafts", "Drafts");
        strings.put("terra.isp.folder.inbox", "Inbox");
        strings.put("terra.isp.folder.outbox", "Outbox");
        strings.put("terra.isp.folder.sent", "Sent");
        // The trailing comment gives the intended meaning of "0"; the stored value is still the
        // string, not a boolean.
        strings.put("terra.isp.save.password.on.device", "0"); // false
        strings.put("terra.settings.mail.signature", "--- Sent with Relaymail - the new generation of mobile messaging");

        strings.put("work.isp.folder.drafts", "Drafts");
        strings.put("work.isp.folder.inbox", "Inbox");
        strings.put("work.isp.folder.outbox", "Outbox");
        strings.put("work.isp.folder.sent", "Sent");
        // This namespace stores only ".isp." folder and flag keys, so any other name under it
        // resolves through the plain key or returns the marker.
        strings.put("work.isp.save.password.on.device", "0"); // false

        strings.put("yahoo.credentials_page.lb.user_name", "Yahoo ID");
        strings.put("yahoo.isp.folder.drafts", "Drafts");
        strings.put("yahoo.isp.folder.inbox", "Inbox");
        strings.put("yahoo.isp.folder.outbox", "Outbox");
        strings.put("yahoo.isp.folder.sent", "Sent");
        strings.put("yahoo.isp.save.password.on.device", "0"); // false
        // This is the last put. Because populate re-puts every key on each call, an entry added or
        // changed here takes effect on the next lookup, including after clear.
        strings.put("yahoo.settings.mail.signature", "--- Sent with Relaymail - the new generation of mobile messaging");
        // CHECKSTYLE:ON
    }
}

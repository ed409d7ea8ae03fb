/*
 * Reacts to negative acknowledgements and status packets from an endpoint, both of which find the
 * account from the store in ClientCore by the version part of the packet's source address.
 * handleNack first acts on a few error codes that need immediate action, and several of these
 * return at once. Codes that fall through are then judged by the account's current status, where 3
 * and 6 get their own handling. handleStatus marks every service of the account active and sets
 * its endpoint state to 1.
 */
package unnamed;

/**
 * Helper class for receiving Endpoint connection status updates.
 */
public final class ConnectorStatusHandler {

    public final void handleNack(final PacketHeader command, final byte errorCode) {
        final AccountList store = ClientCore.getStore();

        // Accounts are keyed by the version of the source address; a nack for an unknown account
        // is dropped silently.
        Account account = store.getAccount(command.getSourceAddress().getVersion());
        if (account == null) {
            return;
        }

        // Codes 25 and 67 always return here, and so does 16 when the opcode is 5; codes 69, 49,
        // 16 with any other opcode, and all unlisted codes go on to the status-based checks below.
        switch (errorCode) {
        case 69:
            Log.warn("Received nack " + errorCode + ", key renewal required.");
            break;
        case 25:
            // Relogin required
            if (account.address != null && !account.isBusy()) {
                Log.error("Client account " + account.accountName + " relogin required, unable to route data");
                Log.info("From:" + command.getSourceAddress() + " current:" + account.address);
                account.setAccountStatus((byte) 4);
                UniqueId address = new UniqueId(account.address);
                address.clearVersion((byte) 0);
                if (account.getListener() != null) {
                    account.getListener().applyStyle(address);
                }
                return;
            }
            Log.error("Error, account " + account.accountName + " with null address received Z7_TRANSPORT_NACK_RELOGIN_REQUIRED");
            return;
        case 49:
            Log.fatal("TODO - reauthenticate code missing.");
            break;
        case 16:
            // Opcode 5 only marks the account down with 2 and returns, so none of the
            // connection-lost logging or user message below happens.
            if (command.getOpCode() == 5) {
                account.markDown((byte) 2);
                return;
            }

            Log.fatal("Connection to " + command.getSourceAddress() + " lost" + " endpointStatus:" + account.endpointState);
            UiController.log(4096, MessageFormatter.formatTemplate("The connector for account {0} isn't online, please check your connector", new String[] {account.accountName}));
            break;
        case 67:
            Log.error("Client account " + account.accountName + " subscription has expired, unable to route data");
            account.setAccountStatus((byte) 6);
            account.setOnline(false);
            return;
        default:
            break;
        }

        // Read after the first switch, but every case there that changes the status has already
        // returned, so this is the status the account had when the nack arrived.
        final byte status = account.accountStatus;

        // Both groups below set the account offline and return, and they differ only in the logged
        // message; any other code in status 3 falls through to the opcode check at the end.
        if (status == 3) {
            switch (errorCode) {
            case 16:
            case 48:
            case 49:
            case 50:
                Log.warn("Received nack: " + errorCode + " for packet, flagging account " + account.accountName
                        + " connection as down, leaving pending data as is");

                account.setOnline(false);
                return;
            case 18:
            case 19:
            case 23:
            case 26:
            case 66:
            case 68:
                Log.warn("Received nack: " + errorCode + " for packet, flagging account "
                        + account.accountName + " connection as down and timing out all pending data");
                account.setOnline(false);
                return;
            default:
                break;
            }
        }
        else if (status == 6) {
            // Subscription expired: any other command code brings the account back online
            switch (command.getOpCode()) {
            case 2:
            case 3:
            case 7:
                break;
            default:
                account.setAccountStatus((byte) 3);
                account.setOnline(true);
                return;
            }

        }

        // Reached when the status is neither 3 nor 6, when a status-3 code is unlisted, or when a
        // status-6 nack has opcode 2, 3 or 7; only opcode 2 is logged, and nothing else changes.
        if (command.getOpCode() == 2) {
            Log.warn("Received nack: " + errorCode + " for packet for account "
                    + account.accountName + ", ignoring for now");
        }
    }

    /**
     * The lookup result is logged before the null check, so an unknown account is still logged and
     * then ignored.
     */
    public final void handleStatus(final PacketHeader command) {
        final AccountList store = ClientCore.getStore();

        Account account = store.getAccount(command.getSourceAddress().getVersion());
        Log.info("Status message received from " + command.getSourceAddress()
                + " for account #" + command.getSourceAddress().getVersion() + "" + " ("
                + account + ")");

        if (account != null) {
            if (account.services != null) {
                int[] serviceIds = account.services.getKeys();
                if (serviceIds != null) {
                    for (int i = 0; i < serviceIds.length; i++) {
                        BaseService service = account.getServiceEntry(serviceIds[i]);
                        service.setActive(true);
                    }
                }
            }
            // Set even when the account has no services or its key list is null.
            account.setEndpointState((byte) 1);
        }
    }
}

/*
 * Handles the callbacks and remote commands for account provisioning and login, and runs the
 * service setup that follows a successful provisioning login. provisionAccount builds a request
 * record and submits either an endpoint registration or a service lookup. onResult reacts to each
 * finished task by its type: it updates the account, chains follow-up tasks (23 to 24 or 22, then
 * 24 to 22, then 22 to the login task 10), or reports failures through the FlagListener callback
 * and a queued notice. After a provisioning login, prepareServices, promptNextService and
 * onFlagChanged step through the active services one at a time, asking about the calendar, and
 * commitServices then activates the chosen services. These steps share currentAccount,
 * activatedServices, serviceIterator and calendarPromptShown.
 */
package unnamed;

import java.util.Vector;

public final class ProvisioningContentHandler extends BaseTask implements CallbackListener, FlagListener {

    /**
     * Snapshot of the stored accounts taken by wipeDevice; it is still walked after the store is
     * cleared, to send a sync reset for each account.
     */
    private Bundle accounts;
    /**
     * Account being provisioned; set by provisionAccount and used by onResult whenever the task
     * carries a record under key 1, and by the service prompts.
     */
    public Account currentAccount;
    private ConnectionManager sessionManager;
    /**
     * Reset by each prepareServices call, so the calendar conflict dialog is shown at most once
     * per provisioning; the second positive answer for 257 then moves the calendar over.
     */
    private boolean calendarPromptShown = false;
    /**
     * Services chosen for activation; 261 and 256 are added without asking, and the rest only
     * after a positive answer in onFlagChanged.
     */
    private Bundle activatedServices;
    /**
     * Cursor over the services still to be asked about, shared by promptNextService and
     * onFlagChanged; each answer advances it by one.
     */
    private Enumerator serviceIterator;
    /**
     * Receives outcome flags (2 to 7) by id; only the case-10 success path checks it for null, and
     * commitServices sets it back to null once login is done.
     */
    private FlagListener callback;

    public ProvisioningContentHandler(final ActivityTrackingConnection connection, final ConfigStore store, int taskId, ConnectionManager sessionManager) {
        super(connection, store, taskId);
        this.sessionManager = sessionManager;
    }

    public final void setCallback(final FlagListener callback) {
        this.callback = callback;
    }

    @Override
    public final void reportError(final ServiceException error) {
        // reportError and reportFailure both end the registration by passing the error to the
        // session manager.
        sessionManager.relayRegistrationDone(error);
    }

    @Override
    public final void reportFailure(final ServiceException error) {
        sessionManager.relayRegistrationDone(error);
    }

    @Override
    public final void handleSyncResult(final Object taskId, final ServiceException error, final Record params) {
        // Callback task
        if (error == null) {
            // Key 36 holds the user info and key 27 the service bundle; resources are fetched
            // before the screen is shown.
            Bundle userInfo = ((Bundle) params.get(36));
            Bundle serviceBundle = ((Bundle) params.get(27));
            ClientCore.getDataHandler().fetchResources(userInfo);
            UiController.showScreen(serviceBundle, userInfo);
        }
        // Completion is reported whether or not there was an error, with no result object.
        TaskScheduler.completeTask(taskId, error, null);
    }

    @Override
    public final void forwardResult(final Object taskId, final ServiceException error, final Record response) {
        // Delegated Task Completion
        TaskScheduler.completeTask(taskId, error, response);
    }

    @Override
    public final void completeResult(final Object taskId, final ServiceException error) {
        TaskScheduler.completeTask(taskId, error, null);
    }

    @Override
    public final void sendLoginResult(final Object taskId, final UniqueId serviceAddress, final ServiceException error, final Bundle activatedServices, final Record syncSettings, final boolean shortConnection) {
        // Login finished
        Task task = TaskScheduler.getInstance().findTask(taskId);
        // Slot 10007 holds either the error or a three-element array of short-connection flag,
        // activated services and sync settings, which onResult case 10 unpacks by position.
        if (error != null) {
            task.put(10007, error);
        } else {
            task.put(10007, new Object[]{(shortConnection) ? BoolValue.TRUE : BoolValue.FALSE, activatedServices, syncSettings});
        }
        // Stored in both cases, because onResult also reads it on a MAIL_SEND error to redirect
        // the login.
        task.put(10003, serviceAddress);
        // A FAILED result sends onResult into its error branch, where the error is read back from
        // 10007.
        TaskScheduler.finishTask(task, (error != null) ? Z7Result.FAILED : Z7Result.NONE);
    }

    @Override
    public final void onMarketingMailCallback(final ServiceException error) {
        Log.fatal("TODO marketing mail callback");
        // Flag 3 reports the marketing mail outcome, true when no error came back.
        callback.onFlagChanged(3, error == null);
    }

    public final void relogin(UniqueId sourceAddress, final UniqueId serviceAddress, final boolean silent, final ServiceException error) {
        Log.info("Relogin " + sourceAddress + "->" + serviceAddress + " silent:" + silent + " error:" + error);
        // The version byte of the service address serves as the local account id, as in
        // recoverFullData.
        Account currentAccount = ClientCore.getStore().findAccount(serviceAddress.getVersion());

        if (SupportedTypeCheck.isSupportedType(sourceAddress)) {
            Log.info("Ignoring sourceAddress");
            sourceAddress = currentAccount.address;
        }
        AccountList.refreshAccount(currentAccount);

        // A silent relogin for a busy account is dropped, so repeated silent relogins do not queue
        // a second login.
        if (currentAccount.isBusy() && silent) {
            Log.info("Already processing relogin");
            return;
        }

        // A MAIL_MOVE error only sets status 7, and no login is submitted.
        if (error != null && error.code.equals(ResultCode.MAIL_MOVE)) {
            currentAccount.setAccountStatus((byte) 7);
            return;
        }

        // Only silent relogins can reach the login submission; a non-silent one sets status 4, and
        // a silent one with a LOGIN error shows a warning instead.
        if (!silent) {
            currentAccount.setAccountStatus((byte) 4);
            return;
        } else if (silent && error != null && error.code.equals(ResultCode.LOGIN)) {
            UiController.showSelfSignedWarning(currentAccount);
            return;
        }

        // Busy is set and saved before the submission, so a silent relogin arriving meanwhile
        // stops at the busy check; onResult clears busy on cancel or failure.
        currentAccount.address = sourceAddress;
        currentAccount.setBusy(true);
        ClientCore.getStore().saveAccount(currentAccount);
        TaskScheduler.submitLogin(currentAccount);
    }

    /**
     * Each rename is saved and followed by a fresh login submission.
     */
    public static void setAccountName(final Account account, final String displayName) {
        account.displayName = displayName;
        ClientCore.getStore().saveAccount(account);
        TaskScheduler.submitLogin(account);
    }

    public final void relayChallengeInvalid(final ServiceException error) {
        Log.fatal("relayChallengeInvalidCallback " + error);
        ClientCore.getConnection().disconnect();
    }

    @Override
    public final void forwardSettingsResult(final Object ref, final ServiceException error, final Record result) {
        TaskScheduler.completeTask(ref, error, result);
    }

    @Override
    public final void forwardStringResult(final Object ref, final ServiceException error, String result) {
        TaskScheduler.completeTask(ref, error, result);
    }

    protected final void wipeDevice(final PacketHeader cmd) {
        Log.warn("Wiping device");
        // The wipe goes ahead only if the command's destination matches a stored account address;
        // any other command is ignored.
        accounts = ClientCore.getStore().getAccounts();
        boolean belonging = false;
        for (int x = 0; x < accounts.size(); x++) {
            Account acc = (Account) accounts.get(x);
            if (acc.address.equals(cmd.getDestinationAddress())) {
                belonging = true;
                break;
            }
        }
        if (!belonging) {
            return;
        }
        // delete everything concerning
        UiController.log(128, "Clearing Data!");
        UiController.repaintCurrent();
        // The store is cleared first, while the local snapshot still lists the accounts to reset.
        ClientCore.getStore().clearAccounts();
        Enumerator ens = accounts.enumerate();
        ConnectionManager connection = ClientCore.getConnection();
        // The connection is marked closing before the per-account resets are sent, and it is
        // disconnected only after all of them have been issued.
        connection.markClosing();
        while (ens.hasNext()) {
            Account acc = (Account) ens.next();
            ClientCore.getMessageHandler().sendSyncReset((byte) acc.accountId, null, null, acc.address);
        }
        connection.disconnect();
        ClientCore.shutdownInternal(false, false);
    }

    protected final void setMsisdn(final PacketHeader cmd, final Record params) {
        Log.info("MSISDN set command received: " + cmd + " ARGS: " + params);
        String result = null;
        ServiceException error;
        // Key 1 holds a validation error; only without it is the number read from key 26, and on
        // error null is passed on.
        if ((error = params.getSequence(1)) == null) {
            result = params.getString(26, null);
        } else {
            Log.warn("MSISDN Validation failed with error: " + error);
        }
        ClientCore.getInstance().setMsisdn(result);
    }

    protected final void recoverFullData(final PacketHeader cmd, final Object taskId, final Record result) {
        UniqueId srcAddress = cmd.getSourceAddress();
        byte accountId = srcAddress.getVersion();
        // Key 76 selects the content; 0 means all. With 257, only the calendar is reset (if its
        // state is 1). With 0, mail and calendar are reset and all settings are resent.
        short contentId = result.getShort(76, (short) 0);
        Account acc;
        if ((acc = ClientCore.getStore().findAccount(accountId)) != null) {
            // do the recovery
            Log.warn("Full data recovery for account " + accountId + ((contentId != 0) ? " content " + contentId : ""));
            // mail
            if ((contentId == 0 || contentId == 256)
                && acc.getServiceState((short) 256) == 1) {
                Log.info("Doing reset for mail");
                BaseService ss = acc.getServiceEntry(256);
                // The service is reset, its sync cancelled, its last sync set to 0 and its syncer
                // reset, so the next sync starts from nothing.
                ss.reset();
                ss.getSyncState().cancel();
                ss.getSyncState().setLastSync(0);
                ss.getSyncer().resetSync();
            }
            // calendar
            if ((contentId == 0 || contentId == 257)
                && acc.getServiceState((short) 257) == 1) {
                Log.info("Doing reset for calendar");
                BaseService ss = acc.getServiceEntry(257);
                ss.reset();
                ss.getSyncState().cancel();
                ss.getSyncState().setLastSync(0);
                ss.getSyncer().resetSync();
            }
            // resend all settings
            if (contentId == 0) {
                Log.info("Sending all settings for account " + acc.accountName + " (id=" + accountId + ")");
                acc.serviceBinding.sendSettings(true, false);
                acc.serviceBinding.flushSettings();
            }
            // The reply for taskId is sent only when the account exists; an unknown id is only
            // logged.
            TaskScheduler.sendRequestWithResult(taskId, cmd);
        } else {
            Log.error("Full data recovery received for unknown local id:" + accountId);
        }
    }

    public final int provisionAccount(final Record info) {
        final Record provisioningInfo = new Record();
        // Works on a copy, so this method writes nothing into the caller's record.
        provisioningInfo.putAll(info);
        // Key 38 is copied to 22, which is compared below with "default.voicemail".
        provisioningInfo.put(22, provisioningInfo.get(38));
        final short accountType = provisioningInfo.getShort(10, (short) 1);
        // Without key 1052675, the brand (key 49) is forced to "work" for account types 0, 1 and 3
        // (1 when the key is missing) or when no brand is given; for example, type 2 with brand
        // "x" keeps "x".
        if (provisioningInfo.get(1052675) == null && (accountType == 0 || accountType == 3 || accountType == 1 || provisioningInfo.getString(49, null) == null)) {
            Log.info("WORK BRAND:" + provisioningInfo.getString(49, null));
            provisioningInfo.put(49, "work");
        }

        // The account is named by its user name (key 20), which tells apart two accounts of one
        // provider; a name not in the store starts a new account.
        currentAccount = ClientCore.getStore().findAccount(provisioningInfo.getString(20, null));
        // The store's account id goes into key 54, and key 82 is set to true.
        provisioningInfo.put(54, new Integer(currentAccount.accountId));
        provisioningInfo.put(82, DateUtils.toBooleanObject(true));
        // With key 1052675 present, keys 15, 12 and 20 are overwritten from 1052679, 1052676 and
        // 1052685 and the brand is emptied; key 20 changes only after the account lookup has used
        // it.
        if (provisioningInfo.get(1052675) != null) {
            provisioningInfo.put(15, provisioningInfo.get(1052679));
            provisioningInfo.put(12, provisioningInfo.get(1052676));
            provisioningInfo.put(20, provisioningInfo.get(1052685));
            provisioningInfo.put(49, "");
        }
        // The voicemail endpoint is registered directly; anything else starts with a service
        // lookup. The caller gets the submission's return value.
        if (provisioningInfo.getString(22, "").equals("default.voicemail")) {
            return TaskScheduler.submitRegisterEndpoint(provisioningInfo);
        }
        return TaskScheduler.submitLookupService(provisioningInfo);
    }

    public final void onResult(final Task task, final Z7Result resultCode) {
        Log.info("ClientCoreProvisioningContentHandler notified with task " + task + " result:" + resultCode);
        // A record under key 1 marks a provisioning flow that works on currentAccount; without it,
        // key 1 of the task holds an existing Account being logged in again.
        Record record = task.getRecord(1);

        if (resultCode.equals(Z7Result.NONE)) {
            switch (task.getType()) {
                case 10:
                    final UniqueId serviceAddress = (UniqueId) task.get(10003);
                    Account acc = null;
                    if (record != null) {
                        acc = currentAccount;
                    } else {
                        acc = (Account) task.get(1);
                    }
                    // Status 5 means the user cancelled, so only busy is cleared and the login
                    // result is ignored.
                    if (acc.accountStatus == 5) {
                        Log.info("User cancel the login process for " + acc.accountName);
                        acc.setBusy(false);
                        return;
                    }
                    acc.setAccountStatus((byte) 2);
                    if (!acc.address.equals(serviceAddress)) {
                        acc.updateAddress(serviceAddress);
                    }
                    Log.info("Account login address: " + serviceAddress);
                    if (record != null) {
                        // The address is split into keys 30, 16 and 17 and read back below to
                        // rebuild currentAccount.address.
                        record.put(30, new Short((short) serviceAddress.getVersion()));
                        record.put(16, new Integer(serviceAddress.getHigh()));
                        record.put(17, new Integer(serviceAddress.getTail()));
                        Log.info("Account login successfull " + serviceAddress);
                        // Unpacks the array stored by sendLoginResult: short-connection flag,
                        // active services and per-service parameters.
                        final Object[] retObj = (Object[]) task.get(10007);
                        record.put(66, retObj[0]);
                        final Bundle activeSvcList = (Bundle) retObj[1];
                        final Record inConsistentParameters = (Record) retObj[2];
                        record.put(54, new Integer(currentAccount.accountId));
                        currentAccount.locale = record.getString(49, "work");
                        currentAccount.stateIndex = record.getInt(50, 1);
                        currentAccount.errorCode = record.getShort(10, (short) 1);
                        int high = record.getInt(16, -1);
                        int tail = record.getInt(17, -1);
                        byte version = (byte) record.getShort(30, (short) 0);
                        currentAccount.address = new UniqueId(high, tail, version);
                        currentAccount.userAgent = record.getString(38, "");
                        currentAccount.activeServiceId = record.getInt(34, -1);
                        // Without key 34, the service id is taken from the first nested record
                        // under key 46, if there is one.
                        if (currentAccount.activeServiceId == -1) {
                            Bundle nested = ((Bundle) record.get(46));
                            if (nested != null && nested.size() != 0) {
                                Enumerator enmr = nested.enumerate();
                                Record nestedRecord = (Record) enmr.next();
                                currentAccount.activeServiceId = nestedRecord.getInt(34, -1);
                            }
                        }
                        currentAccount.description = record.getString(24, null);
                        currentAccount.host = record.getString(1052676, "");
                        currentAccount.serverName = record.getString(20, "");
                        currentAccount.displayName = record.getString(15, "");
                        Log.info("Initialized temp account with id : " + currentAccount.accountId);
                        // The service states are cleared before prepareServices starts the
                        // per-service prompts.
                        currentAccount.clearServiceStates(activeSvcList);
                        prepareServices(activeSvcList, inConsistentParameters, currentAccount);
                    } else {
                        // An existing account's login ends here: busy is cleared, status 3 and
                        // endpoint state 1 are set, and flag 5 is reported.
                        acc.setBusy(false);
                        acc.setAccountStatus((byte) 3);
                        acc.setEndpointState((byte) 1);
                        if (callback != null) {
                            callback.onFlagChanged(5, true);
                        }
                    }
                    // Set on both the provisioning and the relogin paths.
                    acc.suspended = true;
                    break;
                case 24:
                    // Copies the task's result into the provisioning record, which the chaining
                    // step below then reads.
                    record.putAll((Record) task.get(10007));
                    break;
                case 13:
                    Account account;
                    // An authenticated account is removed from the store; otherwise the account is
                    // detached only when a session manager was given.
                    if ((account = (Account) task.get(1)).authenticated) {
                        ClientCore.getStore().removeAccount(account);
                    } else if (sessionManager != null) {
                        account.setAccountStatus((byte) 5);
                        UiController.forwardRecord(account, (byte) 5, (byte) -1);
                        //detach account
                        ClientCore.getStore().deleteAccount(account);
                        //refresh load
                        ClientCore.getInstance().onTick();
                    }
                    break;
                case 23:
                    Record validationFeedback = task.getRecord(10007);
                    if (validationFeedback != null) {
                        int high = validationFeedback.getInt(16, -1);
                        int tail = validationFeedback.getInt(17, -1);
                        UniqueId addr = new UniqueId(high, tail, (byte) 0);
                        Log.info("address:" + addr);
                        Log.info("ARGS:" + validationFeedback);
                        short accountState = validationFeedback.getShort(10, (short) -1);
                        // State and address parts are copied into the record only when the
                        // feedback carries a state under key 10.
                        if (accountState != -1) {
                            record.put(10, new Short(accountState));
                            record.put(17, validationFeedback.get(17));
                            record.put(16, validationFeedback.get(16));
                            if (accountState == 1 || accountState == 0) {
                                Enumerator ensAcc = ClientCore.getStore().getAccounts().enumerate();
                                while (ensAcc.hasNext()) {
                                    ensAcc.next();
                                }
                            }
                        }
                    }
                    break;
                case 25:
                    callback.onFlagChanged(3, true);
                    break;
                case 26:
                    Log.info("Got URL:" + task.get(10007));
                    // The received URL is stored under key 24 before flag 2 is reported.
                    record.put(24, task.get(10007));
                    callback.onFlagChanged(2, true);
                    break;
            }
            if (record != null) {
                int locale = record.getInt(50, 1);
                // Identity information exists only for locale 2 or 3 with a non-empty value under
                // 1052677; for example, locale 2 with a value sends task 23 on to 24, while locale
                // 1 sends it straight to 22.
                boolean hasIdentityInformation = ((locale == 2 || locale == 3) && !DateUtils.isEmpty((String) record.get(1052677)));

                // in case of special tasks, re-execute.
                int nextType = -1;
                switch (task.getType()) {
                    case 22:
                        nextType = 10;
                        break;
                    case 23:
                        nextType = (hasIdentityInformation) ? 24 : 22;
                        break;
                    case 24:
                        nextType = 22;
                        break;
                }
                if (nextType != -1) {
                    // The follow-up task carries the same key 1 payload and uses this handler as
                    // listener, so its result comes back here.
                    Task reExecute = new Task(nextType);
                    reExecute.put(1, task.get(1));
                    reExecute.setListener(this);
                    Log.info("Re-Scheduling task " + task + " with new type " + reExecute);
                    TaskScheduler.getInstance().submitTask(reExecute);
                }
            }
        } else if (resultCode.equals(Z7Result.CANCELLED)) {
            Log.info(task.getDataId() + " has been canceled. Task type is " + task.getType());
            if (task.getType() == 10) {
                // For an existing account, busy is cleared; in both cases a logout is submitted
                // for currentAccount.
                if (record == null) {
                    ((Account) task.get(1)).setBusy(false);
                }
                TaskScheduler.submitLogout(currentAccount);
            }
        } else {
            // The error comes from slot 10007, where sendLoginResult stores it.
            ServiceException error = task.getSequence(10007);
            final ServiceException catched = error;
            final ResultCode code = error.code;
            Log.info(task.getType() + " Received error:" + error);
            String message = null;
            switch (task.getType()) {
                case 10:
                    // Busy stays set on MAIL_SEND because that case resubmits the login at once.
                    if (record == null && !code.equals(ResultCode.MAIL_SEND)) {
                        ((Account) task.get(1)).setBusy(false);
                    }
                    String brand;
                    if (record != null) {
                        brand = record.getString(49, "work");
                    } else {
                        brand = ((Account) task.get(1)).locale;
                    }
                    message = MessageFormatter.describeError(catched, brand);
                    Log.info("Message:" + message);
                    // These codes report a flag and return before any notice is queued: ABOUT and
                    // MAIL_READ report 4, LOGIN reports 6.
                    if (code.equals(ResultCode.ABOUT) || code.equals(ResultCode.MAIL_READ)) {
                        callback.onFlagChanged(4, false);
                        return;
                    }
                    if (code.equals(ResultCode.LOGIN)) {
                        callback.onFlagChanged(6, false);
                        return;
                    }
                    if (code.equals(ResultCode.MAIL_SEND)) {
                        Log.info("REDIRECT");
                        // A redirect stores the new address in the record or the account and
                        // resubmits a task of the same type; an empty message suppresses the
                        // notice.
                        final UniqueId serviceAddress = (UniqueId) task.get(10003);
                        if (record != null) {
                            record.put(30, new Integer(serviceAddress.getVersion()));
                            record.put(16, new Integer(serviceAddress.getHigh()));
                            record.put(17, new Integer(serviceAddress.getTail()));
                        } else {
                            ((Account) task.get(1)).address = serviceAddress;
                        }
                        Task reExecute = new Task(task.getType());
                        reExecute.put(1, task.get(1));
                        reExecute.setListener(this);
                        TaskScheduler.getInstance().submitTask(reExecute);
                        message = "";
                        break;
                    }
                    // cancel the sync if necessary
                    if (currentAccount != null && currentAccount.accountStatus == 1) {
                        TaskScheduler.submitLogout(currentAccount);
                    }
                    break;
                case 24:
                    // MAIL_LIST reports flag 7, and ABOUT or MAIL_READ report flag 4.
                    if (code.equals(ResultCode.MAIL_LIST)) {
                        callback.onFlagChanged(7, false);
                    } else {
                        if (code.equals(ResultCode.ABOUT) || code.equals(ResultCode.MAIL_READ)) {
                            callback.onFlagChanged(4, false);
                        }
                    }
                    break;
                case 25:
                    callback.onFlagChanged(3, false);
                    break;
                case 26:
                    callback.onFlagChanged(2, false);
                    break;
                default:
                    break;
            }
            // Types without their own message get one described without a brand.
            if (message == null) {
                message = MessageFormatter.describeError(catched, null);
            }
            UiController.forwardFlags((int[]) null);
            // Queued behind a logout submitted above, whose end clears the dialogs and shows the
            // wizard or the account list again, so the message stays until the user closes it.
            if (message.length() > 0) {
                TaskScheduler.submitRunnable(new NoticeRunner(message), "PCH.err->notice");
            }
        }
    }

    private void prepareServices(final Bundle activeSvcList, final Record inConsistentParameters, final Account acc) {
        // A fresh list is made for each provisioning, so services from an earlier run are not
        // carried over.
        activatedServices = new ArrayItemList();
        calendarPromptShown = false;
        Log.info("services:" + activeSvcList + " parameters:" + inConsistentParameters);
        // Services 261 and 256 are activated without asking; 281 and 258 are removed without
        // activation.
        if (activeSvcList.contains(new Short((short) 261))) {
            activatedServices.add(new Short((short) 261));
            activeSvcList.remove(new Short((short) 261));
        }
        if (activeSvcList.contains(new Short((short) 256))) {
            activatedServices.add(new Short((short) 256));
            activeSvcList.remove(new Short((short) 256));
        }
        if (activeSvcList.contains(new Short((short) 281))) {
            Log.info("HAS VOICEMAIL");
            activeSvcList.remove(new Short((short) 281));
        }
        if (activeSvcList.contains(new Short((short) 258))) {
            activeSvcList.remove(new Short((short) 258));
        }
        serviceIterator = activeSvcList.enumerate();
        Short currentService = null;
        // Looks for a per-service sync flag under 1053697; it stops at the first true value, and
        // otherwise the last one found is kept. Nothing is scanned when there are no parameters.
        while (serviceIterator.hasNext() && inConsistentParameters != null) {
            short current = currentService = (Short) serviceIterator.next();
            if (inConsistentParameters.containsKey(current)) {
                Record params = inConsistentParameters.getRecord(current);
                if (params.containsKey(1053697)) {
                    acc.syncing = params.getBoolean(1053697, false);
                    if (acc.syncing) {
                        break;
                    }
                }
            }
        }
        // The iterator is recreated so the prompts start again from the first remaining service.
        serviceIterator = activeSvcList.enumerate();
        Log.info("Moving to service queries");
        if (serviceIterator.hasNext()) {
            promptNextService();
        } else {
            // With no services left to ask about, the services are committed at once.
            commitServices(currentAccount, activatedServices);
        }
    }

    private void promptNextService() {
        Short currentService = (Short) serviceIterator.next();
        final short currentServiceId = currentService.shortValue();

        // only the calendar service asks the user before activation
        if (currentServiceId == 257) {
            StringBuffer sb = new StringBuffer();
            if (currentServiceId == 257) {
                sb.append("This account's calendar can be synced with your device calendar.");
                sb.append('\n').append("Sync calendar?");
            } else {
                sb.append((currentAccount.errorCode == 2) ? "Your contacts for this account can be synced with your device contacts." : "Your personal contacts for this account can be synced with your device contacts.");
                sb.append('\n').append("Sync contacts?");
            }
            UiController.showDialog(currentServiceId, sb.toString(), this);
        } else {
            // Any other remaining id is answered at once as enabled, since 258 was removed
            // earlier; each answer calls back into promptNextService.
            onFlagChanged(currentServiceId, currentServiceId != 258 && currentServiceId != 257);
        }
    }

    @Override
    public final void onFlagChanged(final int id, final boolean enabled) {
        short current = (short) id;
        Log.info("service " + id + " set to be activated " + enabled);
        // add only active services
        if (enabled) {
            if (current == 257) {
                Account account = null;
                // If another account already syncs the calendar, the first positive answer only
                // opens a confirmation dialog and returns without advancing. The confirmed answer
                // comes back here and disables the calendar on the other account.
                if ((account = ClientCore.getDataStore().findLastSyncingAccount()) != null) {
                    if (!calendarPromptShown) {
                        calendarPromptShown = true;
                        UiController.showDialog(current, MessageFormatter.formatTemplate("The calendar can only sync to one account. Do you really want to sync the calendar to '{0}' instead of '{1}'?", new String[]{currentAccount.accountName, account.accountName}), this);
                        return;
                    }
                    Account.enableCalendar(account, false);
                }
            }
            activatedServices.add(new Short(current));
        }

        // Each answer, positive or not, advances to the next service, and the services are
        // committed after the last one.
        if (serviceIterator.hasNext()) {
            promptNextService();
        } else {
            UiController.log(128, "Please Wait...");
            commitServices(currentAccount, activatedServices);
        }
    }

    private void commitServices(final Account acc, final Bundle activeSvcList) {
        // Order: commit and register the account, run the binding's activation, activate each
        // chosen service, then hand the binding to the mediators and send.
        ClientCore.getStore().commitAccount(acc);
        // re-registers changed account
        acc.registerService();
        // activates the service
        acc.serviceBinding.beginActivation();
        acc.serviceBinding.finishActivation();

        // activate each service
        Bundle activeServices = activeSvcList;
        Enumerator ens = activeServices.enumerate();
        while (ens.hasNext()) {
            final short id = ((Short) ens.next()).shortValue();
            Log.info("ACTIVATING SERVICE:" + PacketMultiplexer.contentIdString(id));
            acc.activateService(id, false);
        }

        Log.info("Committing service activations");
        Vector signalling = new Vector();

        signalling.addElement(acc.serviceBinding);

        TaskScheduler.submitMediators(signalling, 100);

        acc.getDataStore();

        ClientCore.getConnection().checkPushSettings();
        System.gc();
        TaskScheduler.submitSend((byte) acc.accountId, acc.address);
        Log.debug("Login done");
        // The listener is dropped once login is done, so setCallback must be called again before
        // the next provisioning.
        callback = null;
        UiController.forwardFlags((int[]) null);
        // The core is told that the finished account was added.
        ClientCore.getInstance().onItemAdded(acc);
    }
}

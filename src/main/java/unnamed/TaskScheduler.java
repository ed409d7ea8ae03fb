/*
 * Runs background work on one worker thread, one task at a time. Callers build a typed Task
 * through the static submit helpers, and those helpers reach the single instance that the
 * constructor stores. submitTask places the task in a shared queue ordered by progress and wakes
 * the worker. run claims the first queued task and executeTask dispatches on its type. A task
 * either finishes as soon as executeTask returns, or is marked waiting and stays queued until a
 * Callback method or completeTask finds it by its data token and calls finishTask. Tasks that
 * cannot run yet are parked in a retry queue, and sendRetries moves them back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Execute Background tasks
 */
public final class TaskScheduler extends Thread implements Callback {

	/**
	 * Indexed by task type, so taskNames[10] is LOGIN, and the type comments in executeTask follow
	 * the same numbering. executeTask's default branch reads it to name a type it has no case for.
	 * Entry 0 is a placeholder, and no task in this class uses type 0.
	 */
	public static final String[] taskNames = {
		"zero is not used",
		"SUBMIT_PENDING_TRANSACTION",
		"RESOURCE_INFO_REQUEST",
		"CHECK_EMAIL",
		"CALENDAR_PRUNE_OLD_ITEMS",
		"CALENDER_UPDATE_WINDOW",
		"SYNC_SEND_PENDING_CHANGES",
		"ATTACHMENT",
		"CONTACT_SEARCH",
		"GET_AVAILABLE_CONNECTORS",
		"LOGIN",
		"CONTACT_SEND_ALL",
		"FOLDER_VIEW",
		"LOGOUT",
		"PENDING_FAILURE",
		"TIMEOUT",
		"ACCOUNT_PROVISIONED",
		"SETTING_SYNC",
		"RESOURCE",
		"CHECK_FOR_UPGRADE",
		"REFRESH_DATA",
		"SEND_UPDATE_PROFILE",
		"REGISTER_ENDPOINT",
		"LOOKUP_SERVICE",
		"ADD_ISP_SERVER",
		"SEND_MARKETING_MAIL",
		"VALIDATE_URL",
		"ATTACHMENT_DOWNLOAD",
		"ATTACHMENT_UPLOAD",
		"DOWNLOAD_MAIL_BODY",
		"SETTING_DISPLAY",
		"PING_ENDPOINT",
		"VALIDATE_MSISDN",
		"EXECUTE_RUNNABLE",
		"HANDLE_UPGRADE"
	};

    /**
     * Set by the constructor and used by every static helper, so a scheduler must be constructed
     * before any of them is called. The most recently constructed scheduler is the one they use.
     */
    private static TaskScheduler instance;
    /**
     * Holds queued, running and waiting tasks, ordered by progress with the highest first. Its own
     * monitor guards changes and carries the wait/notify between submitters, callbacks and the
     * worker thread.
     */
    private final Vector queue;
    /**
     * Holds tasks parked by retryTask until sendRetries moves them into queue. The worker never
     * scans it, and findTask does not search it.
     */
    private final Vector retryQueue;
    private ActivityTrackingConnection connector;
    /**
     * Loop flag for run. shutdown clears it under the queue lock and wakes the worker, so the loop
     * ends at its next check.
     */
    private boolean running = true;

    /**
     * Registers itself as the shared instance. The thread is not started here, so run only begins
     * once start is called on this object.
     */
    protected TaskScheduler(ActivityTrackingConnection activityTrackingConnection) {
        instance = this;
        queue = new Vector();
        retryQueue = new Vector();
        connector = activityTrackingConnection;
    }

    /**
     * Returns null until a scheduler has been constructed.
     */
    public static TaskScheduler getInstance() {
        return instance;
    }

    /**
     * Allows workers to submit definetions of units of work they expect to be executed
     */
    public final void submitTask(final Task t) {
        // Status 5 marks the task queued. It is set even when the task is rejected below as
        // already present or equivalent, so resubmitting a task that is still in the queue only
        // resets its status.
        t.setStatus(5);

        Log.debug(new StringBuffer().append("Submiting a SDTask! ").append(t.getListener()).toString());

        // Insertion is ordered by progress: the loop walks past every task whose progress is at
        // least pr and stops at the first lower one. Example: progresses 150, 100, 100, 0 and a
        // new task of 100 give p = 3, after both 100s, so equal priorities run in submission
        // order.
        final int pr = t.getProgress();
        int p = 0;

        synchronized (queue) {
        	if (!queue.contains(t)) {
		        // An equivalent queued task in either queue (same type, same params below 10000)
		        // makes this task be dropped. The submit helpers still return the dropped task's
		        // data id, but findTask will never see that task.
		        if (!isDuplicate(t)) {
			        final int L = queue.size();
			        while (p < L) {
				        // A non-Task element is only logged here. The cast on the next line then
				        // throws ClassCastException out of submitTask.
				        if( !( queue.elementAt(p) instanceof Task )) {
					        Log.error("WTF");
				        }
				        final Task task = (Task) queue.elementAt(p);

				        if (task.getProgress() < pr) {
					        break;
				        }
				        ++p;
			        }
			        queue.insertElementAt(t, p);
			        Log.warn(new StringBuffer().append("[Scheduler] Added ").append(t)
			                .append(" to the scheduler queue, task=").append(t).append(" Queue size ").append(queue.size())
			                .append(" Position=").append(p + 1).toString());
		        }
	        }

            // Notifies even when nothing was inserted, so a status reset on a task that is already
            // queued also reaches a sleeping worker.
            queue.notifyAll();
        }
    }

    public final void shutdown() {
        synchronized (queue) {
            // Clearing the flag under the same lock the worker waits on, then notifying, ends a
            // sleeping worker. A worker in the middle of executeTask finishes that task before it
            // sees the flag.
            running = false;
            queue.notifyAll();
        }
    }

	public static void sendRequest(final Object callbackData, final PacketHeader command, final boolean urgent, final byte pipeId) {
		 // Forwards the destination address version and the callback data to the connector's
		 // sendNack through the shared instance.
		 instance.connector.sendNack(command.getDestinationAddress().getVersion(), callbackData, false, (byte) -1);
	}

	public static void sendRequestWithResult(final Object callbackData, final PacketHeader commandWithResult) {
		 // Passes the destination version, the source address and the callback data to the
		 // connector's acknowledge.
		 instance.connector.acknowledge(commandWithResult.getDestinationAddress().getVersion(), commandWithResult.getSourceAddress(), callbackData);
	}

	public static ActivityTrackingConnection getConnector() {
		return instance.connector;
	}

    /**
     * Keeps track on the current execution queue
     */
    public final void run() {
        // Each pass selects at most one task under the lock, then runs it with the lock released.
        // Submitters and callbacks can therefore change the queue while a task executes.
        while (running) {
            Task task = null;
            synchronized (queue) {
                // Scans from the front, so the highest-progress queued task wins, and stops as
                // soon as task is non-null. Statuses 1 and 2 are skipped, 3 and 4 are removed, and
                // 5 is claimed by setting it to 1. Any other status leaves the task selected
                // without changing its status.
                for (int i = 0; i < queue.size() && task == null; ++i) {
                    if( !( queue.elementAt(i) instanceof Task )) {
                        Log.error(new StringBuffer().append("[SchedulerThread]Task is not and SDTask? ").append(queue.elementAt(i)).toString());
                    }
                    task = (Task) queue.elementAt(i);
                    Log.debug(new StringBuffer().append("[SchedulerThread] Queue:").append(i).append(" ").append(task).toString());
                    switch (task.getStatus()) {
                        case 1: // running
                            Log.warn("[SchedulerThread] SDTask Status ERROR" + task + " is running already. Make sure it updates its status proerply");
                            task = null;
                            break;
                        case 3: // cancelled: notify, then remove like a finished task
                            task.notifyListener(Z7Result.CANCELLED);
                        case 4: // done
                            Log.info("[SchedulerThread]REMOVING  TASK " + task);
                            // Decrementing i after the removal makes the loop's ++i land on the
                            // same index, which now holds the next task. The case then falls into
                            // 2, so task is cleared and scanning continues.
                            queue.removeElementAt( i-- );
                        case 2: // waiting for a response
                            task = null;
                            break;
                        case 5: // queued
                            task.setStatus(1);
                            break;
                        default:
                            break;
                    }
                }
            }

			// No task can run, so the worker sleeps until submitTask, finishTask, cancelTask,
			// sendRetries or shutdown notifies. Each wake-up rescans the whole queue, and that
			// rescan is also when finished and cancelled tasks are removed.
			if (task == null) {
			  synchronized (queue) {
				  try {
				    Log.info("[SchedulerThread] Sleeping until notified");
				    // An interrupt just ends the wait. The loop then rescans and, if still
				    // running, waits again.
				    queue.wait();
				  } catch (final InterruptedException ignore) {
				  }
			  }
			} else {
			  try {
			      Log.warn("[SchedulerThread] Executing SDTask " + task);
			      executeTask(task);
			      Log.warn("[SchedulerThread] SDTask " + task + " execution success, " + (task.getStatus() == 2 ? "keeping for later" : "removing"));
			      // A task left in status 2 stays queued until a callback finishes it. Any other
			      // status finishes it now with the result stored in param 10003, as LOGOUT stores
			      // it, or with Z7Result.NONE. A task that called retryTask is also finished here,
			      // which is why sendRetries resets its status later.
			      if (task.getStatus() != 2)
			        finishTask(task, task.getParam(10003) != null ? task.getParam(10003) : Z7Result.NONE);
			  }catch (final OutOfMemoryError e) {
				  // OutOfMemoryError is caught before Throwable so the user also gets a memory
				  // warning. Both paths finish the task with the error wrapped as a
				  // ServiceException, and the worker keeps looping.
				  Log.error(new StringBuffer().append("SchedulerThread:OOM : running SDTask ").append(task).toString());
			    finishTask(task, ServiceException.wrap(e));
			    UiController.log(4096, "Not enough memory, please free some to continue");
			  } catch (final Throwable e) {
				  Log.error(new StringBuffer().append("[SchedulerThread] SDTask ").append(task).append(" token:").append(task.getData()).append(" execution failed ").toString(), e);
			    finishTask(task, ServiceException.wrap(e));
			  }
			}
        }
        Log.warn("[Scheduler] Worker thread shutdown.");
    }



	public final Task findTask(final Object token) {
		Log.info( new StringBuffer().append("Getting task ").append(token).toString());
		// Searches the main queue in order, comparing each task's data token with equals. That
		// token is the callback data that executeTask passes along with its requests. Returns the
		// first match, or null after logging.
		synchronized( queue ) {
			Enumeration tasks = queue.elements();
			while (tasks.hasMoreElements()) {
				Task t = (Task) tasks.nextElement();
				if( t.getData().equals( token )) {
					Log.info(new StringBuffer().append("Task gotten ").append(t).toString());
					return t;
				}
			}
		}
		Log.info("Couldn't find task from async resp");
		return null;
	}

    /**
     * Place the task on the retry queue
     */
    public static void retryTask(final Task t) {
        // Resets the status to queued and parks the task, unless the task itself or an equivalent
        // queued task is already parked or queued. The task is still in the main queue while it
        // runs, but containsEquivalent skips the same object, so it never counts as its own
        // duplicate.
        Log.info(new StringBuffer().append("[Scheduler] Adding for retry ").append(t).toString());
        t.setStatus(5);
        synchronized (instance.retryQueue) {
        	if (!instance.retryQueue.contains(t)) {
	        if (!isDuplicate(t)) {
	            instance.retryQueue.addElement(t);
	        }
        }
        }
    }

    private boolean isQueued(final Task t) {
        // Checks only the retry queue. runPendingTxTask uses it so that it does not resubmit a
        // task it has just parked.
        return retryQueue.contains(t);
    }

	private static boolean isDuplicate(Task t) {
		// A task is a duplicate when an equivalent one is waiting in status 5 in either the retry
		// queue or the main queue.
		return containsEquivalent( instance.retryQueue, t ) || containsEquivalent( instance.queue, t );
	}

	/**
	 * Equivalent means another object of the same type, in status 5, whose params match t's for
	 * every id of t below 10000, where a match is both null or equal values. Only t's ids are
	 * walked, so an extra param on the other task does not break the match. Example: t holding {1:
	 * A, 10003: r} matches a queued task of the same type holding {1: A}, because 10003 is
	 * skipped.
	 */
	private static boolean containsEquivalent( Vector v, Task t) {
		// A null vector or a null task counts as no match.
		if( v == null || t == null ) {
			return false;
		}

        Enumeration tasks = v.elements();
        int type = t.getType();
        while (tasks.hasMoreElements()) {
            Task other;
            try {
                other = (Task) tasks.nextElement();
            } catch (final ClassCastException e) {
                Log.error("Non-SDTask object in queue");
                continue;
            }
            
            // Only queued tasks are compared, so running, waiting, cancelled or finished tasks
            // never block a new submission.
            if (other != t && other.getType() == type && other.getStatus() == 5 ) {
                int[] paramIds = t.getParamIds();
                boolean foundDuplicate = true;
                for (int i = 0; i < paramIds.length; i++) {
                    // ids from 10000 up hold control data and are not compared
                    if (paramIds[i] < 10000) {
                        if ((other.getParam(paramIds[i]) != null && t.getParam(paramIds[i]) != null && !t.getParam(paramIds[i]).equals(other.getParam(paramIds[i])))
                                || (other.getParam(paramIds[i]) == null && t.getParam(paramIds[i]) != null)
                                || (other.getParam(paramIds[i]) != null && t.getParam(paramIds[i]) == null)) {
                        	      foundDuplicate = false;
                            break;
                        }
                    }
                }
                if (foundDuplicate) {
                    return true;
                }
            }

        }
        return false;
	}


	/**
     * Moves the tasks waiting in the retry queue to the main execution queue
     */
    public final void sendRetries(final int updatedAccountId) {
        Log.info(new StringBuffer().append("[Scheduler] Sending retries for account ").append(0).toString());
        // The count is taken before the lock, and exactly that many parked tasks are moved. They
        // are appended to the end of the main queue in the order they were parked, not placed by
        // progress. One notify wakes the worker after all of them are moved.
        final int L = retryQueue.size();
        synchronized (queue) {
        	for (int i = 0; i < L; ++i) {
	        // Always takes index 0, because each iteration removes that element.
	        final Task task = (Task) retryQueue.elementAt(0);
	        retryQueue.removeElementAt(0);
	        // run has finished the task when it was parked; it is queued again
	        task.setStatus(5);
		      synchronized (queue) {
		        queue.addElement(task);
		      }
            }
            queue.notifyAll();
        }
        Log.debug(new StringBuffer().append("[Scheduler] ").append(retryQueue.size()).append(" retries pending").toString());
    }

    public static void syncTaskStore() {
        synchronized ("TASK_STORE_NAME") {

        }
    }

    public static int submitSyncTask(final int options) {
        // Queues a CHECK_EMAIL (type 3) task and returns its data id.
        final Task task = new Task(3);
        instance.submitTask(task);
        return task.getDataId();
    }

	public static Task getTask( final int id ) {
		// Looks the task up by id and cancels it through cancelTask. Returns the task, or null
		// when no task in the main queue has that id.
		return instance.cancelTask( id );
	}

  /**
   * Cancel sequence of events for the task
   */
  private Task cancelTask(int id) {
      // Only the main queue is searched, so a task parked for retry cannot be cancelled here.
      Task task = getTaskById(id);
      if (task == null) {
          return task;
      }
	// A queued or waiting task in status 3 is removed by the worker's next scan, which first
	// notifies its listener with CANCELLED. A task that is running at this moment is instead
	// finished by run after executeTask returns.
	task.setStatus( 3 );
      switch (task.getType()) {
	        case 32: // VALIDATE_MSISDN
	            // For type 32, the validator stored in param 2 is also told finish(false) when it
	            // is present.
	            TaskHandler validator = (TaskHandler) task.getParam(2);
	            if (validator != null) {
	                Log.debug("Canceling validation");
	                validator.finish(false);
	            }
          break;

      }

      synchronized( queue ) {
        // Wakes the worker so the cancelled task is removed without waiting for another
        // submission.
        queue.notifyAll();
      }

      return task;
  }

    public static Task submitMediators(final Vector list, final int priority) {
        final Task sdTask = new Task(17);
        sdTask.setParam(1, list);
        // The priority is stored as progress, so a higher value places this SETTING_SYNC task
        // nearer the front. The list may hold Dispatcher and ServiceCache items, which executeTask
        // dispatches or flushes.
        sdTask.setProgress(priority);
        instance.submitTask(sdTask);
        Debugger.forceSendAll(null);
        return sdTask;
    }

    public static int submitFullRefresh(final Account account, final CallbackListener l) {
        final Task sdTask = new Task(20);
        // Param id -1 carries the account, and REFRESH_DATA reads it back from there. Since -1 is
        // below 10000, a second refresh for the same account is dropped while the first is still
        // queued.
        sdTask.setParam(-1, account);
        sdTask.setListener(l);
        instance.submitTask(sdTask);
        return sdTask.getDataId();
    }

    public static int submitMarketingMail(final String id) {
        final Task task = new Task(25);
        task.setParam(1, id);
        task.setListener(ClientCore.getMessageHandler());
        Log.info("Submitting marketing mail to " + id + " " + task);
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitProfileSync() {

        // Queues two tasks: SEND_UPDATE_PROFILE with a null account, then
        // GET_AVAILABLE_CONNECTORS. Only the second task's id is returned. With a null account the
        // profile update is sent with account byte 0 and a null address.
        final Task task = new Task(21);
        task.setParam(1, null);

        instance.submitTask(task);
        task.getDataId();
        Task profileTask = new Task(9);

        instance.submitTask(profileTask);
        return profileTask.getDataId();
    }

    public static int submitRegisterEndpoint(final Record endpointInfo) {
        final Task task = new Task(22);
        // When the task runs, REGISTER_ENDPOINT reads ints 16 and 17 and int 54 from this Record.
        task.setParam(1, endpointInfo);
        task.setListener(ClientCore.getMessageHandler());
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitLookupService(final Record endpointInfo) {
        final Task task = new Task(23);
        task.setParam(1, endpointInfo);
        task.setListener(ClientCore.getMessageHandler());
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitValidateUrl(final Record endpointInfo) {
        final Task task = new Task(26);
        task.setParam(1, endpointInfo);
        task.setListener(ClientCore.getMessageHandler());
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitLogin(final Account data) {
        final Task task = new Task(10);
        // Param 1 is an Account here. The LOGIN branch also accepts a Record in param 1 and builds
        // the address from its fields.
        task.setParam(1, data);
        task.setListener(ClientCore.getMessageHandler());
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitLogout(final Account data) {
        final Task task = new Task(13);
        task.setParam(1, data);
        task.setListener(ClientCore.getMessageHandler());
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitUpgradeCheck(final boolean runAsync, final boolean normalCheck, final CallbackListener l) {
        Log.info("submitUpgradeCheck l:" + (l != null ? l.getClass().getName() : "null"));
        final Task task = new Task(19);
        // Both flags are stored as Boolean objects in params 1 and 2, and the listener may be
        // null.
        task.setParam(1, DateUtils.toBooleanObject(runAsync));
        task.setParam(2, DateUtils.toBooleanObject(normalCheck));
        task.setListener(l);
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitCheckForUpdates(final Account account, final CallbackListener l) {
        Log.info("submitCheckForUpdates l:" + "null");

        // Queues CHECK_EMAIL for one account. When it runs, each of the account's services is
        // asked for updates.
        final Task task = new Task(3);
        task.setParam(1, account);

        task.setListener(null);

        instance.submitTask(task);
        Debugger.forceSendAll(null);
        return task.getDataId();
    }


	
	   public static int submitDownloadMailBody(OutputStream bodyTarget, Account account, MailHeader header, MailMessage msg, int offset, int limit, CallbackListener l) {
	        final Task task = new Task(29);
	        task.setParam(1, account);
	        task.setParam(2, header);
	        task.setParam(3, msg);
	        // Param 4 holds the start offset and param 5 is fixed at 5120. When the task runs,
	        // ChunkTransfer.initiateDownload receives the whole task.
	        task.setParam(4, new Integer(offset));
	        task.setParam(5, new Integer(5120));
	        task.setParam(6, bodyTarget);
	        task.setListener(l);
	        instance.submitTask(task);
	        Debugger.forceSendAll(null);
	        return task.getDataId();
	    }

    public static int submitAttachmentDownload(final ChunkTransfer handler, final Account account, final OutputStream attachment, final int startOffset, final int partSize, final int chunkSize, final CallbackListener l) {
        final Task task = new Task(27);
        task.setParam(1, account);
        task.setParam(8, handler);
        // Params 4 and 5 are the offset and chunk size that requestChunk gets when the task runs,
        // defaulting to 0 and 32768 if absent. Param 8 is the transfer handler and param 11 the
        // part size.
        task.setParam(4, new Integer(0));
        task.setParam(5, new Integer(chunkSize));
        task.setParam(6, attachment);
        task.setParam(11, new Integer(partSize));
        task.setListener(l);
        // the handler knows its task before the task can run and get its first answer
        handler.attempts = task.getDataId();

        instance.submitTask(task);
        Debugger.forceSendAll(null);
        return task.getDataId();
    }

    public static int submitAttachmentUpload(ChunkTransfer handler, Account account, int accountId, InputStream attachment, int startOffset, int endOffset, int chunkSize, CallbackListener l) {
        final Task task = new Task(28);
        task.setParam(1, account);
        task.setParam(8, handler);
        // For uploads, param 4 holds endOffset and param 11 holds startOffset. executeTask passes
        // only params 4 and 5 to uploadChunk.
        task.setParam(4, new Integer(endOffset));
        task.setParam(5, new Integer(chunkSize));
        task.setParam(6, attachment);
        task.setParam(9, new Integer(accountId));
        task.setParam(11, new Integer(startOffset));
        task.setListener(l);
        // the handler knows its task before the task can run and get its first answer
        handler.attempts = task.getDataId();

        instance.submitTask(task);

        return task.getDataId();
    }

    private static void requestSync(final int accountId, final ClientMailSyncServiceInfo info) {
        // Sends the service's pending changes as one sync packet; info.requestSyncFor would only
        // queue this task again.
        ClientCore.getStore().findAccount(accountId).getServiceEntry(info.getListener().getValue()).sendChanges(false);
    }


    public static int submitContactSearch(Account account, String query, CallbackListener l) {
		final Task t = new Task( 8 );
		t.setParam(1, account);
    	t.setListener(l);
    	// The query goes in param 2. CONTACT_SEARCH sends it and then waits in status 2 for the
    	// reply.
    	t.setParam(2, query);
    	instance.submitTask( t );
    	Debugger.forceSendAll( null );
    	return t.getDataId();
    }

    public static int submitFolderView(final Account account, short dataType, Vector mailIds, final CallbackListener l) {
        final Task task = new Task(12);
        task.setParam(1, account);
        // FOLDER_VIEW reads param 2 back as a Short holding the data type, and here it is set to
        // 256.
        task.setParam(2, new Short((short) 256));

        task.setParam(3, mailIds);
        task.setCancellable(true);
        task.setListener(l);
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int submitValidation(final String msisdn, MsisdnValidator validator, final CallbackListener l) {
    	final Task task = new Task( 32 );
    	// Param 1 is only set when an msisdn is given. With a null msisdn, two validations are
    	// compared in the duplicate check by their validator alone.
    	if(msisdn != null) {
    		task.setParam(1, msisdn);
    	}
    	task.setParam(2, validator);
    	task.setListener(l);
    	instance.submitTask(task);
    	return task.getDataId();
    }

    public static int submitPendingTransaction(final Account account, final CallbackListener listener, boolean request) {
        final Task task = new Task(1);
        task.setParam(1, account);
        // Param 2 becomes BoolValue.TRUE only when request is true. runPendingTxTask treats that
        // as leave to apply non-LP entries and to resubmit afterwards.
        if(request) {
          task.setParam(2, BoolValue.TRUE);
        }
        if (listener != null) {
          task.setListener(listener);
        }
        instance.submitTask(task);
        return task.getDataId();
    }

    public static int[] submitPendingForAccounts(CallbackListener l) {
    	final AccountHolder storeManager = ClientCore.getDataStore();
        Bundle v = storeManager.accounts.getAll();
        // Queues one pending-transaction task per stored account, with request set, and returns
        // their ids in account order. An empty account list gives an empty array.
        int[] result = new int[v.size()];

	    for(int i = 0; i < v.size(); ++i) {
		    final Account data = (Account) v.get(i);
		    result[i] = submitPendingTransaction(data, l, true);
	    }

        return result;
    }

	public static void submitRunnable(Runnable r, String name) {
		Task t = new Task(33);
		t.setParam(1, r);
		t.setParam(2, name);
		// Not cancellable, so executeTask skips the connection check before running it.
		t.setCancellable(false);
		instance.submitTask(t);
	}

	public static void submitRefreshAll() {
		// Queues type 34 (HANDLE_UPGRADE), which loads every account and queues a full refresh for
		// each one.
		final Task task = new Task(34);
		task.setCancellable(true);
		instance.submitTask(task);
	}

	private static boolean checkConnection() {
		try {
			// An IOException or ServiceException from connect counts as no connection. Any other
			// exception reaches the caller.
			return ClientCore.getConnection().connect(true);
		} catch (IOException ignored) {
		} catch (ServiceException ignored) {
		}
		return false;
	}

	/**
     * Task execution logic is placed here.
     * Result of operations should be delivered back to other threads with handler callbacks
     */
    private void executeTask(final Task task) {

    	Log.info("RUNNING TASK " + task);
    	boolean hasConnection = false;
    	// Only cancellable tasks pay for a connection attempt. For all others hasConnection stays
    	// false, so SETTING_SYNC, REFRESH_DATA and DOWNLOAD_MAIL_BODY treat them as offline.
    	if(task.isCancellable()) {
    		hasConnection = checkConnection();
    	}

        // Each branch either completes its work here, so run finishes the task on return, or sets
        // status 2 around sending a request whose callback data is task.getData(). A task in
        // status 2 stays queued until completeTask or a Callback method finds it by that token.
        switch (task.getType()) {

            case 1: // SUBMIT_PENDING_TRANSACTION
                runPendingTxTask(task);
                break;

            case 3: { // CHECK_EMAIL
                final Account account = (Account) task.getParam(1);
                Record services;
                int serviceCount;
                // The assignments inside the condition run left to right, so services and
                // serviceCount are only read when the previous check passed. An account without
                // services falls through, and the task just finishes.
                if (account != null && (services = account.getServices()) != null && (serviceCount = services.size()) > 0) {
                    boolean pending = false;
                    // SyncStatus.begin is paired with end only when every service reported a
                    // completed result. If any service is still pending, the method returns with
                    // the sync status left open.
                    SyncStatus.begin(account);
                    try {
                        for (int i = 0; i < serviceCount; i++) {
                            Log.info("Checking updates for account " + account.accountName);
                            Z7Result result = Z7Result.FAILED;
                            BaseService handler = null;
                            try {
                                handler = (BaseService) services.valueAt(i);
                                result = handler.checkUpdates();
                            } catch (Exception e) {
                                Log.warn("Exception checking updates for account: " + account.accountName
                                        + ", handler content id: " + handler.getServiceInfo().getListener().getValue(), e);
                            }
                            if (Z7Result.isCompleted(result)) {
                                UiController.forwardFlags(new int[]{128});
                            } else {
                                pending = true;
                            }
                        }
                    } catch (Throwable e) {
                        // On an unexpected throwable, the status is closed only if nothing was
                        // pending yet. The error is then rethrown, so run finishes the task with
                        // it wrapped.
                        if (!pending) {
                            SyncStatus.end(account);
                        }
                        throw e;
                    }
                    if (!pending) {
                        SyncStatus.end(account);
                        break;
                    }
                    return;
                }
                break;
            }

            case 6: { // SYNC_SEND_PENDING_CHANGES
                final Account account = (Account) task.getParam(1);
                // An account in status 4 gets a password prompt instead of a sync, and nothing
                // else runs. The same status also makes runPendingTxTask park its task.
                if (account.accountStatus == 4) {
                    UiController.log(2048,
                            MessageFormatter.formatTemplate("Your previous password is no longer valid for account '{0}'.\nDo you want to enter your new password now?",
                            new String[]{account.accountName}));
                    return;
                }
                ClientMailSyncServiceInfo info = (ClientMailSyncServiceInfo) task.getParam(2);
                BaseService handler = account.getServiceEntry(info.getListener().getValue());
                // Syncs only when the service allows it, and otherwise resets the service info.
                // The transaction logs are flushed in both cases.
                if (handler.canSync(true)) {
                    requestSync(account.accountId, info);
                } else {
                    info.reset();
                }
                account.getDataStore().flushTxLogs();
                return;
            }

            case 8: { // CONTACT_SEARCH
                // Set before sending. A reply that arrives while executeTask is still running sets
                // status 4, and setting 2 after that would overwrite it and leave the task
                // waiting.
                task.setStatus( 2 );
                final Account account = (Account) task.getParam(1);
                String contactQuery = (String) task.getParam(2);

				Record folder = new Record();

				folder.put(1056769, new Integer( 0 ) );
				folder.put(1056772, new Integer( 0 ) );
				folder.put(1056773, new Integer( 0 ) );


	            Record contactMessageParams = new Record();
	            contactMessageParams.put( 1056869, contactQuery );
	            contactMessageParams.put( 1056870, folder );
				contactMessageParams.put( 1056871, new Integer( 25 ) );
				contactMessageParams.put( 1056873, BoolValue.TRUE );
				contactMessageParams.put( 1056872, new Integer( 0 ) );


				if( account.displayName.length() != 0 && account.syncing ) {
					contactMessageParams.put( 1052679, account.displayName );
				}
				else if( contactMessageParams.containsKey( 1052679 ) ) {
					contactMessageParams.remove(1052679);
				}


	            // The account id is narrowed to a byte. This scheduler is the callback, and
	            // task.getData() is the token that later completes the task.
	            connector.sendRequestDefault((byte)account.accountId, account.address, (short) 261, (short) 0, contactMessageParams, getInstance(),task.getData());

	            break;
            }

            case 9: // GET_AVAILABLE_CONNECTORS
                task.setStatus( 2 );
                // Sent with account byte 0, and the reply is matched to the task by
                // task.getData().
                ClientCore.getMessageHandler().getConnectors((byte) 0, task.getData());
                break;
            
            case 17: { // SETTING_SYNC
                // Without a connection, the whole mediator list is parked for retry and nothing is
                // dispatched. With one, each item is dispatched or flushed in list order, and
                // unknown types are only logged.
                if (hasConnection) {
                    final Vector mediators = (Vector) task.getParam(1);
                    for (final Enumeration e = mediators.elements(); e.hasMoreElements(); ) {
                        final Object item = e.nextElement();
                        if( item instanceof Dispatcher ) {
                            ((Dispatcher) item).dispatch();
                            continue;
                        }
	                      else if( item instanceof ServiceCache ) {
	                          ServiceCache se = (ServiceCache) item;
	                          se.flush();
	                          continue;
	                      }
                        Log.error("Unidentified mediator type " + item);
                    }  
                } else {
                    retryTask(task);
                }
                break;
            }

            case 10: // LOGIN
                task.setStatus( 2 );
               // Param 1 may be an Account or a login Record. The Record path builds the UniqueId
               // from ints 16 and 17 (each -1 when absent) and byte 30 (0 when absent), and uses
               // int 54 (default 0) as the account byte.
               if (task.getParam(1) instanceof Account) {

                    final Account account = (Account) task.getParam(1);
                    // An empty server name or description is sent as null.
                    ClientCore.getMessageHandler().login((byte) account.accountId, task.getData(), account.address, account.userAgent, (short) account.errorCode,
                            account.host, account.displayName, DateUtils.isEmpty(account.serverName) ? null : account.serverName,
                                                          account.activeServiceId, DateUtils.isEmpty(account.description) ? null : account.description, null, null, account.stateIndex, account.suspended);  
                } else {
                    Record loginRequest = task.getRecordParam(1);
                    Log.info("Sending login:" + loginRequest);
	                
	                int min = loginRequest.getInt(16, -1);
	                int maj = loginRequest.getInt(17, -1);
	                byte inf = loginRequest.getByte(30, (byte) 0);
	                UniqueId id = new UniqueId(min,maj,inf);

                    ClientCore.getMessageHandler().login((byte) loginRequest.getInt(54, 0), task.getData(), id, loginRequest);
                }
                break;

            case 13: { // LOGOUT
                Log.debug("[Scheduler] send logout request");
                final Account account = (Account) task.getParam(1);
                // The return value of logout is stored in param 10003. This branch leaves the task
                // out of status 2, so run passes that value to finishTask as the result.
                task.setParam(10003, ClientCore.getMessageHandler().logout((byte) account.accountId, null, task.getData(), account.address));
                break;
            }

            case 11: { // CONTACT_SEND_ALL
                final Account acc = (Account) task.getParam(1);
                Enumerator itera = ((PimContactManager) ClientCore.getInstance().getContactManager()).getAllContacts();
                // When contacts exist, the Boolean at (0, 4) in the service cache for content 258
                // is read. If it is true, it is queued back as FALSE and the cache is submitted as
                // a SETTING_SYNC task at priority 150. When there are no contacts, the contact
                // store is synced from the empty enumerator.
                if (!itera.isEmpty()) {

                    final ServiceCache se = acc.getServiceContent( (short) 258 );

                    Boolean sendall = (Boolean) se.lookup(0, 4);
                    if (sendall) {
                        se.queueValue( 0, 4, BoolValue.FALSE, false);
                        final Vector v = new Vector();
                        v.addElement(se);
                        submitMediators(v, 150 );
                    }
                } else {
                    ContactStore store = (ContactStore) acc.getDataStore().getDataStore(258);
                    store.sync(itera, true);
                }
                break;
            }

            case 12: { // FOLDER_VIEW
                final Account account = (Account) task.getParam(1);
                // Param 2 must be a Short holding the data type, and that type's store deletes the
                // listed items.
                short datatype = ((Short) task.getParam(2)).shortValue();
                Vector list = (Vector) task.getParam(3);
                SyncDataStore store = account.getDataStore().getDataStore(datatype);
                store.deleteBatch(list);
                break;
            }

            case 16: // ACCOUNT_PROVISIONED
                // Does no work, so run finishes it with Z7Result.NONE.
                break;

			case 18: { // RESOURCE
				// Param 1 is the content id, param 2 a single content type that is wrapped into a
				// list, and param 3 the loader that sends the request. The task then waits in
				// status 2 for the reply tied to task.getData().
				String contentId = (String) task.getParam( 1 );

	      ArrayItemList contentTypes = new ArrayItemList();
	      contentTypes.add( task.getParam(2) );
				ConnectorResourceLoader resourceLoader = (ConnectorResourceLoader) task.getParam( 3 );

				Log.debug("running Resource task");

				task.setStatus( 2 );
				Log.info("Sending resource info request for " + contentId + " contentTypes:" + contentTypes + " brand identifier:" + "def_seven");

				resourceLoader.sendResourceRequest( task.getData(), contentId, "def_seven", PlatformInfo.locales, contentTypes );

				break;
			}

			case 19: // CHECK_FOR_UPGRADE
				sendUpgradeRequest( task );
				break;

			case 34: { // HANDLE_UPGRADE
                Record accounts = ClientCore.getStore().loadAccounts(false);
                // Walks the loaded accounts from last to first. It activates and releases each
                // service binding, then queues a full refresh with no listener. A refresh
                // equivalent to one already queued for the same account is dropped.
                for (int i = accounts.size();--i >= 0; ) {
					Account account = (Account) accounts.get(i);
					account.serviceBinding.activate();
                    account.serviceBinding.release();
					submitFullRefresh(account, null);
                }
				break;
			}

			case 20: { // REFRESH_DATA
                if (!hasConnection) {
                    // Waits in the retry queue until the link is back.
                    retryTask(task);
                    break;
                }
                final Account data = (Account) task.getParam(-1);
                Log.info(new StringBuffer().append("Full refresh running for ").append(data).toString());
                // Every service of the account is refreshed, and then lastSyncTime is reset to 0.
                final int[] ai = data.getServices().getKeys();
                for (int i = 0; i < ai.length; i++)
                {
                    data.getServiceEntry(ai[i]).refresh();
                }
                data.lastSyncTime = 0L;
                break;
			}

			case 21: { // SEND_UPDATE_PROFILE
				Account account = (Account) task.getParam(1);
				if( account != null) {
					// With no account param, the request uses account byte 0 and a null address,
					// and this scheduler is passed as the callback. The status is not set to 2, so
					// run finishes the task right after the call returns.
					ClientCore.getMessageHandler().updateProfile((byte) account.accountId, this, task.getData(), account.address, ClientCore.getAppStorage().getLocalAddress());
				} else {
					ClientCore.getMessageHandler().updateProfile((byte) 0, this, task.getData(), null, ClientCore.getAppStorage().getLocalAddress());
				}
				break;
			}

			case 22: { // REGISTER_ENDPOINT
				task.setStatus( 2 );
				final Record m = task.getRecordParam( 1 );
				// Ints 16 and 17 (each -1 when absent) form the UniqueId with a zero third part,
				// and int 54 (default 0) is the account byte.
				int min = m.getInt(16, -1);
				int maj = m.getInt(17, -1);
				UniqueId id = new UniqueId(min,maj,(byte)0);
				ClientCore.getMessageHandler().registerEndpoint((byte) m.getInt(54, 0), task.getData(), id);
				break;
			}

			case 23: { // LOOKUP_SERVICE
				final Record serviceRequest = task.getRecordParam( 1 );
				task.setStatus( 2 );
				// Short 10 defaults to 1, nested Record 22 is passed through, and int 54 supplies
				// the account byte.
				ClientCore.getMessageHandler().lookupService((byte) serviceRequest.getInt(54, 0), task.getData(), serviceRequest.getShort(10, (short) 1), serviceRequest.getRecord(22));
				break;
			}

			case 24: { // ADD_ISP_SERVER
				final Record ispRequest = task.getRecordParam( 1 );
				task.setStatus( 2 );
				ClientCore.getMessageHandler().addIspServer((byte) ispRequest.getInt(54, 0), task.getData(), ispRequest);
				break;
			}

			case 25: // SEND_MARKETING_MAIL
				task.setStatus( 2 );
				ClientCore.getMessageHandler().sendMarketingMail((byte) 0, task.getData(), task.getStringParam( 1 ));

				break;

			case 26: { // VALIDATE_URL
				task.setStatus( 2 );
				final Record request = task.getRecordParam( 1 );
				// Only nested Record 24 of the request is sent, with account byte 0.
				ClientCore.getMessageHandler().validateUrl((byte) 0, task.getData(), request.getRecord(24));
				break;
			}

			case 27: { // ATTACHMENT_DOWNLOAD
                ChunkTransfer handler = (ChunkTransfer) task.getParam(8);
                // Offset and chunk size come from params 4 and 5, defaulting to 0 and 32768.
                // Status 2 is set afterwards only if the task was not cancelled in the meantime. A
                // task cancelled during requestChunk is therefore finished by run instead of being
                // left waiting.
                handler.requestChunk(task.getIntParam(4, 0), task.getIntParam(5, 32768));
                if (task.getStatus() != 3) {
                    task.setStatus( 2 );
                }

                break;
			}

            case 28: { // ATTACHMENT_UPLOAD

                ChunkTransfer handler = (ChunkTransfer) task.getParam(8);
                // Follows the download branch, calling uploadChunk instead of requestChunk.
                handler.uploadChunk(task.getIntParam(4, 0), task.getIntParam(5, 32768));
                if (task.getStatus() != 3) {
                    task.setStatus( 2 );
                }

                break;
            }

            case 29: { // DOWNLOAD_MAIL_BODY

                // Nothing is sent for a cancelled task or when there is no connection. In those
                // cases, and when initiateDownload fails, the status stays as it was and run
                // finishes the task at once.
                if (task.getStatus() != 3) {
                    Log.debug("[Scheduler] Downloading mail body");
                    if (hasConnection) {
                        Z7Result result = ChunkTransfer.initiateDownload(task);
	                    if( Z7Result.isSuccess( result )) {
		                    if( task.getStatus() != 3 ) {
			                    task.setStatus( 2 );
		                    }
	                    }
	                    else {
		                    Log.warn("Mail chunk download failed, result; " + result);
	                    }
                    }
                }
                break;
            }

	        case 31: { // PING_ENDPOINT
		        // Param 1 must be a Byte and param 2 a UniqueId, as submitSend stores them. This
		        // scheduler is passed as the callback, with task.getData() as its data.
		        byte destAccessPoint = ((Byte) task.getParam(1)).byteValue();
		        UniqueId address = (UniqueId) task.getParam(2);
		        connector.sendTracked(destAccessPoint, address, this, task.getData(), true, false, false);
		        break;
	        }
            case 32: { // VALIDATE_MSISDN
                // With no validator, the task finishes right away with Z7Result.NONE.
                TaskHandler validator = (TaskHandler) task.getParam(2);
                if (validator != null) {
                    validator.validate(task);
                }
                break;
            }

            case 33: { // EXECUTE_RUNNABLE
	            Runnable r = (Runnable) task.getParam( 1 );
                String name = (String) task.getParam(2);
                if (r != null) {
                    Log.info("Executing runnable: " + name);
                    try {
                        // Exceptions from the runnable are logged here, so the task finishes
                        // normally. An Error still reaches run's handlers.
                        r.run();
                    } catch (Exception e) {
                        Log.warn("Error in " + name, e);
                    }
                } else {
                    Log.error("EXECUTE_RUNNABLE '" + name + "' has null runnable:");
                }
                break;
            }

            default:
                // Types at or above the table size print as UNKNOWN(n). For example, type 40 gives
                // UNKNOWN(40), while type 7 prints ATTACHMENT.
                final String taskName = task.getType() < taskNames.length ? taskNames[task.getType()] : ("UNKNOWN(" + task.getType() + ')');
                Log.error("[Scheduler] Unhandled task: " + taskName);
                break;
        }
    }

    private void runPendingTxTask(final Task task) {
        boolean reqSend = false;
        final Account account = (Account)task.getParam( 1 );
        // reqSend starts true only when param 2 is BoolValue.TRUE, compared by reference.
        if (task.getParam(2) != null && task.getParam(2) == BoolValue.TRUE) {
            reqSend = true;
        }
        try
        {
            // All reading and applying of pending entries happens while SyncMapDataStore.LOCK is
            // held.
            synchronized (SyncMapDataStore.LOCK) {
                ConnectionManager mc = ClientCore.getConnection();
                boolean connected;
                try {
                    connected = mc.connect(false);
                } catch (Exception e) {
                    // A failed connect counts as no connection: the task waits for retry.
                    connected = false;
                }
                // No connection, or an account in status 4, parks the task. The finally block then
                // finds it in retryQueue and does not resubmit it.
                if (!connected || account.accountStatus == 4) {
                    Log.error("No connection while trying to send Pending TXs. Adding to retriables");
                    retryTask(task);
                    return;
                }
                Log.debug("Getting PENDING_TX_STORE data");
            
                int localPendingIdx = 0;
                int limit = 10;
    
                // offsetsRef is an out parameter: loadSortedPackets fills offsetsRef[0] with store
                // offsets that match the returned packets by index.
                int[][] offsetsRef = new int[1][];
                byte[][] pendingTxs = Debugger.loadSortedPackets( account, offsetsRef );
                int[] offsets = offsetsRef[0];
                int count = 0;
                // At most 10 non-null entries are processed per run. A null slot is skipped
                // without counting and without a sync request.
                for (int i=0; count < limit && i < offsets.length; i++) {
                	try {
	                        byte[] output = pendingTxs[i];
	                        if (output == null) {
	                            continue;
	                        }
	                        count++;
	
	                        ByteArrayInputStream bbis = new ByteArrayInputStream(output);
	                        DataInputStream dis = new DataInputStream(bbis);
	                        byte firstByte = dis.readByte();
	                        localPendingIdx = offsets[i];
	                        // upper nibble: 0 marks an LP action, lower nibble: 0 delete, 1 add, 2 update
	                        int firstHalf = firstByte >> 4;
	                        // Example: a first byte of 0x01 has upper nibble 0, so it is an LP add
	                        // and sets reqSend. A first byte of 0x12 is a non-LP update, applied
	                        // only when reqSend is already true; otherwise the method stops here.
	                        // A byte with its high bit set shifts to a negative value, which also
	                        // counts as non-LP.
	                        if (firstHalf == 0) {
	                            Log.debug("start to process LP action");
	                            reqSend = true;
	                        } else if (!reqSend) {
	                            pendingTxs = null;
	                            // Stops at the first non-LP entry when reqSend is false. Entries
	                            // before it have already been applied and had their sync
	                            // requested.
	                            return;
	                        }
	
	                        switch (firstByte & 0xF) {
	                            case 0: {
	                                Log.debug("delete pend");
	                                ChangeRecord it = (ChangeRecord) ObjectSerializer.readObject(dis);
	                                account.getDataStore().applyItemDeleted(it);
	                                MailIdentifier owner = (MailIdentifier) it.getOwner();
	                                SyncDataStore dataStore = account.getDataStore().getDataStore(owner.getType());
	                                ByteValue key = null;
	                                
	                                // Only mail items (owner type 256) get a handle key. Other
	                                // types pass a null key to deleteItem.
	                                if (owner.getType() == 256) {
	                                	key = new ByteValue(it.getHandle()); 
	                                } 
	                                if (dataStore != null) {
	                                	dataStore.deleteItem(key, owner );
	                                	dataStore.deleteMapItem(it.getIndex());	
	                                }
	                                break;
	                            }
	                            case 1: {
	                                Log.debug("add pend");
	                                Object readObject = ObjectSerializer.readObject(dis);
	                                Log.debug(" *** " + readObject);
	                                // An add entry is either a ConfigBlock, or an Integer followed
	                                // by a ByteValue, a MailIdentifier and a change key. The key's
	                                // class depends on the identifier type: 256 reads a TextBody
	                                // and 257 a CalendarStamp. Any other type is logged and
	                                // skipped.
	                                if( readObject instanceof ConfigBlock ) {
		                                Log.debug("Calling old itemAdded");
	                                account.getDataStore().handleContentAdded((ConfigBlock) readObject);
	                                } else if( readObject instanceof Integer ) {

	                                  Log.debug("Calling new itemAdded");
	                                  ByteValue wo = new ByteValue();
	                                  wo.readFrom(dis);

	                                  MailIdentifier serverData = new MailIdentifier();
	                                  serverData.read(dis);
	                                  
	                                  short handlerId = serverData.getType();
	                                  
	                                  ChangeKey CS = null;

	                                  switch( handlerId ){
	                                  	
										case 256:
								            CS = new TextBody();
								            break;
										case 257:
								            CS = new CalendarStamp(-1);
								            break;
									}
									if( CS != null ) {
										CS.readFrom( dis );
										account.getDataStore().updateItem( wo, serverData, CS );
									}
									else {
										Log.error("Failed to create changekey for content " + handlerId);
									}
								}
	                                else {
	                                  Log.error("Unrecognized data for adding in PENDING_TX_STORE: " + readObject.getClass().getName());
	                                }

	                                break;
	                            }
	                            case 2: {
	                                Log.debug("update pend");
	                                
	                                ChangeRecord item = null;
	                                ChangeKey stamp = null;
	                                    
	                                // Exactly 9 bytes left is the short mail form: int sequence,
	                                // int folder id and one read-flag byte (4 + 4 + 1). Its stamp
	                                // is a new TextBody that is not read from the stream.
	                                // Otherwise the entry holds a short type, a ChangeRecord and,
	                                // for types 256 and 257, a stamp.
	                                if (dis.available() == 9) {
	                                	int sequence = dis.readInt();
	                                    int folderId = dis.readInt();

	                                    boolean readValue = dis.readByte() > 0;
	                                    MailHeader header = new MailHeader((short) folderId);
	                                    header.id=(short) sequence;
	                                    header.unread = readValue;
	                                    stamp = new  TextBody();	
	                                    item = ((MailDataStore)account.getDataStore().getDataStore(256)).getSyncMapItem(header);
	                                    

	                                } else {
	                                    short type = dis.readShort();
	                                    item = (ChangeRecord) ObjectSerializer.readObject(dis);
	
                                  switch (type) {
										case 256:
								            stamp = new TextBody();
								            break;
										case 257:
								            stamp = new CalendarStamp(-1);
								            break;
									}
									if(stamp != null) {
										stamp.readFrom(dis);
									}
	                                }                                    
	                                account.getDataStore().handleItemChanged(item, stamp);                            	  

	                                break;
	                            }
	                        }
	                        DateUtils.closeQuietly(dis);
	                        DateUtils.closeQuietly(bbis);
	                        Thread.yield();
                	} catch (Exception ex) {
                	  Log.warn("PENDING_TX_STORE, marking offending entry for deletion", ex);
                	}
                // Called after each non-null entry, with the offset of the most recently read
                // entry.
                Debugger.requestSync(account, localPendingIdx);	
              }
            }
        }
        finally {
            // Runs on every exit, including the early returns. A task that was not parked is
            // handed back to submitTask when reqSend is set; since it is still in the queue, that
            // only resets its status to 5.
            if (!isQueued(task)) {
            	if (reqSend) {
            		submitTask(task);
            	}
            }
        }
    }


    /**
     * Marks task as complete and notifies parties interested in task result
     */
    public static void finishTask(Task task, Object res) {
        // Listeners receive res itself when it is a Z7Result and the result carried by a
        // ServiceException. Anything else, including null, gives them null.
        Z7Result result = null;
        if( res instanceof Z7Result ) {
            result = (Z7Result) res;
        }
        else if( res instanceof ServiceException ) {
            ServiceException s = (ServiceException) res;
            result = s.result;
        }
            
        
        Log.info("[Scheduler] doDone " + task);
        // Status 4 makes the worker remove the task on its next scan. The listener is notified
        // here, on whichever thread called finishTask.
        task.setStatus( 4 );
        task.notifyListener(result);
        // Wakes the worker so the finished task is removed from the queue.
        synchronized (instance.queue) {
            instance.queue.notifyAll();
        }
    }

    private static void sendUpgradeRequest(final Task task) {

        ConnectorResourceLoader holder = ClientCore.getDataHandler();
        // Registers the data handler for content id 7, with account byte 0, before the request for
        // that content is sent.
        instance.connector.handlerForContentId((byte) 0, (short) 7, holder);

        Record source = new Record();
        source.put( 0, new Integer(18) );
        source.put( 1, new Integer(31) );
        source.put( 2, new Integer(7863) );
        source.put( 3, new Integer( 0 ) );

        Record dest = new Record();
        dest.put( 0, new Integer(18) );
        dest.put( 1, new Integer(31) );
        dest.put( 2, new Integer(7863) );
        dest.put( 3, new Integer( 0 ) );

        Record parameters = new Record();
        parameters.put( 1, source );
        parameters.put( 2, dest );

        String l = PlatformInfo.locales;
        if (null == l) {
                l = "";
        }

        String platformModelAndLocale = PlatformInfo.platformModel;
        // The locale is appended only when it has at least two characters. Example: model M with
        // locale en gives M-en, while a null or one-character locale leaves M alone. The locale is
        // still sent as param 5, with null turned into an empty string.
        if (l.length() > 1)
        {
            platformModelAndLocale = platformModelAndLocale + "-" + l;
        }

        final String brand = "def_seven";

        parameters.put( 3, platformModelAndLocale );
        parameters.put( 4, brand );
        parameters.put( 5, l );
        // Param 6 mirrors the task's flag 1, which defaults to true.
        parameters.put( 6, task.getFlag(1, true) ? BoolValue.TRUE : BoolValue.FALSE );

        // Marked waiting before sending, so a reply matched by task.getData() finds the task in
        // status 2 rather than having its finish overwritten.
        task.setStatus( 2 );
        instance.connector.sendRequestDefault((byte) 0, holder.uniqueId, (short) 7, (short) 1, parameters, instance, task.getData());
    }


    //Methods used by worker threads for task management

    /**
     * Gets task from scheduler task list based on it's unique task id
     */
    public static Task getTaskById(final int dataId) {
        // The id is boxed as an Integer and compared with each task's data through equals. Only
        // tasks whose data is an Integer of that value match, and parked retries are not searched.
        return instance.findTask(new Integer(dataId));
    }

    /**
     * Signals that error occured while delivering the message
     */
    public final void onResultCode( UniqueId id, Object data, byte sentFlag ) {
        // The failure is matched to its task by the callback data. That task gets a
        // ServiceException with ResultCode.FAILED in param 10007 and finishes with
        // Z7Result.FAILED. Null or unknown data is ignored.
        Log.error("Send Failed");
        Task task;
        if( data != null) {
            task = instance.findTask( data );
            if( task != null ) {
                task.setParam( 10007, new ServiceException( ResultCode.FAILED ) );
                finishTask(task, Z7Result.FAILED );
            }
        }
    }

    /**
     * Signals that sending the message timed out
     */
    public final void onError(UniqueId uid, Object data ) {
        // Works like onResultCode, but stores ResultCode.DENIED in param 10007.
        Log.error("Send TimeOut");
        if( data != null ) {
            final Task task = instance.findTask(data);
            if( task != null ) {
                task.setParam(10007, new ServiceException(ResultCode.DENIED));
                finishTask(task, Z7Result.FAILED );
            }
        }
    }

    /**
     * Supposed to get called when message is successfully delivered to the other party
     */
    public final void onResult( UniqueId uid, Object data ) {

        // Only looks up and logs the task. Finishing it is left to completeTask or to run.
        Task t = findTask( data );
        Log.debug(new StringBuffer().append("Send Succeeded ").append(t).toString());
    }


    public static void submitSend(byte destAccessPointId, UniqueId messageId ) {

        // Queues a PING_ENDPOINT task. The access point is boxed as a Byte because PING_ENDPOINT
        // reads param 1 as one.
        Task t = new Task( 31 );
        t.setParam( 1, new Byte(destAccessPointId));
        t.setParam( 2, messageId );
        instance.submitTask(t);
    }

	/**
     * Completes the task identified by the callback data, storing the exception, or else the callback result, on the task
     *
     * @param callbackData - unique task id
     * @param e            - exception stored on the task; when set, the task finishes with an error
     * @param callbackResult - result stored on the task when there is no exception
     */
    public static void completeTask(final Object callbackData, final ServiceException e, final Object callbackResult){
        final Task task = instance.findTask(callbackData);
        // An unknown token, such as one from a task already finished and removed, is logged and
        // dropped.
        if( task == null ){
            Log.error(new StringBuffer().append("Could not find task t#").append(callbackData).append(" and cannot deliver callback or Done with result:").append(callbackResult).toString());
            return;
        }

        // Param 10007 gets the exception, or else the callback result when it is non-null. The
        // task then finishes with FAILED or NONE, so the payload reaches the task only through
        // param 10007.
        boolean error = e != null;
        Object result = error ? (Object) e : callbackResult;

        if( result != null) {
            task.setParam( 10007, result );
        }

        finishTask(task, error ? Z7Result.FAILED : Z7Result.NONE);
    }

	public final int getQueueSize() {
		// Read without the queue lock. Vector.size is itself synchronized, but the count may
		// already be stale when the caller uses it.
		return queue.size();
	}
}

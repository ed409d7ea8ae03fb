/*
 * Runs a reply to a meeting request shown in a MessageViewer. It first returns to the previous
 * screen, then updates the account's local calendar. Unless the command was remove-from-calendar,
 * it also mails the response to the message's sender. The labelled block process sets statusCode
 * on every way out, adding, updating or removing the event or one occurrence depending on whether
 * a stored match exists and whether the response is a decline (code 4). For a result isFlagged
 * rejects, the message is marked read and a sync is queued unless one is already pending.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;

import javax.microedition.lcdui.Command;

final class MeetingResponseTask implements Runnable {
	private final Command command;
	private final int responseCode;
	private final MessageViewer context;

	MeetingResponseTask(MessageViewer context, Command command, int responseCode) {
		this.context = context;
		this.command = command;
		this.responseCode = responseCode;
	}

	public final void run() {
		Z7Socrates.setCurrent(this.context.previousDisplay);
		// Only the remove-from-calendar command skips the mail; the calendar is still updated.
		boolean sendNotification = this.command != CommandScreen.cmdRemoveFromCalendar;
		Account account = this.context.account;
		MailHeader header = this.context.header;
		MailMessage message = this.context.message;
		int responseCode = this.responseCode;

		// Without a valid calendar, nothing happens beyond going back to the previous screen.
		if (account.hasValidCalendar()) {
			// The task stops with a notice while the account is syncing or its store has pending
			// data.
			if (AccountList.isSyncing(account) || account.dataStoreManager.hasPendingData()) {
				UiController.log(512, "A sync is in progress. Please try again later.");
				return;
			}

			UiController.log(128, "Please Wait...");
			Record proposal = message.getRecord(1054745);
			// isOutdated marks a request earlier than the stored event; it suppresses the mail and
			// shows a notice at the end.
			boolean[] isOutdated = new boolean[1];
			CalendarStore calendarStore = (CalendarStore)account.dataStoreManager.getDataStore(257);
			Record proposalData = proposal;
			CalendarStore eventStore = calendarStore;
			isOutdated[0] = false;
			Bookmark calendarEvent = new Bookmark(proposalData);
			boolean declined = responseCode == 4;

			// Check if the event already exists locally
			Object[] existing = eventStore.findMatch(calendarEvent);
			// findMatch gives back the stored event (or null) at index 0, with two Integer indexes
			// at 1 and 2 that are used below.
			Bookmark existingEvent = (Bookmark)existing[0];
			Z7Result statusCode;
			process: {
				Bookmark occurrence;
				// For a single occurrence the stored event must exist. Unless declining, its rule
				// must also match the request's rule, or, when the request has no rule, the stored
				// event must lack key 1055769.
				if ((occurrence = calendarEvent.getEntryAt(0)) != null) {
					boolean cannotProcess;
					if (!(cannotProcess = existingEvent == null) && !declined) {
						RecurrenceRule recurrence;
						cannotProcess = (recurrence = calendarEvent.getRule()) != null ? !recurrence.matches(existingEvent.getRule()) : existingEvent.containsKey(1055769);
					}

					if (cannotProcess) {
						UiController.forwardFlags((int[])null);
						UiController.log(512, "Response cannot be processed. The original meeting may have been deleted or never accepted or sync may not have completed.");
						statusCode = Z7Result.UNPROCESSABLE;
						break process;
					}
				}

				Integer responseObj = new Integer(responseCode);
				Integer statusText = Bookmark.mapCodeToIndex(responseCode);
				// These two keys are cleared first; 1055770 is filled again below when one
				// occurrence is changed.
				proposalData.remove(1055768);
				proposalData.remove(1055770);
				// With no stored event, the response goes onto the new event, which is added
				// unless declining; a decline goes straight on to the reply.
				if (existingEvent == null) {
					calendarEvent.setSlot(responseObj);
					calendarEvent.setCount(statusText);
					Z7Result addResult;
					if (!declined && !Z7Result.isSuccess(addResult = eventStore.addAppointment(calendarEvent))) {
						UiController.forwardFlags((int[])null);
						UiController.log(512, "Failed to add meeting to local calendar.");
						statusCode = addResult;
					} else {
						statusCode = Z7Result.NONE;
					}
					break process;
				}

				int statusIndex = (Integer)existing[1];
				int dateIndex = (Integer)existing[2];
				long proposalDate = 0L;
				long existingDate = 0L;

				long proposedTime;
				long storedTime;
				// Key 1055774 is used when present, otherwise 1055765. For an occurrence with a
				// start but no stored entry at dateIndex, storedTime is -1, so the request is
				// never earlier.
				if (occurrence != null) {
					Date occurrenceStart;
					if ((occurrenceStart = occurrence.getDate(1055774)) != null) {
						proposedTime = occurrenceStart.getTime();
					} else {
						proposedTime = calendarEvent.getDate(1055765).getTime();
					}

					if (occurrenceStart != null) {
						Record existingOccurrence = dateIndex != -1 ? existingEvent.getEntryAt(dateIndex) : null;

						if (existingOccurrence != null) {
							storedTime = existingOccurrence.getDate(1055774).getTime();
						} else {
							storedTime = -1L;
						}
					} else {
						storedTime = existingEvent.getDate(1055765).getTime();
					}
				} else {
					Date proposalStart;
					if ((proposalStart = calendarEvent.getDate(1055774)) != null) {
						proposedTime = proposalStart.getTime();
					} else {
						proposedTime = calendarEvent.getDate(1055765).getTime();
					}

					Date existingStart;
					if ((existingStart = existingEvent.getDate(1055774)) != null) {
						storedTime = existingStart.getTime();
					} else {
						storedTime = existingEvent.getDate(1055765).getTime();
					}
				}

				// An earlier request, such as proposed 1000 against stored 2000, is not applied.
				// statusCode stays NONE, so the message is still marked read.
				if (proposedTime < storedTime && !declined) {
					isOutdated[0] = true;
					statusCode = Z7Result.NONE;
					break process;
				}

				if (occurrence != null) {
					occurrence.setRequestIdValue(statusIndex);
					occurrence.setSlot(responseObj);
					occurrence.setCount(statusText);
					if (!declined) {
						Z7Result updateResult;
						if (!Z7Result.isSuccess(updateResult = eventStore.updateAppointment(occurrence, false))) {
							UiController.forwardFlags((int[])null);
							UiController.log(512, "Failed to update local calendar.");
							statusCode = updateResult;
							break process;
						}
					} else {
						Z7Result removeResult;
						// A failed removal stops the task only when dateIndex is not negative;
						// otherwise the error is shown and the work goes on.
						if (!Z7Result.isSuccess(removeResult = eventStore.removeAppointment(occurrence, false))) {
							UiController.forwardFlags((int[])null);
							UiController.log(512, "Failed to remove entry from local calendar.");
							if (dateIndex >= 0) {
								statusCode = removeResult;
								break process;
							}
						}
					}

					// The changed occurrence is put back into the proposal under key 1055770.
					ArrayItemList updates = new ArrayItemList();
					updates.add(occurrence);
					proposalData.put(1055770, updates);
					statusCode = Z7Result.NONE;
					break process;
				}

				if (!declined) {
					calendarEvent.setSlot(responseObj);
					calendarEvent.setCount(statusText);
					calendarEvent.setRequestIdValue(statusIndex);
					Z7Result updateResult;
					if (!Z7Result.isSuccess(updateResult = eventStore.updateAppointment(calendarEvent, true))) {
						UiController.forwardFlags((int[])null);
						UiController.log(512, "Failed to update local calendar.");
						statusCode = updateResult;
					} else {
						statusCode = Z7Result.NONE;
					}
					break process;
				}

				// Declining the whole event removes the stored one.
				existingEvent.setRequestIdValue(statusIndex);
				Z7Result removeResult;
				if (!Z7Result.isSuccess(removeResult = eventStore.removeAppointment(existingEvent, true))) {
					UiController.forwardFlags((int[])null);
					UiController.log(512, "Failed to remove entry from local calendar.");
					statusCode = removeResult;
				} else {
					statusCode = Z7Result.NONE;
				}
			}

			// Only results that isFlagged rejects go on to the reply and the sync.
			if (!Z7Result.isFlagged(statusCode)) {
				if (!isOutdated[0] && sendNotification) {
					MailHeader reply = new MailHeader((short)2);
					reply.displayName = message.getSender().getAddress();
					StringBuffer replySubject = new StringBuffer();

					String s;
					switch (responseCode) {
						case 3:
							s = "Accepted";
							break;
						case 4:
							s = "Declined";
							break;
						case 5:
							s = "Tentative";
							break;
						default:
							s = "";
							break;
					}

					// The subject is the response word, a colon and the request header's address
					// field. Response 5, for example, gives "Tentative:" followed by that field;
					// an unknown code gives just the colon.
					reply.address = replySubject.append(s).append(":").append(header.address).toString();
					reply.deleted = false;
					reply.flags = 0;
					SyncRecord sid = new SyncRecord();
					sid.setParentFolderId(reply.type);
					sid.setDataType((short)101);
					sid.setRemoteChangeCount((short)0);
					sid.setLocalChangeCount((short)0);
					sid.setUpdateFlags(0);
					MailMessage replyMsg = new MailMessage(sid);
					replyMsg.setBody((String)account.getServiceContent((short)256).getString(0, 6));
					MailAddress folder = new MailAddress();
					folder.setDisplayName(account.serverName);
					replyMsg.setSender(folder);
					replyMsg.setRecipient(0, message.getSender());
					replyMsg.setSubject(reply.address);
					replyMsg.setUnread(true);
					// The response code and its mapped index are written into the proposal record
					// sent with the reply.
					proposal.put(1055764, new Integer(responseCode));
					proposal.put(1055753, Bookmark.mapCodeToIndex(responseCode));
					replyMsg.put(1054745, proposal);
					// A failed send is reported as low memory and ends the task before the message
					// is marked read.
					if (!account.dataStoreManager.getMailDataStore().sendMessage(reply, replyMsg)) {
						Log.fatal("Mail to organizer failed.");
						UiController.forwardFlags((int[])null);
						UiController.log(8192, "Memory low, please delete some mails.");
						return;
					}
				}

				account.dataStoreManager.getMailDataStore().markRead(header);
				// Status 4 skips the sync. A nonzero counter means a request is already out, and
				// the notice then depends on the connection. Otherwise a type 3 sync is queued,
				// the counter is raised and pending transactions are started.
				if (account.accountStatus == 4) {
					UiController.forwardFlags((int[])null);
				} else if (account.counter != 0) {
					if (!ClientCore.getConnection().isConnected()) {
						UiController.log(4096, "Connection failed.");
					} else {
						UiController.log(512, "Your previous request is still being processed.");
					}

					Log.info("Already requested");
				} else {
					TaskScheduler.submitSyncTask(3);
					++account.counter;
					account.dataStoreManager.startPendingTxTask();
				}

				UiController.forwardFlags((int[])null);
				if (isOutdated[0]) {
					UiController.log(4096, "You have already responded to a newer update.");
				}
			}
		}
	}
}

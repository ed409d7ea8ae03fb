package unnamed;

import java.util.Date;

/**
 * This class represents a mail message.
 */
public final class MailMessage extends ConfigBlock
{
	/**
	 * Log, for logging log messages
	 */
	private static final Log logger = Log.getInstance();


	/**
	 * Default Constructor.
	 */
	public MailMessage()
	{
	}
	

	/**
	 * Constructor.
	 * @param p_nestedRecordField - the record to be wrapped
	 */
	public MailMessage(Record p_nestedRecordField)
	{
		super(p_nestedRecordField);
	}

	
	/**
	 * Set the subject, replacing any existing value
	 * @param p_str - the desired subject
	 * @return resultCodeOk
	 */
	public Z7Result setSubject(String p_str)
	{
		// Each field is stored under a numeric key. A setter and its matching getter share the
		// same key.
		put(1054721, p_str);
        return Z7Result.NONE;
	}


	/**
	 * Get the stored subject
	 * @return the stored subject
	 */
	public String getSubject()
	{
		// The loop always returns on its first pass.
		while (true)
		{
			return getString(1054721, null);
		}
	}
	
	
	/**
	 * Get subject preview
	 * @return preview, if there is none, an empty String.
	 */
	public String getSubjectPreview()
	{

		String subject = getSubject();
		// A null subject is treated as empty, so the preview is "".
		int length = (subject==null ? 0 : subject.length());
		if( length == 0 )
		{
			return(String.valueOf(""));
		}
		
		// Subjects under 10 characters are returned unchanged. Longer ones keep the first 7 and
		// last 3 characters, so "Quarterly report" (16 characters) becomes "Quarter...ort".
		if( length < 10 )
		{
			return(subject);
		}
		else
		{
			return( subject.substring(0, 7)+"..." + 
					subject.substring(length-3) );
		}
	}


	/**
     * NOTE: This method set the raw email body and does not have the handling of other body parts, i.e.rtf
	 * Set the body (rich text or plain), replacing any existing value
     * @param p_str - the desired rich text or plain text
	 * @return resultCodeOk
	 */
	public Z7Result setBody(String p_str)
	{
        put(1054722, p_str);
        return Z7Result.NONE;
	}


	/**
     * NOTE: This method return the raw email body and does not have the handling of other body parts, i.e.rtf
     * Get the body (rich text or plain)
	 * @return the body (rich text or plain)
	 */
	public String getBody()
	{
		while (true)
		{
			return getString(1054722, null);
		}
	}
	
	
	/**
	 * Set the delivery time, replacing any existing value.
	 * @param p_date - the desired delivery time
	 * @return resultCodeOk
	 */
	public Z7Result setDeliveryTime(Date p_date)
	{
        put(1054723, p_date);
        return Z7Result.NONE;
	}


	/**
	 * Get the stored delivery time.
	 * @return the stored delivery time
	 */
	public Date getDeliveryTime()
	{
		while (true)
		{
			return getDate(1054723);
		}
	}


	/**
	 * Set unread, replacing any existing value, if any.
	 * @param p_val - the desired unread setting
	 * @return resultCodeOk
	 */
	public Z7Result setUnread(boolean p_val)
	{
		put(1054724, DateUtils.toBooleanObject(p_val));
        return Z7Result.NONE;
	}


	/**
	 * Get the state of this message's unread setting. Defaults to true(unread) in case of problems.
	 * @return the state of unread
	 */
	public boolean isUnread()
	{
		while (true)
		{
			// A missing or unreadable field counts as unread.
			return getBoolean(1054724, true);
		}
	}
	
	/**
	 * @return true if field is populated, false if not.
	 */	
	public boolean hasUnread()
	{
		while (true)
		{
			return containsKey(1054724);
		}
	}
	
	
	/**
	 * Get the importance of the mail message.
	 * @return the mail message's importance.
	 */	
	public short getImportance()
	{
		while (true)
		{			
			// The importance is 5 when the field is absent.
			return getShort(1054732, (short) 5);
		}
	}
	

	/**
	 * Set the original message id
	 * @param p_original_msg_id - the desired msgid to be recorded as the original message id
	 * @return resultCodeOk
	 */
	public Z7Result setOriginalMsgId(int p_original_msg_id)
	{
		put(1054733, new Integer(p_original_msg_id));
        return Z7Result.NONE;
	}


	/**
	 * Get the original message id
	 * @return the original message id
	 */
	public int getOriginalMsgId()
	{
		while (true)
		{
			return getInt(1054733, 0);
		}
	}


	/**
	 * Set the original action
	 * @param p_action - the original action
	 * @return resultCodeOk
	 */
	public Z7Result setOriginalAction(int p_action)
	{
        put(1054738, new Integer(p_action));
        return Z7Result.NONE;
	}


	/**
	 * Get the original action
	 * @return the original action
	 */
	public int getOriginalAction()
	{
		while (true)
		{
			return getInt(1054738, 0);
		}
	}

	
	/**
	 * Get the flagged message.
	 * @return if the mail message has been flagged.
	 */
	public boolean isFlagged()
	{
		while (true)
		{
			return getBoolean(1054752, false);
		}
	}


	/**
	 * Set the flagged message.
	 * @param p_flag
	 * @return resultCodeOk
	 */
	public Z7Result setFlagged(boolean p_flag)
	{
		put(1054752, DateUtils.toBooleanObject(p_flag));
		return Z7Result.NONE;
	}


	/**
	 * @return true if field is populated, false if not.
	 */	
	public boolean hasFlagged()
	{
		while (true)
		{
			return containsKey(1054752);
		}
	}
	
	
	/**
	 * Set the sender
	 * @param p_folder - the desired sender
	 * @return resultCodeOk
	 */
	public Z7Result setSender(MailAddress p_folder)
	{
		put(1054725, p_folder);
        return Z7Result.NONE;
	}


	/**
	 * Get the sender
	 * @return a folder representing the sender
	 */
	public MailAddress getSender()
	{
		while (true)
		{
			// This always returns a new MailAddress, even when the field is absent. Use hasSender to
			// tell whether a sender is set.
			return new MailAddress(getRecord(1054725));
		}
	}


	/**
	 * @return true if field is populated, false if not.
	 */	
	public boolean hasSender()
	{
		while (true)
		{
			return containsKey(1054725);
		}
	}
	
	
	/**
	 * Add recipient info, appending it to any existing entries
	 * @param p_folder - the desired recipient
	 * @return resultCodeOk
	 */
	public Z7Result addRecipientInfo(MailAddress p_folder)
	{
		// The list is created on the first add and stored back under the same key.
		Bundle recipientInfo = (Bundle) get(1054753);
		if(recipientInfo==null)
			recipientInfo = new ArrayItemList();
		recipientInfo.add(p_folder);
		put(1054753, recipientInfo);
        return Z7Result.NONE;
	}
	
	
	/**
	 * @return the count of information for recipient, -1 if there is none
	 */
	public int getRecipientInfoCount()
	{
		Bundle recipientInfo = (Bundle) get(1054753);
		// The result is -1 when the field is absent, unlike getRecipientCount, which returns 0.
		if(recipientInfo==null)
			return -1;
		return recipientInfo.size();
	}

	/**
	 * @param p_index - the index of recipient info to retrieve
	 * @return a folder representing the recipient, null if out of range
	 */
	public MailAddress getRecipientInfo(int p_index)
	{
		Bundle recipientInfo = (Bundle) get(1054753);
		// Only the upper bound of the index is checked here.
		if(recipientInfo == null ||
				p_index >= recipientInfo.size())
			return null;

		return new MailAddress((Record)(recipientInfo.get(p_index)));
	}

	/**
	 * Add a recipient for the given mode
	 * @param p_mode - recipient mode - to, cc, bcc
	 * @param p_folder - the desired recipient
	 * @return resultCodeOk
	 */
	public Z7Result setRecipient(int p_mode, MailAddress p_folder)
	{
		// Mode 1 and mode 2 select their own keys. Any other mode, including 0, uses the first
		// key.
		int key = 1054726;
		if(p_mode == 1)
			key = 1054727;
		else if(p_mode == 2)
			key = 1054728;
		
		Bundle recipients = (Bundle) get(key);
		if(recipients==null)
			recipients = new ArrayItemList();
		recipients.add(p_folder);
		put(key, recipients);
	
        return Z7Result.NONE;
	}


	/**
	 * determine if any receipient field is populated
	 * @return true if populated, false if not.
	 */	
	public boolean hasRecipients()
	{
		return containsKey(1054726) || containsKey(1054727) || containsKey(1054728);
	}

	/**
	 * Get the body info
	 * @return the body info if populated, null if not.
	 */	
	public SyncPartialData getBodyInfo()
	{
		// The cast throws if the stored value is not a Record. validate checks that type.
		Record record = ((Record)(get(1054737)));
		if (record!=null)
			return new SyncPartialData(record);
		else
			return null;
	}
	
	/**
	 * determine if we have bodyinfo
	 * @return true if populated, false if not.
	 */	
	public boolean hasBodyInfo()
	{
		return containsKey(1054737);
	}

	
	/**
	 * Get the recipient
	 * @param p_mode - recipient mode to, cc, bcc
	 * @param p_index - the index of recipient to retrieve
	 * @return a folder representing the recipient, null if out of range
	 */
	public MailAddress getRecipient(int p_mode, int p_index)
	{
		// Modes map to keys in the same way as in setRecipient.
		int key = 1054726;
		if(p_mode == 1)
			key = 1054727;
		else if(p_mode == 2)
			key = 1054728;

		
		while (true)
		{
			Bundle recipientTo = (Bundle) get(key);
			if(recipientTo == null ||
				p_index >= recipientTo.size())
				return null;

			return new MailAddress((Record)(recipientTo.get(p_index)));
		}
	}

	
	/**
	 * @param p_mode - recipient mode to, cc, bcc
	 * @return the count of recipients
	 */
	public int getRecipientCount(int p_mode)
	{
		// The result is 0 when the list for the mode is absent.
		int key = 1054726;
		if(p_mode == 1)
			key = 1054727;
		else if(p_mode == 2)
			key = 1054728;

		Bundle recipients = (Bundle) get(key);
		if(recipients == null)
			return 0;
		return recipients.size();
	}
	
	/*--------------------------------------------------------------------------------------
		Method which overrides base class
	---------------------------------------------------------------------------------------*/
	/**
	 * Validate this ConfigBlock for correct sub object typing.
	 * @return true - if this object was was successfully
	 * validated, false if not.
	 */
	public boolean validate()
	{
		//Ensure that this contains the required super attributes.
		if(!super.validate())
			return(false);

		// In strict mode the subject must be present and be a String. Otherwise it may be absent
		// but must be a String if set.
		if(isComplete())
		{
			if( !(get(1054721) instanceof String) )
			{
				Log.fatal("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type or null");
				return(false);
			}
		}
		else
		{
			if( (get(1054721)!=null) &&
					!(get(1054721) instanceof String) )
			{
				Log.fatal("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type");
				return(false);
			}
		}
		
		// For each remaining field, absence is allowed, but a value of the wrong type fails
		// validation.
		if( (get(1054722)!=null) &&
			!(get(1054722) instanceof String) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_BODY) is invalid type");
			return(false);
		}

		if( (get(1054723)!=null) &&
			!(get(1054723) instanceof Date) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME) is invalid type");
			return(false);
		}

		if( (get(1054724)!=null) &&
			!(get(1054724) instanceof Boolean) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_UNREAD) is invalid type");
			return(false);
		}

		if( (get(1054725)!=null) &&
			!(get(1054725) instanceof Record) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_SENDER) is invalid type");
			return(false);
		}

		if( (get(1054726)!=null) &&
			!(get(1054726) instanceof Bundle) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) is invalid type");
			return(false);
		}

		if( (get(1054727)!=null) &&
			!(get(1054727) instanceof Bundle) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) is invalid type");
			return(false);
		}

		if( (get(1054728)!=null) &&
			!(get(1054728) instanceof Bundle) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) is invalid type");
			return(false);
		}

		if( (get(1054730)!=null) &&
			!(get(1054730) instanceof String) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE) is invalid type");
			return(false);
		}

		if( (get(1054748)!=null) &&
			!(get(1054748) instanceof Bundle) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES) is invalid type");
			return(false);
		}

		if( (get(1054731)!=null) &&
			!(get(1054731) instanceof Date) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_SENT_TIME) is invalid type");
			return(false);
		}		

		if( (get(1054732)!=null) &&
			!(get(1054732) instanceof Short) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE) is invalid type");
			return(false);
		}

		if( (get(1054733)!=null) &&
			!(get(1054733) instanceof Integer) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID) is invalid type");
			return(false);
		}

		if( (get(1054734)!=null) &&
			!(get(1054734) instanceof Record) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO) is invalid type");
			return(false);
		}

		if( (get(1054735)!=null) &&
			!(get(1054735) instanceof Record) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC) is invalid type");
			return(false);
		}

		if( (get(1054736)!=null) &&
			!(get(1054736) instanceof Record) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC) is invalid type");
			return(false);
		}

		if( (get(1054737)!=null) &&
			!(get(1054737) instanceof Record) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_BODY_INFO) is invalid type");
			return(false);
		}

		if( (get(1054738)!=null) &&
			!(get(1054738) instanceof Integer) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION) is invalid type");
			return(false);
		}

		if( (get(1054749)!=null) &&
			!(get(1054749) instanceof Record) )
		{
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL) is invalid type");
			return(false);
		}

		//Verify contents if mail message
		{
			// This second pass checks contents. The casts here rely on the type checks above
			// having passed.
			if(get(1054725)!=null)
			{
				MailAddress myFolder = new MailAddress((Record)
						get(1054725));
				if( !myFolder.validate() )
					return(false);
			}
															
			if(get(1054726)!=null)
			{
				Bundle recipientList = 
					 ((Bundle)(get(1054726)));
		
				int recipientsCount = recipientList.size();
		
				for(int i=0; i<recipientsCount; i++)
				{
					Object recipient = recipientList.get(i);
		
					// Every recipient entry must be a Record. A null entry also fails.
					if(!(recipient instanceof Record))
					{
						Log.fatal("recipientList.get(i) is invalid type or null");
						return(false);
					}
		
					// One invalid recipient fails the whole message.
					MailAddress mailFolder =	 new MailAddress((Record)	recipient);
		
					if( !mailFolder.validate() )
						return(false);
				}
			}
			
			if(get(1054727)!=null)
			{
				Bundle recipientList = 
					 ((Bundle)(get(1054727)));
		
				int recipientsCount = recipientList.size();
		
				for(int i=0; i<recipientsCount; i++)
				{
					Object recipient = recipientList.get(i);
		
					if(!(recipient instanceof Record))
					{
						Log.fatal("recipientList.get(i) is invalid type or null");
						return(false);
					}
		
					MailAddress mailFolder =	 new MailAddress((Record)	recipient);
		
					if( !mailFolder.validate() )
						return(false);
				}
			}
	
			if(get(1054728)!=null)
			{
				Bundle recipientList = 
					 ((Bundle)(get(1054728)));
		
				int recipientsCount = recipientList.size();
		
				for(int i=0; i<recipientsCount; i++)
				{
					Object recipient = recipientList.get(i);
		
					if(!(recipient instanceof Record))
					{
						Log.fatal("recipientList.get(i) is invalid type or null");
						return(false);
					}
		
					MailAddress mailFolder =	 new MailAddress((Record)	recipient);
		
					if( !mailFolder.validate() )
						return(false);
				}
			}

			// verify recipient information
			if (get(1054734)!=null)
			{
				// Recipient info records for to, cc, bcc and all are each checked only when
				// present.
				MailAddress toRecipientInfo = new MailAddress((Record)
					get(1054734));
				if (!toRecipientInfo.validate())
					return false;
			}

			if (get(1054735)!=null)
			{
				MailAddress ccRecipientInfo = new MailAddress((Record)
					get(1054735));
				if (!ccRecipientInfo.validate())
					return false;
			}

			if (get(1054736)!=null)
			{
				MailAddress bccRecipientInfo = new MailAddress((Record)
					get(1054736));
				if (!bccRecipientInfo.validate())
					return false;
			}

			if (get(1054749)!=null)
			{
				MailAddress allRecipientInfo = new MailAddress((Record)
					get(1054749));
				if (!allRecipientInfo.validate())
					return false;
			}

			// verify sync partial data
			if (get(1054737)!=null)
			{
				// Body info is checked with its own type checks.
				SyncPartialData bodyInfo = new SyncPartialData((Record)
					get(1054737));
				if (!bodyInfo.isValid())
				{
					return false;
				}			
			}
		}

		//return the result code
		return(true);
	}


	/**
	 * Copies every field of the given record into this message.
	 * @param p_record - the record read from storage
	 */
	public void loadFrom(Record p_record)
	{
		putAll(p_record);
	}


	/**
	 * Takes over the fields of another message, replacing the ones both hold. Used when an
	 * update from the server is applied to the stored copy.
	 * @param p_message - the message whose fields win
	 */
	public void merge(MailMessage p_message)
	{
		putAll(p_message);
	}


	/**
	 * Takes over the sync fields (parent folder, change counts, flags) of the given sync record.
	 * @param p_record - sync view of this message with the new values
	 */
	public void applyFlags(SyncRecord p_record)
	{
		putAll(p_record);
	}


	/**
	 * Marks the stored message as complete item data before it is handed to the sync engine, so
	 * that it is validated in strict mode.
	 */
	public void refresh()
	{
		put(1051654, new Integer(getInt(1051654, 0) | 1));
	}


	/**
	 * @return true when the message was moved to the archive on the server.
	 */
	public boolean isArchived()
	{
		return getBoolean(1054746, false);
	}


	/**
	 * @return true when the sender asked for a read receipt.
	 */
	public boolean needsReceipt()
	{
		return getBoolean(1054747, false);
	}


	/**
	 * @return true once the read receipt, or the refusal to send one, was recorded.
	 */
	public boolean isReceiptSent()
	{
		return getBoolean(1054750, false);
	}


	/**
	 * Records that the read receipt question was answered.
	 * @param p_val - the desired setting
	 * @return resultCodeOk
	 */
	public Z7Result setReceiptSent(boolean p_val)
	{
		put(1054750, DateUtils.toBooleanObject(p_val));
		return Z7Result.NONE;
	}


	/**
	 * Marks the message as sent; the sent time is stamped when it is set.
	 * @param p_val - the desired setting
	 * @return resultCodeOk
	 */
	public Z7Result setSent(boolean p_val)
	{
		put(1054744, DateUtils.toBooleanObject(p_val));
		if (p_val)
		{
			put(1054731, new Date(System.currentTimeMillis()));
		}
		return Z7Result.NONE;
	}
}

package unnamed;

import com.pelvitec.client.Z7Socrates;

/**
 * Sends the composed message: checks addresses, adds the signature, marks the original header and
 * quotes it, then sends.
 */
final class SendReplyTask implements Runnable
{
 private final MessageComposer owner;
 SendReplyTask(MessageComposer messagecomposer)
 {
   this.owner = messagecomposer;
 }
 public final void run()
 {
     MessageComposer messagecomposer = owner;
     boolean flag;
     if(messagecomposer.isFieldValid(1) && messagecomposer.isFieldValid(2) && messagecomposer.isFieldValid(3))
     {
       flag = true;
     } else
     {
       CommandScreen.clearDialogs();
       CommandScreen.showDialog("Check Email Address", 4096, null);
       flag = false;
     }
     if(flag)
     {
         messagecomposer.saveFieldsToMessage();
         Account account = messagecomposer.mailStore.getAccount();
         Log.info((new StringBuffer()).append("ACCOUNT_STATUS:").append(account.accountStatus).toString());
         // Service content 256 gives the signature switch and text; the signature is added once,
         // not if the body already ends with it.
         boolean flag1 = ((Boolean)account.getServiceContent((short)256).getEntry(0, 7)).booleanValue();
         String s = (String)account.getServiceContent((short)256).getEntry(0, 6);
         if(flag1 && s.length() != 0 && !messagecomposer.body.endsWith(s))
         {
             messagecomposer.body = (new StringBuffer()).append(messagecomposer.body).append("\n\n").append(s).toString();
         }
       // An index of -1 or a deleted original means no header mark and no quoted text.
       MailHeader mailheader = null;
       if(messagecomposer.message.replyId != -1 && (mailheader = messagecomposer.mailStore.loadHeader(messagecomposer.message.replyId)) != null)
       {
         switch(messagecomposer.composeMode)
         {
         case 2:
         case 5:
           mailheader.synced = true;
           messagecomposer.mailStore.refreshHeader(mailheader);
           break;

         case 3:
           mailheader.forwarded = true;
           messagecomposer.mailStore.refreshHeader(mailheader);
           if(messagecomposer.originalAttachments != null)
           {
               if(messagecomposer.attachments == null)
               {
                   messagecomposer.attachments = new ArrayItemList();
               }
             // Only the forwarded attachments checked in list 9 are kept, matched to
             // originalAttachments by position.
             CheckableList checkablelist = (CheckableList)((ItemListScreen)messagecomposer).getItemById(9);
             boolean aflag[] = checkablelist.getChecked();
             for(int k = 0; k < aflag.length; k++)
             {
               if(aflag[k])
               {
                   messagecomposer.attachments.add(messagecomposer.originalAttachments.elementAt(k));
                   Log.info((new StringBuffer()).append("Adding ").append(messagecomposer.originalAttachments.elementAt(k)).toString());
               }
             }

             if(messagecomposer.attachments.size() != 0)
             {
                 messagecomposer.message.hasAttachments = true;
             }
           }
           break;
         }
         MailMessage mailmessage = messagecomposer.mailStore.getMessage(mailheader.index, mailheader.type);
         // A missing original message leaves the body without quoted text.
         if(mailmessage != null)
         {
         String obj4[] = {
             mailmessage.getSubject() != null ? mailmessage.getSubject() : "",
             mailmessage.getSender().getDisplayName() != null ? mailmessage.getSender().getDisplayName() : "",
             mailmessage.getDeliveryTime() != null ? mailmessage.getDeliveryTime().toString() : ""
         };
         messagecomposer.body = (new StringBuffer()).append(messagecomposer.body).append("\n").append(MessageFormatter.formatTemplate("\n\n---------- Original message ----------Subject: {0}\nFrom: {1}\nDate: {2}\n\n", obj4)).append("\n").toString();
         String s1 = mailmessage.getBody();
           String s3;
         if(s1 == null)
         {
             s3 = "";
         } else
             s3 = s1;
         String s2 = s3;
         // Pending text, when set, replaces the original body in the quote.
         s3 = messagecomposer.pendingText != null ? messagecomposer.pendingText : s2;
         String s4 = s3;
         messagecomposer.body = (new StringBuffer()).append(messagecomposer.body).append(s4).toString();
         }
       }
       // Sent with action 2; the earlier action is put back only for non-drafts after a successful
       // send, before saving.
       short word0 = messagecomposer.message.flags;
       messagecomposer.message.flags = (short)2;
       messagecomposer.buildMailContent();
       MessageComposer.deleteMailParts(messagecomposer.mailContent);
       Log.info((new StringBuffer()).append("Sending with original id:").append(messagecomposer.mailContent.getOriginalMsgId()).append(" orig action:").append(messagecomposer.mailContent.getOriginalAction()).toString());
         boolean flag4;
       if(!messagecomposer.mailStore.sendMessage(messagecomposer.message, messagecomposer.mailContent))
       {
           flag4 = false;
       } else
       {
           if(!messagecomposer.isDraft)
           {
               messagecomposer.message.flags = (byte) word0;
               messagecomposer.mailStore.saveMessage(messagecomposer.message);
           }
           flag4 = true;
       }
       flag = flag4;
     }
     // The screen changes only after a send went through; failures stay on the composer.
     if(flag)
     {
         Z7Socrates.setCurrent(((ItemListScreen)owner).handleLeftSoftKey());
         CommandScreen.clearDialogs();
     }
 }
}

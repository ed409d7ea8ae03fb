/*
 * Sends a composed mail from a MessageComposer when run. It checks three fields, copies the form
 * into the message and appends the account signature. When an original exists, it marks the
 * original header according to the compose mode and appends the quoted original text, then sends
 * through the composer's mail store. It works directly on the composer's body, attachments and
 * message fields rather than on copies. On success the display moves to the screen returned by
 * handleLeftSoftKey; on a validation or send failure the current screen stays.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class SendReplyTask implements Runnable
{
 /**
  * The composer whose fields this task reads and rewrites.
  */
 private final MessageComposer owner;
 SendReplyTask(MessageComposer composer)
 {
   this.owner = composer;
 }
 public final void run()
 {
     MessageComposer composer = owner;
     boolean sent;
     // Fields 1, 2 and 3 must all pass; any failure replaces open dialogs with the address warning
     // and skips everything below.
     if(composer.isFieldValid(1) && composer.isFieldValid(2) && composer.isFieldValid(3))
     {
       sent = true;
     } else
     {
       CommandScreen.clearDialogs();
       CommandScreen.showDialog("Check Email Address", 4096, null);
       sent = false;
     }
     if(sent)
     {
         composer.saveFieldsToMessage();
         Account account = composer.mailStore.getAccount();
         Log.info((new StringBuffer()).append("ACCOUNT_STATUS:").append(account.accountStatus).toString());
         // Service content 256 holds the signature switch at entry (0, 7) and the signature text
         // at (0, 6).
         boolean signatureOn = ((Boolean)account.getServiceContent((short)256).getEntry(0, 7)).booleanValue();
         String signature = (String)account.getServiceContent((short)256).getEntry(0, 6);
         // The endsWith check keeps a repeated run from appending the signature twice.
         if(signatureOn && signature.length() != 0 && !composer.body.endsWith(signature))
         {
             composer.body = (new StringBuffer()).append(composer.body).append("\n\n").append(signature).toString();
         }
       // An index of -1 or a deleted original means no header mark and no quoted text.
       MailHeader header = null;
       // The assignment inside the condition leaves header set for both the switch and the quoting
       // below.
       if(composer.message.replyId != -1 && (header = composer.mailStore.loadHeader(composer.message.replyId)) != null)
       {
         switch(composer.composeMode)
         {
         // Modes 2 and 5 set the synced mark and mode 3 sets the forwarded mark; other modes leave
         // the header unchanged but still get the quoted text after the switch.
         case 2:
         case 5:
           header.synced = true;
           composer.mailStore.refreshHeader(header);
           break;

         case 3:
           header.forwarded = true;
           composer.mailStore.refreshHeader(header);
           if(composer.originalAttachments != null)
           {
               if(composer.attachments == null)
               {
                   composer.attachments = new ArrayItemList();
               }
             // Checked flags from item 9 are matched to originalAttachments by index, so
             // checked[k] selects elementAt(k).
             CheckableList attachmentList = (CheckableList)composer.getItemById(9);
             boolean checked[] = attachmentList.getChecked();
             for(int k = 0; k < checked.length; k++)
             {
               if(checked[k])
               {
                   composer.attachments.add(composer.originalAttachments.elementAt(k));
                   Log.info((new StringBuffer()).append("Adding ").append(composer.originalAttachments.elementAt(k)).toString());
               }
             }

             // hasAttachments is set whenever the list is non-empty, which includes any
             // attachments that were present before this copy.
             if(composer.attachments.size() != 0)
             {
                 composer.message.hasAttachments = true;
             }
           }
           break;
         }
         MailMessage original = composer.mailStore.getMessage(header.index, header.type);
         // A missing original message leaves the body without quoted text.
         if(original != null)
         {
         // A null subject, sender name or delivery time becomes an empty string before formatting.
         String quoteArgs[] = {
             original.getSubject() != null ? original.getSubject() : "",
             original.getSender().getDisplayName() != null ? original.getSender().getDisplayName() : "",
             original.getDeliveryTime() != null ? original.getDeliveryTime().toString() : ""
         };
         composer.body = (new StringBuffer()).append(composer.body).append("\n").append(MessageFormatter.formatTemplate("\n\n---------- Original message ----------Subject: {0}\nFrom: {1}\nDate: {2}\n\n", quoteArgs)).append("\n").toString();
         String originalBody = original.getBody();
         if(originalBody == null)
         {
             originalBody = "";
         }
         // When pendingText is set, it is quoted instead of the original body.
         composer.body = (new StringBuffer()).append(composer.body).append(composer.pendingText != null ? composer.pendingText : originalBody).toString();
         }
       }
       // The message goes out with flags 2; only a successful non-draft send restores the saved
       // flags, narrowed to a byte, and saves the message.
       short savedFlags = composer.message.flags;
       composer.message.flags = 2;
       composer.buildMailContent();
       MessageComposer.deleteMailParts(composer.mailContent);
       Log.info((new StringBuffer()).append("Sending with original id:").append(composer.mailContent.getOriginalMsgId()).append(" orig action:").append(composer.mailContent.getOriginalAction()).toString());
       // A failed send leaves sent false, so the screen and dialogs stay as they are.
       if(!composer.mailStore.sendMessage(composer.message, composer.mailContent))
       {
           sent = false;
       } else
       {
           if(!composer.isDraft)
           {
               composer.message.flags = (byte) savedFlags;
               composer.mailStore.saveMessage(composer.message);
           }
           sent = true;
       }
     }
     if(sent)
     {
         Z7Socrates.setCurrent(owner.handleLeftSoftKey());
         CommandScreen.clearDialogs();
     }
 }
}

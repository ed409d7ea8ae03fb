/*
 * Runs a number check as a scheduled task, and closes that task when the login state changes.
 * validate stores the task id, connects, and builds a token from the local address. It then either
 * sends the token by SMS or fetches a URL carrying it, and saves the digits of the reply as
 * setting 5. Subclasses supply the HTTP fetch and the SMS sending. finish, called directly or
 * through onLoginChanged, finds the task again by the stored id and ends it with success or
 * failure.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;

public abstract class MsisdnValidator implements TaskHandler, LoginListener {
   /**
    * Id of the task that validate last ran; finish looks the task up by it, so finish relies on
    * validate having run first.
    */
   private int stateCode;

   /**
    * Supplied by a subclass; validate treats a null return, or one starting with "error" in any
    * case, as failure.
    */
   public abstract String fetchUrl(String url, String msisdn);

   /**
    * Supplied by a subclass; a false return makes validate report FAILED.
    */
   public abstract boolean sendValidationSms(String number, String text);

   public final void validate(Task task) {
      // Saved before any work so that a later finish can find this task.
      this.stateCode = task.getId();
      Log.debug("Starting MSISDN Validation, ");
      Z7Result result = Z7Result.NONE;

      try {
         // State 3 is checked before and after the blocking connect, so a task cancelled while
         // connecting is not carried on.
         if(task.getState() == 3) {
            result = Z7Result.CANCELLED;
            return;
         } else if(ClientCore.getConnection().connect(true)) {
            if(task.getState() == 3) {
               result = Z7Result.CANCELLED;
               return;
            }

            String protocol = "sms";
            Log.debug((new StringBuffer()).append("Local 7tp address:").append(ClientCore.getAppStorage().getLocalAddress()).toString());
            // The token masks the local address with a fresh random byte, so its text differs on
            // each run.
            String token = buildToken(ClientCore.getAppStorage().getLocalAddress());
            if(protocol.length() == 0) {
               Log.info("No validation in use");
               result = Z7Result.NONE;
            } else if("sms".equals(protocol.toLowerCase())) {
               // The text is "z7 " followed by the token; NONE here only means the SMS was handed
               // off successfully.
               if(this.sendValidationSms("+447700900123", (new StringBuffer()).append("z7 ").append(token).toString())) {
                  result = Z7Result.NONE;
               } else {
                  result = Z7Result.FAILED;
               }
            } else if("http".equals(protocol.toLowerCase())) {
               Log.debug((new StringBuffer()).append("HTTP validation, egg?").append(PlatformInfo.validateMsisdn).toString());
               String msisdn = null;
               // The number is passed on only when the platform flag is exactly the string "true";
               // otherwise fetchUrl gets null.
               if("true".equals(PlatformInfo.validateMsisdn)) {
                  msisdn = task.getParameter(1, (String)null);
               }

               Log.debug((new StringBuffer()).append("Validation URL: ").append("http://preview.validation.example/msisdnapi/msisdn_validation_api/setAndGetMsisdnInfo.do?").append("content=").append(token).toString());
               Log.debug((new StringBuffer()).append("Validation MSISDN: ").append(msisdn).toString());
               String response = this.fetchUrl((new StringBuffer()).append("http://preview.validation.example/msisdnapi/msisdn_validation_api/setAndGetMsisdnInfo.do?").append("content=").append(token).toString(), msisdn);
               Log.debug((new StringBuffer()).append("response:").append(response).toString());
               if(response == null || response.toLowerCase().startsWith("error")) {
                  result = Z7Result.FAILED;
                  return;
               }

               // Takes the first run of digits: for a reply "num=12345;" start is 4 and end is 9,
               // giving "12345"; a start not above 0 falls back to 0 and an end not above 0 to the
               // reply's length.
               int start = DateUtils.indexOfDigit(response, 0);
               int end = DateUtils.indexOfNonDigit(response, start);
               String validated = response.substring(start > 0?start:0, end > 0?end:response.length());
               String previous = (String)ClientCore.getInstance().getSetting(5);
               Log.warn((new StringBuffer()).append("Validated MSISDN over HTTP: '").append(validated).append("' old was: '").append(previous).append("'").toString());
               // Setting 5 is replaced only by a non-empty result, so a reply without digits keeps
               // the old value and fails.
               if(validated.length() > 0) {
                  ClientCore.getInstance().setSetting(5, validated);
                  result = Z7Result.NONE;
               } else {
                  result = Z7Result.FAILED;
               }
            } else {
               Log.error((new StringBuffer()).append("Unknown validation protocol: ").append(protocol).toString());
               result = Z7Result.FAILED;
            }

            return;
         }

         // Reached only when connect returns false.
         result = Z7Result.UNAVAILABLE;
      } catch (IOException e) {
         result = Z7Result.FAILED;
      } catch (ServiceException e) {
         ServiceException failure = e;
         ServiceException cause = e;
         // A ServiceException carries its own result, which is reported unchanged.
         result = e.result;
         Log.warn("Failure in MSISDN validation", failure);
      } finally {
         // Runs on every exit, the early returns included, so the task gets a result under code
         // 10003 even when cancelled or failed.
         task.setResult(10003, result);
      }

   }

   public final void onLoginChanged(boolean loggedIn) {
      finish(loggedIn);
   }

   public final void finish(boolean success) {
      // Synchronized so that concurrent calls do not interleave listener removal and task
      // completion.
      synchronized(this) {
         // Removing the listener first keeps later login changes from finishing the same task
         // again.
         ClientCore.getInstance().removeListener(this);
         Z7Result result = null;
         if(success) {
            result = Z7Result.NONE;
         } else {
            result = Z7Result.FAILED;
         }

         // The task is found by the id that validate stored.
         Task task = TaskScheduler.getTaskById(this.stateCode);
         TaskScheduler.finishTask(task, result);
      }
   }

   // Masks the 8 id bytes with a random byte stored in front of them, then encodes the result.
   private static String buildToken(UniqueId address) {
      Random random;
      byte key = (byte)(random = new Random()).nextInt();
      byte[] token;
      (token = new byte[9])[0] = key;
      byte[] idBytes = new byte[8];
      address.writeBytes(idBytes, 0);

      for(int i = 0; i < 8; ++i) {
         token[i + 1] = idBytes[i] = (byte)(idBytes[i] ^ key);
      }

      return new String(ByteCodec.encode(token));
   }
}

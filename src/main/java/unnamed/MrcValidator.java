/*
 * Runs one HTTP GET check at a time on its own thread and reports the outcome to the Engine as a
 * result code in a posted message. getInstance returns the single instance, and start launches run
 * when idle or posts 0 at once otherwise. run builds the request from app properties, arms the
 * watchdog, reads the whole body, takes the response code from a header or the body text, and maps
 * it to a result. cancel marks the check and closes the connection, so a blocked read can fail and
 * run reports 2. destroy drops the instance, so getInstance then builds a new one.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class MrcValidator extends Entity implements Runnable {
   private Thread thread = null;
   /**
    * 0 is idle, 1 running, 2 cancelled; run sets it back to 0 when it ends.
    */
   private byte state;
   private HttpConnection connection = null;
   private DataInputStream inputStream = null;
   private Counter watchdog;
   public Message sender;
   /**
    * Reused for every result: sendResult fills it from sender before posting.
    */
   private Message buffer;
   public static MrcValidator instance = null;

   protected final void update() {
      Interpreter.release(this.sender);
      Interpreter.release(this.buffer);
      Interpreter.release(this.watchdog);
   }

   private MrcValidator() {
      super((byte)18);
      this.sender = new Message(new byte[]{4}, (byte)10);
      this.buffer = new Message(new byte[]{4}, (byte)10);
      this.watchdog = new Counter();
      this.watchdog.stream.flags = 7;
      this.state = 0;
      instance = this;
   }

   public static MrcValidator getInstance() {
      if (instance == null) {
         instance = new MrcValidator();
      }

      return instance;
   }

   private void sendResult(byte result) {
      this.sender.copyTo(this.buffer, new int[]{result});
      Engine.postEvent(this.buffer);
   }

   public final void start() {
      // A check is still running or finishing, so the caller gets 0 without a second thread being
      // started.
      if (this.state != 0) {
         this.sendResult((byte)0);
      } else {
         this.thread = new Thread(instance);
         this.thread.start();
      }
   }

   public final void run() {
      this.state = 1;
      MIDlet midlet = AEEMidlet.instance;
      // result stays 0 unless a step sets it. 1 is a general failure, 2 cancelled, 3 a security
      // refusal, 4 an empty body, 5 to 9 the known response codes, and 0 any other code.
      byte result = 0;

      try {
         String verifyUrl = midlet.getAppProperty("AMAMRCVerifyURL");
         String contentType = midlet.getAppProperty("AMAMRCContentType");
         int timeout = 10000;
         // Properties that are trimmed must be present; a missing one throws here and ends as
         // result 1.
         String url = verifyUrl + "?subno=" + midlet.getAppProperty("CarrierDeviceId").trim() + "&" + "appid" + "=" + midlet.getAppProperty("AMAApplicationId").trim() + "&" + "apiver" + "=" + "1.3" + (contentType == null ? "" : "&ct=" + contentType.trim());

         try {
            // A missing or non-numeric timeout keeps the 10000 default.
            timeout = Integer.parseInt(midlet.getAppProperty("AMAMRCTimeOut").trim());
         } catch (Exception e) {
         }

         this.watchdog.reschedule(timeout, false);
         this.connection = (HttpConnection)Connector.open(url);
         this.connection.setRequestMethod("GET");
         this.inputStream = this.connection.openDataInputStream();
         StringBuffer body = new StringBuffer();

         int read;
         // Each byte becomes one char, so only single-byte text survives unchanged for the search
         // below.
         while((read = this.inputStream.read()) != -1) {
            body.append((char)read);
         }

         if (body.length() == 0) {
            result = 4;
            // Sets 4 before throwing so the catch below keeps it instead of turning it into 1.
            throw new Exception();
         }

         String response = null;

         try {
            response = this.connection.getHeaderField("X-MRC-ValidationResponse");
         } catch (Exception e) {
         }

         // Fall back to looking for the response code in the body
         if (response == null) {
            int index;
            String text = body.toString();
            if ((index = text.indexOf("X-MRC-ValidationResponse")) == -1) {
               throw new Exception();
            }

            // Takes the text from just after the first space after the tag up to the first quote
            // after the tag. For example, X-MRC-ValidationResponse: 910" gives 910.
            response = text.substring(text.indexOf(' ', index) + 1, text.indexOf('"', index));
         }

         response = response.trim();
         // parseInt throws on a non-number, giving result 1. A number outside the five listed
         // leaves result at 0.
         switch(Integer.parseInt(response)) {
         case 900:
            result = 5;
            break;
         case 901:
            result = 6;
            break;
         case 902:
            result = 7;
            break;
         case 910:
            result = 8;
            break;
         case 920:
            result = 9;
         }
      } catch (SecurityException e) {
         // Connector.open throws SecurityException when the connection is not permitted.
         result = 3;
      } catch (Exception e) {
         // Once cancel has set state 2, any failure reports 2, whatever its cause. Otherwise an
         // earlier 4 is kept, and anything else becomes 1.
         if (this.state == 2) {
            result = 2;
         } else if (result == 0) {
            result = 1;
         }
      }

      // Cleanup runs on every path, and state returns to 0 before the result is posted, so a start
      // made on receipt of the result is accepted.
      this.closeConnection();
      this.watchdog.unschedule();
      this.thread = null;
      this.state = 0;
      this.sendResult(result);
   }

   public final void cancel() {
      this.state = 2;
      // Closing from the caller's thread can make the reading thread's stream call fail, which run
      // reports as 2.
      this.closeConnection();
   }

   private void closeConnection() {
      // Errors on close are ignored and both fields are cleared, so a second call does nothing.
      if (this.inputStream != null) {
         try {
            this.inputStream.close();
         } catch (IOException e) {
         }
      }

      if (this.connection != null) {
         try {
            this.connection.close();
         } catch (IOException e) {
         }
      }

      this.inputStream = null;
      this.connection = null;
   }

   /**
    * Clearing instance lets getInstance build a fresh validator later.
    */
   public final void destroy() {
      if (this.watchdog != null) {
         this.watchdog.stop();
         this.watchdog = null;
      }

      this.sender = null;
      this.buffer = null;
      this.closeConnection();
      this.thread = null;
      instance = null;
   }
}

/*
 * Runs MIDlet.platformRequest on a new thread and records the outcome statically: 0 for false, 1
 * for true, 2 if it threw.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

final class PlatformRequestThread extends Thread {
  private static TextString pendingRequest = null;
  private static int requestResult = -1;
  public static int launch(TextString request) {
    pendingRequest = request;
    new PlatformRequestThread().start();
    // start does not wait, so this may still be the previous result, or -1 before any run.
    return requestResult;
  }
  public final void run() {
    requestResult = 0;
    try {
    if(AEEMidlet.instance.platformRequest(pendingRequest.getText())) {
      requestResult = 1;
    }
    } catch(Throwable t) {
      requestResult = 2;
    }
  }
}

package com.garsazo.dotama.bootstrap;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Entry point. The constructor publishes the instance and starts the game; startApp and pauseApp
 * stay empty.
 */
public class AEEMidlet extends MIDlet {
  public static AEEMidlet instance = null;
	public static String version = "2.0.1000b";
  public AEEMidlet() {
		// Set before initialize so game code can already reach the MIDlet through instance.
		instance = this;
    GameCanvas.initialize();
  }

  public void startApp() {}
  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    // The game shuts down while instance is still set, and notifyDestroyed comes last.
    GameCanvas.dispose();
    instance = null;
    System.gc();
    notifyDestroyed();
  }
}

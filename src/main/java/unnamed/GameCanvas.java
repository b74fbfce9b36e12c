/*
 * Runs the application's one canvas. initialize builds it, shows it full screen, loads config and
 * starts a thread whose run loads code blocks from /x.bin into a Level, boots the Engine and then
 * calls the main method until it returns. Paints happen only on request: repaintAndWait clears
 * paintDone and paint sets it again, so the game thread blocks until its frame is drawn. Paint
 * draws a splash with pulsing dots while splashing is set, and otherwise the Engine's frame with
 * optional FPS and memory overlays. Key presses feed a cheat sequence that draws the version text,
 * and go to the Engine once ByteUtil.ready is set.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Stored by initialize only after the constructor returns, which is after the thread has
    * started, so run spins until it is set.
    */
   private static GameCanvas instance;
   /**
    * Set by dispose so that run, on its way out, does not call destroyApp.
    */
   private static boolean exiting;
   /**
    * Set when run catches any throwable.
    */
   public static boolean failed;
   public static Level game;
   private static Engine engine;
   /**
    * True from construction; while it holds, paint draws only the splash screen.
    */
   public static boolean splashing;
   /**
    * Counts splash paints and picks which of the five dots is largest.
    */
   private static int splashTicks;
   private static Image logo;
   /**
    * Top edge of the logo, taken from config constant 3 when that entry is present, else 0.
    */
   private static int logoY;
   /**
    * Handshake between repaintAndWait, which clears it, and paint, which sets it after drawing;
    * paint ignores any call while it is set.
    */
   private static boolean paintDone;
   private static boolean showFps;
   private static long lastFpsTime = 0L;
   private static long currentTime = 0L;
   /**
    * Stays -1 until the first full window of frames has been counted, so no FPS text shows before
    * then.
    */
   private static int fps = -1;
   private static int frameCount = 0;
   private static boolean showMem;
   private static long lastRepaint;
   // Key sequence that shows the version text
   private static final int[] cheatCode = {56, 51, 55, 55, 52, 54, 54};
   /**
    * How many keys of cheatCode have been matched in a row.
    */
   private static int cheatIndex = 0;
   private static int lastKeyTime = 0;
   /**
    * Set by keyPressed so the next requested paint draws only the version text.
    */
   private static boolean cheatTriggered = false;

   /**
    * Must run before any other member is used, since the rest read instance. A display option
    * counts as on only when its app property is on, in any letter case.
    */
   public static void initialize() {
      paintDone = true;
      instance = new GameCanvas();
      failed = false;
      exiting = false;
      String property = AEEMidlet.instance.getAppProperty("SHOW-FPS");
      showFps = property != null && property.toLowerCase().compareTo("on") == 0;
      property = AEEMidlet.instance.getAppProperty("SHOW-MEM");
      showMem = property != null && property.toLowerCase().compareTo("on") == 0;
   }

   private GameCanvas() {
      // Keeps keyPressed from forwarding keys to the Engine until ready is set again.
      ByteUtil.ready = false;
      Display.getDisplay(AEEMidlet.instance).setCurrent(this);
      this.setFullScreenMode(true);

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
      }

      splashing = true;
      splashTicks = 1;
      ConfigLoader.load();
      Object value;
      // Config must be loaded first. Entry 3, when present, is read as a Short.
      if ((value = ConfigLoader.constants[3]) != null) {
         logoY = ((Short)value).shortValue();
      }

      (new Thread(this)).start();
   }

   /**
    * Busy-waits until paint sets paintDone, asking for the paint again while it waits: a host can drop
    * a paint, as MicroEmulator does until startApp makes the MIDlet current. Calling this from the
    * paint thread would never return on a host that does not paint within serviceRepaints there.
    */
   public static void repaintAndWait() {
      paintDone = false;
      instance.repaint();
      instance.serviceRepaints();

      while(!paintDone) {
         instance.repaint();
         instance.serviceRepaints();
      }

   }

   protected final void paint(Graphics graphics) {
      // Paints that repaintAndWait did not ask for return at once and leave the previous screen.
      if (paintDone) {
         return;
      }

      int step;
      if (splashing) {
         ++splashTicks;
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         drawLogo(graphics, 120, logoY);
         // Over nine paints, step runs 0,1,2,3,4,3,2,1,0. For example, splashTicks 15 gives 15 % 9
         // = 6, then 8 - 6 = 2, so dot 2 is 6 px, dots 1 and 3 are 4 px and the rest are 2 px.
         step = splashTicks % 9;
         if (step > 4) {
            step = 8 - step;
         }

         graphics.setColor(12632256);

         for(int dot = 0; dot < 5; ++dot) {
            int size = 2;
            if (dot == step) {
               size = 6;
            } else if (dot == step - 1 || dot == step + 1) {
               size = 4;
            }

            // Dot centres sit 14 px apart, from x 92 to 148, centred on 120 at y 306. Subtracting
            // half the size keeps each square centred as it grows.
            graphics.fillRect(92 + dot * 14 - size / 2, 306 - size / 2, size, size);
         }

         paintDone = true;
      } else {
         Draw.graphics = graphics;
         if (cheatTriggered) {
            // Here step holds the box width: the version text width plus 1 px of margin on each
            // side.
            step = 2 + Draw.textWidth(AEEMidlet.version);
            int height = Draw.fontHeight;
            Draw.setClipRect(0, 0, step, height);
            Draw.fillRectColor(0, 0, step, height, 11184810);
            graphics.setColor(14483456);
            Draw.drawText(AEEMidlet.version, 1, 1, Graphics.TOP | Graphics.LEFT);
            // Clearing the flag makes the following paint go back to the game frame.
            cheatTriggered = false;
            paintDone = true;
         } else {
            Engine.render();
            // The logo stays over the game frame while ByteUtil.showSplash is set. Once it is
            // clear, the image is dropped, and drawLogo would load it again if needed.
            if (ByteUtil.showSplash) {
               Draw.setClipRect(0, 0, 240, 320);
               drawLogo(graphics, 120, logoY);
            } else {
               logo = null;
            }

            String text;
            if (showFps || showMem) {
               Draw.setClipRect(0, 0, 240, Draw.fontHeight);
               Draw.fillRectColor(0, 0, 240, Draw.fontHeight, 14540253);
               graphics.setColor(0);
            }

            if (showFps) {
               currentTime = System.currentTimeMillis();
               ++frameCount;
               if (lastFpsTime == 0L) {
                  lastFpsTime = currentTime;
               }

               // A window closes only after more than 1000 ms, and fps takes the number of frames
               // painted in it.
               if (currentTime - lastFpsTime > 1000L) {
                  lastFpsTime = currentTime;
                  fps = frameCount;
                  frameCount = 0;
               }

               if (fps != -1) {
                  text = "FPS: " + fps;
                  Draw.drawText(text, 239, 0, Graphics.TOP | Graphics.RIGHT);
               }
            }

            if (showMem) {
               long total;
               // Both figures are in units of 1000 bytes, and used is total minus free. For
               // example, total 2048000 and free 512000 show as 1536/2048.
               long used = (total = Runtime.getRuntime().totalMemory() / 1000L) - Runtime.getRuntime().freeMemory() / 1000L;
               text = "" + used + "/" + total;
               Draw.drawText(text, 1, 0, Graphics.TOP | Graphics.LEFT);
            }

            paintDone = true;
         }
      }
   }

   /**
    * Loads the logo on first use and keeps it. Any failure, such as a missing resource, is
    * swallowed, so the screen is drawn without the logo.
    */
   private static void drawLogo(Graphics graphics, int x, int y) {
      try {
         if (logo == null) {
            logo = Image.createImage("/logo.png");
         }

         graphics.drawImage(logo, x, y, Graphics.TOP | Graphics.HCENTER);
      } catch (Exception e) {
      }

   }

   /**
    * Skips the paint unless more than 200 ms have passed since the last one it let through, so the
    * loading steps in run refresh the splash fewer than five times a second.
    */
   public static void repaintThrottled() {
      long now;
      if ((now = System.currentTimeMillis()) - lastRepaint > 200L) {
         lastRepaint = now;
         repaintAndWait();
      }

   }

   public final void run() {
      // The constructor starts this thread before initialize stores instance, so the thread waits
      // for that store.
      while(instance == null) {
         Thread.yield();
      }

      try {
         repaintThrottled();
         game = new Level();
         Level target = game;
         // Each record is a 4-byte header (tag 101, block index, big-endian 16-bit size) followed
         // by that many bytes. A short header or any other tag ends the list.
         InputStream in = "".getClass().getResourceAsStream("/x.bin");
         byte[] header = new byte[4];

         int size;
         while(in.read(header, 0, 4) == 4) {
            if (header[0] != 101) {
               break;
            }

            int index = header[1] & 255;
            // For example, size bytes 0x01 0x2C give 256 + 44 = 300.
            size = (header[2] & 255) << 8 | header[3] & 255;
            // The first record sizes the block table and names the boot block, so its index must
            // be the highest; a later, larger index would fall outside the table.
            if (target.codeBlocks == null) {
               target.codeBlocks = new byte[index + 1][];
               target.bootBlock = index;
            }

            byte[] chunk = new byte[size];

            // read may return fewer bytes than asked for, so it loops until the chunk is full.
            for(int offset = 0; offset < size; offset += in.read(chunk, offset, size - offset)) {
            }

            target.codeBlocks[index] = chunk;
         }

         in.close();
         repaintThrottled();
         engine = new Engine();
         // Runs the boot block before the main method is looked up.
         game.run(game.bootBlock, -1);
         repaintThrottled();
         Level level = game;
         Header frame;
         // args is sized for the main method's frame. Each bodyB entry names a slot, filled from
         // the local whose index is the next code byte after ip.
         int[] args = new int[(frame = level.classes[level.mainClass].frames[level.mainMethod]).bodyA.length];

         for(int k = 0; k < frame.bodyB.length; ++k) {
            args[frame.bodyB[k]] = level.locals[level.code[++level.ip] & 255];
         }

         // Resets ip before invoke; run then continues from whatever block and position invoke
         // leaves.
         level.ip = -1;
         level.invoke(args, frame);
         level.run(level.currentBlock, level.ip);
         // main has returned, so no loop runs any more: a later shutdown stops the engine at once.
         Engine.requestExit();
      } catch (Throwable t) {
         // Any failure in loading or running ends here, and the crash is reported before the app
         // is closed below.
         failed = true;
         t.printStackTrace();
         game.printCrash();
      }

      if (!exiting) {
         AEEMidlet.instance.destroyApp(true);
      }

   }

   /**
    * Tracks the cheat sequence, then forwards every key, matched or not, to the Engine once
    * ByteUtil.ready is set.
    */
   public final void keyPressed(int keyCode) {
      int now;
      // A gap of more than 300 ms between keys restarts the sequence. The clock is cut to int, and
      // the int subtraction still gives the right gap across wraparound.
      if ((now = (int)System.currentTimeMillis()) - lastKeyTime > 300) {
         cheatIndex = 0;
      }

      lastKeyTime = now;
      // A wrong key resets the count to 0 without being checked as a fresh first key, so the
      // sequence must begin again on the next key.
      if (keyCode != cheatCode[cheatIndex]) {
         cheatIndex = 0;
      } else if (++cheatIndex == cheatCode.length) {
         cheatIndex = 0;

         // Finishes any paint in progress so the version text is drawn by its own paint. Paints
         // run on this thread, so a paint the game thread waits for is served here.
         while(true) {
            if (paintDone) {
               cheatTriggered = true;
               repaintAndWait();
               break;
            }

            instance.serviceRepaints();
         }
      }

      if (ByteUtil.ready) {
         Engine.recordKey(keyCode);
      }

   }

   /**
    * A repeated key counts as a fresh press for both the cheat sequence and the Engine.
    */
   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   public final void hideNotify() {
      // Before run creates the Engine, there is nothing to suspend.
      if (engine != null) {
         Engine.suspend();
      }

   }

   public final void showNotify() {
      if (engine != null) {
         Engine.resume();
      }

   }

   /**
    * Stops the engine and drops the static references; initialize must run again before the canvas
    * is used.
    */
   public static void dispose() {
      exiting = true;
      if (engine != null) {
         Engine.shutdown();
         engine = null;
      }

      EntityPool.entities = null;
      Interpreter.vm = null;
      game = null;
      ConfigLoader.constants = null;
      instance = null;
   }
}

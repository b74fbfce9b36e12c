/*
 * Turns raw key codes into action codes for a widget, filtered by the groups enabled in keyMask,
 * and posts each accepted key to the Engine as a clone of its key message. Groups are tried in the
 * order of bits 1, 2, 4, 16, 8, and the first match wins. -128 marks no match, and an unmatched
 * key posts nothing. The handler owns its bounds, display list and two messages, which update
 * hands back to the Interpreter.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler extends Entity {
   public boolean enabled;
   public int keyMask;
   protected int value;
   protected boolean active;
   protected DisplayList displayList;
   public int color;
   public Rect bounds;
   protected Message paintMessage;
   protected Message keyMessage;

   protected final void update() {
      Interpreter.release(this.bounds);
      Interpreter.release(this.displayList);
      Interpreter.release(this.paintMessage);
      Interpreter.release(this.keyMessage);
   }

   protected KeyHandler(Rect rect) {
      super((byte)10);
      this.bounds = rect;
      this.value = 0;
      this.color = 16777215;
      // 27 = 1 + 2 + 8 + 16, so bit 4 is off, and keys 2, 4, 5, 6 and 8 arrive as digits through
      // bit 8.
      this.keyMask = 27;
      this.enabled = false;
      this.active = true;
      this.displayList = new DisplayList(rect.width, rect.height);
      this.paintMessage = new Message(new byte[]{48, 48, 48}, (byte)10);
      this.paintMessage.flags = 1;
      this.keyMessage = new Message(new byte[]{48, 1, 1, 2}, (byte)10);
      this.keyMessage.flags = 2;
   }

   public final int getValue() {
      return this.value;
   }

   public final void setValue(int value) {
      // The value changes only while the widget is out of the Engine; it is inserted again
      // afterwards.
      Engine.removeWidget(this);
      this.value = value;
      Engine.insertWidget(this);
   }

   public final void handleKey(int keyCode, boolean repeated) {
      int action = -128;
      byte bit = 1;
      // Bit 1 passes codes -1 to -4 through unchanged.
      if ((this.keyMask & bit) != 0) {
         switch(keyCode) {
         case -4:
            action = -4;
            break;
         case -3:
            action = -3;
            break;
         case -2:
            action = -2;
            break;
         case -1:
            action = -1;
         }
      }

      if (action == -128) {
         bit = 2;
         // Bit 2 passes codes -5 to -8 through unchanged.
         if ((this.keyMask & bit) != 0) {
            switch(keyCode) {
            case -8:
               action = -8;
               break;
            case -7:
               action = -7;
               break;
            case -6:
               action = -6;
               break;
            case -5:
               action = -5;
            }
         }
      }

      // Number keys 2, 4, 5, 6 and 8 act as directions and fire
      if (action == -128) {
         bit = 4;
         // These keys map to the same codes that bits 1 and 2 pass through, so both inputs post
         // the same action. Because this group is tried before bit 8, the five keys never post as
         // digits while bit 4 is set.
         if ((this.keyMask & bit) != 0) {
            switch(keyCode) {
            case Canvas.KEY_NUM2:
               action = -1;
               break;
            case Canvas.KEY_NUM4:
               action = -3;
               break;
            case Canvas.KEY_NUM5:
               action = -5;
               break;
            case Canvas.KEY_NUM6:
               action = -4;
               break;
            case Canvas.KEY_NUM8:
               action = -2;
            }
         }
      }

      if (action == -128) {
         bit = 16;
         if ((this.keyMask & bit) != 0) {
            switch(keyCode) {
            case Canvas.KEY_POUND:
               action = Canvas.KEY_POUND;
               break;
            case Canvas.KEY_STAR:
               action = Canvas.KEY_STAR;
            }
         }
      }

      if (action == -128) {
         bit = 8;
         // Only keys 0 to 9 not already taken above post their own key code.
         if ((this.keyMask & bit) != 0 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            action = keyCode;
         }
      }

      if (action != -128) {
         // The event carries handle, keyMask, action and a 1 or 0 for a repeated keyCode.
         Engine.postEvent(this.keyMessage.cloneWithArgs(new int[]{this.handle, this.keyMask, action, repeated?1:0}));
      }
   }
}

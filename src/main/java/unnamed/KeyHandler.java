package unnamed;

public final class KeyHandler extends Entity {
   public boolean enabled;
   public int keyMask;
   protected int value;
   protected boolean active;
   protected DisplayList position;
   public int color;
   public Rect owner;
   protected Message label;
   protected Message eventBuffer;

   protected final void update() {
      Interpreter.release(this.owner);
      Interpreter.release(this.position);
      Interpreter.release(this.label);
      Interpreter.release(this.eventBuffer);
   }

   protected KeyHandler(Rect rect) {
      super((byte)10);
      this.owner = rect;
      this.value = 0;
      this.color = 16777215;
      this.keyMask = 27;
      this.enabled = false;
      this.active = true;
      this.position = new DisplayList(rect.width, rect.height);
      this.label = new Message(new byte[]{48, 48, 48}, (byte)10);
      this.label.flags = 1;
      this.eventBuffer = new Message(new byte[]{48, 1, 1, 2}, (byte)10);
      this.eventBuffer.flags = 2;
   }

   public final int getValue() {
      return this.value;
   }

   public final void setValue(int value) {
      Engine.removeWidget(this);
      this.value = value;
      Engine.insertWidget(this);
   }

   /**
    * Maps a key code to an action by trying each enabled keyMask group in turn: bit 1 for codes -1
    * to -4, bit 2 for -5 to -8, bit 4 for the number keys, bit 16 for * and #, and bit 8 for
    * digits. The first group that matches wins. The default mask of 27 leaves bit 4 clear, so
    * number-key directions are off unless it is set.
    */
   public final void handleKey(int keyCode, boolean pressed) {
      // -128 means no match yet, and nothing is sent while it stays.
      int action = -128;
      byte bit = 1;
      int key = keyCode;
      if ((this.keyMask & bit) != 0) {
         switch(key) {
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
         if ((this.keyMask & bit) != 0) {
            switch(key) {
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
         if ((this.keyMask & bit) != 0) {
            switch(key) {
            case 50:
               action = -1;
               break;
            case 52:
               action = -3;
               break;
            case 53:
               action = -5;
               break;
            case 54:
               action = -4;
               break;
            case 56:
               action = -2;
            }
         }
      }

      if (action == -128) {
         bit = 16;
         if ((this.keyMask & bit) != 0) {
            switch(key) {
            case 35:
               action = 35;
               break;
            case 42:
               action = 42;
            }
         }
      }

      if (action == -128) {
         bit = 8;
         if ((this.keyMask & bit) != 0 && key >= 48 && key <= 57) {
            // Adding '0' and then subtracting it leaves the action equal to the key code, 48 to
            // 57.
            action = key + '0';
            action -= '0';
         }
      }

      if (action != -128) {
         // The event carries handle, keyMask, action and a 1 or 0 for pressed.
         Engine.postEvent(this.eventBuffer.cloneWithArgs(new int[]{this.handle, this.keyMask, action, pressed?1:0}));
      }
   }
}

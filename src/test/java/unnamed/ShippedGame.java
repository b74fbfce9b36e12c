package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Builds the shipped game data into a resources directory (default src/main/resources): /cfg,
 * /res (a text and a system font), /logo.png and /x.bin (one full-screen widget that paints a
 * colour and a line of text, and leaves on a soft key).
 */
public final class ShippedGame {
    /** Entry ids in /res. */
    public static final int TEXT_ID = 13;
    /**
     * Id 14 is the spare slot after the type-2 range, so the font gets 15.
     */
    public static final int FONT_ID = 15;
    public static final String TEXT = "Hello from the VM";
    public static final int BACKGROUND = 0x203060;

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);

        ResourceBuilder res = new ResourceBuilder();
        int text = res.add(2, ResourceBuilder.text(TEXT));
        int font = res.add(6, ResourceBuilder.systemFont(0, 0, 0, 0xFFFFFF));
        // The program hard-codes these ids, so a change in add order must fail here rather than
        // load the wrong entries.
        if (text != TEXT_ID || font != FONT_ID) {
            throw new IllegalStateException("entry ids moved");
        }
        Files.write(dir.resolve("res"), res.res());
        // The minimums 512 and 256 apply whenever the table needs less; 64 is the block count, 100
        // is logoY and 1 is the scale factor.
        Files.write(dir.resolve("cfg"), ResourceBuilder.cfg(Math.max(512, res.headerSize()), Math.max(256, res.chunkSize()), 64, 100, 1));
        Files.write(dir.resolve("x.bin"), program().build());

        BufferedImage logo = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB starts out black, so every pixel is set to white.
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                logo.setRGB(x, y, 0xFFFFFF);
            }
        }
        ImageIO.write(logo, "png", new File(dir.toFile(), "logo.png"));
        System.out.println("wrote cfg, res, x.bin, logo.png to " + dir.toAbsolutePath());
    }

    /** The shipped program: class 1 "Game" with statics and four static methods. */
    public static ProgramBuilder program() {
        ProgramBuilder p = new ProgramBuilder();
        // The entry frame has no locals of its own, because main is called with no arguments.
        int entryFrame = p.frame();
        // main: 1-4 x,y,w,h; 5 rect; 6 widget; 7 paint msg; 8 key msg; 9 init msg; 10 one
        int mainFrame = p.frame(1, 1, 1, 1, 48, 48, 48, 48, 48, 1);
        // paint(widget, list, rect): 4 colour; 5-8 x,y,w,h; 9 text; 10 font
        int paintFrame = p.frame(48, 48, 48, 1, 1, 1, 1, 1, 48, 48);
        // key(widget, mask, action, repeated): 5 soft key code; 6 compare result
        int keyFrame = p.frame(48, 1, 1, 2, 1, 1);
        // init(): 1 entry id; 2 wrapper; 3 object; 4 widget; 5 rect; 6 paint msg; 7 null
        int initFrame = p.frame(1, 48, 48, 48, 48, 48, 48);

        int game = p.newClass(0);
        int sWidget = p.staticField(game, 48);
        int sRect = p.staticField(game, 48);
        int sFont = p.staticField(game, 48);
        int sText = p.staticField(game, 48);

        MethodCode m = p.method(game, 0, mainFrame);
        m.ldi(1, 0).ldi(2, 0).ldi(3, 240).ldi(4, 320)
            .nnew(5, 7, 2, 1, 2, 3, 4)          // rect = new Rect(0, 0, 240, 320)
            .nstatic(1, 2, 5, 6)                // widget = Engine.createWidget(rect)
            .ldi(10, 1)
            .nset(6, 2, 10)                     // widget.enabled = true
            .putStatic(game, sWidget, 6)
            .putStatic(game, sRect, 5)
            .nget(7, 6, 5)                      // paint = widget.paintMessage
            .ncall(7, 9, game, 1)               // paint.add(Game.paint)
            .nget(8, 6, 1)                      // keys = widget.keyMessage
            .ncall(8, 9, game, 2)               // keys.add(Game.key)
            .nnew(9, 12, 7, 0, 10)              // init = new Message(no args, form 10)
            .ncall(9, 9, game, 3)               // init.add(Game.init)
            .ncall(9, 8)                        // init.spawn(): queued, runs once the loop runs
            .nstatic(1, 5)                      // Engine.runLoop()
            .ret();

        // Locals 1, 2 and 3 receive the widget, the display list and the rect.
        m = p.method(game, 1, paintFrame, 1, 2, 3);
        m.ldi(4, BACKGROUND)
            .ncall(2, 11, 4)                    // list.appendColor(colour)
            .ldi(5, 0).ldi(6, 0).ldi(7, 240).ldi(8, 320)
            .ncall(2, 4, 5, 6, 7, 8)            // list.appendFill(0, 0, 240, 320): fillRect
            .getStatic(9, game, sText)
            .getStatic(10, game, sFont)
            .ldi(5, 20).ldi(6, 150)
            .ncall(2, 2, 9, 10, 5, 6)           // list.appendText(text, font, 20, 150): drawText
            .ret();

        // Locals 1 to 4 receive the widget, the mask, the action and the repeated flag; local 3 is
        // compared with the soft key codes.
        m = p.method(game, 2, keyFrame, 1, 2, 3, 4);
        m.bget(5, 10, 12)                       // left soft key code (-6)
            .eq(6, 3, 5)
            .jnz(6, "exit")
            .bget(5, 10, 5)                     // right soft key code (-7)
            .eq(6, 3, 5)
            .jnz(6, "exit")
            .ret()
            .label("exit")
            .nstatic(1, 1)                      // Engine.requestExit()
            .ret();

        // init takes no arguments and runs from the queued message once the loop is running.
        m = p.method(game, 3, initFrame);
        m.ldi(1, TEXT_ID)
            .nstatic(2, 4, 1)                   // Cache.acquireEntry(text)
            .nstatic(2, 2, 1, 2)                // wrapper = Cache.getObject(text)
            .unbox(3, 2, 48, 8)                 // TextString
            .putStatic(game, sText, 3)
            .ldi(1, FONT_ID)
            .nstatic(2, 4, 1)
            .nstatic(2, 2, 1, 2)
            .unbox(3, 2, 48, 4)                 // BitmapFont
            .putStatic(game, sFont, 3)
            .getStatic(4, game, sWidget)
            .getStatic(5, game, sRect)
            .nget(6, 4, 5)                      // paint message
            .ncall(6, 8, 4, 7, 5)               // paint.spawn(widget, 0, rect): flag-1 redraw request
            .ret();

        p.entry(entryFrame);
        // main is static method 0 of Game, and no entry locals are passed to it.
        p.main(game, 0);
        return p;
    }
}

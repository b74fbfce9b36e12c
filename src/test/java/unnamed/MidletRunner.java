package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless host, in its own process, on a game jar
 * made of target/classes with some resources replaced, and collects what the MIDlet prints. Its main is the
 * driver that runs inside that process: it starts Headless and then takes commands on standard input
 * (key N, hide, show, exit, pixel X Y, get CLASS FIELD.., pixel read from a screen image kept across repaints).
 */
public final class MidletRunner implements Runnable {
    private final Process process;
    /**
     * A StringBuffer, because the reader thread appends while test threads read it.
     */
    private final StringBuffer out = new StringBuffer();
    private final Writer commands;

    private MidletRunner(Process process) {
        this.process = process;
        this.commands = new OutputStreamWriter(process.getOutputStream());
        // Drains the child's merged output from the start, so the child cannot block on a full
        // pipe. As a daemon it never keeps the test JVM alive.
        Thread reader = new Thread(this);
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the MIDlet on target/classes with the given resources (name without the slash) and JAD lines. */
    public static MidletRunner start(Map<String, byte[]> resources, String... jadLines) throws Exception {
        return start(null, resources, jadLines);
    }

    /** As start, but with user.home in home (when not null) and file record stores kept there across runs. */
    public static MidletRunner start(Path home, Map<String, byte[]> resources, String... jadLines) throws Exception {
        // With home given, the jar, the JAD and the file record stores stay there for the next
        // run. Without it, each call gets a fresh temporary directory.
        Path dir = home != null ? home : Files.createTempDirectory("midlet");
        Path jar = dir.resolve("game.jar");
        Path classes = Paths.get("target", "classes");
        try (JarOutputStream zip = new JarOutputStream(new FileOutputStream(jar.toFile()));
             Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(p).toString().replace(File.separatorChar, '/');
                // A resource replaces the class-tree file of the same name; writing both would
                // give a duplicate entry, which JarOutputStream rejects with ZipException.
                if (Files.isDirectory(p) || resources.containsKey(name)) {
                    continue;
                }
                zip.putNextEntry(new JarEntry(name));
                zip.write(Files.readAllBytes(p));
            }
            for (Map.Entry<String, byte[]> e : resources.entrySet()) {
                zip.putNextEntry(new JarEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        List<String> jad = new ArrayList<>(Files.readAllLines(Paths.get("game.jad")));
        for (String line : jadLines) {
            // The key runs up to and including the first colon, so "AMAMRCTimeOut: 3000" removes
            // every line starting "AMAMRCTimeOut:" and is then appended.
            String key = line.substring(0, line.indexOf(':') + 1);
            jad.removeIf(l -> l.startsWith(key));
            jad.add(line);
        }
        Path jadFile = dir.resolve("game.jad");
        Files.write(jadFile, jad);
        // The child classpath is the MicroEmulator jar plus the test classes for this driver and
        // Screen; game classes reach the child only through --appclasspath.
        String emulator = Paths.get(Headless.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String cp = emulator + File.pathSeparator + Paths.get("target", "test-classes");
        // Same JVM installation as the tests. "--rms file" is used only with a caller-given home,
        // so saved data persists only then.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + dir, "-cp", cp, MidletRunner.class.getName(),
                "--resizableDevice", "240", "320", "--propertiesjad", jadFile.toString(),
                "--appclasspath", jar.toString(), "--rms", home != null ? "file" : "memory", "com.garsazo.dotama.bootstrap.AEEMidlet");
        // stderr is merged into the output, so stack traces land in out and show up in assertion
        // messages.
        pb.redirectErrorStream(true);
        return new MidletRunner(pb.start());
    }

    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        } catch (Exception e) {
            // A read failure is appended to the output rather than thrown, so it appears in the
            // next failure message.
            out.append(e).append('\n');
        }
    }

    /** Waits until the output holds text and returns the output; throws AssertionError with the output if not. */
    public String waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (out.indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) {
                // Kills the child before failing, so no emulator outlives the test.
                stop();
                throw new AssertionError("no '" + text + "' in:\n" + out);
            }
            Thread.sleep(20);
        }
        return out.toString();
    }

    /** Sends command; returns the rest of the line of the first text (null: command + " = ") printed after it. */
    public String ask(String command, String text) throws Exception {
        text = text == null ? command + " = " : text;
        // The length is captured before sending, so only lines printed after this command can
        // match; an earlier identical reply is never taken.
        int from = out.length();
        send(command);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String seen = output();
            int at = seen.indexOf(text, from);
            // Waits for the newline so a half-written reply is not returned. For example, "pixel 3
            // 4" looks for "pixel 3 4 = " and returns the rest, such as "ff0000".
            if (at >= 0 && seen.indexOf('\n', at) > 0) {
                return seen.substring(at + text.length(), seen.indexOf('\n', at));
            }
        }
        stop();
        throw new AssertionError("no '" + text + "' after '" + command + "' in:\n" + output());
    }

    /** The colour the screen shows at x, y, as rrggbb in hex without leading zeros. */
    public String pixel(int x, int y) throws Exception {
        return ask("pixel " + x + " " + y, null);
    }

    /** Waits up to 40 s until the screen shows rgb at x, y. */
    public void awaitPixel(int x, int y, String rgb) throws Exception {
        // Each try is a full ask round trip; the 40 s deadline is checked only between tries.
        for (long end = System.currentTimeMillis() + 40000; !pixel(x, y).equals(rgb); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                stop();
                throw new AssertionError("pixel " + x + " " + y + " never " + rgb + ":\n" + output());
            }
        }
    }

    public String output() {
        return out.toString();
    }

    public void send(String command) throws Exception {
        commands.write(command + "\n");
        commands.flush();
    }

    public void stop() {
        process.destroyForcibly();
    }

    /** The driver inside the MicroEmulator process: Headless's start, with a screen image that is kept. */
    public static void main(String[] args) throws Exception {
        Headless headless = new Headless();
        // Private fields are reached by reflection. The Screen must replace displayComponent
        // before initParams and initMIDlet, so that every game repaint draws into it.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        Object emulatorContext = context.get(emulator);
        Field display = emulatorContext.getClass().getDeclaredField("displayComponent");
        display.setAccessible(true);
        Screen screen = new Screen();
        display.set(emulatorContext, screen);
        // The defaults go first and the caller's arguments follow them.
        List<String> params = new ArrayList<>(List.of("--rms", "memory"));
        params.addAll(List.of(args));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Reads commands while the main thread polls. Any exception ends the loop, and later
        // commands go unanswered.
        Thread commands = new Thread(() -> {
            try {
                command(screen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        commands.setDaemon(true);
        commands.start();
        // Once the game's MIDlet has called notifyDestroyed, MicroEmulator shows its launcher instead.
        boolean started = false;
        while (true) {
            Thread.sleep(50);
            // Every 50 ms, a repaint held back for lack of a current displayable is tried again.
            screen.retry();
            Object current = MIDletBridge.getCurrentMIDlet();
            // started turns true only once the game MIDlet has been seen, so null or the launcher
            // before startup is not taken as an exit. "MIDlet destroyed" is the line tests wait
            // for.
            boolean game = current != null && current.getClass().getName().endsWith("AEEMidlet");
            if (started && !game) {
                System.out.println("MIDlet destroyed");
                System.exit(0);
            }
            started |= game;
        }
    }

    private static void command(Screen screen) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ");
            Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (w[0].equals("key")) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Integer.parseInt(w[1]));
            } else if (w[0].equals("hide") || w[0].equals("show")) {
                // hideNotify and showNotify are protected on Canvas, hence the reflection. If the
                // current displayable is not a Canvas, invoke throws and ends the command loop.
                Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(w[0] + "Notify");
                m.setAccessible(true);
                m.invoke(current);
            } else if (w[0].equals("exit")) {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } else if (w[0].equals("pixel")) {
                System.out.println("pixel " + w[1] + " " + w[2] + " = " + screen.pixel(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
            } else if (w[0].equals("get")) {
                // get CLASS FIELD [INDEX | FIELD]..: a game value read by reflection
                Class<?> c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(w[1]);
                // The first name is read as a static field (target null). Each later name is
                // looked up on the runtime class of the previous value, and each number indexes an
                // array.
                Object v = null;
                for (int i = 2; i < w.length; i++) {
                    if (Character.isDigit(w[i].charAt(0))) {
                        v = java.lang.reflect.Array.get(v, Integer.parseInt(w[i]));
                    } else {
                        Field f = c.getDeclaredField(w[i]);
                        f.setAccessible(true);
                        v = f.get(v);
                    }
                    c = v == null ? null : v.getClass();
                }
                System.out.println(line.trim() + " = " + v);
            }
        }
    }
}

/** The MicroEmulator screen for the driver: one image that every repaint draws over, as on a phone. */
final class Screen implements DisplayComponent {
    /**
     * Same 240 by 320 size as the --resizableDevice arguments; a pixel outside it throws.
     */
    private final BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);

    public void addDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    /**
     * Pixels are read from image instead.
     */
    public MutableImage getDisplayImage() {
        return null;
    }

    private boolean pending;

    /** A repaint asked for before the canvas is shown is kept and done once it is, as a phone's screen does. */
    public synchronized void repaintRequest(int x, int y, int width, int height) {
        // With no current displayable the request is only remembered; retry later redraws the
        // whole screen.
        if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null) {
            pending = true;
            return;
        }
        pending = false;
        // Draws only the requested region over the kept image, so areas outside it keep their
        // earlier drawing.
        java.awt.Graphics g = image.getGraphics();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, x, y, width, height);
        g.dispose();
    }

    public void retry() {
        if (pending) {
            // The full screen is redrawn because the region of the held-back request was not kept.
            repaintRequest(0, 0, 240, 320);
        }
    }

    public synchronized String pixel(int x, int y) {
        // Alpha is masked off, and toHexString gives no leading zeros, so pure green reads "ff00"
        // and black reads "0".
        return Integer.toHexString(image.getRGB(x, y) & 0xFFFFFF);
    }
}

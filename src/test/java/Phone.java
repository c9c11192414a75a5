import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Test helper: runs AIChatMIDlet in MicroEmulator's headless host and drives it as a user does. */
final class Phone {
    /** The emulated phone's file system; each folder in it is one drive. */
    static final File CARD = new File("target/phone/.microemulator/filesystem").getAbsoluteFile();

    interface Check { boolean holds() throws Exception; }

    static AIChatMIDlet start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", new File("target/phone").getAbsolutePath());
        new File(CARD, "E:/Images").mkdirs();
        new File(CARD, "C:/Data/Images").mkdirs();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "AIChatMIDlet"});
        final AIChatMIDlet m = (AIChatMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current(m) instanceof ChatCanvas);
        return m;
    }

    private static java.net.ServerSocket standIn;

    /** The port of the server stand-in, started once for all tests. */
    static int standIn() throws Exception {
        if (standIn == null) standIn = StandInServer.start(0);
        return standIn.getLocalPort();
    }

    /** Sends the phone's HTTP to 127.0.0.1:port, where the stand-in listens (or nothing does). */
    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A port that nothing listens on. */
    static int closedPort() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** A private field of the program, read as the screen shows it. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The text of the newest chat message. */
    static String last(ChatCanvas chat) {
        return ((String[]) chat.messages.lastElement())[1];
    }

    /** Types a message on the chat and sends it, then waits for the reply. */
    static void send(AIChatMIDlet m, String text) throws Exception {
        command(m, "Message");
        type(m, text, "Send");
        waitFor(() -> !m.chatCanvas.waiting);
    }

    /** The index of the named entry once the picker on screen lists it. */
    static int row(AIChatMIDlet m, String name) throws Exception {
        final int[] at = {-1};
        waitFor(() -> {
            if (!(current(m) instanceof DrivePicker)) return false;
            Vector v = DrivePicker.getEntries((DrivePicker) current(m));
            for (int i = 0; i < v.size(); i++) {
                if (((FileEntry) v.elementAt(i)).fileName.equals(name)) at[0] = i;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    /** In the image picker, opens each named entry in turn: key 8 moves down from the top row, key 5 opens. */
    static void open(AIChatMIDlet m, String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            for (int r = row(m, names[i]); r > 0; r--) key(m, Canvas.KEY_NUM8);
            key(m, Canvas.KEY_NUM5);
        }
    }

    static Displayable current(AIChatMIDlet m) {
        return Display.getDisplay(m).getCurrent();
    }

    static DisplayAccess access(AIChatMIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    static void waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the event queue has run everything queued so far. */
    static void settle(AIChatMIDlet m) throws Exception {
        final boolean[] ran = {false};
        Display.getDisplay(m).callSerially(() -> ran[0] = true);
        waitFor(() -> ran[0]);
    }

    static void key(AIChatMIDlet m, int code) throws Exception {
        access(m).keyPressed(code);
        settle(m);
    }

    static void tap(AIChatMIDlet m, int x, int y) throws Exception {
        access(m).pointerPressed(x, y);
        access(m).pointerReleased(x, y);
        settle(m);
    }

    /** Picks the command with this label once the screen on show has it, as its soft key does. */
    static void command(AIChatMIDlet m, String label) throws Exception {
        final Command[] found = {null};
        waitFor(() -> {
            Vector cmds = access(m).getCurrentUI().getCommandsUI();
            for (int i = 0; i < cmds.size(); i++) {
                Command c = ((CommandUI) cmds.elementAt(i)).getCommand();
                if (c.getLabel().equals(label)) found[0] = c;
            }
            return found[0] != null;
        });
        access(m).commandAction(found[0], access(m).getCurrent());
        settle(m);
    }

    /** Types into the TextBox on screen and picks its command. */
    static void type(AIChatMIDlet m, String text, String label) throws Exception {
        waitFor(() -> current(m) instanceof TextBox);
        ((TextBox) current(m)).setString(text);
        command(m, label);
    }
}

/*
 * Covers what works without a server: the model and persona form, keypad and drag scrolling in the
 * chat, the image picker's drives, folders, ordering and size limit, and every way out of image
 * generation. Files are made under Phone.CARD, where each top folder is one drive. Scroll and
 * selection state is read through reflection after settle, so each check sees the effect of every
 * queued event.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The jobs that need no server: settings, scrolling, the image picker, leaving image generation. */
public class OnPhoneTest {

    @Test
    public void settingsSaveSetsModelAndPersonaBlankKeepsItAndBackChangesNothing() throws Exception {
        AIChatMIDlet m = Phone.start();
        ChatCanvas chat = m.chatCanvas;
        Phone.command(m, "Models");
        Form form = (Form) Phone.current(m);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((TextField) form.get(1)).setString("Answer in one line.");
        // Picking index 2 and saving sets the model and persona and appends a System pill naming
        // the model, which makes three messages.
        Phone.command(m, "Save");
        Phone.waitFor(() -> Phone.current(m) == chat);
        assertEquals(2, m.selectedModel);
        assertEquals("Answer in one line.", m.systemPrompt);
        assertArrayEquals(new String[] {"System", "Model: GLM 4.7 Flash"}, (String[]) chat.messages.lastElement());

        // The pill at the top reopens the form, a second way in besides the Models command and key
        // 1.
        Phone.tap(m, 30, 20); // the Models pill
        Phone.waitFor(() -> Phone.current(m) instanceof SettingsForm);
        ((TextField) ((Form) Phone.current(m)).get(1)).setString("   ");
        Phone.command(m, "Save");
        assertEquals("Answer in one line.", m.systemPrompt);
        assertEquals(4, chat.messages.size());

        Phone.waitFor(() -> Phone.current(m) == chat);
        Phone.key(m, Canvas.KEY_NUM1);
        Phone.waitFor(() -> Phone.current(m) instanceof SettingsForm);
        ((ChoiceGroup) ((Form) Phone.current(m)).get(0)).setSelectedIndex(9, true);
        ((TextField) ((Form) Phone.current(m)).get(1)).setString("Other");
        // Back discards the edited choice and text: the model, persona and message count stay as
        // they were.
        Phone.command(m, "Back");
        Phone.waitFor(() -> Phone.current(m) == chat);
        assertEquals(2, m.selectedModel);
        assertEquals("Answer in one line.", m.systemPrompt);
        assertEquals(4, chat.messages.size());
    }

    @Test
    public void keysAndDragsScrollWithinTheContent() throws Exception {
        AIChatMIDlet m = Phone.start();
        ChatCanvas chat = m.chatCanvas;
        // Thirty replies are added straight into the message vector so that the content is far
        // taller than the screen.
        for (int i = 0; i < 30; i++) chat.messages.addElement(new String[] {"AI", "reply " + i});
        chat.repaint();
        Phone.settle(m);
        int h = chat.getHeight();
        // The deepest scroll position is the content height minus the screen height less 40 and
        // 46.
        int bottom = (Integer) Phone.field(chat, "contentHeight") - (h - 40 - 46);
        // bottom above h leaves room for the 40 + h/2 step without reaching the end.
        assertTrue(bottom > h);

        Phone.key(m, Canvas.KEY_NUM8);
        assertEquals(40, Phone.field(chat, "scrollY"));
        Phone.key(m, Canvas.KEY_NUM6);
        // Key 8 moves down 40, key 6 down half a screen and key 2 up 40, ending at h/2.
        assertEquals(40 + h / 2, Phone.field(chat, "scrollY"));
        Phone.key(m, Canvas.KEY_NUM2);
        assertEquals(h / 2, Phone.field(chat, "scrollY"));
        Phone.key(m, Canvas.KEY_NUM4);
        Phone.key(m, Canvas.KEY_NUM4);
        // The first key 4 goes from h/2 to 0, and the second stays at 0 because scrolling stops at
        // the top.
        assertEquals(0, Phone.field(chat, "scrollY"));
        Phone.key(m, Canvas.KEY_NUM7);
        assertEquals(bottom, Phone.field(chat, "scrollY"));
        Phone.key(m, Canvas.KEY_NUM8);
        Phone.key(m, Canvas.KEY_NUM6);
        // Key 7 jumps to the end, and further 8 and 6 stay there because scrolling stops at
        // bottom.
        assertEquals(bottom, Phone.field(chat, "scrollY"));
        Phone.key(m, Canvas.KEY_NUM9);
        assertEquals(0, Phone.field(chat, "scrollY"));

        Phone.access(m).pointerPressed(100, 150);
        Phone.access(m).pointerDragged(100, 100);
        Phone.access(m).pointerReleased(100, 100);
        Phone.settle(m);
        // Dragging the finger up 50 pixels scrolls down 50, and the chat stays on screen, so the
        // drag did not count as a tap.
        assertEquals(50, Phone.field(chat, "scrollY"));
        assertSame(chat, Phone.current(m));
    }

    @Test
    public void thePickerListsDrivesOpensFoldersLoadsImagesAndGoesBack() throws Exception {
        File dir = new File(Phone.CARD, "E:/pick");
        new File(dir, "zdir").mkdirs();
        new File(dir, "Adir").mkdirs();
        Files.write(new File(dir, "b.png").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(dir, "A.JPG").toPath(), new byte[] {4});
        Files.write(new File(dir, "notes.txt").toPath(), new byte[] {5});
        // One byte over 350 KB, just past the limit the picker reports.
        Files.write(new File(dir, "big.png").toPath(), new byte[350 * 1024 + 1]);
        AIChatMIDlet m = Phone.start();

        Phone.command(m, "Pick Img");
        Phone.row(m, "E:/");
        DrivePicker picker = (DrivePicker) Phone.current(m);
        // Phone.start creates both drive folders, so exactly these two are listed.
        assertEquals(new HashSet<>(Arrays.asList("C:/", "E:/")), new HashSet<>(names(picker)));
        Phone.open(m, "E:/", "pick");
        Phone.row(m, "notes.txt");
        // Folders come before files, each sorted without regard to case, and notes.txt is listed
        // although it is not an image.
        assertEquals("[Adir, zdir, A.JPG, b.png, big.png, notes.txt]",
                names(picker).toString());
        assertEquals("E:/pick/", Phone.field(picker, "currentPath"));

        Phone.open(m, "big.png");
        Phone.waitFor(() -> "Error: Too large (max 350 KB)".equals(Phone.field(picker, "status")));
        assertSame(picker, Phone.current(m));

        Phone.command(m, "Back");
        // Each Back goes up one level, and waiting for the parent's entries makes sure the listing
        // has changed before currentPath is read.
        Phone.row(m, "pick");
        assertEquals("E:/", Phone.field(picker, "currentPath"));
        Phone.command(m, "Back");
        Phone.row(m, "C:/");
        // At the drive list there is no current path.
        assertNull(Phone.field(picker, "currentPath"));
        Phone.command(m, "Back");
        Phone.waitFor(() -> Phone.current(m) == m.chatCanvas);

        Phone.key(m, Canvas.KEY_NUM0);
        Phone.open(m, "E:/", "pick", "b.png");
        Phone.waitFor(() -> Phone.current(m) == m.chatCanvas);
        assertArrayEquals(new byte[] {1, 2, 3}, m.chatCanvas.pendingImage);
        // The star key drops the loaded image.
        Phone.key(m, Canvas.KEY_STAR);
        assertNull(m.chatCanvas.pendingImage);
    }

    @Test
    public void aPageKeyWhileAFolderLoadsAndASlowDragScrollTheLongList() throws Exception {
        File dir = new File(Phone.CARD, "E:/many");
        dir.mkdirs();
        // Twenty two-digit names, f10 to f29, make a list longer than one screen.
        for (int i = 10; i < 30; i++) Files.write(new File(dir, "f" + i + ".png").toPath(), new byte[] {1});
        AIChatMIDlet m = Phone.start();
        Phone.command(m, "Pick Img");
        Phone.open(m, "E:/");
        DrivePicker picker = (DrivePicker) Phone.current(m);
        for (int r = Phone.row(m, "many"); r > 0; r--) Phone.key(m, Canvas.KEY_NUM8);
        // Both keys run in one queued task, so key 3 arrives before the folder has finished
        // loading.
        Display.getDisplay(m).callSerially(() -> {
            picker.keyPressed(Canvas.KEY_NUM5);
            picker.keyPressed(Canvas.KEY_NUM3); // the folder is still loading
        });
        Phone.row(m, "f29.png");
        // Once the listing arrives the selection is at the top, so the key pressed while loading
        // did not move it.
        assertEquals(0, Phone.field(picker, "selected"));

        Phone.access(m).pointerPressed(100, 140);
        // The finger climbs 100 pixels in steps of 10, and each step is settled on its own.
        for (int y = 130; y >= 40; y -= 10) {
            Phone.access(m).pointerDragged(100, y);
            Phone.settle(m); // the host sends a finger's moves one by one
        }
        Phone.access(m).pointerReleased(100, 40);
        Phone.settle(m);
        // The slow drag is expected to move both the top row and the selection down by two rows.
        assertEquals(2, Phone.field(picker, "scrollTop"));
        assertEquals(2, Phone.field(picker, "selected"));
    }

    /**
     * Copies each entry's fileName into a Vector in picker order, so order assertions can compare
     * the names directly.
     */
    private static Vector names(DrivePicker picker) {
        Vector v = DrivePicker.getEntries(picker);
        Vector out = new Vector();
        for (int i = 0; i < v.size(); i++) out.addElement(((FileEntry) v.elementAt(i)).fileName);
        return out;
    }

    /**
     * Unlike Runnable, run may throw, which lets the lambdas call Phone methods that throw
     * Exception.
     */
    interface Step { void run() throws Exception; }

    @Test
    public void everyWayOutOfImageGenerationLeadsToTheChat() throws Exception {
        AIChatMIDlet m = Phone.start();
        Step[] ways = {
            () -> Phone.command(m, "Back"),
            () -> Phone.key(m, Canvas.KEY_NUM0),
            () -> Phone.key(m, Canvas.KEY_NUM3),
            () -> Phone.tap(m, 30, 20), // the "< Back" pill
        };
        // Each pass first opens image generation with the Img Gen command, so every way out starts
        // from the same screen.
        for (Step way : ways) {
            Phone.command(m, "Img Gen");
            Phone.waitFor(() -> Phone.current(m) == m.imageGenCanvas);
            way.run();
            Phone.waitFor(() -> Phone.current(m) == m.chatCanvas);
        }
    }
}

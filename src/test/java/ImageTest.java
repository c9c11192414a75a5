import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs that reach the vision service and the image generator, and saving what was generated. */
public class ImageTest {
    @Test
    public void aQuestionAboutAPickedImageGetsTheVisionAnswer() throws Exception {
        Phone.proxyTo(Phone.standIn());
        AIChatMIDlet m = Phone.start();
        BufferedImage red = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 3; y++) red.setRGB(x, y, 0xFF0000);
        ImageIO.write(red, "png", new File(Phone.CARD, "E:/Images/red.png"));

        // Key 0 opens the picker from the chat, and open then steps through E:/, Images and
        // red.png.
        Phone.key(m, Canvas.KEY_NUM0);
        Phone.open(m, "E:/", "Images", "red.png");
        Phone.waitFor(() -> Phone.current(m) == m.chatCanvas);
        assertNotNull(m.chatCanvas.pendingImage);
        Phone.send(m, "What is it?");
        assertEquals("vision-service.example", StandInServer.lastHost);
        assertEquals("[vision stand-in] 4x3 image, average colour #FF0000. You asked: What is it?",
                Phone.last(m.chatCanvas));
        // The pending image is cleared once the question has been sent with it.
        assertNull(m.chatCanvas.pendingImage);
    }

    @Test
    public void aPromptGivesAPreviewAndKey7SavesItsBytes() throws Exception {
        Phone.proxyTo(Phone.standIn());
        AIChatMIDlet m = Phone.start();
        ImageGenCanvas gen = m.imageGenCanvas;
        Phone.key(m, Canvas.KEY_NUM3);
        Phone.waitFor(() -> Phone.current(m) == gen);
        Phone.key(m, Canvas.KEY_NUM5);
        Phone.type(m, "a red fox", "Generate");
        Phone.waitFor(() -> "Done! Press 7 or tap Save to keep.".equals(Phone.field(gen, "statusText")));
        assertEquals("vapor-imggen.example", StandInServer.lastHost);
        assertNotNull(Phone.field(gen, "preview"));

        File dir = new File(Phone.CARD, "E:/Images/vapor_img");
        // listFiles returns null while the folder does not exist yet, which is why the expected
        // count has a null case.
        File[] before = dir.listFiles();
        Phone.key(m, Canvas.KEY_NUM7);
        Phone.waitFor(() -> "Saved to vapor_img/".equals(Phone.field(gen, "statusText")));
        File[] saved = dir.listFiles((d, n) -> n.matches("vapor_\\d+\\.png"));
        assertEquals(before == null ? 1 : before.length + 1, saved.length);
        File newest = saved[0];
        // The >= keeps the last of several files with the same time.
        for (File f : saved) if (f.lastModified() >= newest.lastModified()) newest = f;
        assertArrayEquals((byte[]) Phone.field(gen, "imageBytes"), Files.readAllBytes(newest.toPath()));
        assertEquals(160, ImageIO.read(newest).getWidth());
    }

    @Test
    public void aBlankPromptGeneratesNothing() throws Exception {
        Phone.proxyTo(Phone.standIn());
        AIChatMIDlet m = Phone.start();
        StandInServer.lastBody = null;
        Phone.command(m, "Img Gen");
        Phone.command(m, "Create");
        // A whitespace-only prompt must bring the canvas back without starting generation or
        // sending a request.
        Phone.type(m, "  ", "Generate");
        Phone.waitFor(() -> Phone.current(m) == m.imageGenCanvas);
        assertEquals(Boolean.FALSE, Phone.field(m.imageGenCanvas, "generating"));
        assertNull(StandInServer.lastBody);
    }

    @Test
    public void aFailedRequestShowsARedErrorAndCreateComesBack() throws Exception {
        Phone.proxyTo(Phone.closedPort());
        AIChatMIDlet m = Phone.start();
        ImageGenCanvas gen = m.imageGenCanvas;
        Phone.command(m, "Img Gen");
        Phone.command(m, "Create");
        Phone.type(m, "a cat", "Generate");
        // generating going false marks the end of the failed attempt.
        Phone.waitFor(() -> Phone.field(gen, "generating").equals(Boolean.FALSE));
        assertTrue(((String) Phone.field(gen, "statusText")).startsWith("ERROR: "));
        assertNull(Phone.field(gen, "preview"));
    }
}

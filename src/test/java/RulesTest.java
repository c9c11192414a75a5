/*
 * Checks two rules without the emulator: which names FileEntry treats as images, and what
 * Base64Decoder returns for padding and whitespace.
 */
import static org.junit.Assert.*;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

/** The rules the picker and image generation rest on. */
public class RulesTest {

    @Test
    public void onlyFilesWithAnImageExtensionInAnyCaseAreImages() {
        String[] images = {"a.png", "b.JPG", "c.jpeg", "d.Gif", "e.bmp"};
        for (String n : images) assertTrue(n, new FileEntry(n, false).isImage);
        // A dotless name, a second extension, .jpe and the empty name are not images, and neither
        // is a folder.
        String[] others = {"notes.txt", "png", "x.png.txt", "photo.jpe", ""};
        for (String n : others) assertFalse(n, new FileEntry(n, false).isImage);
        assertFalse(new FileEntry("album.png", true).isImage);
    }

    @Test
    public void base64DecodesPaddingAndSkipsWhitespace() {
        assertEquals("Man", new String(Base64Decoder.decode("TWFu")));
        assertEquals("Ma", new String(Base64Decoder.decode("TWE=")));
        assertEquals("M", new String(Base64Decoder.decode("TQ==")));
        assertEquals(0, Base64Decoder.decode("").length);
        assertEquals("Man", new String(Base64Decoder.decode(" TW\r\nF\tu\n")));

        byte[] data = new byte[1001];
        new Random(7).nextBytes(data);
        // The MIME encoder wraps lines with CRLF, and seed 7 makes the 1001 bytes the same on
        // every run.
        String wrapped = Base64.getMimeEncoder().encodeToString(data);
        assertArrayEquals(data, Base64Decoder.decode(wrapped));
    }
}

/*
 * Starts the MIDlet, checks that the chat's two greeting entries are shown, and ends it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startShowsTheChatWithItsGreetingAndDestroyEndsIt() throws Exception {
        AIChatMIDlet m = Phone.start();
        ChatCanvas chat = (ChatCanvas) Phone.current(m);
        assertEquals(2, chat.messages.size());
        assertArrayEquals(new String[] {"System", "MultiModel LLM client on Symbian"},
                (String[]) chat.messages.elementAt(0));
        assertEquals("AI", ((String[]) chat.messages.elementAt(1))[0]);
        assertTrue(((String[]) chat.messages.elementAt(1))[1].startsWith("Hello! Welcome to Vapor"));

        // After destroyApp the emulator no longer reports this MIDlet as current.
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}

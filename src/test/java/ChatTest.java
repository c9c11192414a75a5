import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ChatTest {
    @Test
    public void aTypedMessageGetsTheSelectedModelsReply() throws Exception {
        Phone.proxyTo(Phone.standIn());
        AIChatMIDlet m = Phone.start();
        ChatCanvas chat = m.chatCanvas;
        Phone.send(m, "Hello there");
        // Indexes 0 and 1 hold the greeting, so the user's line lands at 2 and the reply at 3.
        assertArrayEquals(new String[] {"User", "Hello there"}, (String[]) chat.messages.elementAt(2));
        assertEquals("qwq.llm-proxy.example", StandInServer.lastHost);
        assertEquals("AI", ((String[]) chat.messages.elementAt(3))[0]);
        assertEquals("[qwq stand-in] 2 messages; persona: You are a helpful, concise AI assistant.;"
                + " you said: Hello there", Phone.last(chat));
        assertFalse(chat.waiting);
        assertSame(chat, Phone.current(m));
    }

    @Test
    public void theRequestHoldsThePersonaAndTheLastTenEntriesEscaped() throws Exception {
        Phone.proxyTo(Phone.standIn());
        AIChatMIDlet m = Phone.start();
        // Four exchanges add eight entries to the two greeting entries; the Save pill and the last
        // message then make 12.
        for (int i = 1; i <= 4; i++) Phone.send(m, "m" + i);
        Phone.key(m, javax.microedition.lcdui.Canvas.KEY_NUM1);
        Phone.command(m, "Save"); // adds a System pill, which is not sent
        Phone.send(m, "say \"hi\"\nnow");
        String body = new String(StandInServer.lastBody, StandardCharsets.UTF_8);
        // 12 entries: the greeting pair falls out of the window, the pill is skipped.
        assertTrue(body, body.startsWith("{\"messages\":[{\"role\":\"system\",\"content\":\"You are a helpful, concise AI assistant.\"},"
                + "{\"role\":\"user\",\"content\":\"m1\"},{\"role\":\"assistant\",\"content\":\"[qwq stand-in] 2 messages;"
                + " persona: You are a helpful, concise AI assistant.; you said: m1\"},"));
        // Ten roles: the persona, m1 to m4 with their four replies, and the new message, since the
        // pill inside the window is not sent.
        assertEquals(10, body.split("\"role\"").length - 1);
        // The quote and newline travel as JSON escapes, and the Java literal doubles each
        // backslash.
        assertTrue(body.endsWith("{\"role\":\"user\",\"content\":\"say \\\"hi\\\"\\nnow\"}]}"));
        assertTrue(Phone.last(m.chatCanvas).endsWith("you said: say \"hi\"\nnow"));
    }

    @Test
    public void blankTextSendsNothingAndCancelKeepsTheDraft() throws Exception {
        Phone.proxyTo(Phone.standIn());
        AIChatMIDlet m = Phone.start();
        // lastBody is static and keeps an earlier test's request, so it is cleared before checking
        // that nothing is sent.
        StandInServer.lastBody = null;
        Phone.command(m, "Message");
        Phone.type(m, "   ", "Send");
        assertEquals(2, m.chatCanvas.messages.size());
        assertFalse(m.chatCanvas.waiting);
        Phone.waitFor(() -> Phone.current(m) == m.chatCanvas);
        Phone.key(m, javax.microedition.lcdui.Canvas.KEY_NUM5);
        // Cancel leaves the text in the chat's draft, and the tap near the bottom-left reopens the
        // box filled with it.
        Phone.type(m, "half typed", "Cancel");
        assertEquals("half typed", m.chatCanvas.draft);
        assertEquals(2, m.chatCanvas.messages.size());
        Phone.tap(m, 20, Phone.current(m).getHeight() - 20);
        Phone.waitFor(() -> Phone.current(m) instanceof javax.microedition.lcdui.TextBox);
        assertEquals("half typed", ((javax.microedition.lcdui.TextBox) Phone.current(m)).getString());
        assertNull(StandInServer.lastBody);
    }

    @Test
    public void aNetworkFailureEndsInANetworkErrorBubble() throws Exception {
        // closedPort binds a free port and closes it at once, so the connection is refused.
        Phone.proxyTo(Phone.closedPort());
        AIChatMIDlet m = Phone.start();
        Phone.send(m, "anyone?");
        assertTrue(Phone.last(m.chatCanvas), Phone.last(m.chatCanvas).startsWith("Network error: "));
        assertFalse(m.chatCanvas.waiting);
    }
}

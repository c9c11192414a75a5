/*
 * Builds a JSON chat request from the system prompt and recent conversation, posts it over HTTP on
 * the thread that runs it, and appends the reply or an error to canvas.messages as an "AI" entry.
 * Each entry in messages is a String array holding the sender and then the text. The finally block
 * turns off the canvas's waiting state, scrolls and repaints after every attempt, including failed
 * ones.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ChatRequest implements Runnable {
    private final ChatCanvas canvas;
    private final String url;

    ChatRequest(ChatCanvas c, String u) {
        this.canvas = c;
        this.url = u;
    }

    public final void run() {
        HttpConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // Only the last 10 messages are sent as conversation history.
            StringBuffer mb = new StringBuffer();
            // With 15 messages, start is 5, so indices 5 to 14 are considered. "System" entries
            // among them are skipped, so fewer than 10 may be sent.
            int start = Math.max(0, canvas.messages.size() - 10);
            for (int i = start; i < canvas.messages.size(); i++) {
                String[] msg = (String[]) canvas.messages.elementAt(i);
                if ("System".equals(msg[0])) continue;
                if (mb.length() > 0) mb.append(',');
                // Any sender other than "User" maps to the assistant role, including earlier error
                // messages stored under "AI".
                String role = "User".equals(msg[0]) ? "user" : "assistant";
                mb.append("{\"role\":\"").append(role).append("\",\"content\":\"")
                  .append(ChatCanvas.escapeJson(canvas, msg[1])).append("\"}");
            }

            String body = "{\"messages\":[{\"role\":\"system\",\"content\":\""
                + ChatCanvas.escapeJson(canvas, canvas.midlet.systemPrompt) + "\"}," + mb.toString() + "]}";
            // Content-Length must count encoded bytes, not characters: "é" is one char but two
            // UTF-8 bytes.
            byte[] data = body.getBytes("UTF-8");

            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");

            os = conn.openOutputStream();
            os.write(data);
            os.flush();

            int code = conn.getResponseCode();
            is = conn.openInputStream();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer buf = new StringBuffer();
            int ch;
            while ((ch = reader.read()) != -1) buf.append((char) ch);
            String res = buf.toString().trim();

            // An empty 200 body still adds a visible placeholder. Any other code keeps the trimmed
            // body after the status code.
            if (code == 200) {
                canvas.messages.addElement(new String[]{"AI", res.length() > 0 ? res : "(empty response)"});
            } else {
                canvas.messages.addElement(new String[]{"AI", "HTTP " + code + ": " + res});
            }
        } catch (Exception e) {
            canvas.messages.addElement(new String[]{"AI", "Network error: " + e.toString()});
        } finally {
            // Each close has its own try, so a failure closing one stream does not skip the rest
            // or the canvas updates below.
            try { if (is != null) is.close(); } catch (Exception e) {}
            try { if (os != null) os.close(); } catch (Exception e) {}
            try { if (conn != null) conn.close(); } catch (Exception e) {}
            ChatCanvas.setWaiting(canvas, false);
            canvas.scrollToBottom();
            canvas.repaint();
        }
    }
}
